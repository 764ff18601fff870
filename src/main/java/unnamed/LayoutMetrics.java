/*
 * Holds public layout values for a HUD element: the three text fields start at "0" and selected at
 * -1, and the constructor derives centre, bottom, top and left from HUD sprite module 16 and the
 * number font's line height.
 */
package unnamed;

import ixvobex.GameCanvas;

// 界面布局参数 — 控件坐标尺寸预计算
public final class LayoutMetrics {
    public String titleText;
    public String subText;
    public String footerText;
    public int count;
    public int index;
    public int selected;
    public int top;
    public int bottom;
    public byte type;
    public int left;
    public int centerX;

    public LayoutMetrics() {
        this.titleText = "0";
        this.subText = "0";
        this.footerText = "0";
        this.selected = -1;
        this.count = 0;
        this.index = 0;
        this.centerX = GameCanvas.getInstance().hudSprite.getModuleWidth(16) / 2;
        // The bottom is measured from the screen height (screenWidth), leaving three number-font
        // lines of space.
        this.bottom = GameConfig.screenWidth - GameCanvas.numberFont.getLineHeight() * 3;
        this.top = this.bottom - GameCanvas.numberFont.getLineHeight() - GameCanvas.getInstance().hudSprite.getModuleHeight(16);
        // Example: module width 40 and line height 12 give centerX 20 and left 14.
        this.left = this.centerX - GameCanvas.numberFont.getLineHeight() / 2;
        this.type = 0;
    }
}
