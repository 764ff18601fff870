package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws digits and signs with a bitmap font sprite whose modules start at '!', as PageLabel does,
 * so '0' is module 15. A space advances one pixel. A character the sprite has no module for
 * (the words RichText's FONT=80 puts in this font: 进化, 优秀...) is drawn with the small system
 * font. The palette is kept per font and applied at each draw, because the sprite is shared
 * through the cache.
 */
public final class BitmapFont {
    private Sprite sprite;
    private int palette = 0;
    /**
     * Added after every glyph, so -1 makes neighbouring glyphs overlap by one pixel; spaces and
     * system-font characters get no spacing.
     */
    private int charSpacing = -1;

    public BitmapFont(String path) {
        this.sprite = Sprite.load(path, 1);
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final int getLineHeight() {
        if (this.sprite == null) {
            return 0;
        }
        // Measured on module 15, the '0' glyph, so every line uses the digit height.
        return this.sprite.getModuleHeight(15);
    }

    public final int measureText(String text) {
        if (this.sprite == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += 1;
            } else if (c - '!' >= this.sprite.getModuleCount()) {
                // Beyond the sprite's last module, the system font's width is used, the same as
                // drawText does.
                width += GameConfig.smallFont.charWidth(c);
            } else {
                width += this.sprite.getModuleWidth(c - '!') + this.charSpacing;
            }
        }
        return width;
    }

    /**
     * anchor takes the Graphics anchor bits (HCENTER, RIGHT, VCENTER, BOTTOM); 0 is top-left.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (this.sprite == null) {
            return;
        }
        // measureText follows the same rules as the loop below, so the anchor works from the exact
        // drawn width.
        int[] offset = Util.computeAnchorOffset(this.measureText(text), this.getLineHeight(), anchor);
        x += offset[0];
        y += offset[1];
        this.sprite.setPalette(this.palette);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                x += 1;
            } else if (c - '!' >= this.sprite.getModuleCount()) {
                // The Graphics font is left set to smallFont after the call.
                g.setFont(GameConfig.smallFont);
                g.drawChar(c, x, y, 0);
                x += GameConfig.smallFont.charWidth(c);
            } else {
                int module = c - '!';
                this.sprite.drawModule(g, module, x, y, 0);
                x += this.sprite.getModuleWidth(module) + this.charSpacing;
            }
        }
    }
}
