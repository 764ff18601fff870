/*
 * Checks that a new player choosing 公会夺旗 from the main menu is teleported to the activity's map,
 * then is refused with a message when choosing it again there. Keys are pressed through
 * GameHarness: the left soft key opens a ConfirmWindow whose list 1701 holds the entry, and
 * arrival is detected by polling GameCanvas's activityReward title.
 */
package ixvobex;

import static ixvobex.GameHarness.SOFT_LEFT;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ConfirmWindow;
import unnamed.OptionList;
import unnamed.ScreenBase;

/** Job: main menu 公会夺旗 teleports to the activity once, and is refused while on it. */
public class ActivityTeleportJobTest {
    @Test
    public void teleportsOnceThenRefuses() throws Exception {
        GameHarness.newPlayerInWorld();
        chooseMainMenuEntry("公会夺旗");
        GameHarness.waitUntil("the activity's map", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().activityReward != null
                        && "公会夺旗".equals(GameCanvas.getInstance().activityReward.title);
            }
        });
        assertEquals(0, GameCanvas.getInstance().activityReward.state);
        // Open screens are closed first, so the next left soft key press reopens the main menu.
        GameHarness.leaveScreens();
        chooseMainMenuEntry("公会夺旗");
        GameHarness.waitForMessage("已在活动地图中，传送失败");
    }

    private static void chooseMainMenuEntry(String entry) throws Exception {
        GameHarness.press(SOFT_LEFT);
        ScreenBase menu = GameHarness.waitFor(ConfirmWindow.class);
        GameHarness.choose((OptionList) menu.findControl(1701), entry);
    }
}
