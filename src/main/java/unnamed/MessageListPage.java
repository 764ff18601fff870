/*
 * Shows a paged list of messages from the shared MessageQueue, plus a two-row menu that toggles
 * the team and trade acceptance flags. loadResources binds the controls, labels the menu rows from
 * the queue flags and fills the list through onData. Input is routed by whether the menu has
 * focus: a tap outside the page or action 19 goes back, and actions 11 and 12 page the queue.
 * Confirming a message opens a dialog whose reply code returns through onAction, which answers,
 * accepts or deletes the queue's current message.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class MessageListPage extends ScreenBase {
    private PageLabel statusText;
    private MessageQueue chatModel;
    private OptionList messageList;
    private OptionList menuList;

    public MessageListPage() {
        this.statusText = null;
        this.chatModel = MessageQueue.getInstance();
        this.messageList = null;
        this.menuList = null;
    }

    public final boolean loadResources() {
        super.loadResources();
        this.enabled2 = false;
        this.titleVisible = true;
        this.statusText = (PageLabel) this.findControl(5310);
        this.messageList = (OptionList) this.findControl(5301);
        this.menuList = (OptionList) this.findControl(5314);
        // setItem rewrites the selected row, so each row is selected before its label is set.
        this.menuList.setSelectedIndex(0);
        this.menuList.setItem(this.chatModel.requestsEnabled ? "组队已开启" : "组队已屏蔽");
        this.menuList.setSelectedIndex(1);
        this.menuList.setItem(this.chatModel.invitesEnabled ? "交易已开启" : "交易已屏蔽");
        this.menuList.sizeToLabels();
        // The menu starts inactive so the message list holds focus first.
        this.menuList.deactivate();
        this.setSelected(5301);
        this.onData(this.chatModel);
        return true;
    }

    public final void onLayout(int id, int action, int x, int y, int data) {
        if (action == 0 && Util.shareFlagN(x, y)) {
            int px = Util.stripFlags(x);
            int py = Util.stripFlagsCopy(y);
            // a tap outside the page acts as "back"
            if ((action = py != -1 && (py > this.top + this.height || py < this.top || px > this.left + this.width || px < this.left) ? 19 : 0) == 19) {
                x = -1;
                y = -1;
            }
        }

        super.onLayout(id, action, x, y, data);
        // Uses the possibly rewritten action: 11 moves to the next queue page and 12 to the
        // previous, and each is followed by a list rebuild.
        switch (action) {
            case 11:
                this.chatModel.nextPage();
                this.refreshMessageList();
                break;
            case 12:
                this.chatModel.prevPage();
                this.refreshMessageList();
        }

    }

    public final void onSelectionChanged(int id) {
        // Without menu focus, 19 closes the screen and 18 hands focus to the menu; with focus, 18
        // applies the highlighted toggle and 19 returns focus to the message list.
        if (!this.menuList.getFocused()) {
            if (id == 19) {
                UiManager.getInstance().openScreen(-1);
            } else if (id == 18) {
                this.menuList.setFocused(true);
                this.setSelected(5314);
            }
        } else if (id == 18) {
            this.handleMenuSelect();
            return;
        } else if (id == 19) {
            this.menuList.deactivate();
            this.setSelected(5301);
        }

    }

    protected final boolean isInNormalArea(int x, int y) {
        // Hit box in the bottom-left corner, cellSize wide and cellGap tall; isInAltArea mirrors
        // it in the bottom-right corner.
        return Util.pointInRect(x, y, this.left, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    protected final boolean isInAltArea(int x, int y) {
        return Util.pointInRect(x, y, this.left + this.width - GameConfig.cellSize, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    public final void onAction(byte code, Widget source) {
        if (!this.menuList.getFocused()) {
            if (source == this.messageList) {
                if (code == 1) {
                    MessageListPage page = this;
                    this.chatModel.resetTimer();
                    int index = page.messageList.getSelectedIndex();
                    ListItem message;
                    if ((message = page.chatModel.getMessage(index)) != null) {
                        // The message is selected in the queue before the dialog is shown, so the
                        // dialog reply acts on the queue's current message.
                        page.chatModel.setSelectedIndex(page.chatModel.messages.indexOf(message));
                        UiManager.getInstance();
                        // Reply codes are offset by the message flags: flags 0 gives 9 and 15,
                        // flags 1 gives 10 and 16, and flags 5 gives 14 and 20, which matches the
                        // branches below.
                        UiManager.showConfirm(page, message.title, message.description, (byte) (9 + message.flags), (byte) (15 + message.flags));
                    } else {
                        UiManager.getInstance();
                        UiManager.showError("没有任何消息!");
                    }
                }
            } else if (code == 9) {
                // Codes 9 and 15 answer a team request with answer byte 0 or 2, using the index
                // field of the current message.
                PacketSender.sendTeamAnswer(this.chatModel.getCurrentMessage().index, GameCanvas.player.attributes, (byte) 0);
            } else if (code == 15) {
                PacketSender.sendTeamAnswer(this.chatModel.getCurrentMessage().index, GameCanvas.player.attributes, (byte) 2);
            } else if (code == 10) {
                this.chatModel.acceptMessage(this.chatModel.getCurrentMessage());
            } else if (code == 11) {
                this.chatModel.acceptMessage(this.chatModel.getCurrentMessage());
            } else if (code == 14) {
                this.chatModel.acceptMessage(this.chatModel.getCurrentMessage());
            } else if (code == 16) {
                this.chatModel.deleteMessage(this.chatModel.getCurrentMessage());
            } else if (code == 17) {
                this.chatModel.deleteMessage(this.chatModel.getCurrentMessage());
            } else if (code == 20) {
                this.chatModel.deleteMessage(this.chatModel.getCurrentMessage());
            }
        } else if (code == 1) {
            this.handleMenuSelect();
            return;
        }

    }

    public final void onData(Object data) {
        if (!(data instanceof MessageQueue)) {
            return;
        }

        this.refreshMessageList();
    }

    private void refreshMessageList() {
        if (!this.chatModel.messages.isEmpty()) {
            // getMessage is called with positions 0 to count-1 on the current page, the same
            // positions the list rows use.
            int count = this.chatModel.countOnPage(this.chatModel.getPage());
            String[] items = new String[count];

            for (int i = 0; i < count; ++i) {
                items[i] = this.chatModel.getMessage(i).title;
            }

            if (count > 0) {
                this.messageList.setItems(items);
                this.messageList.setSelectedIndex(0);
            } else {
                this.messageList.clear();
            }
        } else {
            this.messageList.clear();
        }

        // Example: page 0 of 3 shows "1/3".
        this.statusText.setText((new StringBuffer()).append("").append(this.chatModel.getPage() + 1).append("/").append(this.chatModel.pageCount()).toString());
    }

    private void handleMenuSelect() {
        this.invalidate();
        int selected = this.menuList.getSelectedIndex();
        // A selected index other than 0 or 1 changes no flag, but the flags are still sent.
        switch (selected) {
            case 0:
                this.chatModel.requestsEnabled = !this.chatModel.requestsEnabled;
                this.menuList.setItem(this.chatModel.requestsEnabled ? "组队已开启" : "组队已屏蔽");
                break;
            case 1:
                this.chatModel.invitesEnabled = !this.chatModel.invitesEnabled;
                this.menuList.setItem(this.chatModel.invitesEnabled ? "交易已开启" : "交易已屏蔽");
        }

        // Both flags go to the server after every menu confirm.
        this.chatModel.sendFlags();
    }
}
