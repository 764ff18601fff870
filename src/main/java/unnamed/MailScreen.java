/*
 * Shows the player's mailbox as a list and drives every mail action through a pop-up menu.
 * loadResources creates a MessageList bound to this screen and sends a refresh request. Server
 * packets reach that list through handleMessage. onData then checks the list's flag bits and
 * rebuilds the rows. Menu choices open the compose or detail screens, or send read, save and
 * refresh requests. Delete and clear-read first ask for confirmation; the confirm dialog comes
 * back to onAction as action 3 or 5. The list's unreadCount and the selected row together drive
 * the status label.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class MailScreen extends ScreenBase {
   /**
    * Owns the mail vector, unreadCount and the flag bits that onData reads and clears.
    */
   protected MessageList mailManager;
   private OptionList mailList;
   private OptionList menuList;
   private PageLabel statusLabel;
   /**
    * Placed between the selected position and the count in the status label.
    */
   private String pageSeparator = "/";

   public final boolean loadResources() {
      this.titleVisible = true;
      this.mailList = (OptionList)this.findControl(2809);
      this.mailList.clear();
      this.menuList = (OptionList)this.findControl(2810);
      this.bringToFront(this.menuList);
      this.statusLabel = (PageLabel)this.findControl(2815);
      ((ScrollingTextBox)this.findControl(2808)).frameColor = 15391680;
      ((ScrollingTextBox)this.findControl(2808)).start("[附]表示信有附件，[存]不会被系统删除和覆盖.", -1);
      this.mailManager = new MessageList();
      this.mailManager.setCurrent(this, false);
      PacketSender.sendRefresh();
      UiManager.getInstance();
      short[] messageIds = new short[]{4156};
      UiManager.showMessages("发送邮件", messageIds);
      return super.loadResources();
   }

   public final void refreshList() {
      this.mailList.clear();
      this.mailList.resetSelection();
      if (this.mailManager.messages.size() > 0) {
         int count = this.mailManager.messages.size();

         for(int i = 0; i < count; ++i) {
            FriendInfo mail = (FriendInfo)this.mailManager.messages.elementAt(i);
            // Clip 0 marks a visible (read) mail and clip 1 an unread one. Clip 2 is added for
            // online and clip 3 for blocked, 16 pixels each. iconsWidth tracks their width because
            // RichText.create needs the full pixel width; online and blocked together give 48.
            int iconIndex = mail.visible ? 0 : 1;
            String text = RichText.imageClipTag("uires/_youjian16", iconIndex);
            byte iconsWidth = 16;
            if (mail.online) {
               text = text + RichText.imageClipTag("uires/_youjian16", 2);
               iconsWidth = 32;
            }

            if (mail.blocked) {
               text = text + RichText.imageClipTag("uires/_youjian16", 3);
               iconsWidth += 16;
            }

            // The bracketed sender name is drawn in one color when the mail is selected and in
            // another otherwise, followed by the title in a third color.
            text = text + "" + (mail.selected ? RichText.colorTag(16711680) : RichText.colorTag(5456437)) + "[" + mail.name + "]";
            int textWidth = iconsWidth + this.font.stringWidth("[" + mail.name + "]");
            String line = text + RichText.colorTag(3312214) + mail.title;
            int lineWidth = textWidth + this.font.stringWidth(mail.title);
            RichText item = RichText.create(line, lineWidth);
            this.mailList.addCustomItem(item);
         }
      }

      if (this.mailList != null) {
         if (this.mailManager.unreadCount > 0) {
            // Shows the 1-based selected row and the count, e.g. the third row with unreadCount 7
            // gives "3/7"; with a count of zero only "0" is shown.
            this.statusLabel.setText(this.mailList.getSelectedIndex() + 1 + this.pageSeparator + this.mailManager.unreadCount);
         } else {
            this.statusLabel.setText("" + this.mailManager.unreadCount);
         }
      }

      this.statusLabel.updateFont();
   }

   private void showMenu() {
      String[] items = new String[]{"新建邮件", "刷新邮件"};
      // An empty mailbox offers only new and refresh. A blocked mail omits the save item, which
      // matches the check in handleMenuChoice.
      if (this.mailManager.messages.size() > 0) {
         FriendInfo mail = (FriendInfo)this.mailManager.messages.elementAt(this.mailList.getSelectedIndex());
         if (mail.blocked) {
            items = new String[]{"查看邮件", "新建邮件", "回复邮件", "删除邮件", "刷新邮件", "清除已读"};
         } else {
            items = new String[]{"查看邮件", "新建邮件", "回复邮件", "删除邮件", "刷新邮件", "清除已读", "保存邮件"};
         }
      }

      // Width comes from the first item's text only, plus the content width used for padding.
      this.menuList.width = this.font.stringWidth(items[0]) + this.menuList.getContentWidth();
      this.menuList.height = this.menuList.itemHeight * items.length + this.menuList.getContentWidth();
      int left = GameConfig.boardWidth - this.menuList.width;
      int top = GameConfig.screenWidth - this.menuList.height;
      // Centers the menu by splitting the leftover space equally on both sides.
      this.menuList.setBounds(left / 2, top / 2, 0, 0);
      this.menuList.updateFont();
      this.menuList.setItems(items);
      this.menuList.resetSelection();
      this.showControl(2810, true);
   }

   private void handleMenuChoice() {
      String choice = this.menuList.getSelectedItem();
      MailComposeScreen compose;
      FriendInfo mail;
      MailDetailScreen detail;
      if (choice.equals("新建邮件")) {
         compose = (MailComposeScreen)UiManager.getInstance().openScreen(31);
         compose.onData(this);
      } else if (choice.equals("查看邮件")) {
         mail = (FriendInfo)this.mailManager.messages.elementAt(this.mailList.getSelectedIndex());
         // The first view marks the mail read locally and calls markRead(-1). The list is then
         // rebuilt so the row's icon changes before the detail screen opens.
         if (!mail.visible) {
            mail.visible = true;
            MessageQueue.getInstance().markRead(-1);
            this.refreshList();
         }

         detail = (MailDetailScreen)UiManager.getInstance().openScreen(29);
         detail.onData(this);
         detail.setListener(this.mailManager);
         // mail.level is the value sent to identify the mail in the read, save and delete
         // requests.
         PacketSender.sendMailRead(mail.level);
         short[] messageIds = new short[]{4158};
         UiManager.showMessages("查看邮件", messageIds);
      } else if (choice.equals("回复邮件")) {
         compose = (MailComposeScreen)UiManager.getInstance().openScreen(31);
         compose.onData(this);
         mail = (FriendInfo)this.mailManager.messages.elementAt(this.mailList.getSelectedIndex());
         compose.setRecipient(mail.name);
      } else if (choice.equals("删除邮件")) {
         UiManager.getInstance().showConfirm(this, "删除邮件", "你确定删除此邮件?");
      } else if (choice.equals("刷新邮件")) {
         PacketSender.sendRefresh();
         short[] messageIds = new short[]{4156};
         UiManager.showMessages("刷新邮件", messageIds);
      } else if (choice.equals("保存邮件")) {
         mail = (FriendInfo)this.mailManager.messages.elementAt(this.mailList.getSelectedIndex());
         if (!mail.blocked) {
            PacketSender.sendMailSave(mail.level);
            short[] messageIds = new short[]{4166};
            UiManager.showMessages("保存此信", messageIds);
         }
      } else if (choice.equals("清除已读")) {
         UiManager.getInstance().showConfirm(this, "删除邮件", "你确定删除所有已读邮件吗?", (byte)5);
      }

      // Whatever was chosen, the menu closes and focus returns to the mail list.
      this.hide(2810);
      this.setSelected(2809);
   }

   public final void onLayout(int arg0, int event, int arg2, int arg3, int arg4) {
      super.onLayout(arg0, event, arg2, arg3, arg4);
      // For events 13 and 14 the status text is recomputed exactly as in refreshList, so it
      // follows selection changes.
      if (event == 14 || event == 13) {
         if (this.mailList != null) {
            if (this.mailManager.unreadCount > 0) {
               this.statusLabel.setText(this.mailList.getSelectedIndex() + 1 + this.pageSeparator + this.mailManager.unreadCount);
            } else {
               this.statusLabel.setText("" + this.mailManager.unreadCount);
            }
         }

         this.statusLabel.updateFont();
      }

   }

   /**
    * Key 18 and action 1 share one path: the first press opens the menu and a press while it has
    * focus runs the choice.
    */
   public final void onSelectionChanged(int key) {
      if (key == 18) {
         if (!this.menuList.getFocused()) {
            this.showMenu();
         } else {
            this.handleMenuChoice();
         }
      } else if (key == 19) {
         if (this.menuList.getFocused()) {
            this.hide(2810);
            this.setSelected(2809);
         } else {
            UiManager.getInstance().openScreen(-1);
         }
      }

   }

   public final void onAction(byte action, Widget widget) {
      if (action == 1) {
         if (!this.menuList.getFocused()) {
            this.showMenu();
         } else {
            this.handleMenuChoice();
         }
      } else if (action == 3) {
         // Action 3 deletes the currently selected mail and expects the list to be non-empty.
         FriendInfo mail = (FriendInfo)this.mailManager.messages.elementAt(this.mailList.getSelectedIndex());
         PacketSender.sendMailDelete(mail.level);
         UiManager.getInstance();
         short[] messageIds = new short[]{4162};
         UiManager.showMessages("删除邮件", messageIds);
      } else if (action == 5) {
         PacketWriter writer = new PacketWriter();
         writer.writeId(4163);
         writer.writeInt(GameCanvas.player.attributes);
         writer.send(GameCanvas.connection);
         UiManager.getInstance();
         short[] messageIds = new short[]{4164};
         UiManager.showMessages("清理已读", messageIds);
      }

   }

   public final void onData(Object param) {
      // Bits 1, 8 or 16 rebuild the list and clear every flag, so bit 2 is then skipped. Bit 2
      // alone rebuilds and clears only itself.
      if ((this.mailManager.flags & 1) != 0 || (this.mailManager.flags & 8) != 0 || (this.mailManager.flags & 16) != 0) {
         this.refreshList();
         this.mailManager.flags = 0;
      }

      if ((this.mailManager.flags & 2) != 0) {
         this.refreshList();
         this.mailManager.flags &= ~2;
      }

   }

   public final boolean handleMessage(PacketReader packet) {
      // Returns false before loadResources has created the list, so the packet is reported
      // unhandled.
      return this.mailManager != null ? this.mailManager.handlePacket(packet) : false;
   }
}
