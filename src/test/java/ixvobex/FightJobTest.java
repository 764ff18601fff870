package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BagState;
import unnamed.Element;
import unnamed.EntityManager;
import unnamed.Inventory;
import unnamed.TreasureScreen;

/** Job: fight the stand-in's wolves with a skill and the basic attack, loot their chest. */
public class FightJobTest {
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    /** A wolf near the player (a killed one comes back after 15 s). */
    private static Element wolf() throws Exception {
        GameHarness.waitUntil("a wolf", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("野狼") != null; }
        });
        return EntityManager.getInstance().findByName("野狼");
    }

    @Test
    public void skillAndBasicAttackKillAWolf() throws Exception {
        Element wolf = wolf();
        int mp = GameCanvas.player.mp;
        GameHarness.approach(wolf);
        GameHarness.press('3');                         // quick slot 2: 重击, 10 MP, less than a wolf's HP
        GameHarness.defeat(wolf);                       // the basic attack finishes it
        assertEquals(mp - 10, GameCanvas.player.mp);
        assertNull(EntityManager.getInstance().findById(wolf.attributes));
        GameHarness.waitUntil("the wolf's chest", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("宝箱") != null; }
        });
    }

    @Test
    public void chestItemGoesIntoTheBag() throws Exception {
        if (EntityManager.getInstance().findByName("宝箱") == null) {
            GameHarness.defeat(wolf());
        }
        GameHarness.waitUntil("the wolf's chest", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("宝箱") != null; }
        });
        final int potions = Inventory.getInstance().countById(101);
        final TreasureScreen screen = (TreasureScreen) GameHarness.actOn(EntityManager.getInstance().findByName("宝箱"), TreasureScreen.class);
        GameHarness.waitUntil("the chest's loot", new GameHarness.Condition() {
            public boolean holds() { return screen.getTreasureBox() != null && screen.getTreasureBox().slots[0] != null; }
        });
        final BagState chest = screen.getTreasureBox();
        assertEquals("小还丹", chest.slots[0].name);
        final int count = chest.slots[0].grade;
        GameHarness.press(GameHarness.SOFT_LEFT);          // 拾取 the selected (first) item
        GameHarness.waitUntil("the potions in the bag", new GameHarness.Condition() {
            public boolean holds() { return Inventory.getInstance().countById(101) == potions + count; }
        });
        assertNull(chest.slots[0]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }
}
