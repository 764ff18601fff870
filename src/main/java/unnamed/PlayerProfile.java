package unnamed;

import java.util.Vector;

/**
 * The task shown in TaskDetailScreen, filled from replies 2812, 2959 and the chat link 2050:
 * roleId is the task id, nickname its name, status its level, guildName its description and
 * camp how it is taken up (1 option list, 2 accept and navigate, 3 submit). buffs holds the
 * reward Items (flag 1 when one of them is to be chosen) and friends the goals (ItemTemplate).
 */
public final class PlayerProfile extends Scene {
    public int roleId;
    public byte rank;
    public String nickname = "";
    public byte status;
    public byte camp;
    public String guildName = "";
    public int flag;
    public byte state;
    public int mapId;
    public int exp;
    public int hp;
    /**
     * Starts as an empty Vector rather than null, so it can be sized or iterated before any reply
     * has filled it.
     */
    public Vector buffs = new Vector();
    public Vector friends = new Vector();

    public PlayerProfile() {
    }

    /**
     * The bracketed label put before a task name for its type: 1 main, 2 side, 3 daily; other
     * types have none.
     */
    public static String tagLabel(byte type) {
        // Any type other than 1, 2 or 3 gets the empty string, so the result can be prepended to a
        // name without a check.
        switch (type) {
            case 1:
                return "[主线]";
            case 2:
                return "[支线]";
            case 3:
                return "[日常]";
            default:
                return "";
        }
    }
}
