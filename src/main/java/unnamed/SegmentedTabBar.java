/*
 * Draws a row of tabs in which the selected tab is wider, taller and capped at its ends, while the
 * others share the remaining width. setItems or create fixes the labels, count and width, and
 * layoutItems then derives the tab widths that paint uses. Selection changes come from pointer
 * presses in getSpacing or from buttons in onLayout; both wrap at the ends and report action 23 to
 * the owner. Every sprite is loaded once, in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SegmentedTabBar extends Widget {
   private int itemCount;
   private String[] labels;
   private byte[] icons;
   private int selectedIndex = 0;
   /**
    * Width per tab used for hit testing: the full width divided evenly, unlike the drawn widths.
    */
   private int slotWidth;
   private int selectedWidth;
   private int itemWidth;
   /**
    * Holds height minus 26 and is used as the height of the background panel under the tabs.
    */
   private int iconY;
   private SpriteImage firstCap = null;
   private SpriteImage lastCap = null;
   private SpriteImage middleCap = null;
   private SpriteImage itemBackground = null;
   private SpriteImage barBackground = null;
   private SpriteImage indicatorSprite = null;
   private SpriteImage iconSprite = null;
   /**
    * Twice the width of one CJK character plus two pixels; the floor for an unselected tab's
    * width.
    */
   private static final int minItemWidth = (GameConfig.smallFont.stringWidth("国") << 1) + 2;
   private RasterFont textRenderer = null;
   public boolean showIcons = true;

   /**
    * The arguments are not used.
    */
   private SegmentedTabBar(final int kind, final int delta, final int first, final int last) {
      super(0, 0, 0, -1);
      this.flags |= 0x40000;
      this.firstCap = SpriteImage.acquire("uires/_9biaoqian_b");
      // the last tab's cap is the first cap drawn mirrored
      Image image = Image.createImage(this.firstCap.width, this.firstCap.height);
      Graphics graphics = image.getGraphics();
      this.firstCap.drawFrame(graphics, 0, 0, 0, 2);
      this.lastCap = new SpriteImage(image);
      this.middleCap = SpriteImage.acquire("uires/_9biaoqian_z");
      this.itemBackground = SpriteImage.acquire("uires/_9biaoqianw");
      this.barBackground = SpriteImage.acquire("uires/_9biaoqian");
      this.indicatorSprite = SpriteImage.acquireUncounted("uires/_biaoshi07");
      // Frame width of the sprite strip, so paint cuts indicator frames from it in 7-pixel steps;
      // the icon strip is given 24.
      this.indicatorSprite.width = 7;
      this.iconSprite = SpriteImage.acquireUncounted("uires/_icon24");
      this.iconSprite.width = 24;
      this.textRenderer = RasterFont.getInstance();
   }

   /**
    * An itemCount of zero throws ArithmeticException here. A null icons array becomes all zeros,
    * so every tab shows icon frame 0. The selection returns to the first tab.
    */
   public final void setItems(final int width, final int itemCount, final String[] labels, final byte[] icons) {
      this.slotWidth = width / itemCount;
      this.width = width;
      this.itemCount = itemCount;
      this.labels = labels;
      if (icons != null) {
         this.icons = icons;
      } else {
         this.icons = new byte[itemCount];
      }

      this.selectedIndex = 0;
      this.layoutItems();
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Stored as given; paint draws the selected label only when the index is below labels.length.
    */
   public final void setSelectedIndex(final int idx) {
      this.selectedIndex = idx;
   }

   /**
    * Wraps, so stepping back from the first tab lands on the last.
    */
   public final void selectPrevious() {
      --this.selectedIndex;
      if (this.selectedIndex < 0) {
         this.selectedIndex = this.itemCount - 1;
      }
   }

   public final void selectNext() {
      ++this.selectedIndex;
      if (this.selectedIndex >= this.itemCount) {
         this.selectedIndex = 0;
      }
   }

   /**
    * Flag bits are stripped from the coordinates, then the point, as a zero-size rectangle, is
    * tested against the bar's bounds shifted by the skin offsets.
    */
   public final boolean containsPoint(final int x, final int y) {
      return Util.rectsIntersect(Util.stripFlags(x), Util.stripFlagsCopy(y), 0, 0, this.left + this.skinWidth, this.top + this.skinHeight, this.width, this.height);
   }

   public final void paintDebugOutline(final Graphics g, final int vx, final int vy) {
      if (this.containsPoint(vx, vy) && this.active && this.highlighted) {
         g.setColor(16711680);
         // Example: with left 10 and slotWidth 40, an x of 95 gives slot 2, outlined from x 90.
         int slot = (Util.stripFlags(vx) - this.left) / this.slotWidth;
         g.drawRect(this.left + slot * this.slotWidth, this.top, this.slotWidth, this.height);
      }
   }

   /**
    * Pointer handler; it always returns 0.
    */
   public final int getSpacing(final int px, final int py, final int modifiers, final int keyCode) {
      if (this.containsPoint(px, py)) {
         if (Util.shareFlagP(px, py)) {
            this.highlighted = false;
            // Example: with the bar starting at x 0, slotWidth 60 and a press at x 130, tab 2 is
            // selected; out-of-range results wrap to the first or last tab.
            this.selectedIndex = (Util.stripFlags(px) - (this.left + this.skinWidth)) / this.slotWidth;
            if (this.selectedIndex >= this.itemCount) {
               this.selectedIndex = 0;
            }

            if (this.selectedIndex < 0) {
               this.selectedIndex = this.itemCount - 1;
            }

            if (this.owner != null) {
               this.owner.onAction((byte)23, this);
            }
         } else if (Util.shareFlagN(px, py)) {
            this.highlighted = true;
         }
      }

      return 0;
   }

   /**
    * Buttons 11 and 15 step left, and 12 and 16 step right; any other id is ignored.
    */
   public final void onLayout(final int lastBtn, final int btnId, final int newBtn, final int wx, final int wy) {
      switch(btnId) {
      case 11:
      case 15:
         this.selectPrevious();
         if (this.owner != null) {
            this.owner.onAction((byte)23, this);
         }
         break;
      case 12:
      case 16:
         this.selectNext();
         if (this.owner != null) {
            this.owner.onAction((byte)23, this);
         }
      }
   }

   public final void paint(final Graphics g) {
      // Tabs are laid left to right from left+1, with a 1-pixel gap after each.
      int drawX = this.left + 1;
      int activeX = 0;
      SpriteImage activeCap = null;

      for(int i = 0; i < this.itemCount; ++i) {
         String label = this.labels[i];
         if (i != this.selectedIndex) {
            FramedPanel.drawNineSlice(g, this.itemBackground, drawX, this.top, this.itemWidth, 26, 6, 26);
            // Unselected tabs show an icon frame when showIcons is set, and their label otherwise;
            // the selected tab always shows its label.
            if (this.showIcons) {
               this.iconSprite.drawFrame(g, this.icons[i], drawX + (this.itemWidth - this.iconSprite.width) / 2, this.top + (26 - this.iconSprite.height) / 2 + 1, 0);
            } else if (this.extra != -1) {
               // Anchor 33 is Graphics.HCENTER | BOTTOM, so the text is centred on the tab with
               // its bottom 5 pixels above the tab's lower edge.
               Util.drawShadowText(g, label, this.itemWidth / 2 + drawX, this.top + 26 - 5, this.textRenderer, this.frameColor, this.extra, 33);
            } else {
               g.setColor(this.frameColor);
               g.drawString(label, this.itemWidth / 2 + drawX, this.top + 26 - 5, 33);
            }

            drawX += this.itemWidth + 1;
         } else {
            // The selected tab is only measured here and drawn after the bar background, so its
            // 32-pixel cap overlaps the background that starts 26 below the top.
            activeX = drawX;
            // The cap image depends on position: first, last or middle.
            if (i == 0) {
               activeCap = this.firstCap;
            } else if (i == this.itemCount - 1) {
               activeCap = this.lastCap;
            } else {
               activeCap = this.middleCap;
            }

            drawX += this.selectedWidth + 1;
         }
      }

      FramedPanel.drawNineSlice(g, this.barBackground, this.left + 1, this.top + 26, this.width - 2, this.iconY, 7, 7);
      FramedPanel.drawNineSlice(g, activeCap, activeX, this.top, this.selectedWidth, 32, 6, 32);
      if (this.selectedIndex < this.labels.length) {
         String selLabel = this.labels[this.selectedIndex];
         this.textRenderer.stringWidth(selLabel);
         if (this.extra != -1) {
            Util.drawShadowText(g, selLabel, this.selectedWidth / 2 + activeX, this.top + 26 - 5, this.textRenderer, this.frameColor, this.extra, 33);
         } else {
            g.setColor(this.frameColor);
            this.textRenderer.drawColored(g, selLabel, this.selectedWidth / 2 + activeX, this.top + 26 - 5, 33);
         }
      }

      // labelX and labelY mark a point three quarters across the selected tab and 16 pixels below
      // the top.
      this.labelX = activeX + this.selectedWidth - this.selectedWidth / 4;
      this.labelY = this.top + 16;
      int indicatorFrameW = this.indicatorSprite.width;
      int indicatorFrameH = this.indicatorSprite.height;
      // Four indicator frames are drawn 35 pixels below the top: frames 0 and 1 near the left
      // edge, and frames 0 and 2 mirrored (transform 2) near the right edge.
      this.indicatorSprite.drawRegion(g, indicatorFrameW * 0, 0, indicatorFrameW, indicatorFrameH, this.left + 11, this.top + 35, 0, 0);
      this.indicatorSprite.drawRegion(g, indicatorFrameW * 1, 0, indicatorFrameW, indicatorFrameH, this.left + 30, this.top + 35, 0, 0);
      this.indicatorSprite.drawRegion(g, indicatorFrameW * 0, 0, indicatorFrameW, indicatorFrameH, this.left + this.width - 11 - 8, this.top + 35, 0, 2);
      this.indicatorSprite.drawRegion(g, indicatorFrameW * 2, 0, indicatorFrameW, indicatorFrameH, this.left + this.width - 30 - 8, this.top + 35, 0, 2);
   }

   /**
    * Reads the labels as one '_'-separated string followed by the tab count; the count comes from
    * the int, not from the number of labels.
    */
   public static Widget create(final int x, final byte spacingRecord, final ResourceReader reader) {
      SegmentedTabBar tabBar;
      Widget.load(tabBar = new SegmentedTabBar(0, 0, 0, -1), x, spacingRecord, reader);
      String labelsText = reader.readString();
      int itemCount = reader.readInt();
      String[] labels = Util.splitString(labelsText, '_');
      tabBar.setItems(tabBar.width, itemCount, labels, null);
      tabBar.updateFont();
      tabBar.layoutItems();
      return tabBar;
   }

   /**
    * Example with width 200 and 3 tabs: the selected tab starts at max(49, 198/3) = 66, and the
    * other two get (200-66-2-2)/2 = 65 each if that is not below minItemWidth. The second pass
    * then gives the selected tab 200-2*66-2 = 66, so 1+65+1+65+1+66+1 fills the 200 pixels.
    * Rounding leftovers go to the selected tab, and with the floors applied the row may be wider
    * than width.
    */
   private void layoutItems() {
      this.selectedWidth = Math.max(49, (this.width - 2) / this.itemCount);
      this.itemWidth = this.width - this.selectedWidth - (this.itemCount - 1) - 2;
      if (this.itemCount > 1) {
         this.itemWidth /= this.itemCount - 1;
         this.itemWidth = Math.max(this.itemWidth, minItemWidth);
      } else {
         // A single tab has no unselected siblings: itemWidth just takes the floor, and
         // selectedWidth becomes width minus 2, at least 49.
         this.itemWidth = minItemWidth;
      }

      this.selectedWidth = this.width - (this.itemCount - 1) * (1 + this.itemWidth) - 2;
      this.selectedWidth = Math.max(this.selectedWidth, 49);
      this.iconY = this.height - 26;
   }
}
