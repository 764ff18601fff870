package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BagState;
import unnamed.CountdownDialog;
import unnamed.Element;
import unnamed.EntityManager;
import unnamed.Inventory;
import unnamed.ItemBagScreen;
import unnamed.ItemGrid;
import unnamed.OptionList;
import unnamed.QuickSlot;
import unnamed.ScreenBase;
import unnamed.PlayerSkillScreen;
import unnamed.TreasureScreen;

/** Job: fight the stand-in's wolves with a skill and the basic attack, loot their chest. */
public class FightJobTest {
    @BeforeClass
    public static void enterWorld() throws Exception {
        // One role serves all the tests, so a chest or a spent MP left by one test is still there
        // for the next.
        GameHarness.newPlayerInWorld();
    }

    /** A wolf near the player (a killed one comes back after 15 s). */
    private static Element wolf() throws Exception {
        GameHarness.waitUntil("a wolf", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("野狼") != null; }
        });
        // The wolf is looked up again, since the wait only showed that one exists.
        return EntityManager.getInstance().findByName("野狼");
    }

    @Test
    public void skillAndBasicAttackKillAWolf() throws Exception {
        Element wolf = wolf();
        // MP is read first, so the check below compares the difference and not a fixed amount.
        int mp = GameCanvas.player.mp;
        GameHarness.approach(wolf);
        GameHarness.press('3');                         // quick slot 2: 重击, 10 MP, less than a wolf's HP
        GameHarness.defeat(wolf);                       // the basic attack finishes it
        assertEquals(mp - 10, GameCanvas.player.mp);
        // Once a unit has left the world, findById with its attributes returns null.
        assertNull(EntityManager.getInstance().findById(wolf.attributes));
        GameHarness.waitUntil("the wolf's chest", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("宝箱") != null; }
        });
    }

    /** 技能 → 快捷 puts the role's first skill (重击, level 1: 7 MP) on quick slot 4; its key hits a wolf with it. */
    @Test
    public void learnedSkillFromTheQuickBarHits() throws Exception {
        GameHarness.openActionEntry("技能");
        ScreenBase skills = GameHarness.waitFor(PlayerSkillScreen.class);
        GameHarness.closeKeyHelp(skills);
        // Fire opens the menu on the first skill. DOWN then moves it from 加点 to 快捷.
        GameHarness.press(GameHarness.FIRE);
        final OptionList menu = (OptionList) skills.findControl(5);
        GameHarness.waitUntil("the skill menu", new GameHarness.Condition() {
            public boolean holds() { return menu.getFocused(); }
        });
        GameHarness.press(GameHarness.DOWN);
        assertEquals("快捷", menu.getSelectedItem());
        GameHarness.press(GameHarness.FIRE);
        final ItemGrid quickBar = (ItemGrid) skills.findControl(6);
        GameHarness.waitUntil("the quick-bar grid", new GameHarness.Condition() {
            public boolean holds() { return quickBar.getFocused(); }
        });
        // Presses at most 6 times to reach index 3 (slot 4), so a grid that never gets there
        // cannot loop forever.
        for (int i = 0; i < 6 && quickBar.getSelectedIndex() != 3; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);                  // 4 is empty: the skill goes there
        GameHarness.waitUntil("the skill's record on slot 4", new GameHarness.Condition() {
            // A refId above 0 shows that the slot now holds the skill's record.
            public boolean holds() { return QuickSlot.slots[3] != null && QuickSlot.slots[3].refId > 0; }
        });
        GameHarness.leaveScreens();
        Element wolf = wolf();
        final int mp = GameCanvas.player.mp;
        GameHarness.approach(wolf);
        GameHarness.press('4');
        // A drop of exactly 7 MP shows that the skill on slot 4 went off, not the basic attack.
        GameHarness.waitUntil("the skill's 7 MP", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.mp == mp - 7; }
        });
        GameHarness.defeat(wolf);                       // no wolf left fighting the player on the way to the chest
    }

    /** The starting 小还丹 (quick slot 1) are thrown away first, so the chest's come as a stack of their own, used from the bag. */
    @Test
    public void chestItemGoesIntoTheBag() throws Exception {
        GameHarness.openActionEntry("背包");
        GameHarness.waitFor(ItemBagScreen.class);
        // Throwing away the starting stack frees the first bag slot, so the loot gets a stack of
        // its own there.
        GameHarness.press('8');                         // 8.丢弃 the first bag slot, the starting 小还丹
        GameHarness.waitUntil("the discard question", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("no 小还丹 left", new GameHarness.Condition() {
            public boolean holds() { return Inventory.getInstance().countById(101) == 0; }
        });
        GameHarness.leaveScreens();
        // When no chest is left from the earlier test, for example when this test runs alone, a
        // wolf is killed to get one.
        if (EntityManager.getInstance().findByName("宝箱") == null) {
            GameHarness.defeat(wolf());
        }
        GameHarness.waitUntil("the wolf's chest", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("宝箱") != null; }
        });
        final TreasureScreen screen = (TreasureScreen) GameHarness.actOn(EntityManager.getInstance().findByName("宝箱"), TreasureScreen.class);
        GameHarness.waitUntil("the chest's loot", new GameHarness.Condition() {
            public boolean holds() { return screen.getTreasureBox() != null && screen.getTreasureBox().slots[0] != null; }
        });
        final BagState chest = screen.getTreasureBox();
        assertEquals("小还丹", chest.slots[0].name);
        // The count of the looted stack is read from grade.
        final int count = chest.slots[0].grade;
        GameHarness.press(GameHarness.SOFT_LEFT);          // 拾取 the selected (first) item
        GameHarness.waitUntil("the potions in the bag", new GameHarness.Condition() {
            public boolean holds() { return Inventory.getInstance().countById(101) == count; }
        });
        assertNull(chest.slots[0]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.leaveScreens();
        GameHarness.openActionEntry("背包");
        GameHarness.waitFor(ItemBagScreen.class);
        // The expected HP is 50 more, capped at maxHp: hp 30 of 100 becomes 80, and hp 80 of 100
        // becomes 100.
        final int hp = Math.min(GameCanvas.player.maxHp, GameCanvas.player.hp + 50);
        GameHarness.press('1');                         // 1.使用 the looted stack in the first slot
        GameHarness.waitUntil("a looted potion used", new GameHarness.Condition() {
            // Both must hold: the stack is one smaller and the HP has risen.
            public boolean holds() { return Inventory.getInstance().countById(101) == count - 1 && GameCanvas.player.hp == hp; }
        });
        // The quick slot that was emptied by the discard does not take the looted stack.
        assertNull(QuickSlot.slots[0]);                 // the emptied quick slot stays empty
        GameHarness.leaveScreens();
    }
}
