/*
 * Shows one pet's stats, title, personality and sprite from an ItemData, and offers rename and
 * three reset levels through a popup menu shown only when GameCanvas.lastItemId equals the
 * player's attributes value. The constructor seeds petStats from three bytes and, in that same
 * case, sends request 4610; each ItemData later delivered to onData replaces petStats and redraws
 * through refreshView. Resets need two confirmations: onSelectionChanged clears confirmed and
 * shows a first dialog, the first confirming onAction shows a stronger warning, and the second
 * sends 4617 via sendChoice. Tab 1 opens an attribute or equipment sub-screen that stays cached in
 * activeScreen until back or release.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

public final class PetScreen extends ScreenBase {
    /**
     * stars serves as the pet id in every packet and message check, grade picks the sprite file,
     * and flags is passed on to sub-screens.
     */
    private ItemData petStats = null;
    private AnimationSprite petSprite;
    /**
     * Sub-screen reused when tab 1 is chosen again; cleared in releaseMemory and when leaving with
     * key 19.
     */
    public ScreenBase activeScreen = null;
    private SegmentedTabBar tabBar;
    private TextItem nameLabel = null;
    private TextItem titleLabel = null;
    private TextItem rankLabel = null;
    private TextItem powerLabel = null;
    private TextItem personalityLabel = null;
    private ProgressBar expBar = null;
    private PageLabel levelLabel = null;
    private PageLabel lifeLabel = null;
    private PageLabel attackLabel = null;
    private PageLabel hpLabel = null;
    private PageLabel expLabel = null;
    private PageLabel mpLabel = null;
    private PageLabel speedLabel = null;
    private FramedPanel spriteBounds;
    private OptionList menu;
    private boolean sentInit = false;
    /**
     * When false, the next confirmation for a reset shows the second warning instead of sending.
     */
    private boolean confirmed = true;

    public PetScreen(byte stars, byte grade, byte flags) {
      if(this.petStats == null) {
         this.petStats = new ItemData();
      }

      this.petStats.stars = stars;
      this.petStats.grade = grade;
      this.petStats.flags = flags;
      int viewedId;

      // Only in the case where lastItemId equals the player's attributes: the request carries that
      // value twice and then the pet id, and sentInit guards against sending it twice.
      if((viewedId = GameCanvas.lastItemId) == GameCanvas.getInstance().player.attributes && !this.sentInit) {
         byte petId = stars;
         PacketWriter writer;
         (writer = new PacketWriter()).writeId(4610);
         writer.writeInt(GameCanvas.player.attributes);
         writer.writeInt(GameCanvas.player.attributes);
         writer.writeByte2(petId);
         writer.send(GameCanvas.connection);
         UiManager.showMessages((String)null, new short[]{4607, 4611});
         this.sentInit = true;
      }

      this.titleBgEnabled = true;
      this.hasSideBars = true;
   }

   /**
    * Every label is blanked, then bound to a field; refreshView at the end fills them from
    * petStats.
    */
   public final boolean loadResources() {
      ((TextItem)this.findControl(10083)).setText("");
      ((TextItem)this.findControl(10085)).setText("");
      ((PageLabel)this.findControl(10084)).setText("");
      ((TextItem)this.findControl(10086)).setText("");
      ((TextItem)this.findControl(10097)).setText("");
      ((TextItem)this.findControl(10098)).setText("");
      ((PageLabel)this.findControl(628)).setText("");
      ((PageLabel)this.findControl(10100)).setText("");
      ((PageLabel)this.findControl(10095)).setText("");
      ((PageLabel)this.findControl(10099)).setText("");
      ((PageLabel)this.findControl(10096)).setText("");
      ((PageLabel)this.findControl(10106)).setText("");
      this.nameLabel = (TextItem)this.findControl(10083);
      this.titleLabel = (TextItem)this.findControl(10085);
      this.rankLabel = (TextItem)this.findControl(10086);
      this.powerLabel = (TextItem)this.findControl(10097);
      this.personalityLabel = (TextItem)this.findControl(10098);
      this.expBar = (ProgressBar)this.findControl(632);
      this.levelLabel = (PageLabel)this.findControl(10084);
      this.lifeLabel = (PageLabel)this.findControl(628);
      this.attackLabel = (PageLabel)this.findControl(10100);
      this.hpLabel = (PageLabel)this.findControl(10095);
      this.expLabel = (PageLabel)this.findControl(10099);
      this.mpLabel = (PageLabel)this.findControl(10096);
      this.speedLabel = (PageLabel)this.findControl(10106);
      this.tabBar = (SegmentedTabBar)this.findControl(603);
      this.tabBar.showIcons = false;
      this.tabBar.setSelectedIndex(0);
      this.spriteBounds = (FramedPanel)this.findControl(10079);
      // leftFrame is set to -1 when lastItemId differs from the player's attributes.
      if(GameCanvas.lastItemId != GameCanvas.player.attributes) {
         this.leftFrame = -1;
      }

      if(this.petSprite == null) {
         String spriteId = Util.twoDigits(this.petStats.grade);
         this.petSprite = AnimationSprite.createStatic("monster/mon" + spriteId, -1, -1);
         this.addOverlay(this.petSprite);
         // Centred horizontally and 5 pixels above the bottom of the frame; for left 10, width 60,
         // top 20, height 80 the anchor is (40, 95).
         this.petSprite.setPosition(this.spriteBounds.left + this.spriteBounds.width / 2, this.spriteBounds.top + this.spriteBounds.height - 5);
      }

      this.menu = (OptionList)this.findControl(608);
      this.menu.sizeToLabels();
      // Rebinds the same control as above before setting its display mode.
      this.expBar = (ProgressBar)this.findControl(632);
      this.expBar.showMode = 1;
      this.titleVisible = true;
      this.selectControl(this.tabBar);
      this.refreshView();
      return super.loadResources();
   }

   /**
    * Any ItemData replaces petStats wholesale, including the stars value later used as the pet id.
    */
   public final void onData(Object data) {
      if(data instanceof ItemData) {
         this.petStats = (ItemData)data;
         this.refreshView();
      }

   }

   public final void releaseMemory() {
      this.activeScreen = null;
      super.releaseMemory();
   }

   /**
    * Keys 17 and 18 either confirm the open menu's choice or open the menu; rename leaves
    * confirmed unchanged, while the three resets set it false to require the second warning.
    */
   public final void onSelectionChanged(int key) {
      switch(key) {
      case 17:
      case 18:
         if(this.menu.getFocused()) {
            int selected = this.menu.getSelectedIndex();
            switch(selected) {
            case 0:
               UiManager.getInstance().showConfirm(this, "伙伴改名", "伙伴改名将从背包中消耗道具" + RichText.colorTag(GameConfig.palette[3]) + "伙伴改名书" + RichText.colorTag(0) + "，是否使用？");
               return;
            case 1:
               this.confirmed = false;
               UiManager.getInstance().showConfirm(this, "初级还童", "初级还童将从背包中消耗道具" + RichText.colorTag(GameConfig.palette[3]) + "初级还童药" + RichText.colorTag(0) + "，是否使用？");
               return;
            case 2:
               this.confirmed = false;
               UiManager.getInstance().showConfirm(this, "中级还童", "中级还童将从背包中消耗道具" + RichText.colorTag(GameConfig.palette[3]) + "中级还童药" + RichText.colorTag(0) + "，是否使用？");
               return;
            case 3:
               this.confirmed = false;
               UiManager.getInstance().showConfirm(this, "高级还童", "高级还童将从背包中消耗道具" + RichText.colorTag(GameConfig.palette[3]) + "高级还童药" + RichText.colorTag(0) + "，是否使用？");
               return;
            default:
               // An index outside 0 to 3 only shows an error code.
               UiManager.showError("Error:CGP0");
               return;
            }
         }

         // The menu is rebuilt on each opening, and only when lastItemId equals the player's
         // attributes.
         if(GameCanvas.lastItemId == GameCanvas.player.attributes) {
            this.menu.clear();
            this.menu.addItem("伙伴改名");
            this.menu.addItem("初级还童");
            this.menu.addItem("中级还童");
            this.menu.addItem("高级还童");
            int itemCount = this.menu.getItemCount();
            // Height is rows times row height plus the skin on both edges; four rows of 20 with
            // skinHeight 6 give 92.
            this.menu.height = this.menu.getRowHeight() * itemCount + (this.menu.skinHeight << 1);
            this.menu.updateFont();
            this.menu.sizeToLabels();
            this.bringToFront(this.menu);
            this.showControl(this.menu, true);
            this.menu.resetSelection();
         }
         break;
      // Closes the menu if open; otherwise leaves, drops the cached sub-screen and resets
      // lastItemId to the player's attributes.
      case 19:
         if(this.menu.getFocused()) {
            this.hideControl(this.menu);
            this.selectControl(this.tabBar);
         } else {
            this.activeScreen = null;
            UiManager.getInstance().goBack();
            GameCanvas.lastItemId = GameCanvas.player.attributes;
         }
      }
   }

   /**
    * Closes the menu, sends 4617 with player attributes, pet id and reset code, then shows the
    * message with codes 4607 and 4611.
    */
   private void sendChoice(byte choice) {
      this.hideControl(this.menu);
      this.selectControl(this.tabBar);
      byte petId = this.petStats.stars;
      PacketWriter writer;
      (writer = new PacketWriter()).writeId(4617);
      writer.writeInt(GameCanvas.player.attributes);
      writer.writeByte2(petId);
      writer.writeByte2(choice);
      writer.send(GameCanvas.connection);
      UiManager.showMessages((String)null, new short[]{4607, 4611});
   }

   public final boolean handleMessage(PacketReader reader) {
      switch(reader.getCommand()) {
      case 4619: {
         byte petId = reader.readByte();
         byte level = reader.readByte();
         // Level updates for other pets are ignored.
         if(this.petStats.stars == petId) {
            this.levelLabel.setText(Integer.toString(level));
         }
         break;
      }
      case 4627: {
         byte petId = reader.readByte();
         // The name is read into petStats before the id check; the label changes only when the id
         // matches.
         this.petStats.name = reader.readString();
         if(this.petStats.stars == petId) {
            this.nameLabel.setText(this.petStats.name);
         }
         break;
      }
      default:
         return false;
      }

      return true;
   }

   public final void onAction(byte action, Widget source) {
      int selected;
      // Action 23 comes from the tab bar; only tab 1 opens a sub-screen, reusing the cached one if
      // set.
      if(action == 23) {
         selected = this.tabBar.getSelectedIndex();
         switch(selected) {
         case 1:
            if(this.activeScreen != null) {
               UiManager.getInstance().setScreen(this.activeScreen, true);
               return;
            }

            // When lastItemId equals the player's attributes, the attribute screen opens with this
            // as its activeDialog; otherwise the equipment screen opens and also receives name and
            // level.
            if(GameCanvas.lastItemId == GameCanvas.player.attributes) {
               AttributeScreen attributes;
               (attributes = new AttributeScreen(this.petStats.stars, this.petStats.grade, this.petStats.flags)).activeDialog = this;
               attributes.setParent(this.getParent());
               UiManager.getInstance().showScreen(attributes, "73_2");
               this.activeScreen = attributes;
            } else {
               PetEquipScreen details;
               (details = new PetEquipScreen(this.petStats.stars, this.petStats.grade, this.petStats.flags, this.petStats.name, (byte)this.petStats.requiredLevel)).setParent(this.getParent());
               UiManager.getInstance().showScreen(details, "74");
               this.activeScreen = details;
            }
         }
      } else if(action == 3) {
         selected = this.menu.getSelectedIndex();
         switch(selected) {
         case 0:
            // Rename needs no second warning and opens a name form for this pet id.
            MyMIDlet.setDisplayable(new NameInputForm(this.petStats.stars));
            this.menu.deactivate();
            break;
         case 1:
            // First confirmation arms the stronger warning and returns; the next confirmation
            // sends the reset.
            if(!this.confirmed) {
               this.confirmed = true;
               UiManager.getInstance().showConfirm(this, "初级还童", "初级还童后，" + RichText.colorTag(GameConfig.palette[6]) + "伙伴等级降低到1，清除装备和技能" + RichText.colorTag(0) + "，其他属性全部随机生成，是否继续?");
               return;
            }

            this.sendChoice((byte)1);
            break;
         case 2:
            if(!this.confirmed) {
               this.confirmed = true;
               UiManager.getInstance().showConfirm(this, "中级还童", "中级还童后，" + RichText.colorTag(GameConfig.palette[6]) + "伙伴等级降低到1，清除装备和技能" + RichText.colorTag(0) + "，性格保留，其他属性全部随机生成，是否继续?");
               return;
            }

            this.sendChoice((byte)2);
            break;
         case 3:
            if(!this.confirmed) {
               this.confirmed = true;
               UiManager.getInstance().showConfirm(this, "高级还童", "高级还童后，" + RichText.colorTag(GameConfig.palette[6]) + "伙伴等级降低到1，清除装备和技能" + RichText.colorTag(0) + "，性格和品质保留，其他属性全部随机生成，是否继续?");
               return;
            }

            // The highest reset sends code 6, not 3.
            this.sendChoice((byte)6);
            break;
         default:
            UiManager.showError("Error:CGP1");
         }
      }

   }

   /**
    * Refills every label from petStats and rebuilds the sprite; the exp bar uses maxStack as value
    * and basePrice as maximum.
    */
   private void refreshView() {
      this.expBar.setValue(this.petStats.maxStack);
      this.expBar.setMaxValue(this.petStats.basePrice);
      this.nameLabel.setText(this.petStats.name);
      TextItem titleText = this.titleLabel;
      ItemData stats = this.petStats;
      String title = "";
      // A title appears only if category or subtype is non-zero: quality name, then a prefix from
      // category's band, then a rank from subtype's band; category 4 with subtype 7 gives the
      // quality name plus 大 plus 圣使, and values outside 0 to 9 add nothing.
      if(stats.category != 0 || stats.subtype != 0) {
         StringBuffer buffer = (new StringBuffer()).append("").append(stats.getQualityName());
         String prefix = "";
         switch(stats.category) {
         case 0:
         case 1:
         case 2:
            prefix = "";
            break;
         case 3:
         case 4:
         case 5:
            prefix = "大";
            break;
         case 6:
         case 7:
         case 8:
            prefix = "魂";
            break;
         case 9:
            prefix = "炽";
         }

         buffer = buffer.append(prefix);
         String rank = "";
         switch(stats.subtype) {
         case 0:
         case 1:
         case 2:
            rank = "英灵";
            break;
         case 3:
         case 4:
         case 5:
            rank = "魔将";
            break;
         case 6:
         case 7:
         case 8:
            rank = "圣使";
            break;
         case 9:
            rank = "神王";
         }

         title = buffer.append(rank).toString();
      }

      titleText.setText(title);
      this.rankLabel.setText(this.petStats.description);
      this.powerLabel.setText(this.petStats.getQualityName());
      TextItem personalityText = this.personalityLabel;
      String personality = "";
      // Slots 1 to 5 pick a personality word; any other value leaves it empty.
      switch(this.petStats.slot) {
      case 1:
         personality = "凶猛";
         break;
      case 2:
         personality = "睿智";
         break;
      case 3:
         personality = "机敏";
         break;
      case 4:
         personality = "憨厚";
         break;
      case 5:
         personality = "乖巧";
      }

      personalityText.setText(personality);
      this.levelLabel.setText(Integer.toString(this.petStats.requiredLevel));
      this.lifeLabel.setText(Integer.toString(this.petStats.durability));
      this.attackLabel.setText(Integer.toString(this.petStats.rarity));
      // Shown as current over maximum pairs: maxDurability over weight, attackPower over defense.
      this.hpLabel.setText(this.petStats.maxDurability + "/" + this.petStats.weight);
      this.expLabel.setText(Integer.toString(this.petStats.category));
      this.mpLabel.setText(this.petStats.attackPower + "/" + this.petStats.defense);
      this.speedLabel.setText(Integer.toString(this.petStats.subtype));
      // The old overlay is removed first so only one pet sprite stays on screen.
      this.removeOverlay(this.petSprite);
      String spriteId = Util.twoDigits(this.petStats.grade);
      this.petSprite = AnimationSprite.createStatic("monster/mon" + spriteId, -1, -1);
      this.addOverlay(this.petSprite);
      this.petSprite.setPosition(this.spriteBounds.left + this.spriteBounds.width / 2, this.spriteBounds.top + this.spriteBounds.height - 5);
   }
}
