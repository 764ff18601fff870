/*
 * Global display, layout and game parameters held as static fields. Most of them are mutable, so a
 * change made anywhere is seen by every reader.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏的显示参数
 */
public final class GameConfig {
    public static String effectPath = "effect/effect_0";
    public static String alternateEffectPath = "effect/effect_75";
    public static int maxTime = 15000;
    public static int boardWidth = 240;
    public static int screenWidth = 320;
    // screenWidth holds the screen height (320); both names are in use.
    public static int screenHeight = screenWidth;
    /**
     * Height of the bottom panel under the map view (the map renderer is screenWidth - 32 high).
     */
    public static int panelHeight = 32;
    public static int cellSize = 25;
    public static int cellGap = 25;
    public static int rowHeight = 37;
    public static int boardHeight = 240;
    /**
     * Multiplies pixel positions such as the label height offset in Element.drawLabel and the
     * history row position.
     */
    public static int scale = 1;
    public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
    /**
     * Computed once from smallFont when the class initialises.
     */
    public static int fontHeight = smallFont.getHeight();
    public static int maxLevel = 7;
    public static int maxPlayers = 8;
    /**
     * Seventeen RGB colours with no alpha byte.
     */
    public static final int[] palette = {0x424242, 0xD88100, 0x1BBD1B, 0x5376DE, 0xE317A2, 0x178E8E, 0xD62828, 0xFF00C0, 0x0098DC, 0x000040, 0x534235, 0x9B5744, 0xFFFFFF, 0x00CCFF, 0xFF6600, 0xEADBC0, 0x63534D};
    public static int highlightColor = 0xF1C95E;
    public static int maxCount = 5;
    public static boolean soundEnabled = true;
    public static int FLAG_A = 0x4000000;
    public static int FLAG_B = 0x2000000;
    public static int FLAG_C = 0x1000000;
    /**
     * Stored in FixedPoint form, built from 125 thousandths.
     */
    public static int ALPHA = FixedPoint.fromThousandths(125);
}
