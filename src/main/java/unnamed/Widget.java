/*
 * Base screen element with position, size, colors, style flags, an optional border skin and key
 * codes for moving between elements. load reads one element's fields from a resource stream and
 * turns its style bits into flags and a skin id; paint then fills the area inside the skin and
 * places the pointer that drawIndicator draws. A four-int array snapshots left, top, width and
 * height, and mergeBounds folds that snapshot into a screen's own. Focus, active state and a tip
 * image are kept per element, while the pointer image and animation tick are shared by all.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * Loaded by the first constructor call and shared by every widget; paint and drawIndicator
     * read its size and draw it.
     */
    public static SpriteImage pointerImage;
    /**
     * Shared counter for the pointer bob; drawIndicator uses it modulo 7.
     */
    public static int tick;
    public byte type;
    private boolean focused;
    /**
     * Key codes returned by keyCodeFor for the four navigation codes; -1 means no mapping.
     */
    public int leftKeyCode = -1;
    public int rightKeyCode = -1;
    public int upKeyCode = -1;
    public int downKeyCode = -1;
    public int left;
    public int top;
    public int width;
    public int height;
    public int fillColor;
    public int frameColor;
    public int extra;
    protected BorderFrame skin;
    /**
     * Border thickness of the current skin, or 0 without one; paint insets the fill and the
     * pointer by these.
     */
    public int skinWidth;
    public int skinHeight;
    private boolean enabled = true;
    protected boolean active;
    /**
     * Bit set read by paint and load: font choice in the 0x70000000 bits, anchors, fill, shadow,
     * highlight and the selectable bit.
     */
    protected int flags = 0;
    public int kind;
    public int highlightColor = 16641471;
    protected ActionListener owner = null;
    private SpriteImage frameImage;
    private SpriteImage highlightImage;
    public SpriteImage shadowImage;
    public boolean highlighted = false;
    public SpriteImage tipImage = null;
    public int tipX = 0;
    public int tipY = 0;
    public int tipTimer = 0;
    public Font font;
    /**
     * Saved rectangle as left, top, width, height; a positive width or height marks it as pending
     * for mergeBounds.
     */
    private int[] bounds;
    /**
     * Pointer position computed at the end of paint for drawIndicator.
     */
    protected int labelX = 0;
    protected int labelY = 0;

    public Widget() {
        this(0, 0, 0, 0);
    }

    /**
     * Takes width, height, flags and a skin id; the font starts as the small font whatever the
     * font bits in flags say, until updateFont runs.
     */
    public Widget(int n, int n2, int flags, int n3) {
        this.font = GameConfig.smallFont;
        this.bounds = new int[4];
        this.width = n;
        this.height = n2;
        this.flags = flags;
        this.setSkin(n3);
        this.fillColor = 0;
        this.frameColor = 16777215;
        this.focused = false;
        if (Widget.pointerImage == null) {
            Widget.pointerImage = SpriteImage.loadUncached("uires/_zhitou00");
        }
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = (this.bounds[3] = 0);
    }

    /**
     * True when bit 0x40000 is set, which load sets from style bit 0x80 and clearFlags leaves as
     * the only bit.
     */
    public final boolean isSelectable() {
        return (this.flags & 0x40000) != 0x0;
    }

    public final void disable(boolean b) {
        this.enabled = false;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public void updateFont() {
        // Only the three single-bit values pick a font; zero or a mix of font bits keeps the
        // current font. The border sizes are re-read from the skin as well.
        switch (this.flags & 0x70000000) {
            case 268435456: {
                this.font = GameConfig.largeFont;
                break;
            }
            case 1073741824: {
                this.font = GameConfig.smallFont;
                break;
            }
            case 536870912: {
                this.font = GameConfig.defaultFont;
                break;
            }
        }
        if (this.skin != null) {
            this.skinWidth = this.skin.getBorderWidth();
            this.skinHeight = this.skin.getBorderHeight();
        }
    }

    public final byte getType() {
        return this.type;
    }

    public void setPosition(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setLeft(final int width) {
        this.width = width;
    }

    /**
     * When create yields null the insets fall back to 0, so paint then fills the whole widget
     * rectangle.
     */
    public final void setSkin(final int n) {
        this.skin = BorderFrame.create(n);
        if (this.skin != null) {
            this.skinWidth = this.skin.getBorderWidth();
            this.skinHeight = this.skin.getBorderHeight();
        } else {
            this.skinWidth = 0;
            this.skinHeight = 0;
        }
    }

    /**
     * Translates the navigation codes 15, 16, 13 and 14 into the stored left, right, up and down
     * key codes. For example with upKeyCode 5 a call with 13 returns 5, while any other input or
     * an unset code returns -1.
     */
    public int keyCodeFor(final int n) {
        int keyCodeFor = -1;
        if (n == 15 && this.leftKeyCode != -1) {
            keyCodeFor = this.leftKeyCode;
        } else if (n == 16 && this.rightKeyCode != -1) {
            keyCodeFor = this.rightKeyCode;
        } else if (n == 13 && this.upKeyCode != -1) {
            keyCodeFor = this.upKeyCode;
        } else if (n == 14 && this.downKeyCode != -1) {
            keyCodeFor = this.downKeyCode;
        }
        return keyCodeFor;
    }

    public final void clearFlags(int flags) {
        this.flags = 262144;
    }

    public final void setFlag(final int n, final boolean b) {
        if (b) {
            this.flags |= n;
        } else {
            this.flags &= ~n;
        }
    }

    /**
     * Moves the widget and takes the first color as frame and the second as fill, but only when
     * they differ; equal values keep the current colors. For example (10, 20, 0, 0) moves to 10,20
     * and keeps the constructor's colors.
     */
    public void setBounds(int left, int top, final int n, final int n2) {
        this.left = left;
        this.top = top;
        if (n != n2) {
            this.fillColor = n2;
            this.frameColor = n;
        }
    }

    /**
     * Works out the inner rectangle x, y, w, h from the skin type and widget type, fills it, draws
     * the highlight if needed and finally recomputes the pointer position. The bar-image cases
     * draw a horizontal bar instead and leave b false, so no rectangle fill follows.
     */
    public void paint(final Graphics graphics) {
        // Type 3 widgets with the 0x100000 flag are only filled while active.
        if ((this.flags & 0x100000) == 0x0 || (this.type == 3 && this.active)) {
            int n = this.left;
            int n2 = this.top;
            int n3 = this.width;
            int n4 = this.height;
            boolean b = false;
            if (this.skin != null && this.skin.type == 2) {
                // Skin type 2 insets by the border minus 5 on each side. For example left 0, width
                // 100 and skinWidth 8 give x 3 and w 100 - 16 + 10 = 94.
                n = this.left + this.skinWidth - 5;
                n2 = this.top + this.skinHeight - 5;
                n3 = this.width - (this.skinWidth << 1) + 10;
                n4 = this.height - (this.skinHeight << 1) + 10;
                b = true;
            } else if (this.skin != null && this.skin.type == 1) {
                // Skin type 1 uses a fixed 4-pixel inset and type 5 a 1-pixel inset, whatever
                // skinWidth is.
                n = this.left + 4;
                n2 = this.top + 4;
                n3 = this.width - 8;
                n4 = this.height - 8;
                b = true;
            } else if (this.skin != null && this.skin.type == 5) {
                n = this.left + 1;
                n2 = this.top + 1;
                n3 = this.width - 2;
                n4 = this.height - 2;
                b = true;
            } else if (this.type == 7 || this.type == 3) {
                // These two fill colors select a bar image instead of a fill unless flag 0x200000
                // is set; the image is fetched once and kept in frameImage.
                if ((this.flags & 0x200000) == 0x0 && this.fillColor == 198406) {
                    if (this.frameImage == null) {
                        this.frameImage = SpriteImage.acquireUncounted("uires/tiankuang09");
                    }
                    Util.drawHorizontalBar(graphics, this.frameImage, this.left, this.top, this.width);
                } else if ((this.flags & 0x200000) == 0x0 && this.fillColor == 13416346) {
                    if (this.frameImage == null) {
                        this.frameImage = SpriteImage.acquireUncounted("uires/tianrukuang06");
                    }
                    Util.drawHorizontalBar(graphics, this.frameImage, this.left, this.top, this.width);
                } else if (this.type == 3 && (this.flags & 0x200000) != 0x0) {
                    // Anchor flags shift the origin relative to left/top.
                    int n5 = this.left;
                    int n6 = this.top;
                    // Only the first matching anchor bit applies. For example with flag 0x4000000,
                    // left 50 and width 40 the origin x becomes 30.
                    if ((this.flags & 0x4000000) != 0x0) {
                        n5 = this.left - (this.width >> 1);
                    } else if ((this.flags & 0x1000000) != 0x0) {
                        n5 = this.left - this.width;
                    } else if ((this.flags & Integer.MIN_VALUE) != 0x0) {
                        n6 = this.top - this.height;
                    } else if ((this.flags & 0x200) != 0x0) {
                        n5 = this.left - this.width / 2;
                        n6 = this.top - this.height;
                    } else if ((this.flags & 0x400000) != 0x0) {
                        n5 = this.left - this.width;
                        n6 = this.top - this.height;
                    }
                    // The skin inset is then applied to the shifted origin and taken off both
                    // sides of the size.
                    n = n5 + this.skinWidth;
                    n2 = n6 + this.skinHeight;
                    n3 = this.width - (this.skinWidth << 1);
                    n4 = this.height - (this.skinHeight << 1);
                    b = true;
                } else {
                    n = this.left + this.skinWidth;
                    n2 = this.top + this.skinHeight;
                    n3 = this.width - (this.skinWidth << 1);
                    n4 = this.height - (this.skinHeight << 1);
                    b = true;
                }
            } else {
                n = this.left + this.skinWidth;
                n2 = this.top + this.skinHeight;
                n3 = this.width - (this.skinWidth << 1);
                n4 = this.height - (this.skinHeight << 1);
                b = true;
            }
            if (b) {
                // Flag 0x8000000 tiles a blank image made once from the fill color; otherwise a
                // plain fillRect runs unless 0x100000 is set, so an active type 3 widget with that
                // flag gets no plain fill.
                if ((this.flags & 0x8000000) != 0x0) {
                    if (this.shadowImage == null) {
                        this.shadowImage = SpriteImage.acquireBlank(6, this.fillColor);
                    }
                    this.shadowImage.tileFill(graphics, n3, n4, n, n2);
                } else if ((this.flags & 0x100000) == 0x0) {
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(n, n2, n3, n4);
                }
            }
        }
        // Flag 0x800000, which load always sets, enables the active highlight; only type 7 and 3
        // widgets draw it, as a bar image for the one fill color or as a rectangle inside a type 1
        // skin.
        if (this.active && (this.flags & 0x800000) != 0x0) {
            graphics.setColor(this.highlightColor);
            if (this.type == 7 || this.type == 3) {
                if ((this.flags & 0x200000) == 0x0 && this.fillColor == 198406) {
                    if (this.highlightImage == null) {
                        this.highlightImage = SpriteImage.acquireUncounted("uires/tiankuang209");
                    }
                    Util.drawHorizontalBar(graphics, this.highlightImage, this.left, this.top, this.width);
                } else if (this.skin != null && this.skin.type == 1) {
                    graphics.fillRect(this.left + 4, this.top + 4, this.width - 8, this.height - 8);
                }
            }
        }
        int n7;
        // Places the pointer at the bottom right inside the border, but never left of or above the
        // border. For example width 100, skinWidth 8 and a 16-pixel-wide pointer give labelX =
        // left + 76, while a 20-pixel-wide widget gives max(8, -4) = 8.
        n7 = this.width - this.skinWidth - pointerImage.width;
        n7 = Math.max(this.skinWidth, n7);
        this.labelX = n7 + this.left;
        n7 = this.height - this.skinHeight - pointerImage.height;
        n7 = Math.max(this.skinHeight, n7);
        this.labelY = n7 + this.top;
    }

    /**
     * Shows a tip image at the given position; the timer always restarts at 40.
     */
    public final void setTip(final SpriteImage tipImage, final int tipX, final int tipY, final int n) {
        this.tipImage = tipImage;
        this.tipX = tipX;
        this.tipY = tipY;
        this.tipTimer = 40;
    }

    /**
     * Pushes the current position and size into the skin before painting it, so moves and resizes
     * since the last call show up.
     */
    public final void drawSkin(final Graphics graphics) {
        if (this.skin != null) {
            this.skin.setPosition(this.left, this.top);
            this.skin.setSize(this.width, this.height);
            this.skin.paint(graphics);
        }
    }

    public void onLayout(final int n, final int n2, final int n3, final int n4, final int n5) {
    }

    /**
     * True while a saved width or height is positive, meaning mergeBounds still has a rectangle to
     * fold in.
     */
    public final boolean hasSize() {
        return this.bounds[2] > 0 || this.bounds[3] > 0;
    }

    /**
     * Refreshes the saved rectangle and returns the array itself, so callers writing into it
     * change what hasSize and mergeBounds see.
     */
    public final int[] getBounds() {
        this.bounds[0] = this.left;
        this.bounds[1] = this.top;
        this.bounds[2] = this.width;
        this.bounds[3] = this.height;
        return this.bounds;
    }

    public final void saveBounds() {
        this.bounds[0] = this.left;
        this.bounds[1] = this.top;
        this.bounds[2] = this.width;
        this.bounds[3] = this.height;
    }

    /**
     * Zeroing width and height marks the snapshot as already merged; left and top are kept.
     */
    public final void clearSize() {
        this.bounds[2] = 0;
        this.bounds[3] = 0;
    }

    /**
     * Sets active to the given value but leaves focused true even when given false; deactivate is
     * the method that clears both.
     */
    protected void focusChanged(boolean focus) {
        this.setActive(focus);
        if (!this.focused) {
            this.focused = true;
        }
    }

    public final void deactivate() {
        if (this.focused) {
            this.focused = false;
        }
        this.setActive(false);
    }

    public final boolean getFocused() {
        return this.focused;
    }

    /**
     * Also snapshots the current rectangle so the next mergeBounds covers it.
     */
    public final void setFocused(boolean focused) {
        this.focused = focused;
        this.saveBounds();
    }

    protected void setActive(final boolean b) {
        this.active = b;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setOwner(final ActionListener owner) {
        this.owner = owner;
    }

    public void onPointerPressed(int n, int n2) {
    }

    public void onPointerReleased(int n, int n2) {
    }

    public final void setKind(final int kind) {
        this.kind = kind;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Both coordinates pass through Util helpers before the rectangle test against left, top,
     * width and height.
     */
    public boolean containsPoint(int n, int n2) {
        n = Util.stripFlags(n);
        n2 = Util.stripFlagsCopy(n2);
        return Util.pointInRect(n, n2, this.left, this.top, this.width, this.height);
    }

    public int getSpacing(final int n, final int n2, final int n3, final int n4) {
        return 0;
    }

    /**
     * Outlines the widget when the point is inside and it is both active and highlighted.
     */
    public void paintDebugOutline(final Graphics graphics, final int n, final int n2) {
        if (this.containsPoint(n, n2) && this.active && this.highlighted) {
            graphics.setColor(16711680);
            graphics.drawRect(this.left, this.top, this.width, this.height);
        }
    }

    /**
     * Reads the record as four key codes, then left, top, width, height, frame color, extra, fill
     * color and a style bit word, in that order; the style word then sets the font bit, the skin
     * and further flags.
     */
    public static void load(final Widget widget, final int kind, final byte type, final ResourceReader resourceReader) {
        widget.leftKeyCode = resourceReader.readInt();
        widget.rightKeyCode = resourceReader.readInt();
        widget.upKeyCode = resourceReader.readInt();
        widget.downKeyCode = resourceReader.readInt();
        final int int1 = resourceReader.readInt();
        final int int2 = resourceReader.readInt();
        final int int3 = resourceReader.readInt();
        final int int4 = resourceReader.readInt();
        final int int5 = resourceReader.readInt();
        final int int6 = resourceReader.readInt();
        final int int7 = resourceReader.readInt();
        final int int8 = resourceReader.readInt();
        // Style bit 0x100 picks the default font, else 0x1000 the large font, else the small one;
        // the bit is only ORed in, so font bits already in flags remain, and font itself changes
        // only when updateFont runs.
        widget.setFlag(((int8 & 0x100) != 0x0) ? 536870912 : (((int8 & 0x1000) != 0x0) ? 268435456 : 1073741824), true);
        widget.extra = int6;
        widget.kind = kind;
        widget.type = type;
        // setPosition stores the third and fourth ints as width and height, and setBounds stores
        // the frame and fill colors only when they differ.
        widget.setPosition(int3, int4);
        widget.setBounds(int1, int2, int5, int7);
        int n;
        // The first matching style bit wins. For example a style word of 0x204 has both 0x4 and
        // 0x200 set and gives skin 0; no skin bit gives -1.
        if ((int8 & 0x4) != 0x0) {
            n = 0;
        } else if ((int8 & 0x200) != 0x0) {
            n = 1;
        } else if ((int8 & 0x400) != 0x0) {
            n = 2;
        } else if ((int8 & 0x800) != 0x0) {
            n = 3;
        } else if ((int8 & 0x2000) != 0x0) {
            n = 4;
        } else if ((int8 & 0x4000) != 0x0) {
            n = 5;
        } else {
            n = -1;
        }
        widget.setSkin(n);
        // Every loaded widget can therefore draw the active highlight in paint.
        widget.setFlag(8388608, true);
        // Style bits map onto flags: 0x2 to focused, 0x20 to 0x10000, 0x1 to 0x100000, 0x40 to
        // 0x8000000 and 0x80 to 0x40000; the last two are only ever set here, never cleared.
        if ((int8 & 0x2) != 0x0) {
            widget.setFocused(true);
        } else {
            widget.setFocused(false);
        }
        if ((int8 & 0x20) != 0x0) {
            widget.setFlag(65536, true);
        } else {
            widget.setFlag(65536, false);
        }
        if ((int8 & 0x1) != 0x0) {
            widget.setFlag(1048576, true);
        } else {
            widget.setFlag(1048576, false);
        }
        if ((int8 & 0x40) != 0x0) {
            widget.setFlag(134217728, true);
        }
        if ((int8 & 0x80) != 0x0) {
            widget.setFlag(262144, true);
        }
        // The snapshot is taken last so it holds the final rectangle, making hasSize true whenever
        // the width or height is positive.
        widget.bounds[0] = widget.left;
        widget.bounds[1] = widget.top;
        widget.bounds[2] = widget.width;
        widget.bounds[3] = widget.height;
    }

    public static void load(final Widget widget, final ResourceReader resourceReader) {
        // Record form that starts with the kind and type ints before the rest.
        load(widget, resourceReader.readInt(), (byte)resourceReader.readInt(), resourceReader);
    }

    /**
     * Maps 1 to 2 and 2 to 3; every other value, including 0, gives 0.
     */
    public static int mapAlignment(final int n) {
        if (n == 1) {
            return 2;
        }
        if (n == 2) {
            return 3;
        }
        return 0;
    }

    public void drawIndicator(final Graphics graphics) {
        // Bobs the pointer up and down by up to three pixels.
        int tick = Widget.tick % 7;
        if (tick > 3) {
            tick = 6 - tick;
        }
        Widget.pointerImage.drawAt(graphics, this.labelX, this.labelY + tick);
    }

    public boolean paintExtra(final Graphics graphics) {
        return false;
    }

    // Grows the screen's saved rectangle to cover this widget's saved bounds.
    public final void mergeBounds(final ScreenBase screenBase) {
        // Only a pending snapshot is merged and then cleared, so repeated calls add it once. For
        // example this at 10,10,20,20 and the screen at 0,0,15,15 give 0,0,30,30; a screen
        // snapshot of 0,0,0,0 still pulls the union out to the origin.
        if (this.hasSize()) {
            // Holding the screen through a Widget reference lets this class reach its private
            // bounds array.
            final Widget target = screenBase;
            final int n = this.bounds[0];
            final int n2 = this.bounds[1];
            final int n3 = this.bounds[2];
            final int n4 = this.bounds[3];
            final int min = Math.min(n, target.bounds[0]);
            final int max = Math.max(n + n3, target.bounds[0] + target.bounds[2]);
            final int min2 = Math.min(n2, target.bounds[1]);
            final int max2 = Math.max(n2 + n4, target.bounds[1] + target.bounds[3]);
            target.bounds[0] = min;
            target.bounds[1] = min2;
            target.bounds[2] = max - min;
            target.bounds[3] = max2 - min2;
            this.clearSize();
        }
    }

    static {
        Widget.tick = 0;
    }
}
