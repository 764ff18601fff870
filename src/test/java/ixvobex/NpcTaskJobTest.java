package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CountdownDialog;
import unnamed.EntityManager;
import unnamed.Inventory;
import unnamed.NpcDialogScreen;
import unnamed.OptionList;
import unnamed.TaskEntry;
import unnamed.RecordList;
import unnamed.ScreenBase;
import unnamed.TaskDetailScreen;
import unnamed.TaskScreen;

/**
 * Job: walk onto an NPC for its options; take 杂货商's task, see it in the task list
 * and abandon it (2953), after which the NPC offers it again; take it again, kill the wolf it
 * asks for and hand it in for its reward.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTaskJobTest {
    private static final String TASK = "杂货商的委托";

    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    @Test
    public void abandonedTaskIsOfferedAgain() throws Exception {
        takeTask(2, GameHarness.SOFT_RIGHT);                   // 取消 the path: the wolves stay alive
        TaskScreen list = openTaskList();
        GameHarness.press(GameHarness.SOFT_LEFT);               // 查看任务 / 放弃任务
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("the abandon confirmation", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.FIRE);
        assertEquals(new ArrayList(), tasks(list));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(npcRows().contains("[任务]" + TASK + "（可接）"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void acceptedTaskIsHandedInForItsReward() throws Exception {
        takeTask(2, GameHarness.FIRE);                          // 寻路: the player walks to the wolves
        GameHarness.waitUntil("a wolf", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("野狼") != null; }
        });
        GameHarness.defeat(EntityManager.getInstance().findByName("野狼"));
        GameHarness.waitForChatLine(TASK + "：野狼 1/1");
        final int silver = GameCanvas.player.getOwner().silver;
        final int potions = Inventory.getInstance().countById(102);
        GameHarness.walkToNpc("杂货商");                         // back from where the wolf fell
        takeTask(3, 0);                                         // 交付: 银两200, 小回气丹×3
        GameHarness.waitUntil("the reward", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.getOwner().silver == silver + 200 && Inventory.getInstance().countById(102) == potions + 3;
            }
        });
        assertFalse(npcRows().toString().contains(TASK));
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    /** 村长's 恢复体力 is refused once HP and MP are full; the role's max MP is below its max HP. */
    @Test
    public void restoreIsRefusedAtFullHpAndMp() throws Exception {
        GameHarness.walkToNpc("村长");
        if (GameCanvas.player.hp < GameCanvas.player.maxHp || GameCanvas.player.mp < GameCanvas.player.maxMp) {
            GameHarness.npcOption("村长", "恢复体力");          // hurt by the wolf: restored
            GameHarness.waitUntil("full HP and MP", new GameHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.player.hp == GameCanvas.player.maxHp && GameCanvas.player.mp == GameCanvas.player.maxMp;
                }
            });
        }
        assertTrue(GameCanvas.player.mp < GameCanvas.player.maxHp);
        GameHarness.npcOption("村长", "恢复体力");
        GameHarness.waitForMessage("体力满值，不需要恢复。");
        GameHarness.leaveScreens();
        GameHarness.walkToNpc("杂货商");                         // back where the other cases begin
    }

    @Test
    public void walkingOntoAnNpcOpensItsDialog() throws Exception {
        ScreenBase dialog = GameHarness.actOn(EntityManager.getInstance().findByName("杂货商"), NpcDialogScreen.class);
        List rows = GameHarness.rows((OptionList) dialog.findControl(1502));
        assertTrue(rows.toString(), rows.contains("购买杂货") && rows.contains("仓库") && rows.contains("随便说点什么"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(null, GameHarness.screen());
    }

    /**
     * Opens the task from 杂货商's options; confirms it once it shows the camp (2 accept, 3 hand in).
     * Accepting asks 是否立即开始寻路？, answered with the key (fire 寻路, right soft key 取消).
     */
    private static void takeTask(final int camp, final int answer) throws Exception {
        GameHarness.npcOption("杂货商", TASK);
        final TaskDetailScreen detail = (TaskDetailScreen) GameHarness.waitFor(TaskDetailScreen.class);
        GameHarness.waitUntil("the task's detail", new GameHarness.Condition() {
            public boolean holds() { return detail.getProfile() != null && detail.getProfile().camp == camp; }
        });
        GameHarness.press(GameHarness.FIRE);
        if (camp == 2) {
            GameHarness.waitUntil("the path question", new GameHarness.Condition() {
                public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
            });
            GameHarness.waitUntil("the path question to close", new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    if (UiManager.getTopScreen() instanceof CountdownDialog) {
                        GameHarness.press(answer);
                    }
                    return UiManager.getTopScreen() == null && GameHarness.screen() == null;
                }
            });
        }
    }

    /** ActionMenu 任务, tab 0, once it lists the taken task. */
    private static TaskScreen openTaskList() throws Exception {
        GameHarness.openActionEntry("任务");
        final TaskScreen list = (TaskScreen) GameHarness.waitFor(TaskScreen.class);
        GameHarness.waitUntil("the task list", new GameHarness.Condition() {
            public boolean holds() throws Exception { return !tasks(list).isEmpty(); }
        });
        assertTrue(((String) tasks(list).get(0)).startsWith(TASK));
        return list;
    }

    private static List tasks(TaskScreen screen) throws Exception {
        java.lang.reflect.Field field = TaskScreen.class.getDeclaredField("questList");
        field.setAccessible(true);
        RecordList tasks = (RecordList) field.get(screen);
        List names = new ArrayList();
        for (int i = 0; tasks != null && i < tasks.records.size(); i++) {
            names.add(((TaskEntry) tasks.records.elementAt(i)).label);
        }
        return names;
    }

    /** The options of 杂货商 as talking to it lists them (the dialog stays up). */
    private static List npcRows() throws Exception {
        GameCanvas.talkTo(EntityManager.getInstance().findByName("杂货商").attributes);
        final OptionList options = (OptionList) GameHarness.waitFor(NpcDialogScreen.class).findControl(1502);
        GameHarness.waitUntil("the NPC's options", new GameHarness.Condition() {
            public boolean holds() { return options.getItemCount() > 0; }
        });
        return GameHarness.rows(options);
    }
}
