/*
 * Lets the player spread a pool of unassigned points over nine stats of one ItemData record and
 * then confirm or reset them with the server. The constructor sends request 4612 for the record
 * selected by stars. Assignments stay in pendingPoints, and attributes.strength serves as the
 * remaining pool. Each click moves one point between the pool and a stat. Confirming sends request
 * 4614 with all nine counts, and resetting sends request 4616. onData accepts the returned record
 * only when its stars match, and replaces the local copy. pendingPoints is also cleared then,
 * because the new record already includes the assigned points.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class AttributeScreen extends ScreenBase {
   private ItemData attributes = null;
   /**
    * Holds the PetScreen opened from tab 0, so later presses reopen the same instance instead of
    * building a new one.
    */
   public ScreenBase activeDialog = null;
   private SegmentedTabBar pointsList;
   private OptionList menuList;
   /**
    * One counter per stat: index i belongs to the add widget of kind 10096+i, the remove widget of
    * kind 10105+i and the label 10001+i.
    */
   private short[] pendingPoints = new short[9];
   /**
    * Set after the first request, so the 4612 packet goes out at most once per screen object.
    */
   private boolean pointsSent = false;

   public AttributeScreen(byte stars, byte grade, byte flags) {
      if (this.attributes == null) {
         this.attributes = new ItemData();
      }

      this.attributes.stars = stars;
      this.attributes.grade = grade;
      this.attributes.flags = flags;
      if (!this.pointsSent) {
         byte requestStars = this.attributes.stars;
         PacketWriter writer;
         (writer = new PacketWriter()).writeId(4612);
         writer.writeInt(GameCanvas.player.attributes);
         writer.writeByte2(requestStars);
         writer.send(GameCanvas.connection);
         UiManager.showMessages((String)null, new short[]{4607, 4613});
         this.pointsSent = true;
      }

      this.titleBgEnabled = true;
      this.hasSideBars = true;
   }

   public final boolean loadResources() {
      ((PageLabel)this.findControl(10079)).setText("");

      int id;
      // Stat labels 10001 to 10009 are blanked until refreshStats fills them from the record.
      for(id = 10001; id <= 10009; ++id) {
         ((PageLabel)this.findControl(id)).setText("");
      }

      for(id = 10084; id <= 10092; ++id) {
         ((PageLabel)this.findControl(id)).deactivate();
      }

      this.pointsList = (SegmentedTabBar)this.findControl(601);
      this.pointsList.showIcons = false;
      // Index 1 is selected first; index 0 is the tab that opens the PetScreen in onAction.
      this.pointsList.setSelectedIndex(1);
      this.menuList = (OptionList)this.findControl(619);
      this.menuList.sizeToLabels();
      this.refreshStats();
      this.titleVisible = true;
      this.selectControl(this.pointsList);
      return super.loadResources();
   }

   public final void onData(Object data) {
      if (data instanceof ItemData) {
         ItemData received;
         // Only a record for the same stars value is accepted; a record for any other value is
         // ignored and leaves pending points untouched.
         if ((received = (ItemData)data).stars != this.attributes.stars) {
            return;
         }

         for(int i = 0; i < this.pendingPoints.length; ++i) {
            this.pendingPoints[i] = 0;
         }

         this.attributes = received;
         this.refreshStats();
      }

   }

   public final void releaseMemory() {
      this.activeDialog = null;
      super.releaseMemory();
   }

   public final void onSelectionChanged(int key) {
      this.invalidate();
      // Key 18 opens the two-item menu, or carries out the chosen item when the menu has focus.
      // Key 19 closes the menu, or leaves the screen when the menu is closed.
      switch(key) {
      case 18:
         if (this.menuList.getFocused()) {
            int choice = this.menuList.getSelectedIndex();
            switch(choice) {
            case 0:
               System.out.println("确定加点。。。");
               UiManager.getInstance();
               // The confirm and cancel codes are passed through UiManager.bitwiseNot. onAction
               // detects such negative actions, applies bitwiseNot again and acts on 1 (assign) or
               // 3 (reset); the cancel codes 2 and 4 fall through with no effect.
               UiManager.showConfirm(this, "加点", "确定要这样加点吗？", UiManager.bitwiseNot((byte)1), UiManager.bitwiseNot((byte)2));
               break;
            case 1:
               System.out.println("确定洗点。。。");
               UiManager.getInstance();
               UiManager.showConfirm(this, "洗点", "属性洗点将从背包中消耗道具" + RichText.colorTag(GameConfig.palette[3]) + "伙伴洗点药" + RichText.colorTag(0) + "，是否使用？", UiManager.bitwiseNot((byte)3), UiManager.bitwiseNot((byte)4));
               break;
            default:
               UiManager.showError("Error:CPP0");
            }

            this.hideControl(this.menuList);
            this.selectControl(this.pointsList);
            return;
         }

         this.menuList.clear();
         this.menuList.addItem("加点");
         this.menuList.addItem("洗点");
         int itemCount = this.menuList.getItemCount();
         // Height is the rows plus one skin border at top and one at bottom; e.g. 2 items of row
         // height 20 with skinHeight 4 give 40 + 8 = 48.
         this.menuList.height = itemCount * this.menuList.getRowHeight() + (this.menuList.skinHeight << 1);
         this.menuList.updateFont();
         this.menuList.sizeToLabels();
         this.bringToFront(this.menuList);
         this.showControl(this.menuList, true);
         this.menuList.resetSelection();
         break;
      case 19:
         if (this.menuList.getFocused()) {
            this.hideControl(this.menuList);
            this.selectControl(this.pointsList);
            return;
         }

         // Drops the cached PetScreen before going back, so it is not kept alive with this screen.
         this.activeDialog = null;
         UiManager.getInstance().goBack();
         return;
      default:
         break;
      }

   }

   public final void onAction(byte action, Widget widget) {
      this.invalidate();
      PacketWriter writer;
      if (action == 23) {
         switch(this.pointsList.getSelectedIndex()) {
         case 0:
            if (this.activeDialog != null) {
               UiManager.getInstance().setScreen(this.activeDialog, true);
               return;
            }

            PetScreen petScreen;
            (petScreen = new PetScreen(this.attributes.stars, this.attributes.grade, this.attributes.flags)).activeScreen = this;
            petScreen.onData(this.getParent());
            UiManager.getInstance().showScreen(petScreen, "73_1");
            this.activeDialog = petScreen;
            break;
         default:
            break;
         }
      } else if (action == 7) {
         int kind = widget.getKind();
         // Add buttons take one point from the pool only while it is nonzero. Kind 10098 maps to
         // index 2, for example. refreshStats then shows the gain: two points at index 0 display
         // hp followed by "+62", at 31 per point.
         if (10096 <= kind && 10104 >= kind) {
            if (this.attributes.strength != 0) {
               --this.attributes.strength;
               ++this.pendingPoints[kind - 10096];
               this.refreshStats();
               this.invalidate();
            }
         } else if (10105 <= kind && 10113 >= kind && this.pendingPoints[kind - 10105] != 0) {
            ++this.attributes.strength;
            --this.pendingPoints[kind - 10105];
            this.refreshStats();
            this.invalidate();
         }

      } else if (action == 1) {
         // Action 1 behaves like key 18, opening or using the menu.
         this.onSelectionChanged(18);
      } else {
         if (UiManager.isNegativeByte(action)) {
            action = UiManager.bitwiseNot(action);
            if (action == 1) {
               boolean nothingAssigned = true;

               // Sending is refused while all nine counters are zero.
               for(int i = 0; i < 9; ++i) {
                  if (this.pendingPoints[i] != 0) {
                     nothingAssigned = false;
                     break;
                  }
               }

               if (!nothingAssigned) {
                  byte stars = this.attributes.stars;
                  short[] points = this.pendingPoints;
                  (writer = new PacketWriter()).writeId(4614);
                  writer.writeInt(GameCanvas.player.attributes);
                  writer.writeByte2(stars);
                  // Each count is cast to byte and masked, so only its low eight bits are sent as
                  // 0 to 255; a count of 300 would go out as 44.
                  writer.writeByte2((byte)points[0] & 255);
                  writer.writeByte2((byte)points[1] & 255);
                  writer.writeByte2((byte)points[2] & 255);
                  writer.writeByte2((byte)points[3] & 255);
                  writer.writeByte2((byte)points[4] & 255);
                  writer.writeByte2((byte)points[5] & 255);
                  writer.writeByte2((byte)points[6] & 255);
                  writer.writeByte2((byte)points[7] & 255);
                  writer.writeByte2((byte)points[8] & 255);
                  writer.send(GameCanvas.connection);
                  short[] messageIds = new short[]{4613, 4607};
                  UiManager.showMessages("加点", messageIds);
               } else {
                  UiManager.showError("尚未分配点数！");
               }
            } else if (action == 3) {
               // The reset request carries only the player and stars. Local pending points are
               // cleared later, when onData receives the matching record.
               byte stars = this.attributes.stars;
               (writer = new PacketWriter()).writeId(4616);
               writer.writeInt(GameCanvas.player.attributes);
               writer.writeByte2(stars);
               writer.send(GameCanvas.connection);
               short[] messageIds = new short[]{4607, 4613};
               UiManager.showMessages((String)null, messageIds);
               return;
            }
         }

      }
   }

   // Shows each stat with the gain from points assigned but not yet sent.
   private void refreshStats() {
      ((PageLabel)this.findControl(10079)).setText(Integer.toString(this.attributes.strength));
      ((PageLabel)this.findControl(10001)).setText(Integer.toString(this.attributes.hp) + (this.pendingPoints[0] == 0 ? "" : "+" + this.pendingPoints[0] * 31));
      ((PageLabel)this.findControl(10002)).setText(Integer.toString(this.attributes.mp) + (this.pendingPoints[1] == 0 ? "" : "+" + this.pendingPoints[1] * 9));
      ((PageLabel)this.findControl(10003)).setText(Integer.toString(this.attributes.exp) + (this.pendingPoints[2] == 0 ? "" : "+" + this.pendingPoints[2] * 9));
      ((PageLabel)this.findControl(10004)).setText(Integer.toString(this.attributes.gold) + (this.pendingPoints[3] == 0 ? "" : "+" + this.pendingPoints[3] * 22));
      ((PageLabel)this.findControl(10005)).setText(Integer.toString(this.attributes.cooldown) + (this.pendingPoints[4] == 0 ? "" : "+" + this.pendingPoints[4] * 12));
      ((PageLabel)this.findControl(10006)).setText(Integer.toString(this.attributes.minDamage) + (this.pendingPoints[5] == 0 ? "" : "+" + (this.pendingPoints[5] << 1)));
      ((PageLabel)this.findControl(10007)).setText(Integer.toString(this.attributes.posX) + (this.pendingPoints[6] == 0 ? "" : "+" + (this.pendingPoints[6] << 1)));
      ((PageLabel)this.findControl(10008)).setText(Integer.toString(this.attributes.posY) + (this.pendingPoints[7] == 0 ? "" : "+" + this.pendingPoints[7] * 3));
      ((PageLabel)this.findControl(10009)).setText(Integer.toString(this.attributes.width) + (this.pendingPoints[8] == 0 ? "" : "+" + this.pendingPoints[8] * 3));
      // The sum of agility and intellect is passed to Item.formatSignedPercent.
      int bonusSum = this.attributes.agility + this.attributes.intellect;
      Item.formatSignedPercent(bonusSum);
   }
}
