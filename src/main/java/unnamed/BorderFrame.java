/*
 * Draws a rectangular border in one of several styles chosen by an integer type. The type fixes
 * which sprite is loaded at construction, what inset sizes the getters report and how paint draws.
 * Types 2 and 3 hand off to FramedPanel's nine-slice routine. Types 1 and 5 assemble the frame
 * from four corner frames plus edge tiles. Callers set position and size before paint, because
 * both default to zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame {

    /**
     * Only the sprite for the chosen type is loaded; the other sprite fields stay null, so type
     * and sprite must not be changed independently afterwards.
     */
    private BorderFrame(int i) {
        type = -1;
        type = i;
        if(type == 1)
            plainBorder = SpriteImage.acquireUncounted("uires/_border_2_27");
        else
        if(type == 2)
            tileBorder = SpriteImage.acquireUncounted("uires/_9tanchukuang00");
        else
        if(type == 3)
            frameBorder = SpriteImage.acquire("uires/_9tanchu_biankuang");
        else
        if(type == 5)
            menuBorder = SpriteImage.acquireUncounted("uires/tanchucaidan08");
    }

    /**
     * Returns null for -1, so callers must null-check before painting or asking for insets.
     */
    public static BorderFrame create(int i) {
        if(i != -1)
            return new BorderFrame(i);
        else
            return null;
    }

    /**
     * Inset widths are fixed per type, except type 5, which takes them from the loaded sprite; any
     * unlisted type, including 0, reports 0.
     */
    public final int getBorderWidth() {
        if(type == 1)
            return 5;
        if(type == 2)
            return 8;
        if(type == 3)
            return 6;
        if(type == 5)
            return menuBorder.width;
        else
            return 0;
    }

    public final int getBorderHeight() {
        if(type == 0)
            return 0;
        if(type == 1)
            return 5;
        if(type == 2)
            return 7;
        if(type == 3)
            return 4;
        if(type == 5)
            return menuBorder.height;
        else
            return 0;
    }

    public final void setPosition(int i, int j) {
        x = i;
        y = j;
    }

    public final void setSize(int i, int j) {
        width = i;
        height = j;
    }

    /**
     * Types 2 and 3 return after the nine-slice call; type 0, -1 and any other type except 1 and 5
     * draw nothing.
     */
    public final void paint(Graphics g) {
        if(type == -1) {
            return;
        } else
        if(type != 0) {
            if(type == 2) {
                FramedPanel.drawNineSliceFilled(g, tileBorder, x, y, width, height, 17, 23, -1, true);
                return;
            }
            if(type == 3) {
                // Type 3 draws six pixels wider than the stored width with 10-by-10 corners; type
                // 2 uses 17-by-23 corners.
                FramedPanel.drawNineSliceFilled(g, frameBorder, x, y, width + 6, height, 10, 10, -1, true);
                return;
            }
        }
        if(type != 5 && type != 1)
            return;
        // Both tiled styles share one layout: frame 0 for the top corners, frame 3 for the bottom
        // corners, with transform 2 on the right-hand pair.
        SpriteImage spriteimage = type != 5 ? plainBorder : menuBorder;
        spriteimage.drawFrame(g, 0, x, y, 0);
        spriteimage.drawFrame(g, 0, (x + width) - spriteimage.width, y, 2);
        spriteimage.drawFrame(g, 3, x, (y + height) - spriteimage.height, 0);
        spriteimage.drawFrame(g, 3, (x + width) - spriteimage.width, (y + height) - spriteimage.height, 2);
        // Space between the two top corners; when width is under two sprite widths it goes to zero
        // or below and no edge is drawn.
        int i = width - (spriteimage.width << 1);
        int j;
        // Draws whole frame-1 tiles along the top and bottom, then the leftover strip cut from
        // source x = sprite width. Example: width 50, sprite 8 gives span 34, four tiles and a
        // 2-pixel remainder at x + 40.
        for(j = 0; j < i / spriteimage.width;) {
            spriteimage.drawFrame(g, 1, (x + spriteimage.width) + j * spriteimage.width, y, 0);
            spriteimage.drawFrame(g, 1, (x + spriteimage.width) + j * spriteimage.width, (y + height) - spriteimage.height, 1);
            j++;
            if(j < i / spriteimage.width)
                continue;
            i = width - (spriteimage.width << 1);
            int k = i - j * spriteimage.width;
            if(k > 0) {
                spriteimage.drawRegion(g, spriteimage.width, 0, k, spriteimage.height, (x + spriteimage.width) + j * spriteimage.width, y, 0, 0);
                spriteimage.drawRegion(g, spriteimage.width, 0, k, spriteimage.height, (x + spriteimage.width) + j * spriteimage.width, (y + height) - spriteimage.height, 0, 1);
            }
            break;
        }

        // Runs only when the span is shorter than one tile, so the loop above drew nothing; it
        // fills that gap with a partial tile.
        if(i > 0 && i < spriteimage.width) {
            j = i;
            spriteimage.drawRegion(g, spriteimage.width, 0, j, spriteimage.height, x + spriteimage.width, y, 0, 0);
            spriteimage.drawRegion(g, spriteimage.width, 0, j, spriteimage.height, x + spriteimage.width, (y + height) - spriteimage.height, 0, 3);
        }
        // The vertical pass mirrors the horizontal one, using frame 2 for the side edges and
        // source x = twice the sprite width for the leftover piece.
        int l = height - (spriteimage.height << 1);
        int i1;
        for(i1 = 0; i1 < l / spriteimage.height;) {
            spriteimage.drawFrame(g, 2, x, (y + spriteimage.height) + i1 * spriteimage.height, 0);
            spriteimage.drawFrame(g, 2, (x + width) - spriteimage.width, (y + spriteimage.height) + i1 * spriteimage.height, 2);
            i1++;
            if(i1 < l / spriteimage.height)
                continue;
            int j1 = l - i1 * spriteimage.height;
            if(j1 > 0) {
                spriteimage.drawRegion(g, spriteimage.width << 1, 0, spriteimage.width, j1, x, (y + spriteimage.height) + i1 * spriteimage.height, 0, 0);
                spriteimage.drawRegion(g, spriteimage.width << 1, 0, spriteimage.width, j1, (x + width) - spriteimage.width, (y + spriteimage.height) + i1 * spriteimage.height, 0, 2);
            }
            break;
        }

        if(l > 0 && l < spriteimage.height) {
            int k1 = l;
            spriteimage.drawRegion(g, spriteimage.width << 1, 0, spriteimage.width, k1, x, y + spriteimage.height, 0, 0);
            spriteimage.drawRegion(g, spriteimage.width << 1, 0, spriteimage.width, k1, (x + width) - spriteimage.width, y + spriteimage.height, 0, 2);
        }
    }

    private int x;
    private int y;
    private int width;
    private int height;
    public int type;
    public SpriteImage plainBorder;
    private SpriteImage tileBorder;
    public SpriteImage frameBorder;
    public SpriteImage menuBorder;
}
