/*
 * Draws arrow sprites at a widget's edges to show that there is more content. When flags bit 2 is
 * set, arrows appear at top and bottom; when bit 1 is set, arrows appear at both sides.
 * onPointerPressed stores the range and value, and onPointerReleased then decides which vertical
 * arrows show. paint records left and top, which hitTestUp and hitTestDown use to test a point
 * against the top and bottom strips, each one arrow tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Scroll-arrow decorations shown when content overflows a list.
public final class ScrollArrows extends Widget {

    public SpriteImage arrowImage;

    /**
     * Bit 2 shows the top arrow and bit 4 the bottom arrow.
     */
    private byte flags2;
    private int scrollMax;
    private int scrollValue;

    //Initialize up/down scroll arrow indicators with position and dimensions.
    public ScrollArrows(int x, int y, int z, int w, int h) {
        super(x, y, 2, -1);
        arrowImage = SpriteImage.acquire("uires/_xia");
        skinWidth = w;
        // Scaled inset between the vertical arrows and the top and bottom edges.
        skinHeight = h * GameConfig.scale;
        flags2 = 0;
    }

    // Returns scaled height of arrow image.
    public final int getArrowHeight() {
        return arrowImage.height * GameConfig.scale;
    }

    // Stores the scroll range and the current scroll value.
    public final void onPointerPressed(int max, int value) {
        scrollValue = value;
        scrollMax = max;
    }

    public final boolean hitTestUp(int x, int y) {
        return Util.pointInRect(Util.stripFlags(x), Util.stripFlagsCopy(y), left, top, width, getArrowHeight());
    }

    public final boolean hitTestDown(int x, int y) {
        return Util.pointInRect(Util.stripFlags(x), Util.stripFlagsCopy(y), left, top + height - getArrowHeight(), width, getArrowHeight());
    }

    // Update arrow visibility based on scroll position.
    public final void onPointerReleased(int scrollY, int direction) {
        // No arrows when the range does not exceed the value, only the bottom one at the start,
        // and only the top one at the end. For example, max 100, value 40 and scrollY 60 with
        // direction 1 reach 100, so only the top arrow shows.
        if (scrollMax <= scrollValue) {
            flags2 &= ~2;
            flags2 &= ~4;
        } else if (scrollY * direction <= 0) {
            flags2 &= ~2;
            flags2 |= 4;
        } else if (scrollY * direction + scrollValue >= scrollMax) {
            flags2 |= 2;
            flags2 &= ~4;
        } else {
            flags2 |= 2;
            flags2 |= 4;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        left = x;
        top = y;
        if ((flags & 2) != 0) {
            if ((flags2 & 2) != 0)
                arrowImage.drawFrame(g, 0, x + (width - arrowImage.width >> 1),
                        y + skinHeight + arrowImage.height * (GameConfig.scale - 1), 0);
            if ((flags2 & 4) != 0)
                arrowImage.drawFrame(g, 0, x + (width - arrowImage.width >> 1),
                        y + height - skinHeight - arrowImage.height, 3);
        }
        if ((flags & 1) != 0) {
            // Side arrows sit skinWidth in from each edge, centred vertically, using frames 2 and
            // 4.
            arrowImage.drawFrame(g, 0, x + skinWidth, y + (height - arrowImage.height >> 1), 2);
            arrowImage.drawFrame(g, 0, (x + width - arrowImage.width) - skinWidth,
                    y + (height - arrowImage.height >> 1), 4);
        }
    }

}
