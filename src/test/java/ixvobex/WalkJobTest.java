package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnnouncementPage;
import unnamed.OptionList;

/** Job: a held arrow key walks the player across the map's tiles, and the server keeps the place. */
public class WalkJobTest {
    @Test
    public void heldArrowWalksAndTheServerKeepsThePlace() throws Exception {
        GameHarness.newPlayerInWorld();
        final int x0 = GameCanvas.player.position.x.toInt();
        final int y0 = GameCanvas.player.position.y.toInt();
        GameHarness.hold(GameHarness.LEFT, 1500);
        GameHarness.waitUntil("the player to stop", () -> {
            int x = GameCanvas.player.position.x.toInt();
            Thread.sleep(500);
            return x == GameCanvas.player.position.x.toInt() && x != x0;
        });
        int x = GameCanvas.player.position.x.toInt();
        assertTrue("moved at least one tile (16 px) left", x / 16 < x0 / 16);
        assertEquals(y0, GameCanvas.player.position.y.toInt());

        // The position went to the server (2020): entering again puts the role on the same tile.
        Thread.sleep(1000);
        GameHarness.changeRole();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.choose((OptionList) GameHarness.screen().findControl(333), "进入游戏");
        GameHarness.waitFor(AnnouncementPage.class);
        assertEquals(x / 16, GameCanvas.player.position.x.toInt() / 16);
        assertEquals(y0 / 16, GameCanvas.player.position.y.toInt() / 16);
    }
}
