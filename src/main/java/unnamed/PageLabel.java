/*
 * Widget that draws a short text with a sprite font, mapping each non-space character c to font
 * module c - '!' and spacing glyphs by charSpacing. setText measures the text to set width and
 * height. paint shifts the start point by the alignment flags and draws module by module. create
 * builds a label from a ResourceReader in a fixed field order. The font must be loaded before
 * setText for the size to be measured.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PageLabel extends Widget {

    /**
     * Pixels added after each glyph; -1 makes the next glyph start one pixel inside the previous
     * one.
     */
    private byte charSpacing = -1;

    private String text = "";

    /**
     * With flag 2 set, this is the length argument passed to Util.padNumberString; otherwise
     * setText overwrites it with Util.countNonCommaChars of the text.
     */
    private int textEncoding;

    private Sprite font3;

    private String fontPath = "";

    private int frame = 0;

    private void loadFont() {
        if (fontPath != null) {
            font3 = Sprite.load(fontPath, 1);
        }
    }

    public final void setFrame(int paramInt) {
        // Values outside 0 to sequenceCount - 1 are ignored and the previous frame stays.
        if ((paramInt >= 0) && (paramInt < font3.sequenceCount)) {
            frame = paramInt;
        }
    }

    public final void setText(String paramString) {
        // Unchanged text returns before measuring, so width and height keep their old values.
        if (text.equals(paramString)) {
            return;
        }
        text = paramString;
        if ((flags & 2) != 0) {
            text = Util.padNumberString(text, textEncoding);
        } else {
            this.textEncoding = Util.countNonCommaChars(text);
        }
        if (font3 != null) {
            int j = 0;

            String str = text;
            int k = str.length();
            for (int m = 0; m < k; m++) {
                char c;
                if ((c = str.charAt(m)) == ' ') {
                    j += 1 + charSpacing;
                } else {
                    // Example: with charSpacing -1, "12" uses modules 16 and 17; widths 5 and 6
                    // give a width of (5 - 1) + (6 - 1) = 9.
                    int n = c - '!';
                    j += font3.getModuleWidth(n) + charSpacing;
                }
            }
            width = j;
            // Height always comes from module 15, the glyph for '0' under this mapping, whatever
            // the text is.
            height = font3.getModuleHeight(0xf);
        }
    }

    public final String getText() {
        return text;
    }

    public final void paint(Graphics graphics) {
        int k1 = left;
        int l1 = top;
        if (font3 != null) {
            // frame picks the sprite palette used for every glyph.
            font3.setPalette(frame);
            int j1 = width;
            int k2 = height;
            // shift the anchor according to the alignment flags
            if ((flags & 0x4000000) != 0) {
                // Centring example: width 9 and height 10 at left 100, top 50 start drawing at
                // (96, 45).
                k1 = left - (j1 >> 1);
                l1 = top - (k2 >> 1);
            } else if ((flags & 0x1000000) != 0) {
                // The following flags anchor at the right edge, the bottom edge, the bottom-right
                // corner and the bottom centre. With none of them set, the text starts at left,
                // top.
                k1 = left - j1;
            } else if ((flags & 0x80000000) != 0) {
                l1 = top - k2;
            } else if ((flags & 0x400000) != 0) {
                k1 = left - j1;
                l1 = top - k2;
            } else if ((flags & 0x200) != 0) {
                k1 = left - (j1 >> 1);
                l1 = top - k2;
            }

            String str = text;
            int i3 = str.length();
            for (int i4 = 0; i4 < i3; i4++) {
                char c = str.charAt(i4);
                if (c == ' ') {
                    // In paint a space advances by 1 pixel only, without charSpacing.
                    k1 += 1;
                } else {
                    int i5 = c - '!';
                    int j5 = font3.getModuleWidth(i5);
                    font3.drawModule(graphics, i5, k1, l1, 0);
                    k1 += j5 + charSpacing;
                }
            }
            return;
        }
    }

    public static Widget create(int paramInt1,
            byte paramByte, ResourceReader reader) {
        // The font path is null here, so the constructor loads no font; the real path is set after
        // Widget.load.
        PageLabel localMyClockView = new PageLabel(0, 0, 0, null, 0, -1);
        Widget.load(localMyClockView, paramInt1,
                paramByte, reader);
        // Fields are read in this order: base widget data, font file name under uires/, palette
        // frame, text, alignment bits.
        String str = reader.readString();
        localMyClockView.fontPath = ("uires/" + str);
        localMyClockView.loadFont();
        localMyClockView.setFrame(reader.readInt());
        // setText runs after the font is loaded, so width and height are measured from it.
        localMyClockView.setText(reader.readString());
        int i = reader.readInt();
        // Bit 0, or no alignment bit at all, gives centring; otherwise the lowest set bit from 0x2
        // to 0x20 chooses one anchor flag. Bit 0x2 sets 0x2000000, which paint does not test, so
        // such a label draws from its top-left.
        if ((i & 0x1) == 0) {
            if ((i & 0x2) != 0) {
                localMyClockView.setFlag(33554432, true);
            } else if ((i & 0x4) != 0) {
                localMyClockView.setFlag(16777216, true);
            } else if ((i & 0x8) != 0) {
                localMyClockView.setFlag(Integer.MIN_VALUE, true);
            } else if ((i & 0x10) != 0) {
                localMyClockView.setFlag(4194304, true);
            } else if ((i & 0x20) != 0) {
                localMyClockView.setFlag(512, true);
            } else {
                localMyClockView.setFlag(67108864, true);
            }
        } else {
            localMyClockView.setFlag(67108864, true);
        }
        localMyClockView.updateFont();
        return localMyClockView;
    }

    public PageLabel(int arg1, int arg2, int paramInt,
            String paramString, int paramInt1, int paramInt2) {
        super(0, 0, paramInt1, -1);

        fontPath = paramString;
        // Sets bit 0x200000 on top of whatever the superclass set.
        flags |= 0x200000;
        textEncoding = paramInt;
        loadFont();

        // text starts as "", so "0" always passes the equality check; with a font loaded it sets
        // the initial size.
        setText("0");
        // -262145 is the complement of 0x40000, so this clears only that bit.
        flags &= -262145;
    }

}
