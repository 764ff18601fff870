/*
 * Steps a bag tutorial through scripted entries read from properties files whose keys run from 0
 * to 31: index 37, for example, is key 5 of /bagguiding_2.properties. Each entry is a
 * comma-separated line whose fields[1] names the step kind (GRID, TOUCH, FIND, GET, CHOOSE, END)
 * and whose later fields give its arguments. Screens report user events through handleEvent, which
 * moves the index with advanceSlot or retreatSlot, sets state and notifies screens through
 * UiManager. loadScript reads the entry at index, so restoreIndex, if used, has to run before it.
 */
package ixvobex;

import java.io.IOException;

import unnamed.Inventory;
import unnamed.PropertyTable;
import unnamed.Util;

public final class GuideScript
{

    public boolean active;
    private int index;
    private PropertyTable scriptFile;
    /**
     * Slot found by a FIND step or matched by a GRID EQP step; -1 means none, and FIND searches
     * the inventory only while it is -1.
     */
    private int bagTarget;
    /**
     * 0 at start, 1 once handleEvent handles an event of kind 0, 4, 5 or 7, and 2 after each step
     * move.
     */
    private byte state;
    private String fields[];

    public GuideScript()
    {
        active = true;
        index = 0;
        bagTarget = -1;
        state = 0;
        fields = null;
    }

    public final void loadScript()
    {
        String s = (new StringBuffer("/bagguiding_")).append((index / 32 + 1)).append(".properties").toString();
        try
        {
            scriptFile = new PropertyTable();
            scriptFile.load(getClass().getResourceAsStream(s));
            int i = index % 32;
            String s1 = scriptFile.getProperty((new StringBuffer()).append("").append(i).toString());
            fields = Util.splitString(s1, ',');
            UiManager uimanager = UiManager.getInstance();
            uimanager.notifyScreens(this);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        System.out.println((new StringBuffer("Exception: file not found:")).append(s).toString());
    }

    public final void setState(byte byte0)
    {
        state = byte0;
    }

    public final byte getState()
    {
        return state;
    }

    /**
     * Stores the resume index in GameCanvas.tutorialGuide: an END or missing entry keeps the exact
     * index, any other rewinds to the start of the current file plus one, so 37 becomes 33.
     */
    public final void saveIndex()
    {
        boolean flag = false;
        String s = scriptFile.getProperty((new StringBuffer()).append("").append(index % 32).toString());
        if(s == null || s.endsWith("END"))
        {
            flag = true;
        }
        if(flag)
        {
            GameCanvas.tutorialGuide.bagPage = index;
        }
        else
        {
            int i = index + -(index % 32) + 1;
            GameCanvas.tutorialGuide.bagPage = i;
        }
    }

    public final void restoreIndex()
    {
        index = GameCanvas.tutorialGuide.bagPage;
    }

    public final String getCommand()
    {
        return fields[0];
    }

    /**
     * Moves forward to the next index whose key exists, then loads that entry's fields, sets state
     * 2 and notifies screens. The loop also stops once index % 32 exceeds a counter that starts at
     * the table's size and grows by one each step.
     */
    private void advanceSlot()
    {
        int i = scriptFile.size();
        do
        {
            index++;
            int j = index % 32;
            String s = scriptFile.getProperty((new StringBuffer()).append("").append(j).toString());
            i++;
            if(s != null || index % 32 > i)
            {
                fields = Util.splitString(s, ',');
                state = 2;
                UiManager uimanager = UiManager.getInstance();
                uimanager.notifyScreens(this);
                return;
            }
        } while(true);
    }

    /**
     * Moves back to the previous index whose key exists, giving up after 31 steps, then loads that
     * entry as advanceSlot does.
     */
    private void retreatSlot()
    {
        int i = 31;
        do
        {
            index--;
            int j = index % 32;
            String s = scriptFile.getProperty((new StringBuffer()).append("").append(j).toString());
            i--;
            if(s != null || i <= 0)
            {
                fields = Util.splitString(s, ',');
                state = 2;
                UiManager uimanager = UiManager.getInstance();
                uimanager.notifyScreens(this);
                return;
            }
        } while(true);
    }

    /**
     * Maps the current step to a code: GRID BAG 0, GRID EQP 1, TOUCH 2, CHOOSE 3, END 4 after
     * saving the resume index, FIND 1 when a matching inventory slot exists, else 4. Anything
     * else, GET included, gives -1; a GRID with another target reports an error and also ends at
     * -1.
     */
    public final int getActionType()
    {
        if(fields[1].equals("GRID"))
        {
            if(fields[2].equals("BAG"))
            {
                return 0;
            }
            if(fields[2].equals("EQP"))
            {
                return 1;
            }
            UiManager.showError("error_bagscript_0");
        } else
        if(fields[1].equals("TOUCH"))
        {
            return 2;
        }
        if(fields[1].equals("CHOOSE"))
        {
            return 3;
        }
        if(fields[1].equals("END"))
        {
            saveIndex();
            return 4;
        }
        if(fields[1].equals("FIND"))
        {
            if(bagTarget == -1)
            {
                // The search runs only on the first call for a target; its result stays cached in
                // bagTarget.
                int i = Integer.parseInt(fields[2]);
                Inventory inventory = Inventory.getInstance();
                bagTarget = inventory.findSlotOfKind(i);
            }
            if(bagTarget != -1)
            {
                return 1;
            } else
            {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Applies a user event of kind i at slot or index j to the current step. Checks run in order
     * against fields, so a check that follows an advance in the same call sees the newly loaded
     * step.
     */
    public final void handleEvent(int i, int j)
    {
        switch(i)
        {
        case 2: // '\002'
            if(fields[1].equals("TOUCH") && fields[2].equals("BAG"))
            {
                if(j == bagTarget)
                 {
					advanceSlot();
				}
            }
            if(fields[1].equals("GET"))
            {
                if(Integer.parseInt(fields[2]) - 1 == 0)
                {
                    advanceSlot();
                }
            }
            return;

        case 0: // '\0'
            state = 1;
            if(fields[1].equals("FIND") && bagTarget == j)
            {
                advanceSlot();
            }
            if(fields[1].equals("GRID") && fields[2].equals("BAG") && j == Integer.parseInt(fields[3]))
            {
                advanceSlot();
            }
            if(bagTarget != -1 && fields[1].equals("TOUCH") && fields[2].equals("BAG") && j != bagTarget)
            {
                retreatSlot();
            }
            UiManager.getInstance().notifyScreens(this);
            return;

        case 4: // '\004'
            state = 1;
            if(fields[1].equals("GET"))
            {
                // GET and CHOOSE arguments are 1-based while j is 0-based: argument 3 matches j ==
                // 2.
                if(j == Integer.parseInt(fields[2]) - 1)
                {
                    advanceSlot();
                }
            }
            if(fields[1].equals("CHOOSE"))
            {
                if(j != Integer.parseInt(fields[2]) - 1)
                {
                    retreatSlot();
                }
            }
            UiManager.getInstance().notifyScreens(this);
            return;

        case 7: // '\007'
            state = 1;
            if(fields[1].equals("CHOOSE"))
            {
                retreatSlot();
            }
            if(fields[1].equals("GET"))
            {
                retreatSlot();
            }
            UiManager.getInstance().notifyScreens(this);
            return;

        case 5: // '\005'
            state = 1;
            if(fields[1].equals("GRID") && fields[2].equals("EQP") && j == Integer.parseInt(fields[3]))
            {
                // Remembers the matched equipment slot so later TOUCH EQP checks compare against
                // it.
                bagTarget = j;
                advanceSlot();
            } else
            if(bagTarget != -1 && fields[1].equals("TOUCH") && fields[2].equals("EQP") && j != bagTarget)
            {
                bagTarget = -1;
                retreatSlot();
            }
            UiManager.getInstance().notifyScreens(this);
            return;

        // Unlike most cases, this neither sets state nor notifies screens unless the step
        // advances.
        case 6: // '\006'
            if(fields[1].equals("TOUCH") && fields[2].equals("EQP") && j == bagTarget)
            {
                advanceSlot();
            }
            return;

        case 3: // '\003'
            if(fields[1].equals("CHOOSE"))
            {
                if(j + 1 == Integer.parseInt(fields[2]))
                {
                    advanceSlot();
                } else
                {
                    retreatSlot();
                }
            }
            break;

        case 1: // '\001'
        default:
            return;
        }
    }

    public final boolean hasPrevious()
    {
        if(index % 32 > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
