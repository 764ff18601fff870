/*
 * Holds one party member's fields; toString joins the name, a fixed tag chosen by whether
 * GameCanvas's party leader is this object, levelText and a fixed suffix.
 */
package unnamed;

import ixvobex.GameCanvas;

public final class TeamMember {

    public TeamMember() {
    }

    public final String toString() {
        return name + (GameCanvas.getInstance().partyLeader == this ? "[\u961F\u957F]" : "[\u961F\u5458]") + levelText + "\u7EA7";
    }

    public int id;
    public String name;
    public byte role;
    public String levelText;
    public byte level;
    public byte state;
}
