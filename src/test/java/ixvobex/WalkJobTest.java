package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnnouncementPage;
import unnamed.Element;
import unnamed.EntityManager;
import unnamed.OptionList;

/** Job: a held arrow key walks the player across the map's tiles, and the server keeps the place. */
public class WalkJobTest {
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    @Test
    public void heldArrowWalksAndTheServerKeepsThePlace() throws Exception {
        final int x0 = GameCanvas.player.position.x.toInt();
        final int y0 = GameCanvas.player.position.y.toInt();
        GameHarness.hold(GameHarness.LEFT, 1500);
        // True only when x holds still for 500 ms and differs from x0, so a player that has not
        // started moving also keeps the wait going.
        GameHarness.waitUntil("the player to stop", () -> {
            int x = GameCanvas.player.position.x.toInt();
            Thread.sleep(500);
            return x == GameCanvas.player.position.x.toInt() && x != x0;
        });
        int x = GameCanvas.player.position.x.toInt();
        // Tile indices, not pixels: from x0 = 328 (tile 20), x = 312 (tile 19) passes, while x =
        // 320 (still tile 20) does not.
        assertTrue("moved at least one tile (16 px) left", x / 16 < x0 / 16);
        assertEquals(y0, GameCanvas.player.position.y.toInt());

        // The position went to the server (2020): entering again puts the role on the same tile.
        Thread.sleep(1000);
        // The pause gives the last position report time to reach the server before the role is
        // left.
        GameHarness.changeRole();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.choose((OptionList) GameHarness.screen().findControl(333), "进入游戏");
        GameHarness.waitFor(AnnouncementPage.class);
        // Tiles are compared because the pixel inside the tile may differ after entering again.
        assertEquals(x / 16, GameCanvas.player.position.x.toInt() / 16);
        assertEquals(y0 / 16, GameCanvas.player.position.y.toInt() / 16);
    }

    /** 导航 → NPC列表: the player walks to the NPC picked, who is then the target, though another was. */
    @Test
    public void npcListWalksToThePickedNpc() throws Exception {
        GameHarness.approach(EntityManager.getInstance().findByName("村长"));
        final OptionList npcs = GameHarness.npcList();
        assertEquals(2, npcs.getItemCount());
        assertTrue(GameHarness.rows(npcs).get(1).toString().startsWith("杂货商"));
        // One DOWN moves from row 0 to row 1, the 杂货商 row checked above.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        final Element grocer = EntityManager.getInstance().findByName("杂货商");
        GameHarness.waitUntil("杂货商 as the target on arrival", () -> GameCanvas.player.target == grocer);
        assertFalse(UiManager.getInstance().hasActiveScreen());
    }

    /** 系统设置 → 玩家屏蔽 hides the other players (路人甲); 玩家显示 shows them again. */
    @Test
    public void playerHidingHidesOthers() throws Exception {
        GameHarness.waitUntil("路人甲", () -> EntityManager.getInstance().findByName("路人甲") != null);
        GameHarness.approach(EntityManager.getInstance().findByName("路人甲"));   // the target's label shows
        for (int i = 0; i < 2; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.waitFor(unnamed.ConfirmWindow.class);
            GameHarness.press('8');
            GameHarness.press('1');                            // 玩家屏蔽, then 玩家显示
            final boolean shown = i == 1;
            // A missing 路人甲 never counts, so hidden means still known but not visible.
            GameHarness.waitUntil("路人甲 " + (shown ? "shown" : "hidden"), () -> {
                Element other = EntityManager.getInstance().findByName("路人甲");
                return other != null && other.isVisible() == shown;
            });
            GameHarness.leaveScreens();
        }
    }
}
