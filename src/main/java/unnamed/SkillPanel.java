/*
 * Shows a companion's eight skill slots and a paged description of the selected skill.
 * loadResources binds the controls by id: slots at 10 to 17 and level labels at 30 to 37.
 * setCurrentMonster must be called before server replies arrive, since handleMessage compares
 * their monster id with it. Packet 2821 fills the skills and opens or locks slots, 4632 opens one
 * more slot after the expansion request sent from onAction, and 4636 delivers description text
 * that refreshPages splits into pages for paint. Selecting a slot requests its description only
 * once and caches it in skillTexts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class SkillPanel extends ScreenBase {
   /**
    * Slot controls; index i maps to control id i + 10.
    */
   private FramedPanel[] skillSlots = new FramedPanel[8];
   private PageLabel[] slotLabels = new PageLabel[8];
   private OptionList hintPanel;
   private int selectedSlot = 0;
   private ItemGrid expandButton;
   private ItemGrid monsterFrame;
   private PageLabel pageLabel;
   private TextItem nameLabel;
   private int pageIndex = 0;
   private int pageCount = 1;
   /**
    * Height in pixels of one visible page of the description.
    */
   private int pageHeight = 0;
   /**
    * Skill data per slot: score holds the skill id, rank the level, draws the icon frame and
    * nickname the name.
    */
   private ChartEntry[] skills = new ChartEntry[8];
   /**
    * Laid-out description per slot, kept so that reselecting a slot needs no new request; index 8
    * is not used here.
    */
   private RichText[] skillTexts = new RichText[9];
   /**
    * Recreated with ten empty entries on each 2821 packet; refreshSlots only moves entries that
    * are not null.
    */
   private SlideAnimation[] slotIndicators;
   private RichTextList contentArea;
   private Companion currentMonster = null;
   /**
    * Accumulates elapsed time in onLayout; once it passes 10, the help list is shown a single time
    * if dirty is set.
    */
   private int elapsedTicks = 0;
   private boolean firstFrame = true;

   /**
    * Must run before any packet is handled, since it binds every control the other methods use.
    */
   public final boolean loadResources() {
      ((RichTextList)this.findControl(2)).clear();
      this.nameLabel = (TextItem)this.findControl(10054);
      this.pageLabel = (PageLabel)this.findControl(10119);
      this.pageLabel.setText(new StringBuffer().append(1).append("/").append(this.pageCount).toString());
      this.monsterFrame = (ItemGrid)this.findControl(10053333);
      this.contentArea = (RichTextList)this.findControl(2);
      this.contentArea.clear();
      this.hintPanel = (OptionList)this.findControl(5);
      this.expandButton = (ItemGrid)this.findControl(6);
      this.expandButton.markDirty(true);
      this.bindSlotNavigation();

      for(int i = 0; i < 8; ++i) {
         this.skillSlots[i] = (FramedPanel)this.findControl(i + 10);
         this.skillSlots[i].clearFlags(262144);
         this.slotLabels[i] = (PageLabel)this.findControl(i + 30);
         // All eight slots start focusable; a 2821 packet unfocuses those beyond the slot count.
         this.findControl(i + 10).setFocused(true);
      }

      return super.loadResources();
   }

   public final boolean handleMessage(final PacketReader packet) {
      short command;
      switch(command = packet.getCommand()) {
      case 2821: {
         byte monsterId = packet.readByte();
         // Packets for a monster other than currentMonster are ignored; currentMonster must
         // already be set.
         if (this.currentMonster.attributes == monsterId) {
            this.monsterFrame.setItem(0, 0, new StringBuffer().append("monster/mon").append(this.currentMonster.monsterType).toString(), 1, null, -1, null);
            String monsterName = this.currentMonster.label;
            this.nameLabel.setText(monsterName);
            // Layout: slot count, skill count, then for each skill a short id, a byte level, an
            // ignored byte, a short icon frame and a name.
            byte slotCount = packet.readByte();
            byte skillCount = packet.readByte();
            this.slotIndicators = new SlideAnimation[10];
            if (skillCount != 0) {
               // Only the first slotCount slots are read; those below skillCount get a skill, and
               // the rest show frame 27 as an empty open slot.
               for(int i = 0; i < slotCount; ++i) {
                  if (i < skillCount) {
                     this.skills[i] = new ChartEntry();
                     short skillId = packet.readShort();
                     byte level = packet.readByte();
                     packet.readByte();
                     short iconIndex = packet.readShort();
                     String skillName = packet.readString();
                     this.skills[i].score = skillId;
                     this.skills[i].rank = level;
                     this.skills[i].nickname = skillName;
                     this.skills[i].draws = iconIndex;
                  } else if (i >= skillCount) {
                     Sprite slotAnim = Sprite.load("item/jinengtubiao", 1);
                     this.skillSlots[i].animation = slotAnim;
                     this.skillSlots[i].frameIndex = 27;
                  }
               }

               // Slots from slotCount up to 7 are unfocused, which locks them.
               for(int i = slotCount; i < 8; ++i) {
                  this.findControl(i + 10).setFocused(false);
               }

               // Requests the selected slot's description; showMessages is given 4636, the
               // description reply command handled below.
               PacketSender.sendPartnerSkillTextRequest(GameCanvas.player.attributes, (byte)this.currentMonster.attributes, (short)this.skills[this.selectedSlot].score);
               UiManager.showMessages(null, new short[]{4636, 2219});
            } else {
               for(int i = 0; i < slotCount; ++i) {
                  Sprite slotAnim = Sprite.load("item/jinengtubiao", 1);
                  this.skillSlots[i].animation = slotAnim;
                  this.skillSlots[i].frameIndex = 27;
               }

               for(int i = slotCount; i < 8; ++i) {
                  this.findControl(i + 10).setFocused(false);
               }
            }

            this.refreshSlots();
         }
         break;
      }
      case 4632: {
         byte monsterId = packet.readByte();
         byte slotNumber = packet.readByte();
         if (this.currentMonster.attributes == monsterId) {
            Sprite slotAnim = Sprite.load("item/jinengtubiao", 1);
            // The slot number is 1-based: slot 3 changes array index 2 and control 12.
            this.skillSlots[slotNumber - 1].animation = slotAnim;
            this.skillSlots[slotNumber - 1].frameIndex = 27;
            this.findControl(slotNumber + 10 - 1).setFocused(true);
            UiManager.getInstance().showConfirm(this, "提示", "恭喜！开启技能格成功！", UiManager.bitwiseNot((byte)2));
            this.refreshSlots();
         }
         break;
      }
      case 4636: {
         short skillId = packet.readShort();
         // A description for any skill other than the selected one is dropped, but paging is still
         // recomputed.
         if (this.skills[this.selectedSlot].score == skillId) {
            String description = packet.readString();
            // Laid out 200 pixels wide.
            this.skillTexts[this.selectedSlot] = RichText.create(description, 200);
         }

         this.refreshPages();
         break;
      }
      default:
         return false;
      }

      return true;
   }

   private void refreshSlots() {
      int length = this.skills.length;

      for(int i = 0; i < length; ++i) {
         ChartEntry skill;
         if ((skill = this.skills[i]) != null) {
            this.slotLabels[i].setText(String.valueOf(skill.rank));
            Sprite icons = Sprite.load("item/jinengtubiao", 1);
            // An icon index beyond the sheet's module count falls back to frame 0: with 30
            // modules, index 45 shows frame 0.
            int frame = skill.draws >= icons.getModuleCount() ? 0 : skill.draws;
            this.skillSlots[i].animation = icons;
            this.skillSlots[i].frameIndex = frame;
            if (this.slotIndicators[i] != null) {
               // Indicators sit one pixel up and to the left of their slot.
               this.slotIndicators[i].setOffset(this.skillSlots[i].getBounds()[0] - 1, this.skillSlots[i].getBounds()[1] - 1);
            }
         }
      }

      this.invalidate();
      this.refreshPages();
   }

   private void refreshPages() {
      ChartEntry curSkill;
      // An empty slot gets placeholder text, so paint and the page label still work.
      if ((curSkill = this.skills[this.selectedSlot]) == null) {
         this.skillTexts[this.selectedSlot] = RichText.create("此处无技能", 100);
         // A page is the whole text when it is shorter than 80 pixels, otherwise 80 rounded down
         // to whole font lines. Example: a font height of 12 and a text height of 150 give
         // pageHeight 72 and pageCount 2 + 1 = 3.
         this.pageHeight = this.skillTexts[this.selectedSlot].getHeight() < 80 ? this.skillTexts[this.selectedSlot].getHeight() : 80 / GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight();
         this.pageCount = this.skillTexts[this.selectedSlot].getHeight() / this.pageHeight + (this.skillTexts[this.selectedSlot].getHeight() % this.pageHeight == 0 ? 0 : 1);
         this.pageIndex = 0;
         this.pageLabel.setText(new StringBuffer().append(1).append("/").append(this.pageCount).toString());
      } else {
         this.slotLabels[this.selectedSlot].setText(String.valueOf(curSkill.rank));
         RichText curLayout;
         // If the description has not arrived yet, paging keeps its previous values.
         if ((curLayout = this.skillTexts[this.selectedSlot]) != null) {
            this.pageHeight = curLayout.getHeight() < 80 ? curLayout.getHeight() : 80 / GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight();
            this.pageCount = curLayout.getHeight() / this.pageHeight + (curLayout.getHeight() % this.pageHeight == 0 ? 0 : 1);
            this.pageIndex = 0;
            this.pageLabel.setText(new StringBuffer().append(1).append("/").append(this.pageCount).toString());
         }
      }
   }

   public final void onAction(final byte actionId, final Widget widget) {
      // Negative ids are dialog results stored as bitwise complements; choice 1 is the yes button
      // of the expansion dialog opened in onSelectionChanged.
      if (UiManager.isNegativeByte(actionId)) {
         byte choice = UiManager.bitwiseNot(actionId);
         switch(choice) {
         case 1:
            byte monsterId = (byte)this.currentMonster.attributes;
            PacketWriter writer;
            (writer = new PacketWriter()).writeId(4631);
            writer.writeInt(GameCanvas.player.attributes);
            writer.writeByte2(monsterId);
            writer.send(GameCanvas.connection);
            UiManager.showMessages("", new short[]{4607, 4632});
            break;
         default:
            break;
         }
      }

      if (actionId == 18) {
         int kind;
         // Kinds 10 to 17 are the slot controls, so kind 13 selects slot 3.
         if (10 <= (kind = widget.getKind()) && kind < 18) {
            this.selectedSlot = kind - 10;
            // Only a slot that has a skill but no cached text sends a request.
            if (this.skills[this.selectedSlot] != null && this.skillTexts[this.selectedSlot] == null) {
               int skillId = this.skills[this.selectedSlot].score;
               PacketSender.sendPartnerSkillTextRequest(GameCanvas.player.attributes, (byte)this.currentMonster.attributes, (short)skillId);
               UiManager.showMessages(null, new short[]{4636, 2219});
               this.selectControl(this.skillSlots[this.selectedSlot]);
            }

            this.refreshPages();
         }
      } else if (actionId == 1) {
         this.onSelectionChanged(18);
      }

   }

   public final void paint(final Graphics g) {
      super.paint(g);
      // The description is hidden while the expand view is focused.
      if (!this.expandButton.getFocused()) {
         RichText layout;
         if ((layout = this.skillTexts[this.selectedSlot]) != null) {
            int areaLeft = this.contentArea.left;
            int areaTop = this.contentArea.top;
            // The clip limits drawing to one page height.
            g.setClip(areaLeft + 5, areaTop, this.width, this.pageHeight);
            // The layout is shifted up by pageIndex pages, so the clip shows the current page.
            layout.draw(g, areaLeft + 5, areaTop - this.pageIndex * this.pageHeight, 14667442, -1);
            // The clip is reset afterwards so that later drawing is not cut to the page.
            g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
         } else {
            Util.drawShadowString(g, "", this.contentArea.left, this.contentArea.top, GameConfig.smallFont, 3287072, 14667442, 0);
         }
      }

      // The hint panel is painted last so it covers the description.
      if (this.hintPanel.getFocused()) {
         this.hintPanel.paint(g);
      }

   }

   public final void onSelectionChanged(final int slotIndex) {
      // Code 18 asks to confirm spending an expansion stone. Code 19 closes the hint panel or
      // expand view, or leaves the screen if neither is open. Codes 15 and 16 (left and right,
      // or the taps beside the page label) turn the page, wrapping at the ends.
      if (slotIndex == 15 || slotIndex == 16) {
         this.pageIndex = Util.wrapIndex(0, this.pageIndex + (slotIndex == 15 ? -1 : 1), this.pageCount - 1);
         // The label shows the page 1-based: pageIndex 1 of 3 reads 2/3.
         this.pageLabel.setText(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString());
         this.invalidate();
      }

      if (slotIndex == 18) {
         UiManager.showConfirm(this, "开启技能栏", "开启技能栏将消耗技能扩展石，是否开启？", UiManager.bitwiseNot((byte)1), UiManager.bitwiseNot((byte)2));
      }

      if (slotIndex == 19) {
         SkillPanel self;
         // Control 5 is the hint panel and control 6 the expand button; controls 7 and 8 are
         // hidden along with the expand button.
         if (this.hintPanel.getFocused()) {
            self = this;
            self.hide(5);
            this.selectControl(this.skillSlots[this.selectedSlot]);
         } else if (this.expandButton.getFocused()) {
            self = this;
            self.hide(7);
            self.hide(8);
            self.hide(6);
            self.invalidate();
            this.selectControl(this.skillSlots[this.selectedSlot]);
         } else {
            UiManager.getInstance().openScreen(-1);
         }
      }

   }

   /**
    * Links up and down on each slot to the slot ids one below and one above, passing each through
    * Util.wrapIndex with bounds 10 and 17, the slot id range.
    */
   private void bindSlotNavigation() {
      for(int i = 0; i < 8; ++i) {
         Widget slot;
         (slot = (Widget)this.findControl(i + 10)).upKeyCode = i + 10 - 1;
         slot.upKeyCode = Util.wrapIndex(10, slot.upKeyCode, 17);
         slot.downKeyCode = i + 10 + 1;
         slot.downKeyCode = Util.wrapIndex(10, slot.downKeyCode, 17);
      }

   }

   public final void onLayout(final int keyState, int tapped, int x, int y, final int elapsed) {
      // taps left or right of the page label, below the content area, turn the page
      if (tapped == 0 && Util.shareFlagN(x, y)) {
         int px = Util.stripFlags(x);
         int py = Util.stripFlagsCopy(y);
         SkillPanel self = this;
         int pageKey;
         // The tap must be below the content area (control 2) and above the bottom of control
         // 10186. A tap left of the page label (10119) gives 15, and a tap right of its right edge
         // less 23 pixels gives 16.
         if (py != -1 && py < self.findControl(10186).top + self.findControl(10186).height && py > self.findControl(2).top + self.findControl(2).height) {
            if (px < self.findControl(10119).left) {
               pageKey = 15;
            } else if (px > self.findControl(10119).left + self.findControl(10119).width - 23) {
               pageKey = 16;
            } else {
               pageKey = 0;
            }
         } else {
            pageKey = 0;
         }

         // The tapped id is replaced by the computed key, so a tap anywhere else stays 0.
         tapped = pageKey;
         if (pageKey == 19) {
            x = -1;
            y = -1;
         }
      }

      // The parent handles the key or tap after the page key has been substituted.
      super.onLayout(keyState, tapped, x, y, elapsed);
      this.elapsedTicks += elapsed;
      // The help list appears once, after more than 10 elapsed units have passed in total.
      if (this.elapsedTicks > 10 && this.firstFrame) {
         this.firstFrame = false;
         if (this.dirty) {
            UiManager.getInstance();
            UiManager.showPagedList(this.helpText, this);
         }
      }

   }

   /**
    * Must be set before a 2821 or 4632 packet arrives or any action that reads the monster's id.
    */
   public final void setCurrentMonster(final Companion item) {
      this.currentMonster = item;
   }
}
