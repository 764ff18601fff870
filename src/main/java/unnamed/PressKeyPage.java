/*
 * Shows a blinking prompt and waits for input: action 17, 18 or 19, or a pointer event recognised
 * by Util.shareFlagP, pops the screen and restarts the music.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class PressKeyPage extends ScreenBase {
    public PressKeyPage() {
        new Stopwatch();
    }

    public final boolean loadResources() {
        ((TextItem) this.findControl(10074)).setFocused(false);
        ((TextItem) this.findControl(10100)).setFocused(false);
        return super.loadResources();
    }

    public final void onLayout(int id, int action, int x, int y, int data) {
        if (action == 0 && Util.shareFlagP(x, y)) {
            action = 19;
        }

        if (action == 18 || action == 19 || action == 17) {
            UiManager.getInstance().popScreen();
            GameCanvas.getInstance().startMusic();
        }

    }

    public final void paintContent(Graphics g) {
        // The colour flips every frame with the parity of frameCounter.
        g.setColor((GameCanvas.frameCounter & 1) == 0 ? 16711680 : 16777215);
        // Anchor 17 is Graphics.HCENTER plus Graphics.TOP.
        g.drawString("按中键继续游戏", GameConfig.boardWidth / 2, GameConfig.screenWidth / 2, 17);
        super.paintContent(g);
    }
}
