package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MatchManager;
import unnamed.NameDialog;
import unnamed.OptionList;
import unnamed.PageLabel;
import unnamed.RankingPanel;
import unnamed.ScreenBase;
import unnamed.TabScreen;
import unnamed.TextItem;

/** Job: an arena match from the village head's 竞技场, and his score ranking. */
public class ArenaJobTest {
    /**
     * One role is created for the whole class, and both tests look for its name.
     */
    private static String role;

    @BeforeClass
    public static void enter() throws Exception {
        role = GameHarness.newPlayerInWorld();
    }

    @Before
    public void backToWorld() throws Exception {
        // Each test starts in the world with no screen open.
        GameHarness.leaveScreens();
    }

    /**
     * 竞技场 shows score 0 and 10 matches left; 确定 applies (4051), the stand-in matches the role
     * against its other player (4052, 4054), the sides' list (33) opens after the countdown, and
     * after the fight a match is used up.
     */
    @Test
    public void playsArenaMatch() throws Exception {
        // The right soft key is 返回 (3224), the left one 确定 (3223).
        openArena();
        // The first opening is closed with the right soft key to check that it leaves no screen
        // active. The arena is then opened again.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("the arena to close", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.getInstance().hasActiveScreen(); }
        });
        ScreenBase arena = openArena();
        // Control 3218 is the score, which is 0 for a new role.
        assertEquals("0", ((PageLabel) arena.findControl(3218)).getText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        final MatchManager match = MatchManager.getInstance();
        GameHarness.waitUntil("the match", new GameHarness.Condition() {
            // The match counts as made once the flag is set and the second side's list has
            // arrived.
            public boolean holds() { return match.matched && match.candidateLists[1] != null; }
        });
        // The role stands first on its own side, and 路人甲 stands first on the other side.
        assertEquals(role, match.candidateLists[0][0].name);
        assertEquals("路人甲", match.candidateLists[1][0].name);
        GameHarness.waitFor(NameDialog.class);
        GameHarness.waitUntil("the match's end", new GameHarness.Condition() {
            // mode 9 marks the end of the match.
            public boolean holds() { return match.mode == 9; }
        });
    }

    private static ScreenBase openArena() throws Exception {
        GameHarness.npcOption("村长", "竞技场");
        final ScreenBase arena = GameHarness.waitFor(TabScreen.class);
        GameHarness.waitUntil("the arena figures", new GameHarness.Condition() {
            // Waiting for control 3219 to show 10 makes sure the server's figures have been filled
            // in before the arena is used.
            public boolean holds() { return "10".equals(((PageLabel) arena.findControl(3219)).getText()); }
        });
        return arena;
    }

    /** 积分排行 opens the ranking (35), whose rows (4104 mode 1) list the role. */
    @Test
    public void showsScoreRanking() throws Exception {
        GameHarness.npcOption("村长", "积分排行");
        ScreenBase ranking = GameHarness.waitFor(RankingPanel.class);
        final OptionList rows = (OptionList) ranking.findControl(3504);
        GameHarness.waitUntil("the ranking's rows", new GameHarness.Condition() {
            // The rows arrive after the panel opens, so the test waits until the role's name
            // appears.
            public boolean holds() throws Exception { return GameHarness.rows(rows).toString().indexOf(role) >= 0; }
        });
        assertEquals("积分排行", ranking.title);
        assertEquals("积分每周一重置计算排行", ((TextItem) ranking.findControl(3508)).getText());
        assertTrue(GameHarness.rows(rows).toString().indexOf("路人甲") >= 0);
    }
}
