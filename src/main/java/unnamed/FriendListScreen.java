/*
 * Shows the player's friend list and runs friend actions over the network. loadResources sends
 * request 3057, and handleMessage fills friendBook from reply 3058. It also updates friendBook
 * from add reply 3052 and delete reply 3054. onData then rebuilds the visible rows from
 * friendBook. onAction opens the action menu on the first confirm and runs the chosen item on the
 * second. The delete packet 3053 is sent on event 3, and onInput sends the add request for a typed
 * name. Only tab 0 of the tab bar is active: any attempt to change tabs puts it back to 0 with a
 * "not open" error.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class FriendListScreen extends ScreenBase implements TextInputListener {

   /**
    * Visible rows, built by onData in the same order as friendBook.items, so its selected index
    * also indexes friendBook.items.
    */
   private OptionList friendListView;
   /**
    * Pop-up action menu (control 2709); whether it has focus decides if a confirm opens it or runs
    * its selected item.
    */
   private OptionList actionMenu;
   /**
    * Tab bar (control 2710); every handler here checks for index 0, and key or widget events on it
    * reset it to 0.
    */
   private SegmentedTabBar requestState;
   /**
    * Friend entries (FriendEntry) that handleMessage reads from packets; it is the data behind
    * friendListView.
    */
   private ItemList friendBook;


   @Override
   public final boolean loadResources() {
      this.titleVisible = true;
      this.friendBook = new ItemList();
      this.friendBook.setCurrent(this, false);
      this.requestState = (SegmentedTabBar)this.findControl(2710);
      this.requestState.showIcons = false;
      this.friendListView = (OptionList)this.findControl(2708);
      this.actionMenu = (OptionList)this.findControl(2709);
      this.bringToFront(this.actionMenu);
      this.friendListView.clear();
      ScrollingTextBox hintBox = (ScrollingTextBox)this.findControl(2716);
      StringBuffer text = new StringBuffer();
      hintBox.start(text.append(RichText.colorTag(16711935)).append("好友可以通过组队来积累友好度！").toString(), -1);
      PacketWriter packet;
      (packet = new PacketWriter()).writeId(3057);
      packet.writeInt(GameCanvas.player.attributes);
      packet.send(GameCanvas.connection);
      UiManager.getInstance();
      UiManager.showMessages("请求好友列表", new short[]{3058});
      return super.loadResources();
   }

   /**
    * Chooses the menu items from the state of the list. An empty list offers only "add friend". A
    * selected entry of kind 1 gets all eight actions, and any other kind gets add, mail and
    * delete.
    */
   private void showActionMenu() {
      String[] items = new String[]{"添加好友"};
      if(this.friendBook.items.size() > 0) {
         FriendEntry selected;
         if((selected = (FriendEntry)this.friendBook.items.elementAt(this.friendListView.getSelectedIndex())).kind == 1) {
            items = new String[]{"添加好友", "私聊", "邀请入会", "邀请组队", "查看此人", "发送邮件", "好友位置", "删除好友"};
         } else {
            items = new String[]{"添加好友", "发送邮件", "删除好友"};
         }
      }

      this.actionMenu.resetSelection();
      OptionList menu = this.actionMenu;
      // Width is the text width of "添加好友" plus the menu's content width. Height is the item height
      // times the item count plus that same content width. For example, with itemHeight 20, 8
      // items and a content width of 10, the height is 170.
      int size = this.font.stringWidth("添加好友") + menu.getContentWidth();
      menu.width = size;
      menu = this.actionMenu;
      size = menu.itemHeight * items.length + menu.getContentWidth();
      menu.height = size;
      this.actionMenu.setBounds((GameConfig.boardWidth - this.actionMenu.width) / 2, (GameConfig.screenWidth - this.actionMenu.height) / 2, 0, 0);
      this.actionMenu.updateFont();
      this.actionMenu.setItems(items);
      this.showControl(2709, true);
   }

   /**
    * Dispatches on the selected menu text, so each label must match a string in showActionMenu
    * exactly. selected stays null on an empty list, but then only "添加好友" is offered, so no other
    * branch reads it.
    */
   private void handleAction() {
      String action = this.actionMenu.getSelectedItem();
      FriendEntry selected = null;
      if(this.friendListView.getItemCount() > 0) {
         selected = (FriendEntry)this.friendBook.items.elementAt(this.friendListView.getSelectedIndex());
      }

      if(action.equals("添加好友")) {
         // The hint sets a 5-character limit. This screen is passed to the form, and the entered
         // name reaches onInput.
         MyMIDlet.setDisplayable(new ChatInputForm("添加好友", "! 限制字符为:5", 5, 1, GameCanvas.getInstance(), this, 0, 2, null, false));
      } else if(action.equals("私聊")) {
         String name = selected.name;
         ChatInputForm chatForm = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), null, 1, 0, name, true);
         MyMIDlet.setDisplayable(chatForm);
      } else if(action.equals("邀请入会")) {
         // Only a guildPosition of 2 or lower may send a guild invite; any higher value shows a
         // permission error.
         if(GameCanvas.player.guildPosition <= 2) {
            PacketSender.sendGuildInvite(GameCanvas.player.attributes, selected.id);
         } else {
            UiManager.showError("你没有权限");
         }
      } else if(action.equals("邀请组队")) {
         PacketSender.sendTeamInvite(GameCanvas.player.attributes, selected.id);
      } else if(action.equals("查看此人")) {
         // The friend's id fills both id arguments; the CharacterScreen is shown with the "06_1"
         // key.
         BattleUnit unit = new BattleUnit(selected.id, selected.id, "");
         UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
      } else if(action.equals("发送邮件")) {
         MailComposeScreen mailScreen;
         (mailScreen = (MailComposeScreen)UiManager.getInstance().openScreen(31)).onData(this);
         mailScreen.setRecipient(selected.name);
      } else if(action.equals("好友位置")) {
         UiManager.showError("本版本暂不开放此功能");
      } else if(action.equals("删除好友")) {
         String name = selected.name;
         // NEWLINE is a literal marker inside the confirm text. The actual delete request is sent
         // later, from onAction on event 3.
         UiManager.getInstance().showConfirm(this, "删除好友", "你确认删除好友" + name + "?NEWLINE这样做会清除友好度!");
      }

      // Every action ends by hiding the menu and moving focus back to the friend list.
      this.hide(2709);
      this.setSelected(2708);
   }

   @Override
   public final void onLayout(int source, int key, int x, int y, int state) {
      // Any nonzero key marks the screen for repaint before the key is processed below.
      if(key != 0) {
         this.invalidate();
      }

      // Keys 11/15 and 12/16 try to switch tabs while the menu is closed; they are pushed back to
      // tab 0.
      if(this.actionMenu != null && !this.actionMenu.getFocused()) {
         switch(key) {
         case 11:
         case 15:
            this.requestState.setSelectedIndex(0);
            this.setSelected(2710);
            UiManager.showError("暂不开放");
            break;
         case 12:
         case 16:
            this.requestState.setSelectedIndex(0);
            this.setSelected(2710);
            UiManager.showError("暂不开放");
         }
      }

      super.onLayout(source, key, x, y, state);
   }

   @Override
   public final void onAction(byte event, Widget widget) {
      if(widget.getKind() == 2705) {
         if(this.requestState.getSelectedIndex() == 0) {
            if(!this.actionMenu.getFocused()) {
               this.showActionMenu();
               return;
            }

            this.handleAction();
            return;
         }
      } else if(widget.getKind() == 2706) {
         if(this.requestState.getSelectedIndex() == 0) {
            if(!this.actionMenu.getFocused()) {
               UiManager.getInstance().openScreen(-1);
               return;
            }

            this.hide(2709);
            this.setSelected(2708);
            return;
         }

         UiManager.getInstance().openScreen(-1);
         return;
      }

      if(event == 1) {
         if(this.requestState.getSelectedIndex() == 0) {
            if(!this.actionMenu.getFocused()) {
               this.showActionMenu();
               return;
            }

            this.handleAction();
            return;
         }
      } else if(event == 3) {
         // Sends delete request 3053 with the selected friend's name; reply 3054 removes the entry
         // in handleMessage.
         if(this.requestState.getSelectedIndex() == 0) {
            String name = ((FriendEntry)this.friendBook.items.elementAt(this.friendListView.getSelectedIndex())).name;
            PacketWriter packet;
            (packet = new PacketWriter()).writeId(3053);
            packet.writeInt(GameCanvas.player.attributes);
            packet.writeString(name);
            packet.send(GameCanvas.connection);
            UiManager.getInstance();
            UiManager.showMessages("删除好友", new short[]{3054});
            return;
         }
      } else if(widget.getKind() == 2710 && event != 19) {
         this.requestState.setSelectedIndex(0);
         this.setSelected(2710);
         UiManager.showError("暂不开放");
      }

   }

   /**
    * Called with the name typed into the add-friend form. A name equal to the player's own label
    * is rejected. Otherwise sendAddFriend sends it with byte 1, and the UI waits on replies 3052
    * and 2047.
    */
   public final void onInput(String name) {
      if(this.requestState.getSelectedIndex() == 0) {
         if(!((PlayerInfo)GameCanvas.player).label.equals(name)) {
            PacketSender.sendAddFriend(name, (byte)1);
            UiManager.getInstance();
            UiManager.showMessages("添加好友", new short[]{3052, 2047});
         } else {
            UiManager.showError("不能加自己为好友");
         }
      }

      this.invalidate();
   }

   /**
    * Rebuilds rows only when given an ItemList while tab 0 is selected, so the inner switch always
    * takes case 0. An empty friendBook leaves the view cleared.
    */
   public final void onData(Object data) {
      if(data instanceof ItemList) {
         if(this.requestState.getSelectedIndex() == 0) {
            switch(this.requestState.getSelectedIndex()) {
            case 0:
               this.friendListView.clear();
               if(this.friendBook.items.size() > 0) {
                  int count = this.friendBook.items.size();

                  for(int index = 0; index < count; ++index) {
                     String prefix = "";
                     FriendEntry friend = (FriendEntry)this.friendBook.items.elementAt(index);
                     // Each row is one rich-text string. Tags place columns at the left edges of
                     // controls 10159 to 10163. Job, rank and score are added only for kind 1, and
                     // the name is set 10 units left of column 10161.
                     String line = new StringBuffer().append(prefix).append(RichText.locateTag(this.findControl(10159).left)).toString();
                     line = new StringBuffer().append(line).append(RichText.levelTag(friend.level)).toString();
                     // offline friends are drawn grey, online ones green
                     int nameColor = friend.kind == 0?8158332:2388027;
                     if(friend.kind == 1) {
                        line = new StringBuffer().append(line).append(RichText.locateTag(this.findControl(10160).left)).toString();
                        line = new StringBuffer().append(line).append(RichText.fontTag(17)).toString();
                        line = new StringBuffer().append(line).append(RichText.colorTag(15391680)).append(friend.job).toString();
                     }

                     line = new StringBuffer().append(line).append(RichText.locateTag(this.findControl(10161).left - 10)).toString();
                     line = new StringBuffer().append(line).append(RichText.fontTag(0)).toString();
                     String fullLine = new StringBuffer().append(line).append(RichText.colorTag(nameColor)).append(friend.name).toString();
                     if(friend.kind == 1) {
                        fullLine = new StringBuffer().append(fullLine).append(RichText.locateTag(this.findControl(10162).left)).toString();
                        fullLine = new StringBuffer().append(fullLine).append(RichText.fontTag(17)).toString();
                        fullLine = new StringBuffer().append(fullLine).append(RichText.colorTag(12260864)).append(friend.rank).toString();
                        fullLine = new StringBuffer().append(fullLine).append(RichText.locateTag(this.findControl(10163).left)).toString();
                        fullLine = new StringBuffer().append(fullLine).append(RichText.fontTag(16)).toString();
                        fullLine = new StringBuffer().append(fullLine).append(RichText.colorTag(12260864)).append(friend.score).append("%").toString();
                     }

                     // The string is laid out to the list's width before being added as a row.
                     RichText layout = RichText.create(fullLine, this.friendListView.width);
                     this.friendListView.addCustomItem(layout);
                  }

                  return;
               }
               break;
            case 1:
               this.friendListView.clear();
               break;
            case 2:
               this.friendListView.clear();
               break;
            case 3:
               this.friendListView.clear();
               break;
            case 4:
               this.friendListView.clear();
            }
         }

      }
   }

   /**
    * Returns true for 3052, 3054 and 3058 and false for any other command, so the caller can pass
    * that packet on. Each branch ends with refresh so the rows are rebuilt.
    */
   public final boolean handleMessage(PacketReader reader) {
      ItemList list = this.friendBook;
      String message = "";
      byte result;
      switch(reader.getCommand()) {
      case 3052:
         // Result 1 reads exactly one new entry; codes 2 to 5 each give their own error text. Any
         // other code leaves message empty.
         if((result = reader.readByte()) == 1) {
            message = "添加好友成功!";
            list.readItems(reader, 1);
            list.refresh();
         } else if(result == 2) {
            message = "超过好友添加上限!";
         } else if(result == 3) {
            message = "角色不存在!";
         } else if(result == 4) {
            message = "角色名错误!";
         } else if(result == 5) {
            message = "已经在好友列表中!";
         }

         UiManager.showError(message);
         break;
      case 3054:
         if((result = reader.readByte()) == 1) {
            message = "删除成功!";
            String removedName = reader.readString();
            int count = list.items.size();

            // Only the first entry with the matching name is removed, and the loop breaks right
            // away, so the shrinking vector is never indexed past its end.
            for(int index = 0; index < count; ++index) {
               FriendEntry friend;
               if((friend = (FriendEntry)list.items.elementAt(index)).name.equals(removedName)) {
                  list.items.removeElement(friend);
                  break;
               }
            }

            list.refresh();
         } else {
            message = "删除失败!";
         }

         UiManager.showError(message);
         break;
      case 3058:
         // The list is cleared first, so a repeated 3058 replaces the entries instead of adding to
         // them; the count comes from a leading byte.
         list.items.removeAllElements();
         list.readItems(reader, reader.readByte());
         list.refresh();
         break;
      default:
         return false;
      }

      return true;
   }
}
