/*
 * Builds a MIDP form for typed input whose role depends on mode. In mode 0 it composes chat
 * messages for the world, region, private, guild or team channel. Modes 2 and 3 collect a line for
 * a callback or a ten-character exchange code, and any other mode only offers Send, which closes
 * the form. The constructor sets up the commands, the text field, the optional channel choice
 * groups and a sensitive-word list read from a bundled resource. commandAction turns the chosen
 * command into a server packet or a screen change, while the insert methods append /01, /02 or /03
 * markers that replaceTags swaps for the stored names at send time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

public final class ChatInputForm extends Form implements CommandListener {
    /**
     * Mode 0 is chat. Modes 2 and 3 get Confirm and Back instead of Send, and mode 3 also checks
     * an exchange code.
     */
    private int mode = -1;
    private TextField inputField;
    /**
     * When set, this receives the text on Confirm and takes precedence over mode 3 handling.
     */
    private TextInputListener callback;
    private Command sendCommand;
    private Command backCommand;
    private Command confirmCommand = null;
    /**
     * TextField constraint bits built in the constructor from the caller's flag argument. It
     * starts at 0, the unrestricted ANY constraint.
     */
    private int inputFlags;
    /**
     * 0 is world/region with a choice, 1 private, 2 guild and 3 team. After a send it is also the
     * index into the activity reward flags.
     */
    private int channelType;
    /**
     * Holds the insert item, insert task, insert emote and back commands. They are created only
     * when followUp is true, and the fifth slot stays null.
     */
    private Command[] actionCommands = new Command[5];
    private String[] menuItems = new String[]{"插入物品", "插入任务", "插入表情", "返回"};
    private ChoiceGroup channelGroup = null;
    private ChoiceGroup targetGroup;
    /**
     * Recipient for private chat. It is written into the 2023 packet only when the channel id is
     * 0.
     */
    private String targetName = "";
    /**
     * Set by insertItem. Once non-null, further item inserts are refused, and replaceTags puts it
     * in place of the first /01 marker.
     */
    private String itemName;
    /**
     * Set by insertEmote. Once non-null, further emote inserts are refused, and it replaces the
     * first /02 marker.
     */
    private String emoteName;
    /**
     * Set by insertTask. Once non-null, further task inserts are refused, and it replaces the
     * first /03 marker.
     */
    private String taskName;
    /**
     * Words from /common/jingyu.txt. A message containing any of them is not sent.
     */
    private String[] sensitiveWords;
    /**
     * Static, so a new world/region form reopens on the channel picked at the last send attempt.
     */
    private static int lastChannel = 0;

    public ChatInputForm(final String title, final String label, final int maxSize, final int inputFlags, final Displayable previousDisplayable, final TextInputListener callback, final int channelType, final int mode, final String targetName, final boolean followUp) {
        super(title);
        this.mode = mode;
        // Only chat mode shows channel controls. Choice type 1 is EXCLUSIVE, so exactly one entry
        // is selected.
        if (this.mode == 0) {
            if (channelType == 0) {
                this.channelGroup = new ChoiceGroup("频道", 1, new String[]{"世界", "地区"}, null);
                this.channelGroup.setSelectedIndex(ChatInputForm.lastChannel, true);
            } else if (channelType == 1) {
                this.channelGroup = new ChoiceGroup("频道", 1, new String[]{"私聊"}, null);
                (this.targetGroup = new ChoiceGroup("发往", 1, new String[]{targetName}, null)).setLayout(3);
                this.targetName = targetName;
            } else if (channelType == 2) {
                this.channelGroup = new ChoiceGroup("频道", 1, new String[]{"公会"}, null);
            } else if (channelType == 3) {
                this.channelGroup = new ChoiceGroup("频道", 1, new String[]{"队伍"}, null);
            }
        }
        if (this.mode == 2 || this.mode == 3) {
            // Command type 1 is SCREEN and type 2 is BACK, so the device places Confirm and Back
            // as those kinds.
            this.confirmCommand = new Command("确定", 1, 1);
            this.addCommand(this.confirmCommand);
            this.backCommand = new Command("返回", 2, 1);
            this.addCommand(this.backCommand);
        } else {
            // Type 4 is OK. Every mode other than 2 and 3 gets Send, and only followUp adds the
            // four menu commands.
            this.sendCommand = new Command("发送", 4, 1);
            this.addCommand(this.sendCommand);
            if (followUp) {
                for (int i = 0; i < this.menuItems.length; ++i) {
                    this.actionCommands[i] = new Command(this.menuItems[i], 1, 1);
                    this.addCommand(this.actionCommands[i]);
                }
            }
        }
        // The caller's bits are remapped. Bit 0x2 selects the NUMERIC constraint and bit 0x4 adds
        // the PASSWORD modifier (0x10000); with neither, the field accepts any text. For example,
        // flags 6 give NUMERIC|PASSWORD.
        int textStyle = inputFlags;
        textStyle |= 0x8;
        this.channelType = channelType;
        if ((textStyle & 0x2) != 0x0) {
            this.inputFlags |= 0x2;
        }
        if ((textStyle & 0x4) != 0x0) {
            this.inputFlags |= 0x10000;
        }
        if ((textStyle & 0x1) != 0x0) {
            this.inputFlags |= this.inputFlags;
        }
        this.callback = callback;
        // The field is appended first, so it is item 0 and the insert methods' insert(1, ...)
        // places their lines just below it.
        this.inputField = new TextField(label, "", maxSize, this.inputFlags);
        this.inputField.setLayout(3);
        this.setCommandListener(this);
        this.append(this.inputField);
        if (this.channelGroup != null) {
            this.append(this.channelGroup);
        }
        if (this.targetGroup != null) {
            this.append(this.targetGroup);
        }
        final String s = "/common/jingyu.txt";
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            // available() is used as the whole file length, and readFully() keeps reading until
            // the array is filled. A missing resource gives a NullPointerException, which this
            // catch does not handle. If it happens, sensitiveWords stays null and
            // findSensitiveWord will fail later.
            final byte[] array = new byte[resourceAsStream.available()];
            new java.io.DataInputStream(resourceAsStream).readFully(array);
            // The resource bytes are decoded as GB2312 and split on commas into the word list.
            final String s2 = new String(array, "gb2312");
            this.sensitiveWords = Util.splitString(s2, ',');
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void setInputText(final String string) {
        this.inputField.setString(string);
    }

    /**
     * Returns false for an empty string or one made only of ' ' characters; tabs and other
     * whitespace count as content. For example, "  " gives false, and " a" gives true at index 1.
     */
    private static boolean isNotBlank(final String s) {
        if (s.length() <= 0 || s == "") {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != ' ') {
                return true;
            }
            if (i == s.length() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches on which Command object fired, compared by identity. Each branch sends a packet,
     * opens a picker screen or returns to the game canvas.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.sendCommand) {
            int channel = 0;
            if (this.mode == 0) {
                String prefix = "";
                // The role tag wraps the player's label and id in ROLE_NAME markers with colour
                // 52479. Private chat leaves it out.
                final String roleTag = RichText.colorTag(52479) + "[ROLE_NAME_START" + ((PlayerInfo)GameCanvas.player).label + "," + GameCanvas.player.attributes + "/ROLE_NAME_END]" + ":";
                String color = RichText.colorTag(16777215);
                // Channel ids on the wire are world 1, region 3, private 0, team 2 and guild 4.
                if (this.channelType == 0) {
                    switch (this.channelGroup.getSelectedIndex()) {
                        case 0: {
                            channel = 1;
                            prefix = "[世]";
                            break;
                        }
                        case 1: {
                            channel = 3;
                            prefix = "[区]";
                            break;
                        }
                    }
                    prefix += roleTag;
                    // The choice is remembered even if the send is refused below.
                    ChatInputForm.lastChannel = this.channelGroup.getSelectedIndex();
                } else if (this.channelType == 1) {
                    channel = 0;
                    color = RichText.colorTag(52479);
                } else if (this.channelType == 2) {
                    channel = 4;
                    prefix = "[公]" + roleTag;
                    color = RichText.colorTag(16776960);
                } else if (this.channelType == 3) {
                    channel = 2;
                    prefix = "[队]" + roleTag;
                    color = RichText.colorTag(52479);
                }
                final String string = this.inputField.getString();
                // Only an empty field is rejected here; a field of spaces passes.
                if (string.length() <= 0) {
                    MyMIDlet.midlet.showDebugAlert("", "请输入有效字符!");
                    return;
                }
                // 以*开头的内容去掉*后用2051号消息发送
                if (string.substring(0, 1).equals("*") && this.inputField.getString().length() > 1) {
                    final String substring = this.inputField.getString().substring(1, this.inputField.getString().length());
                    final PacketWriter packet = new PacketWriter();
                    packet.writeId(2051);
                    packet.writeInt(GameCanvas.player.attributes);
                    packet.writeString(substring);
                    packet.send(GameCanvas.connection);
                } else {
                    // The message is colour, channel prefix, colour again, then the text with
                    // markers resolved. A guild line becomes colour(16776960) + "[公]" + roleTag +
                    // colour(16776960) + text.
                    final String s3 = color + prefix + color + this.replaceTags(this.inputField.getString());
                    // Only messages past this check restart the timer. A message rejected inside
                    // the 5-second window returns and leaves the form open.
                    if (GameCanvas.cacheRecords.sendTimer.getElapsed() < 5000) {
                        MyMIDlet.midlet.showDebugAlert("", "聊天发送间隔不能小于5秒!");
                        return;
                    }
                    GameCanvas.cacheRecords.sendTimer.start();
                    // Searches the raw field text, before markers are replaced by names.
                    final String hasDirtyWords = this.findSensitiveWord(this.inputField.getString());
                    if (hasDirtyWords != null) {
                        UiManager.showError("不能发送含有敏感词的内容：" + hasDirtyWords);
                    }
                    // Size is counted in bytes of the platform default encoding after the tags are
                    // added, so 499 bytes is the largest message sent.
                    final byte[] bytes = s3.getBytes();
                    final boolean withinLimit = bytes.length < 500;
                    if (!withinLimit) {
                        UiManager.showError("聊天内容太大不能发送。");
                    }
                    // Both errors can show together. Either one blocks the packet, yet the form
                    // still closes below.
                    if (hasDirtyWords == null && withinLimit) {
                        final String targetName = this.targetName;
                        final String s4 = s3;
                        final String targetName2 = targetName;
                        final int sendChannel = channel;
                        final PacketWriter packet2 = new PacketWriter();
                        packet2.writeId(2023);
                        packet2.writeInt(GameCanvas.player.attributes);
                        packet2.writeByte2(sendChannel);
                        if (sendChannel == 0) {
                            packet2.writeString(targetName2);
                        }
                        packet2.writeString(s4);
                        packet2.send(GameCanvas.connection);
                        // Marks use of this channel type in activityReward, guarded for an array
                        // shorter than the channel type.
                        if (this.channelType < GameCanvas.settings.activityReward.length) {
                            GameCanvas.settings.activityReward[this.channelType] = 1;
                        }
                    }
                }
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            } else {
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            }
        } else if (command == this.confirmCommand) {
            // Blank or space-only input closes the form without calling the callback or sending
            // anything.
            if (!isNotBlank(this.inputField.getString())) {
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
                return;
            }
            if (this.callback != null) {
                this.callback.onInput(this.inputField.getString());
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
                return;
            }
            // In mode 2 with no callback, non-blank input leaves the form open with no action.
            if (this.mode == 3) {
                boolean accepted;
                final String exchangeCode = this.inputField.getString();
                // A valid code is exactly 10 alphanumeric characters. "AB12CD34EF" is sent in
                // packet 2816 and closes the form, while a 9-character code relabels the field,
                // clears it and keeps the form shown.
                if (exchangeCode != null && Util.isAlphanumeric(exchangeCode) && exchangeCode.length() == 10) {
                    final ChatInputForm chatInputForm = this;
                    final String s5 = exchangeCode;
                    PacketWriter packet3 = new PacketWriter();
                    packet3.writeId(2816);
                    packet3.writeInt(GameCanvas.player.attributes);
                    packet3.writeString(s5);
                    packet3.send(GameCanvas.connection);
                    chatInputForm.inputField.setLabel("输入成功，正在获取兑换品");
                    accepted = true;
                } else {
                    this.inputField.setLabel("输入错误，请输入10位字母与数字组成的兑换码");
                    accepted = false;
                }
                if (accepted) {
                    MyMIDlet.setDisplayable(GameCanvas.getInstance());
                    return;
                }
                this.inputField.setString("");
            }
        } else if (command == this.backCommand) {
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        } else if (command == this.actionCommands[0]) {
            // Each insert kind is allowed once per form. The picker gets this form through
            // setChatBox, and the display switches to the game canvas.
            if (this.itemName == null) {
                final ScreenBase currentScreen = UiManager.getInstance().getCurrentScreen();
                final ItemPickScreen picker = (ItemPickScreen) UiManager.getInstance().openScreen(20);
                picker.setParent(currentScreen);
                // The picker uses mode 0 for items and mode 1 for emotes; both come from screen id
                // 20.
                picker.showMode((byte) 0, "插入物品");
                picker.setChatBox(this);
                picker.refreshList();
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            } else {
                MyMIDlet.midlet.showDebugAlert("", "已经插入了物品!");
            }
        } else if (command == this.actionCommands[1]) {
            if (this.taskName == null) {
                final ScreenBase currentScreen2 = UiManager.getInstance().getCurrentScreen();
                final TaskListScreen taskScreen = (TaskListScreen) UiManager.getInstance().openScreen(21);
                taskScreen.setParent(currentScreen2);
                taskScreen.setMode(1, -1);
                // The task list gets this form as its return screen, in the way the item picker
                // gets it through setChatBox.
                taskScreen.setReturnScreen(this);
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            } else {
                MyMIDlet.midlet.showDebugAlert("", "已经插入了任务!");
            }
        } else if (command == this.actionCommands[2]) {
            if (this.emoteName == null) {
                final ScreenBase currentScreen3 = UiManager.getInstance().getCurrentScreen();
                final ItemPickScreen picker2 = (ItemPickScreen) UiManager.getInstance().openScreen(20);
                picker2.setParent(currentScreen3);
                picker2.showMode((byte) 1, "插入表情");
                picker2.setChatBox(this);
                picker2.refreshList();
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            } else {
                MyMIDlet.midlet.showDebugAlert("", "已经插入了表情!");
            }
        } else if (command == this.actionCommands[3]) {
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        }
    }

    /**
     * Stores the item name, appends the /01 marker to the current text and shows s as a line just
     * below the text field. A second call replaces the name and adds another marker and line.
     */
    public final void insertItem(final String itemName, final String s) {
        this.itemName = itemName;
        this.inputField.setString(this.inputField.getString() + "/01");
        this.insert(1, new StringItem("", s));
    }

    /**
     * Stores the task name, appends the /03 marker and shows s below the text field, as insertItem
     * does.
     */
    public final void insertTask(final String taskName, final String s) {
        this.taskName = taskName;
        this.inputField.setString(this.inputField.getString() + "/03");
        this.insert(1, new StringItem("", s));
    }

    /**
     * Stores the emote name, appends the /02 marker and shows s below the text field, as
     * insertItem does.
     */
    public final void insertEmote(final String emoteName, final String s) {
        this.emoteName = emoteName;
        this.inputField.setString(this.inputField.getString() + "/02");
        this.insert(1, new StringItem("", s));
    }

    // 把/01、/02、/03替换为插入的物品、表情、任务（各只替换一次），/04直接去掉
    private String replaceTags(final String s) {
        // i marks where uncopied text starts, and j scans. A matched marker copies s[i..j),
        // appends a name if one is stored, then moves both past its three characters. With
        // itemName "Sword", "hi/01x" becomes "hi" + "Sword[CT16777215/CD]" + "x".
        String s2 = "";
        int i = 0;
        boolean itemOpen = true;
        boolean emoteOpen = true;
        boolean taskOpen = true;
        for (int j = 0; j < s.length(); ++j) {
            if (s.startsWith("/01", j) && itemOpen) {
                final int index = s.indexOf("/01", j);
                final int end = index + 3;
                if (i <= index) {
                    s2 += s.substring(i, index);
                    // With no name stored, the marker is still dropped. The flag stays true, so
                    // later /01 markers are dropped as well.
                    if (this.itemName != null) {
                        s2 = s2 + this.itemName + "[CT" + 16777215 + "/CD]";
                        // After the first substitution, later /01 text skips this branch and is
                        // copied as it stands. With "Sword", "/01/01" gives
                        // "Sword[CT16777215/CD]/01".
                        itemOpen = false;
                    }
                }
                i = end;
                j = end - 1;
            } else if (s.startsWith("/02", j) && emoteOpen) {
                final int index2 = s.indexOf("/02", j);
                final int end2 = index2 + 3;
                if (i <= index2) {
                    s2 += s.substring(i, j);
                    if (this.emoteName != null) {
                        s2 += this.emoteName;
                        emoteOpen = false;
                    }
                }
                i = end2;
                j = end2 - 1;
            } else if (s.startsWith("/03", j) && taskOpen) {
                final int index3 = s.indexOf("/03", j);
                final int end3 = index3 + 3;
                if (i <= index3) {
                    s2 += s.substring(i, j);
                    if (this.taskName != null) {
                        s2 += this.taskName;
                        taskOpen = false;
                    }
                }
                i = end3;
                j = end3 - 1;
            } else {
                // Characters that start no marker are skipped here and copied later in one piece
                // from i.
                if (!s.startsWith("/04", j)) {
                    continue;
                }
                final int index4 = s.indexOf("/04", j);
                final int end4 = index4 + 3;
                if (i <= index4) {
                    s2 += s.substring(i, j);
                }
                i = end4;
                j = end4 - 1;
            }
        }
        // Copies the tail after the last marker consumed, or the whole string when none matched.
        if (i < s.length()) {
            s2 += s.substring(i, s.length());
        }
        return s2;
    }

    /**
     * Linear substring search that returns the first listed word found, in file order, or null
     * when none occurs.
     */
    private String findSensitiveWord(final String s) {
        for (int i = 0; i < this.sensitiveWords.length; ++i) {
            if (s.indexOf(this.sensitiveWords[i]) != -1) {
                return this.sensitiveWords[i];
            }
        }
        return null;
    }
}
