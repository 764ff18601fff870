package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI control type 8: a horizontal bar filled in proportion to value/maxValue. The background is
 * the widget fill, the filled part uses frameColor. With showMode 1 the figures "value/maxValue"
 * are written centred on the bar.
 */
public final class ProgressBar extends Widget {
    public int showMode = 0;
    private int value = 0;
    private int maxValue = 0;

    public ProgressBar() {
        super(0, 0, 0, -1);
    }

    public static ProgressBar load(int code, byte type, ResourceReader reader) {
        ProgressBar bar = new ProgressBar();
        // The common widget block is read first because the reader is sequential, so the two ints
        // below must follow it.
        Widget.load(bar, code, type, reader);
        // After the common block: the starting value and the maximum.
        bar.value = reader.readInt();
        bar.maxValue = reader.readInt();
        bar.updateFont();
        return bar;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.skin != null) {
            this.drawSkin(g);
        }
        int x = this.left + this.skinWidth;
        int y = this.top + this.skinHeight;
        // The inner size excludes the border on both sides. For example, width 100 with skinWidth
        // 3 gives 94.
        int w = this.width - (this.skinWidth << 1);
        int h = this.height - (this.skinHeight << 1);
        // A value outside 0..maxValue is drawn as empty or full; a maxValue of 0 draws nothing.
        int filled = 0;
        if (this.maxValue > 0) {
            // Multiplying before dividing keeps precision. For example, value 30, maxValue 60 and
            // w 94 give 47. The bar reaches w only at value >= maxValue.
            filled = Util.clamp(0, this.value, this.maxValue) * w / this.maxValue;
        }
        g.setColor(this.frameColor);
        g.fillRect(x, y, filled, h);
        if (this.showMode == 1) {
            String text = this.value + "/" + this.maxValue;
            // The y centres the font height in the full widget height. Anchor 17 is HCENTER | TOP.
            Util.drawOutlinedString(g, text, this.left + (this.width >> 1), this.top + ((this.height - this.font.getHeight()) >> 1), this.font, 16777215, 0, 17);
        }
    }
}
