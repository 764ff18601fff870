/*
 * Runs the start screen with an enter control and two exit controls. onLayout turns key actions 17
 * to 19, and taps on the enter button, into onAction calls, then passes the event to the base
 * class. Enter returns to the game if one is running; otherwise it stops any connection and opens
 * screen 1. Both exits close the screen and request quit, and control 2402 also opens an external
 * page first.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

public final class WelcomeScreen extends ScreenBase {
    public final boolean loadResources() {
        return true;
    }

    public final void onLayout(int id, int action, int rawX, int rawY, int extra) {
        // Flagged coordinates are stripped and hit-tested against the enter control's bounds using
        // strict comparisons, so a tap on the edge misses; a y of -1 never hits.
        if (action == 0 && Util.shareFlagN(rawX, rawY)) {
            int x = Util.stripFlags(rawX);
            int y = Util.stripFlagsCopy(rawY);
            int pointX = x;
            WelcomeScreen self = this;
            // a tap inside the enter button acts like its key
            action = y != -1 && y < self.findControl(10118).top + self.findControl(10118).height && y > self.findControl(10118).top && pointX < self.findControl(10118).left + self.findControl(10118).width && pointX > self.findControl(10118).left ? 17 : 0;
        }

        switch (action) {
            case 17:
                onAction((byte) 0, findControl(10118));
                break;
            case 18:
                onAction((byte) 0, findControl(2402));
                break;
            case 19:
                onAction((byte) 0, findControl(2404));
        }

        // The base class still receives the event, with the action possibly rewritten to 17 or 0.
        super.onLayout(id, action, rawX, rawY, extra);
    }

    public final void onAction(byte actionId, Widget control) {
        if (control.getKind() == 2402) {
            MyMIDlet.OpenUrl("http://game-site.example");
            UiManager.getInstance().openScreen(-1);
            GameCanvas.quitRequested = true;
        } else if (control.getKind() == 2404) {
            UiManager.getInstance().openScreen(-1);
            GameCanvas.quitRequested = true;
        } else {
            if (control.getKind() == 10118) {
                if (GameCanvas.getInstance().isInGame()) {
                    UiManager.getInstance().goBackAndRefresh();
                } else {
                    // Any open connection is stopped before the screen with id 1 opens.
                    if (GameCanvas.connection != null) {
                        GameCanvas.connection.stop();
                    }
                    UiManager.getInstance().openScreen(1);
                }
            }
        }
    }
}
