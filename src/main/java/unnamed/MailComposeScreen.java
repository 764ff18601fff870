/*
 * Composes in-game mail and sends it in two server round trips. Pressing send (selection 18)
 * validates the form and sends request 4151 with only the player id and recipient. Reply 4152
 * either reports an error or stores two server values in the Counters object and moves it to phase
 * 1. In that phase onData sends the full mail as 4153. Reply 4154 moves the phase to 2 on success,
 * and the next onData then leaves the screen. Form text, the optional attachment and the silver
 * amount live in the input fields and in the content and attachment fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

public final class MailComposeScreen extends ScreenBase implements TextInputListener {
    private ItemGrid mailList;
    /**
     * The indices follow the ids array in loadResources: 0 is the title (3108), 1 is the recipient
     * (3109), and 2 is the silver amount (3111).
     */
    private TextInputField[] inputFields = new TextInputField[3];
    private RichTextList contentField;
    /**
     * Holds the item picked for slot 0 of mailList; it is null when nothing is attached. Its
     * typeCode is sent with the mail.
     */
    private Item attachment;
    /**
     * Its current field holds the send phase: 0 is idle or already sent, 1 means the server
     * approved so the mail can be sent, and 2 means the send succeeded.
     */
    private Counters sendTask;
    /**
     * This is the text typed through the input form. It is null until onInput runs, and the
     * placeholder shown in contentField is not stored here.
     */
    private String content;

    public final boolean loadResources() {
        int[] ids = new int[]{3108, 3109, 3111};
        RichTextList messageList = (RichTextList) this.findControl(3112);
        messageList.clear();

        int i;
        // The first loop clears each field's text before the array is filled, so a reloaded screen
        // starts with an empty form.
        for (i = 0; i < this.inputFields.length; ++i) {
            TextInputField numberEvent = (TextInputField) this.findControl(ids[i]);
            numberEvent.setText("");
        }

        this.titleVisible = true;

        for (i = 0; i < this.inputFields.length; ++i) {
            this.inputFields[i] = (TextInputField) this.findControl(ids[i]);
        }

        this.mailList = (ItemGrid) this.findControl(3110);
        this.contentField = (RichTextList) this.findControl(3112);
        ScrollingTextBox scrollingTextBox = (ScrollingTextBox) this.findControl(3113);
        scrollingTextBox.start("邮件标题最多10个字符。", -1);
        this.contentField.clear();
        this.contentField.addItem("请输入邮件内容!");
        // A new Counters is made on every load, so a phase left over from an earlier send is
        // dropped. setCurrent registers this screen with it.
        this.sendTask = new Counters();
        this.sendTask.setCurrent(this, false);
        return super.loadResources();
    }

    public final void onLayout(int param1, int index, int param3, int param4, int flag) {
        super.onLayout(param1, index, param3, param4, flag);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        this.mailList.paintExtra(graphics);
    }

    /**
     * The body is only appended to the displayed list. The content field that validation and
     * onData read is left as it was.
     */
    public final void fillForm(String recipient, String title, String body) {
        this.inputFields[1].setText(recipient);
        this.inputFields[0].setText(title);
        this.contentField.addItem(body);
    }

    public final void onSelectionChanged(int i) {
        // Selection 18 checks the fields in this order: recipient, title, at least one of text,
        // attachment or a positive silver amount, and silver not above the owner's balance. The
        // first check that fails shows an error and stops. For example, 50 silver with a balance
        // of 30 stops at the balance check.
        if (i == 18) {
            String recipient;
            if ((recipient = this.inputFields[1].getText()) == null || recipient.equals("")) {
                UiManager.getInstance();
                UiManager.showError("请输入玩家姓名");
                return;
            }

            String title;
            if ((title = this.inputFields[0].getText()) == null || title.equals("")) {
                UiManager.getInstance();
                UiManager.showError("请输入邮件标题");
                return;
            }

            if (this.content == null && this.attachment == null && this.inputFields[2].getIntValue() <= 0) {
                UiManager.getInstance();
                UiManager.showError("请输入邮件内容.");
                return;
            }

            if (this.inputFields[2].getIntValue() > GameCanvas.player.getOwner().silver) {
                UiManager.getInstance();
                UiManager.showError("没有足够的银币。");
                return;
            }

            String recipientName = recipient;
            // Only the sender id and the recipient go out here. The rest of the mail is sent in
            // onData after reply 4152 approves it.
            PacketWriter out = new PacketWriter();
            out.writeId(4151);
            out.writeInt(GameCanvas.player.attributes);
            out.writeString(recipientName);
            out.send(GameCanvas.connection);
            UiManager.getInstance();
            UiManager.showMessages("发送邮件", new short[]{4152});
        } else if (i == 19) {
            UiManager.getInstance().goBack();
        }

    }

    public final void onAction(byte code, Widget widget) {
        // Code 15 opens a text input window limited to 128 characters, and the entered text comes
        // back through onInput.
        if (code == 15) {
            if (content != null && content.equals("请输入邮件内容.")) {
                content = null;
            }

            ChatInputForm textInputWindow = new ChatInputForm("添加内容", "! 限制字符为:" + 128, 128, 1,
                    GameCanvas.getInstance(), this, 0, 2, null, false);
            MyMIDlet.setDisplayable(textInputWindow);
        } else if (code == 2) {
            // Code 2 toggles the attachment. An empty slot opens picker screen 20 in mode 2 with
            // this screen as parent, and an occupied slot clears slot 0 and drops the attachment.
            if (!this.mailList.hasSelectedItem()) {
                ItemPickScreen attachmentWindow = (ItemPickScreen) UiManager.getInstance().openScreen(20);
                attachmentWindow.setParent(this);
                attachmentWindow.showMode((byte) 2, "插入附件");
                attachmentWindow.refreshList();
            } else {
                this.mailList.clearItem(0);
                this.attachment = null;
            }
        }

    }

    /**
     * Only slot 0 is used. The rich name is given the name's pixel width plus 10.
     */
    public final void setAttachment(Item item) {
        this.attachment = item;
        this.mailList.clearItem(0);
        RichText richName = RichText.create(this.attachment.name, this.font.stringWidth(this.attachment.name) + 10);
        this.mailList.setItem(0, this.attachment.templateId,
                GameCanvas.getIconPath(this.attachment.getCatalogType()),
                this.attachment.grade, richName, -1, this.attachment);
    }

    public final void setRecipient(String content) {
        this.inputFields[1].setText(content);
    }

    /**
     * The typed text replaces any earlier text, and the list is redrawn with it.
     */
    public final void onInput(String content) {
        this.content = content;
        this.contentField.clear();
        this.contentField.addItem(content);
        this.invalidate();
    }

    /**
     * Returns true only for commands 4152 and 4154 while a Counters object exists; any other
     * command, or a screen that was never loaded, returns false.
     */
    public final boolean handleMessage(PacketReader packet) {
        if (this.sendTask != null) {
            Counters counters = this.sendTask;
            PacketReader packet2 = packet;
            short cmd;
            switch (cmd = packet2.getCommand()) {
                case 4152:
                    byte feedback;
                    // Feedback 1 stores two ints, in order as maximum then minimum, and sets phase
                    // 1 so onData sends the full mail. Values 2 to 7 show specific errors, and any
                    // other value is consumed with no message.
                    if ((feedback = packet2.readByte()) == 1) {
                        counters.maximum = packet2.readInt();
                        counters.minimum = packet2.readInt();
                        counters.current = 1;
                        counters.refresh();
                    } else if (feedback == 2) {
                        UiManager.getInstance();
                        UiManager.showError("目标邮箱已满,不能发送.");
                    } else if (feedback == 3) {
                        UiManager.getInstance();
                        UiManager.showError("玩家不存在");
                    } else if (feedback == 4) {
                        UiManager.getInstance();
                        UiManager.showError("服务器繁忙,请稍后在试!");
                    } else if (feedback == 5) {
                        UiManager.getInstance();
                        UiManager.showError("没有足够的银币!");
                    } else if (feedback == 6) {
                        UiManager.getInstance();
                        UiManager.showError("邮件无法发送!");
                    } else if (feedback == 7) {
                        UiManager.getInstance();
                        UiManager.showError("无法发送!");
                    }
                    break;
                case 4154:
                    byte sendResult;
                    // Success sets phase 2, so the next onData call goes back. A failure leaves
                    // the phase unchanged.
                    if ((sendResult = packet2.readByte()) == 1) {
                        counters.current = 2;
                        counters.refresh();
                        UiManager.getInstance();
                        UiManager.showError("邮件发送成功!");
                    } else {
                        UiManager.getInstance();
                        UiManager.showError("邮件发送失败!");
                    }
                    break;
                default:
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public final void onData(Object data) {
        // Only phases 1 and 2 act, so onData in phase 0 does nothing.
        if (this.sendTask.current == 1) {
            int maximum = this.sendTask.maximum;
            int minimum = this.sendTask.minimum;
            String recipient = this.inputFields[1].getText();
            String title = this.inputFields[0].getText();
            String contentText = this.content;
            int count = this.inputFields[2].getIntValue();
            byte typeCode = this.attachment != null ? this.attachment.typeCode : (byte) -1;

            // Send packet inline
            int countValue = count;
            String contentValue = contentText;
            String titleValue = title;
            String recipientValue = recipient;
            int minValue = minimum;
            int maxValue = maximum;

            PacketWriter out = new PacketWriter();
            out.writeId(4153);
            out.writeInt(GameCanvas.player.attributes);
            out.writeInt(maxValue);
            out.writeInt(minValue);
            out.writeString(recipientValue);
            out.writeString(titleValue);

            // Each optional part is preceded by a presence byte: 1 followed by the value, or 0
            // alone. For example, no text, 100 silver and no attachment write 0, then 1 and int
            // 100, then 0.
            int hasContent = contentValue != null && !contentValue.equals("") ? 1 : 0;
            out.writeByte2(hasContent);
            if (hasContent == 1) {
                out.writeString(contentValue);
            }

            int hasCount = countValue > 0 ? 1 : 0;
            out.writeByte2(hasCount);
            if (hasCount == 1) {
                out.writeInt(countValue);
            }

            // Without an attachment typeCode is -1, so only the presence byte 0 is written.
            int hasType = typeCode >= 0 ? 1 : 0;
            out.writeByte2(hasType);
            if (hasType == 1) {
                out.writeByte2(typeCode);
            }

            out.send(GameCanvas.connection);

            UiManager.getInstance();
            UiManager.showMessages("发送邮件", new short[]{4154});
            // Going back to phase 0 stops another onData call from sending the same mail twice.
            this.sendTask.current = 0;
        } else if (this.sendTask.current == 2) {
            UiManager.getInstance().goBack();
        }

    }
}
