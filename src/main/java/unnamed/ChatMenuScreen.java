/*
 * Runs the chat screen: a channel tab bar, a message list filled from the shared chat log, and a
 * pop-up option menu, all looked up by control id in loadResources. Changing tabs clears the list
 * and has the chat log draw the newly selected channel through refreshPanel. Opening the menu
 * builds its labels from the selected message. Choosing an entry makes onAction compare the chosen
 * label with those same strings and open an input form, another screen or a PacketSender request.
 * The static tab index and flash flags outlive each screen instance, so the tab and the blink
 * state carry over between openings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

// Chat screen: channel tabs, message list and an option menu
public final class ChatMenuScreen extends ScreenBase implements TextInputListener {
    /**
     * Static so it can be set without an instance; while true, paintContent draws a blinking frame
     * at a fixed tab position, and it is cleared once tab index 1 is shown.
     */
    public static boolean privateTabFlash = false;
    /**
     * Same blink as the flag above but at the second fixed position, cleared once tab index 3 is
     * shown.
     */
    public static boolean tab3Flash = false;
    private SegmentedTabBar chatState;
    private ChatLog chatUpdater;
    private RichTextList chatPanel;
    private OptionList menuList;
    /**
     * Saved only when control 1910 closes the screen while the menu is not focused, and read back
     * in loadResources, so reopening the screen returns to the same channel.
     */
    private static int lastChatState = 0;

    public final boolean loadResources() {
        // Tab bar
        this.chatState = (SegmentedTabBar) this.findControl(1906);
        this.chatState.showIcons = false;
        
        // Chat log
        this.chatPanel = (RichTextList) this.findControl(1907);
        this.chatPanel.setMode(1);
        this.chatPanel.frameColor = 2448746;
        
        // Options menu
        this.menuList = (OptionList) this.findControl(1908);
        this.bringToFront(this.menuList);
        
        // Chat data
        this.chatUpdater = GameCanvas.cacheRecords;
        // The tab must be restored before refreshPanel, which reads the selected index to choose
        // which channel the chat log draws.
        this.chatState.setSelectedIndex(lastChatState);
        refreshPanel(true);
        this.chatPanel.resetScroll();
        
        return super.loadResources();
    }

    /**
     * Actions 11 and 15 step to the previous tab, 12 and 16 to the next, but only while the option
     * menu is unfocused; all four are consumed even when the menu has focus, so the base class
     * never sees them.
     */
    public final void onLayout(int id, int action, int rawX, int rawY, int extra) {
        boolean handled = false;
        switch (action) {
            case 11:
            case 15:
                if (!this.menuList.getFocused()) {
                    this.chatState.selectPrevious(); // switch tab
                    refreshPanel(true);
                    invalidate();
                    this.chatPanel.resetScroll();
                }

                handled = true;
                break;
            case 12:
            case 16:
                if (!this.menuList.getFocused()) {
                    this.chatState.selectNext(); // switch tab
                    refreshPanel(true);
                    invalidate();
                    this.chatPanel.resetScroll();
                }

                handled = true;
                break;
        }

        if (!handled) {
            super.onLayout(id, action, rawX, rawY, extra);
            // Action 0 does not mark the screen for repaint after the base class handles it.
            if (action != 0) {
                this.invalidate();
            }
        }

    }

    /**
     * Builds the label list, then sizes and centres the menu. The channel-speak label is left out
     * on tab 4; the seven person actions need the selected message's fields, and the item, task
     * and achievement entries need those arrays. A message with fields and items on tab 0 gives 1
     * + 7 + 1 + 1 = 10 labels, including the settings entry.
     */
    private void buildMenu() {
        Vector menuItems = new Vector();
        
        if (this.chatState.getSelectedIndex() != 4) {
            menuItems.addElement("频道发言");
        }

        RichText selected;
        if ((selected = this.chatPanel.getSelectedItem()) != null) {
            selected.getText(1);
            if (selected.getFields() != null) {
                menuItems.addElement("私聊");
                menuItems.addElement("查看此人");
                menuItems.addElement("邀请组队");
                menuItems.addElement("邀请入会");
                menuItems.addElement("加为好友");
                menuItems.addElement("发送邮件");
                menuItems.addElement("屏蔽此人");
            }

            if (selected.getItems() != null) {
                menuItems.addElement("查看物品");
            }

            if (selected.getTasks() != null) {
                menuItems.addElement("查看任务");
            }

            if (selected.getAchievements() != null) {
                menuItems.addElement("查看成就");
            }
        }

        menuItems.addElement("聊天设置");
        
        // On tab 1 with no selected message the menu is not opened; onAction therefore can rely on
        // a selected message when speaking on that tab.
        if (this.chatState.getSelectedIndex() == 1 && selected == null) {
            UiManager.getInstance();
            UiManager.showError("没有私聊玩家");
            return;
        }
        
        String[] options = new String[menuItems.size()];
        for (int i = 0; i < options.length; ++i) {
            options[i] = (String) menuItems.elementAt(i);
        }
        
        this.menuList.clear();
        this.menuList.resetSelection();

        // The width comes from the widest item, plus the skin on both sides; options always
        // has at least one entry because the settings item is always added.
        int maxWidth = this.font.stringWidth(options[0]);
        for (int i = 1; i < options.length; ++i) {
            maxWidth = Math.max(maxWidth, this.font.stringWidth(options[i]));
        }
        // For example, a widest label of 60 px and a skinWidth of 4 give a width of 68, and the
        // shift halves the leftover board width to centre the menu horizontally.
        this.menuList.width = maxWidth + (this.menuList.skinWidth << 1);
        this.menuList.left = (GameConfig.boardWidth - this.menuList.width) >> 1;

        // One itemHeight per label plus the skin at top and bottom; for example, 10 labels of 16
        // px with a skinHeight of 4 give 168.
        this.menuList.height = this.menuList.itemHeight * options.length + (this.menuList.skinHeight << 1);
        this.menuList.top = (GameConfig.screenWidth - this.menuList.height) >> 1;

        this.menuList.updateFont();
        this.menuList.setItems(options);
        this.showControl(1908, true);
    }

    public final void paintContent(Graphics g) {
        super.paintContent(g);
        if (privateTabFlash) {
            // The colour switches on the parity of frameCounter, so the frame blinks every frame;
            // the second rectangle is offset by one pixel to make the border two pixels wide.
            g.setColor((GameCanvas.frameCounter & 1) == 0 ? 898299 : 916259);
            g.drawRect(49, 22, 46, 27);
            g.drawRect(50, 23, 46, 27);
        }
        if (tab3Flash) {
            g.setColor((GameCanvas.frameCounter & 1) == 0 ? 898299 : 916259);
            g.drawRect(143, 22, 46, 27);
            g.drawRect(144, 23, 46, 27);
        }
        // The flags are cleared after drawing, so one last blink frame is painted when the tab is
        // opened.
        if (this.chatState.getSelectedIndex() == 1) {
            privateTabFlash = false;
        }
        if (this.chatState.getSelectedIndex() == 3) {
            tab3Flash = false;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Control 1909 opens the menu only when the message list has focus. Control 1910 closes the
     * menu, or else saves the tab and leaves the screen. actionId 15 always opens the menu,
     * actionId 1 runs the chosen option, and actionId 23 redraws the list from scratch.
     */
    public final void onAction(byte actionId, Widget control) {
        if (control.getKind() == 1909) {
            if (this.chatPanel.getFocused()) {
                this.buildMenu();
            }
            this.invalidate();
        } else if (control.getKind() == 1910) {
            this.invalidate();
            if (this.menuList.getFocused()) {
                this.hide(1908);
                this.setSelected(1907);
            } else {
                lastChatState = this.chatState.getSelectedIndex();
                UiManager.getInstance().openScreen(-1);
            }
        } else if (actionId == 15) {
            this.invalidate();
            this.buildMenu();
        } else if (actionId == 1) {
            this.invalidate();
            ChatMenuScreen self = this;
            // Options are dispatched by comparing label strings, so any label changed in buildMenu
            // must also be changed here.
            String action = this.menuList.getSelectedItem();
            RichText selected = this.chatPanel.getSelectedItem();
            
            if (action.equals("频道发言")) {
                // On tab 1 the text goes to the selected message's sender, fields[1], instead of a
                // channel. Tab 2 first requires a nonzero guildId. Other tabs pass the tab index
                // itself as the channel.
                if (self.chatState.getSelectedIndex() != 1) {
                    if (self.chatState.getSelectedIndex() == 2) {
                        if (GameCanvas.player.guildId == 0) {
                            UiManager.showError("\u672a\u52a0\u5165\u516c\u4f1a\uff01");
                        } else {
                            ChatInputForm form;
                            MyMIDlet.setDisplayable(form = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), self, self.chatState.getSelectedIndex(), 0, "", true));
                        }
                    } else {
                        ChatInputForm form;
                        MyMIDlet.setDisplayable(form = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), self, self.chatState.getSelectedIndex(), 0, "", true));
                    }
                } else if (selected.getFields()[1].equals(((PlayerInfo)GameCanvas.player).label)) {
                    UiManager.showError("不能对自己聊天");
                } else {
                    ChatInputForm form;
                    MyMIDlet.setDisplayable(form = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), self, 1, 0, selected.getFields()[1], true));
                }
            } else if (action.equals("私聊")) {
                if (selected.getFields()[1].equals(((PlayerInfo)GameCanvas.player).label)) {
                    UiManager.showError("不能对自己聊天");
                } else {
                    ChatInputForm form;
                    MyMIDlet.setDisplayable(form = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), self, 1, 0, selected.getFields()[1], true));
                }
            } else if (action.equals("查看此人")) {
                // A non-numeric fields[0] makes Integer.parseInt throw NumberFormatException here
                // and in the invite branches.
                int playerId = Integer.parseInt(selected.getFields()[0]);
                BattleUnit unit = new BattleUnit(playerId, playerId, "");
                unit.unitType = 1;
                UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
            } else if (action.equals("邀请组队")) {
                if (selected.getFields()[1].equals(((PlayerInfo)GameCanvas.player).label)) {
                    UiManager.getInstance();
                    UiManager.showError("不能邀请自己");
                } else {
                    PacketSender.sendTeamInvite(GameCanvas.player.attributes, Integer.parseInt(selected.getFields()[0]));
                }
            } else if (action.equals("邀请入会")) {
                // Guild invites are allowed only when guildPosition is 2 or lower.
                if (GameCanvas.player.guildPosition <= 2) {
                    PacketSender.sendGuildInvite(GameCanvas.player.attributes, Integer.parseInt(selected.getFields()[0]));
                } else {
                    UiManager.showError("你没有权限");
                }
            } else if (action.equals("加为好友")) {
                if (selected.getFields()[1].equals(((PlayerInfo)GameCanvas.player).label)) {
                    UiManager.showError("不能加自己为好友");
                } else {
                    PacketSender.sendAddFriend(selected.getFields()[1], (byte) 0);
                }
            } else if (action.equals("发送邮件")) {
                MailComposeScreen mail;
                (mail = (MailComposeScreen) UiManager.getInstance().openScreen(31)).onData(self);
                mail.setRecipient(selected.getFields()[1]);
            } else if (action.equals("屏蔽此人")) {
                UiManager.getInstance();
                UiManager.showError("暂不开放");
            } else if (action.equals("查看物品")) {
                String text;
                // The length check keeps charAt from throwing on short text. When the fourth
                // character matches, the link request carries the local player's attributes and
                // label instead of the sender's.
                if ((text = selected.getText(1)).length() >= 4 && text.charAt(3) == '\u4f60') {
                    PacketSender.sendChatLink(GameCanvas.player.attributes, ((PlayerInfo)GameCanvas.player).label, (byte) 1, Integer.parseInt(selected.getItems()[0]), Integer.parseInt(selected.getItems()[1]));
                } else {
                    PacketSender.sendChatLink(Integer.parseInt(selected.getFields()[0]), selected.getFields()[1], (byte) 1, Integer.parseInt(selected.getItems()[0]), Integer.parseInt(selected.getItems()[1]));
                }
                UiManager.showMessages("正在查看物品...", new short[]{2050, 2047});
            } else if (action.equals("查看任务")) {
                String text;
                if ((text = selected.getText(1)).length() >= 4 && text.charAt(3) == '\u4f60') {
                    PacketSender.sendChatLink(GameCanvas.player.attributes, ((PlayerInfo)GameCanvas.player).label, (byte) 3, Integer.parseInt(selected.getTasks()[0]), 0);
                } else {
                    PacketSender.sendChatLink(Integer.parseInt(selected.getFields()[0]), selected.getFields()[1], (byte) 3, Integer.parseInt(selected.getTasks()[0]), 0);
                }
                UiManager.showMessages("正在查看任务...", new short[]{2050, 2047});
            } else if (action.equals("查看成就")) {
                UiManager.showError("暂不开放");
            } else if (action.equals("聊天设置")) {
                ToggleScreen toggle;
                (toggle = (ToggleScreen) UiManager.getInstance().openScreen(25)).setParent(self);
            }
            
            // Every option, including those that only show an error, ends by hiding the menu and
            // returning focus to the message list.
            self.hide(1908);
            self.setSelected(1907);
        } else if (actionId == 23) {
            this.invalidate();
            this.refreshPanel(true);
            this.setSelected(1907);
            this.chatPanel.resetScroll();
        }

    }

    /**
     * Only notifications that pass the same chat log object are accepted; refreshing without reset
     * keeps the existing items and scroll position.
     */
    public final void onData(Object args) {
        if (args != this.chatUpdater) {
            return;
        }
        this.refreshPanel(false);
        this.invalidate();
    }

    /**
     * With reset true the list is emptied first; the flag is passed on to drawChannel in either
     * case.
     */
    private void refreshPanel(boolean reset) {
        int currentChatState = this.chatState.getSelectedIndex();
        if (reset) {
            this.chatPanel.clear();
        }
        this.chatUpdater.drawChannel(currentChatState, this.chatPanel, reset);
    }

    /**
     * Callback from the input form: the typed text goes straight into the list as one item and is
     * not routed through the chat log.
     */
    public final void onInput(String message) {
        this.chatPanel.addItem(message);
        this.invalidate();
    }
}
