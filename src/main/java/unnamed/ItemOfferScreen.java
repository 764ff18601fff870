/*
 * Shows items offered by the server, each with a 60-second countdown and a check toggle, beside a
 * small chat log. Message 4221 appends an ItemSlot to pendingItems and a matching icon, row and
 * label to itemMenu, so vector index and menu row stay aligned. onLayout refreshes each countdown
 * and, once every timer has run out, answers 2 for all items and leaves. Choosing action 0 sends
 * each slot's answer, action 1 shows or requests details (4223, answered by 4224), action 2 opens
 * chat input. loadResources must run first, since it binds the controls and registers with the
 * dispatcher that releaseMemory detaches from.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class ItemOfferScreen extends ScreenBase {
   /**
    * Action menu whose selected index 0, 1 or 2 picks the branch taken in confirmSelected.
    */
   private OptionList chatMenu;
   /**
    * Row i mirrors pendingItems element i: its label is the seconds left and its icon index is 0
    * when checked, 1 when not.
    */
   private OptionList itemMenu;
   private RichTextList chatLog;
   /**
    * Shared chat store from GameCanvas; set current here and detached in releaseMemory.
    */
   private ChatLog dispatcher;
   /**
    * ItemSlot entries in arrival order; positions match itemMenu rows.
    */
   private Vector pendingItems = new Vector();

   public final boolean loadResources() {
      this.enabled2 = false;
      this.titleVisible = false;
      this.chatMenu = (OptionList)this.findControl(1136);
      this.chatMenu.clear();
      this.chatMenu.addItem("掷骰");
      this.chatMenu.addItem("-2-查看");
      this.chatMenu.addItem("-0-聊天");
      this.chatMenu.enableStructuredItems(true);
      this.chatMenu.sizeToLabels();
      this.bringToFront(this.chatMenu);
      this.itemMenu = (OptionList)this.findControl(10066);
      this.itemMenu.clear();
      this.itemMenu.setSelectedIndex(0);
      this.chatLog = (RichTextList)this.findControl(3012);
      this.dispatcher = GameCanvas.cacheRecords;
      this.dispatcher.setCurrent(this, false);
      return super.loadResources();
   }

   public final void releaseMemory() {
      super.releaseMemory();
      this.dispatcher.removeListener(this);
   }

   /**
    * Does nothing for null; with a tooltip already built it shows it, otherwise it sends request
    * 4223 with the item's uniqueId, and the 4224 handler attaches the description and can call
    * back here.
    */
   private void showItemInfo(Item item) {
      if(item != null) {
         if(item.tooltip != null) {
            UiManager.getInstance().showPagedList(item.getTooltip(), this);
         } else {
            int uniqueId = item.uniqueId;
            PacketWriter writer;
            (writer = new PacketWriter()).writeId(4223);
            writer.writeInt(uniqueId);
            writer.send(GameCanvas.connection);
            UiManager.getInstance().showMessages("物品详情描述..", new short[]{4224});
         }

      }
   }

   /**
    * Runs the countdown on every pass; the command checks come first so chat or details can open
    * in the same pass.
    */
   public final void onLayout(int kind, int command, int first, int second, int third) {
      boolean handled = false;
      if(command == 1) {
         // Marked handled so the base class does not also process command 1.
         MyMIDlet.setDisplayable(new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), null, 3, 0, "", false));
         handled = true;
      }

      // Acts like choosing the second action entry, which reaches case 1 of confirmSelected; not
      // marked handled, so super still runs.
      if(command == 3) {
         this.chatMenu.setSelectedIndex(1);
         this.confirmSelected();
      }

      // Starts true, so an empty list would count as expired; the size check below stops that from
      // discarding nothing and leaving.
      boolean allExpired = true;

      // every offered item has 60 seconds left to be decided on
      for(int index = 0; index < this.pendingItems.size(); ++index) {
         ItemSlot slot = (ItemSlot)this.pendingItems.elementAt(index);
         int remaining = 60000 - slot.data.getElapsed();
         if(remaining > 0) {
            allExpired = false;
         }

         // Example: elapsed 12500 gives remaining 47500, and integer division shows 47.
         int seconds = Util.clamp(0, remaining, 60000) / 1000;
         this.itemMenu.itemLabels.setElementAt("" + seconds, index);
         this.itemMenu.itemIconIndexes.setElementAt(new Integer(slot.selected?0:1), index);
      }

      this.invalidate();
      // Every timer at zero or below: decline everything, tell the player, and return to the
      // previous screen.
      if(allExpired && this.pendingItems.size() > 0) {
         this.discardAll();
         UiManager.showError("计时结束，放弃所有道具！");
         UiManager.getInstance().goBackAndRefresh();
      }

      if(!handled) {
         super.onLayout(kind, command, first, second, third);
      }

   }

   /**
    * Key 18 confirms when the action menu has focus, else focuses it; key 19 leaves the menu, or
    * leaves the screen after declining every item.
    */
   public final void onSelectionChanged(int key) {
      if(key == 18) {
         if(this.chatMenu.getFocused()) {
            this.confirmSelected();
         } else {
            this.chatMenu.setFocused(true);
            this.selectControl(this.chatMenu);
         }

      } else if(key == 19) {
         if(this.chatMenu.getFocused()) {
            this.chatMenu.deactivate();
            this.selectControl(this.itemMenu);
         } else {
            this.discardAll();
            UiManager.getInstance().goBackAndRefresh();
         }

      }
   }

   /**
    * Returns true for 4221 and 4224 so the caller stops there; any other command returns false.
    */
   public final boolean handleMessage(PacketReader reader) {
      switch(reader.getCommand()) {
      case 4221: {
         int index = reader.readInt();
         Item item = new Item();
         item.uid = reader.readInt();
         // templateId keeps only the low 16 bits of uid through the short cast.
         item.templateId = (short)item.uid;
         item.slotIndex = reader.readInt();
         item.uniqueId = reader.readInt();
         item.name = reader.readString();
         item.grade = reader.readByte();
         item.quality = reader.readByte();
         item.requiredLevel = reader.readByte();
         item.catalogType = reader.readByte();
         item.bindFlags = reader.readByte();
         item.price = reader.readInt();
         item.jobRequirement = reader.readByte();
         // Reads are sequential, so field order must follow the packet: catalog types 1 and 9
         // carry enhancement, weight, sprite kinds and stats, type 5 carries extra slots and
         // stats, other types end at the job byte.
         if(item.getCatalogType() != 1 && item.getCatalogType() != 9) {
            if(item.getCatalogType() == 5) {
               item.extraSlots = reader.readByte();
               item.readStatBits(reader);
            }
         } else {
            item.enhanceLevel = reader.readByte();
            item.weight = reader.readShort();
            item.durability = item.weight;
            item.extraFlag = reader.readByte();
            item.spriteCount = reader.readByte();
            item.readSpriteKinds(reader, item.spriteCount);
            item.readStatBits(reader);
         }

         ItemSlot slot;
         (slot = new ItemSlot()).index = index;
         slot.item = item;
         // Starts the timer that onLayout reads through getElapsed.
         slot.data.start();
         slot.selected = true;
         this.pendingItems.addElement(slot);
         SpriteImage checkIcon = SpriteImage.acquireUncounted("uires/_gouxuan22");
         this.itemMenu.addIcon(checkIcon, new Integer(slot.selected?0:1));
         String text = RichText.colorTag(2) + RichText.itemSpriteTag(item) + RichText.colorTag(24) + item.name + RichText.colorTag(146) + RichText.imageTag("uires/_time00");
         this.itemMenu.addCustomItem(RichText.create(text, this.itemMenu.width));
         // Full 60 seconds until the first onLayout pass recomputes it.
         this.itemMenu.addLabel("60");
         this.invalidate();
         break;
      }
      case 4224: {
         int uniqueId = reader.readInt();
         String description = reader.readString();
         int selected = this.itemMenu.getSelectedIndex();
         Item item;
         // The description is attached only when it matches the uniqueId of the highlighted item.
         if((item = ((ItemSlot)this.pendingItems.elementAt(selected)).item) != null && item.uniqueId == uniqueId) {
            item.buildTooltip(description);
         }

         UiManager.getInstance().repaintScreens();
         // When details was the chosen action, focus moves to the item list and showItemInfo is
         // called again for the highlighted item.
         if(this.chatMenu.getSelectedIndex() == 1) {
            this.selectControl(this.itemMenu);
            this.chatMenu.deactivate();
            this.showItemInfo(((ItemSlot)this.pendingItems.elementAt(this.itemMenu.getSelectedIndex())).item);
         }
         break;
      }
      default:
         return false;
      }

      return true;
   }

   public final void onAction(byte action, Widget source) {
      if(source == this.chatMenu && action == 1) {
         this.confirmSelected();
      } else if(source == this.itemMenu && action == 1) {
         ItemSlot slot = (ItemSlot)this.pendingItems.elementAt(this.itemMenu.getSelectedIndex());
         // Only flips the flag; onLayout redraws the icon and confirmSelected reads it.
         slot.selected = !slot.selected;
      }

   }

   /**
    * Focus returns to the item list before the chosen action runs.
    */
   private void confirmSelected() {
      this.selectControl(this.itemMenu);
      this.chatMenu.deactivate();
      int choice = this.chatMenu.getSelectedIndex();
      ItemSlot current = (ItemSlot)this.pendingItems.elementAt(this.itemMenu.getSelectedIndex());
      switch(choice) {
      case 0:
         for(int index = 0; index < this.pendingItems.size(); ++index) {
            ItemSlot slot;
            Item item = (slot = (ItemSlot)this.pendingItems.elementAt(index)).item;
            // Answer 1 for checked items and 2 for unchecked, sent once per slot before leaving.
            PacketSender.sendOfferAnswer(slot.index, item.uid, item.slotIndex, slot.selected?(byte)1:(byte)2);
         }

         UiManager.getInstance().goBackAndRefresh();
         break;
      case 1:
         this.showItemInfo(current.item);
         break;
      case 2:
         MyMIDlet.setDisplayable(new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), null, 3, 0, "", false));
      }

   }

   public final void onData(Object data) {
      // Only reacts to updates from its own dispatcher while channel 3 is active.
      if(this.dispatcher != null && this.dispatcher.getActiveChannel() == 3 && data == this.dispatcher) {
         // Beyond four lines the oldest entry, index 0, is dropped before the channel is redrawn.
         if(this.chatLog.items.size() > 4) {
            RichTextList log = this.chatLog;
            int first = 0;
            if(log.items.size() > 0 && first < log.items.size()) {
               log.items.removeElementAt(first);
            }
         }

         this.dispatcher.drawChannel(this.dispatcher.getActiveChannel(), this.chatLog, false);
      }

   }

   /**
    * Sends answer 2 for every slot without touching the UI; callers handle leaving.
    */
   private void discardAll() {
      for(int index = 0; index < this.pendingItems.size(); ++index) {
         ItemSlot slot = (ItemSlot)this.pendingItems.elementAt(index);
         PacketSender.sendOfferAnswer(slot.index, slot.item.uid, slot.item.slotIndex, (byte)2);
      }

   }
}
