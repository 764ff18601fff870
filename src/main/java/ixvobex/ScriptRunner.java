package ixvobex;

import java.util.Hashtable;

import unnamed.FixedPoint;
import unnamed.FriendNavigator;
import unnamed.ItemTemplate;
import unnamed.PropertyTable;
import unnamed.Util;

/**
 * Runs script lines keyed "1", "2", ... in scriptTable, each split on commas. The "AUTO" lines are
 * driven by tick and the "TASK" lines by onTaskEvent.
 */
public final class ScriptRunner {

  /**
   * The next script to run.
   */
  int step = 1;

  /**
   * The time counted since last successful operation.
   */
  private int tickCounter = 0;

  /**
   * The script property table.
   */
  PropertyTable scriptTable;

  /**
   * The bag page, default is -1, meaning we don't change page.
   */
  int bagPage = -1;

  /**
   * The script line.
   */
  private String[] s;

  /**
   * The state of auto-find-path
   */
  private int pf = 0;

  /**
   * The destination of auto-find-path
   */
  private int pfMapId = -1, pfX = -1, pfY = -1;

  /**
   * The mapping between task id and template.
   */
  private Hashtable tasks = new Hashtable();

  /**
   * The mapping between task name and template.
   */
  private Hashtable tasksByName = new Hashtable();

  /**
   * Periodic update.
   *
   * @param frameTime
   *          delta milliseconds since previous time
   */
  public final void tick(int frameTime) {
    tickCounter += frameTime;

    // Commands run only once the accumulated time passes the threshold. The counter resets only
    // when a command was handled, so an unrecognised line is re-checked on every tick.
    if (tickCounter > FixedPoint.fromThousandths(200)) {
      boolean result = false;

      if (scriptTable.getProperty("" + step) != null) {
        // s must already hold the current line, loaded by setStep or advanceStep, before the first
        // tick.
        if (s[0].equals("AUTO")) {
          if (s[1].equals("STORY")) {
            String lv = s[2];
            String desc = s[3];
            GameCanvas.getInstance();
            GameCanvas.showConfirmDialog(lv, desc);
            advanceStep();
            result = true;
          } else if (s[1].equals("CLICK_NPC")) {
            String name = s[2];
            GameCanvas.getInstance().selectEntity(name);
            // CLICK_NPC does not advance here. onNpcClicked advances once the click arrives.
            result = true;
          } else if (s[1].equals("FIND_PATH_TASK")) {
            // pf is 0 when idle and 1 while walking toward pfMapId, pfX, pfY.
            if (pf == 0) // start finding path to place in task desc.
            {
              handlePathTask(s);
            } else if (GameCanvas.getInstance().canMoveTo(pfMapId, pfX, pfY)) {
              pf = 0;
              advanceStep(); // finished walking
            } else // walking to destination.
            {
              // If the navigator has stopped short of the target, the move is issued again.
              if (FriendNavigator.getInstance().getState() == 0) // stopped.
                {
                handlePathTask(s); // start next move(again).
              }
            }
            result = true;
          } else if (s[1].equals("FIND_PATH")) {
            if (pf == 0) {
              pf = 1;
              pfMapId = GameCanvas.getInstance().mapId;
              // FIND_PATH targets the current map. Non-numeric coordinates throw
              // NumberFormatException.
              pfX = Integer.parseInt(s[2]);
              pfY = Integer.parseInt(s[3]);
              GameCanvas.getInstance();
              GameCanvas.moveHero(pfMapId, pfX, pfY);
            } else if (GameCanvas.getInstance().canMoveTo(pfMapId, pfX, pfY)) {
              pf = 0;
              advanceStep();
            }
            result = true;
          } else if (s[1].equals("BAGJB")) {
            int bp = Integer.parseInt(s[2]);
            if (bp == 1) {
              bagPage = 1;
            } else {
              // This converts a page number to its first slot, 32 slots per page: page 2 gives 33
              // and page 3 gives 65.
              bagPage = 32 * (bp - 1) + 1;
            }
            advanceStep();
            result = true;
          }
        }
      }
      if (result) {
        tickCounter = 0;
      }
    }

  }

  /**
   * Check if script execution has finished.
   */
  public final boolean isFinished() {
    if (scriptTable.getProperty("" + step) == null) {
      return true;
    }
    return false;
  }

  /**
   * Handle task-related (ACCEPT/FINISH/SUBMIT) events.
   *
   * @param eventType
   *          event type
   * @param taskId
   *          task id
   */
  public final void onTaskEvent(int taskId, int eventType) {
    if (isFinished()) {
      return;
    }
    String line = scriptTable.getProperty("" + step);
    if (!line.startsWith("TASK")) {
      return;
    }
    String[] s = Util.splitString(line, ',');
    // Event type 2 and any other value are ignored.
    switch (eventType) {
    case 1: // task accepted
      if (s[1].equals("ACCEPT_TASK")) {
        handleTaskEvent(s, taskId);
      }
      break;
    case 3: // task finished
      if (s[1].equals("FINISH_TASK")) {
        handleTaskEvent(s, taskId);
      }
      break;
    case 4: // task submitted
      if (s[1].equals("SUBMIT_TASK")) {
        handleTaskEvent(s, taskId);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Handle task-related events(internal)
   *
   * @param s
   *          script line
   * @param taskId
   *          task id
   */
  private void handleTaskEvent(String[] s, int taskId) {
    String taskName = s[2];
    ItemTemplate tpl;
    // An unknown task id is ignored. A known id whose name differs from the script only logs a
    // message and does not advance.
    tpl = (ItemTemplate) tasks.get(new Integer(taskId));
    if (tpl != null) {
      if (taskName.equals(tpl.name)) {
        GameCanvas.getInstance();
        GameCanvas.showConfirmDialog(s[3], s[4]);
        advanceStep();
      } else {
        System.out.println("warnning: task script skipped.:" + taskId);
      }
    }
  }

  /**
   * Set the next script step number.
   *
   * @param newStep
   *          new step number
   */
  public final void setStep(int newStep) {
    step = newStep;
    s = Util.splitString(scriptTable.getProperty("" + step), ',');
    tickCounter = 0;
  }

  /**
   * Handle FIND_PATH_TASK operation, that is walking to the task target place.
   *
   * @param s
   *          script line e.g. AUTO,FIND_PATH_TASK,the task name,TARGET
   */
  private void handlePathTask(String[] s) {
    String taskName = s[2];
    String target = s[3];

    ItemTemplate tpl;
    tpl = (ItemTemplate) tasksByName.get(taskName);
    if (tpl != null) {
      pf = 1;
      if (target.equals("FINISH_TASK")) {
        pfMapId = tpl.defense;
        pfX = tpl.quality;
        pfY = tpl.durability;
        GameCanvas.getInstance();
        GameCanvas.moveHero(pfMapId, pfX, pfY);
      } else if (target.equals("SUBMIT_TASK")) {
        pfMapId = tpl.weight;
        pfX = tpl.maxStack;
        pfY = tpl.rarity;
        GameCanvas.getInstance();
        GameCanvas.moveHero(pfMapId, pfX, pfY);
      }
    } else {
      // An unknown task name skips this step instead of waiting.
      pf = 0;
      advanceStep();
    }
  }

  /**
   * Add task to task map, called when loading task data.
   *
   * @param id
   *          task id
   * @param task
   *          task template
   */
  public final void registerTask(int id, ItemTemplate task) {
    tasks.put(new Integer(id), task);
    // A later task with the same name replaces the earlier one in tasksByName.
    tasksByName.put(task.name, task);
  }

  /**
   * Called when a npc is clicked
   */
  final void onNpcClicked() {
    if (s[1].equals("CLICK_NPC")) {
      advanceStep();
    }
  }

  /**
   * Advance to next step, skipping missing lines.
   */
  private void advanceStep() {
    int steps = scriptTable.size();
    step++;
    String line = scriptTable.getProperty("" + step);
    // Gaps in numbering are skipped. The bound grows with each skip, so with keys 1, 2 and 5,
    // leaving step 2 moves to step 5.
    while (line == null && step <= steps) {
      step++;
      line = scriptTable.getProperty("" + step);
      steps++;
    }
    // Past the last line the script is finished and there is nothing left to split.
    if (line != null) {
      s = Util.splitString(line, ',');
    }
  }
}
