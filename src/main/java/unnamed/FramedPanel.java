/*
 * A widget that paints a sprite image in one of several modes, or an animation module when there
 * is no image. The static nine-slice routine is also used by BorderFrame. Mode 6 takes fill color
 * and flag bits from the inherited widget state. After each paint, a label anchor is recomputed
 * just inside the bottom-right corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FramedPanel extends Widget {

    public FramedPanel(int i) {
        super(0, 0, 0, -1);
        animation = null;
        frame = 0;
        frameIndex = 0;
        drawMode = 0;
        tileXMode = 0;
        tileYMode = 0;
    }

    /**
     * Notifies the owner with action 7 only when the second argument is 17; every other layout
     * call is ignored.
     */
    public final void onLayout(int i, int j, int k, int l, int i1) {
        if(j == 17 && owner != null)
            owner.onAction((byte)7, this);
    }

    public static void drawNineSlice(Graphics g, SpriteImage spriteimage, int i, int j, int k, int l, int i1, int j1) {
        drawNineSliceFilled(g, spriteimage, i, j, k, l, i1, j1, -1, false);
    }

    /**
     * Arguments are x, y, width and height, then the corner width and height taken from the image,
     * a fill color (-1 means tile the center) and a flag that suppresses the solid fill. Nothing
     * is drawn when the area is smaller than one corner.
     */
    public static void drawNineSliceFilled(Graphics g, SpriteImage spriteimage, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag) {
        if(k < i1 || l < j1) {
            return;
        } else {
            int l1 = spriteimage.image.getWidth();
            int i2 = spriteimage.image.getHeight();
            // A negative or oversized corner size falls back to the full image dimension.
            if(i1 < 0 || i1 > l1)
                i1 = l1;
            if(j1 < 0 || j1 > i2)
                j1 = i2;
            spriteimage.drawRegion(g, 0, 0, i1, j1, i, j, 0, 0);
            // The center strip width is image width minus both corners; when it is zero or below,
            // the edge loops are skipped. Example: a 30-pixel image with 10-pixel corners on a
            // 45-wide area tiles 10, 10, then 5 pixels, and puts the right corner at 35.
            int j2 = spriteimage.image.getWidth() - (i1 << 1);
            int k2;
            for(k2 = i1; j2 > 0 && k2 < k - i1; k2 += j2)
                spriteimage.drawRegion(g, i1, 0, Math.min(j2, (k - i1) - k2), j1, i + k2, j, 0, 0);

            spriteimage.drawRegion(g, i1 + j2, 0, i1, j1, i + k - i1, j, 0, 0);
            int l2 = spriteimage.image.getHeight() - (j1 << 1);
            for(k2 = j1; l2 > 0 && k2 < l - j1; k2 += l2) {
                int i3 = Math.min(l2, (l - j1) - k2);
                spriteimage.drawRegion(g, 0, j1, i1, i3, i, j + k2, 0, 0);
                // The center is tiled only without a fill color; with a color and the flag set,
                // the center is left undrawn.
                if(k1 == -1) {
                    for(int k3 = i1; j2 > 0 && k3 < k - i1; k3 += j2)
                        spriteimage.drawRegion(g, i1, j1, Math.min(j2, (k - i1) - k3), i3, i + k3, j + k2, 0, 0);

                }
                spriteimage.drawRegion(g, spriteimage.image.getWidth() - i1, j1, i1, i3, i + k - i1, j + k2, 0, 0);
            }

            if(k1 != -1 && !flag) {
                g.setColor(k1);
                g.fillRect(i + i1, j + j1, k - (i1 << 1), l - (j1 << 1));
            }
            // The bottom row is drawn only when height exceeds the corner height.
            l2 = (j + l) - j1;
            if(l2 > j) {
                int l3 = spriteimage.image.getHeight() - j1;
                spriteimage.drawRegion(g, 0, l3, i1, j1, i, (j + l) - j1, 0, 0);
                for(int l4 = i1; j2 > 0 && l4 < k - i1; l4 += j2)
                    spriteimage.drawRegion(g, i1, l3, Math.min(j2, (k - i1) - l4), j1, i + l4, (j + l) - j1, 0, 0);

                spriteimage.drawRegion(g, i1 + j2, l3, i1, j1, i + k - i1, (j + l) - j1, 0, 0);
            }
            return;
        }
    }

    /**
     * Tiles from the top-left corner and clips the last column and row with min. With the flag
     * set, the transform is twice the column parity plus the row parity, so column 1, row 0 uses
     * transform 2.
     */
    private static void drawTiled(Graphics g, SpriteImage spriteimage, int i, int j, int k, int l, boolean flag) {
        int i1 = spriteimage.image.getWidth();
        int j1 = spriteimage.image.getHeight();
        int ai[] = {
            0, 1, 2, 3
        };
        int k1 = 1;
        for(int l1 = 0; l1 < l; l1 += j1) {
            k1 = 1 - k1;
            int i2 = 1;
            for(int j2 = 0; j2 < k; j2 += i1) {
                i2 = 1 - i2;
                spriteimage.drawRegion(g, 0, 0, Math.min(i1, k - j2), Math.min(j1, l - l1), j2 + i, l1 + j, 0, flag ? ai[(i2 << 1) | k1] : 0);
            }

        }

    }

    public final void paint(Graphics g) {
        if(image != null) {
            if(drawMode == 1)
                drawTiled(g, image, left, top, width, height, false);
            else
            if(drawMode == 4)
                drawTiled(g, image, left, top, width, height, true);
            else
            if(drawMode == 5)
                drawNineSlice(g, image, left, top, width, height, tileXMode, tileYMode);
            else
            if(drawMode == 6)
                drawNineSliceFilled(g, image, left, top, width, height, tileXMode, tileYMode, fillColor != -1 ? fillColor : 0xffffff, (flags & 0x100000) != 0);
            else {
                // Other modes draw cell frameIndex from a horizontal strip, where source x =
                // frameIndex × cell width, with transform frame, clipped to the widget; the clip
                // is then reset to a full-area rectangle built from GameConfig.
                g.setClip(left, top, width, height);
                image.drawRegion(g, frameIndex * image.width, 0, image.width, image.height, left, top, 0, frame);
                g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
            }
        } else
        if(animation != null)
            animation.drawModule(g, frameIndex, left, top, 0);
        // Label anchor: four pixels in from the right and bottom edges, but never left of or above
        // the widget; a width of 2 puts labelX at left.
        labelX = width - 4;
        labelX = Math.max(0, labelX);
        labelX += left;
        labelY = height - 4;
        labelY = Math.max(0, labelY);
        labelY += top;
    }

    public SpriteImage image;
    public int frame;
    public int frameIndex;
    public byte drawMode;
    public byte tileXMode;
    public byte tileYMode;
    public Sprite animation;
}
