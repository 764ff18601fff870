package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a new role's tutorial starts and steps on as the player follows it. */
public class GuideJobTest {
    @Test
    public void tutorialStartsAndStepsThroughItsScript() throws Exception {
        GameHarness.start();
        GameHarness.register(GameHarness.freshName("acc"), "secret1");
        GameHarness.createRole(GameHarness.freshName("hero"));
        final ScriptRunner guide = GameCanvas.tutorialGuide;
        assertNotNull(guide);
        // The first story dialog, then FIND_PATH walks the player right to the point of tile 23,15,
        // then the second story and the bag step end the script.
        GameHarness.waitUntil("the FIND_PATH step", () -> {
            // Each poll moves past any open story dialog so the script can reach its later steps.
            GameHarness.settleDialog();
            return guide.step >= 3;
        });
        // Tiles are 16 px, so the target is (368, 240); the player must stop within 8 px, half a
        // tile, on each axis.
        assertTrue(Math.abs(GameCanvas.player.position.x.toInt() - 23 * 16) < 8);
        assertTrue(Math.abs(GameCanvas.player.position.y.toInt() - 15 * 16) < 8);
        GameHarness.settleWorld();
        assertTrue(guide.isFinished());
        // The script's bag step is expected to leave the bag on page 1.
        assertEquals(1, guide.bagPage);
    }
}
