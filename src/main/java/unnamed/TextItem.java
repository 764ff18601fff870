/*
 * A label widget that draws a string, optionally with a shadow and a raster font, or a
 * preformatted rich text. create builds it from a resource stream. The alignment int picks one of
 * six anchor flags, bit 0x40 turns on auto-sizing (flag 0x200000), and a trailing extra string
 * switches painting to the shared raster font. layoutText turns the flags into a MIDP anchor and a
 * text offset. containsPoint moves its hit rectangle to match, and paint draws at left plus that
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {
    private int textAlign;
    private int textY;
    private int textX;
    private String text = "";
    private RichText richText;
    private String extraText = "";
    /**
     * This is set by the private constructor and used in paint only when extraText is not empty.
     */
    private static RasterFont sharedFont = null;
    private SpriteImage backgroundImage;
    /**
     * When the widget is active, this draws a nine-slice frame behind the text; its image is
     * loaded on first use.
     */
    public boolean highlighted2 = false;

    /**
     * Used only by create. The position, index and extra arguments are ignored; their values come
     * later from Widget.load.
     */
    private TextItem(String text, int x, int y, int index, int extra) {
        super(0, 0, 0, -1);
        this.text = text;
        this.flags &= ~0x40000;
        sharedFont = RasterFont.getInstance();
    }

    /**
     * Builds a fixed 238 by 24 widget with rich text wrapped at 238 pixels. Because richText is
     * non-null, paint takes the rich text path.
     */
    public TextItem(String text, int x, int y, int index, int extra, boolean enabled) {
        super(238, 24, index, -1);
        this.richText = RichText.create(text, 238);
        this.flags &= ~0x40000;
    }

    @Override
    public final void updateFont() {
        super.updateFont();
        this.layoutText();
    }

    // The alignment bits of the flags (mask 0x87400200) pick the anchor and the text offset
    private void layoutText() {
        textX = 0;
        textY = 0;
        // In auto-size mode the box fits the text plus skin padding on both sides. For example, a
        // 40 px string with skinWidth 3 gives width 46. textX stays 0, so the anchor sits at the
        // box's left edge.
        if ((flags & 0x200000) != 0 && text != null) {
            width = font.stringWidth(text) + (skinWidth << 1);
            height = font.getHeight() + (skinHeight << 1);
            int flagMask = flags & 0x87400200;
            switch (flagMask) {
                // Anchors use the MIDP Graphics constants: 32 is BOTTOM, 16 TOP, 4 LEFT, 1 HCENTER
                // and 8 RIGHT. If more than one alignment flag is set, no case matches and
                // textAlign keeps its previous value.
                case 0x80000000:
                    textAlign = 32 | 4;
                    textY = 3;
                    return;
                case 0x200:
                    textAlign = 32 | 1;
                    textY = 3;
                    break;
                case 0x400000:
                    textAlign = 32 | 8;
                    textY = 3;
                    return;
                case 0x1000000:
                    textAlign = 16 | 8;
                    return;
                case 0x2000000:
                    textAlign = 16 | 4;
                    return;
                case 0x4000000:
                    textAlign = 16 | 1;
                    textY = 3;
                    return;
            }
            return;
        }
        

        // In fixed-size mode the offset moves the anchor to the matching edge or centre of the
        // inner box. Bottom anchors use height minus skinHeight as y.
        int flagMask = flags & 0x87400200;
        switch (flagMask) {
            case 0x80000000:
                textAlign = 32 | 4;
                textY = height - skinHeight;
                return;
            case 0x200:
                textAlign = 32 | 1;
                // paint adds skinWidth again, so with width 100 and skinWidth 4, textX is 46 and
                // the anchor x lands at left + 50, the middle.
                textX = (width - (skinWidth << 1)) / 2;
                textY = height - skinHeight;
                break;
            case 0x400000:
                textAlign = 32 | 8;
                textX = width - (skinWidth << 1);
                textY = height - skinHeight;
                return;
            case 0x1000000:
                textAlign = 16 | 8;
                textX = width - (skinWidth << 1);
                return;
            case 0x2000000:
                textAlign = 16 | 4;
                return;
            case 0x4000000:
                textAlign = 16 | 1;
                textX = (width - (skinWidth << 1)) / 2;
                // Shift binds looser than minus, so this is (height - fontHeight) / 2. With height
                // 24 and font height 16, textY is 4, which centres the text vertically.
                textY = height - font.getHeight() >> 1;
                return;
        }
    }

    public final boolean containsPoint(int x, int y) {
        int offsetY = 0;
        int offsetX = 0;
        // An auto-sized box is drawn around an anchor at its left edge, so right or centred text
        // extends left of left and bottom text above top. The hit rectangle is shifted back by the
        // same amount. Top-left (0x2000000) needs no shift.
        if ((flags & 0x200000) != 0 && text != null) {
            int alignMask = flags & 0x87400200;
            switch (alignMask) {
                case 0x80000000:
                    offsetY += textY + height;
                    break;
                case 0x200:
                    offsetX += width / 2;
                    offsetY += textY + height;
                    break;
                case 0x400000:
                    offsetX += width;
                    offsetY += textY + height;
                    break;
                case 0x1000000:
                    offsetX += width;
                    break;
                case 0x4000000:
                    offsetX += width / 2;
                    offsetY += textY + height / 2;
                    break;
            }
        }
        // Flag bits are stripped from the raw coordinates before they are tested against the
        // shifted rectangle.
        return Util.pointInRect(Util.stripFlags(x), Util.stripFlagsCopy(y), 
                left - offsetX, top - offsetY, width, height);
    }

    public final void setText(String text) {
        // A null argument shows a fixed placeholder string instead of leaving the previous text.
        if (text != null) {
            this.text = text;
        } else {
            this.text = "暂无";
        }
        this.layoutText();
    }

    public final void setRichText(RichText richText) {
        this.richText = richText;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * The frame colour is reset to 0 only when new text is given. A null argument keeps both the
     * text and the colour, and only repeats the layout.
     */
    public final void setTextAndReset(String text, int i) {
        if (text != null) {
            this.text = text;
            frameColor = 0;
        }
        this.layoutText();
    }

    @Override
    public final void onLayout(int x, int code, int y, int w, int h) {
        // A code 17 event is passed to the owner as action 7, the same action that notifyClick
        // sends.
        if (code == 17 && owner != null) {
            owner.onAction((byte) 7, this);
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        boolean hasSkinDrawn = false;
        // Skin types other than 0 and 5 are drawn first as a background, and the remaining types
        // are drawn after the text, over it.
        if (skin != null && skin.type != 0 && skin.type != 5) {
            super.drawSkin(graphics);
            hasSkinDrawn = true;
        }

        int x = left + textX + skinWidth;
        int y = top + textY;
        // labelY is set to 10 pixels above the widget's bottom edge.
        labelY = top + height - 10;
        int color = frameColor;
        if (getActive() && highlightColor != -1) {
            color = highlightColor;
        }

        if (getActive() && highlighted2) {
            if (backgroundImage == null) {
                backgroundImage = SpriteImage.acquire("uires/_9NPCxuankuang");
            }
            FramedPanel.drawNineSlice(graphics, backgroundImage, left + 1, top - 1, width - 2, 22, 6, 22);
        }

        graphics.setFont(font);
        // Rich text takes priority and uses the highlight colour only while active. Otherwise an
        // empty extraText means the widget's own font, and a non-empty one means the shared raster
        // font. In both font cases extra >= 0 selects the shadowed drawing.
        if (richText == null) {
            if (extraText.length() <= 0) {
                if (extra >= 0 && text != null) {
                    Util.drawShadowString(graphics, text, x, y, font, color, extra, textAlign);
                } else if (text != null) {
                    graphics.setColor(color);
                    graphics.drawString(text, x, y, textAlign);
                }
            } else if (extra >= 0 && text != null) {
                Util.drawShadowText(graphics, text, x, y, sharedFont, color, extra, textAlign);
            } else if (text != null) {
                graphics.setColor(color);
                sharedFont.drawColored(graphics, text, x, y, textAlign);
            }
        } else if (this.getActive()) {
            richText.draw(graphics, x, y, extra, highlightColor);
        } else {
            richText.draw(graphics, x, y, extra, -1);
        }

        if (!hasSkinDrawn) {
            super.drawSkin(graphics);
        }
    }

    public static Widget create(int type, byte id, ResourceReader reader) {
        TextItem textItem;
        Widget.load(textItem = new TextItem("", 0, 0, 0, -1), type, id, reader);
        String text = reader.readString();
        int align;

        // Bit 0x1 forces top-centre. Otherwise the lowest set bit among 0x2 to 0x20 chooses the
        // anchor, and no bit falls back to top-centre. For example, 0x44 gives top-right
        // (0x1000000) plus auto-size.
        if (((align = reader.readInt()) & 0x1) == 0) {
            if ((align & 0x2) != 0) {
                textItem.setFlag(0x2000000, true);
            } else if ((align & 0x4) != 0) {
                textItem.setFlag(0x1000000, true);
            } else if ((align & 0x8) != 0) {
                textItem.setFlag(0x80000000, true);
            } else if ((align & 0x10) != 0) {
                textItem.setFlag(0x400000, true);
            } else if ((align & 0x20) != 0) {
                textItem.setFlag(0x200, true);
            } else {
                textItem.setFlag(0x4000000, true);
            }
        } else {
            textItem.setFlag(0x4000000, true);
        }

        // The text is set before the auto-size flag, so this first layout uses fixed-size mode.
        // updateFont at the end lays it out again with the final flags.
        textItem.setText(text);
        if ((align & 0x40) != 0) {
            textItem.setFlag(0x200000, true);
        }

        // The int before the extra string is read and thrown away. A read failure is only logged
        // and leaves extraText empty, and the literal "null" is also treated as empty.
        try {
            reader.readInt();
            textItem.extraText = reader.readString();
            if (textItem.extraText == null || textItem.extraText.equals("null")) {
                textItem.extraText = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Warnning:read extend Static data error.");
        }

        // This runs last so the final layout sees the loaded font, the text and every flag set
        // above.
        textItem.updateFont();
        return textItem;
    }

    public final void notifyClick() {
        owner.onAction((byte) 7, this);
    }
}
