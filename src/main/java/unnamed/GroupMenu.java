package unnamed;

import ixvobex.GameCanvas;

/**
 * The player's titles, one list per category (1 task, 2 area, 3 arena, 4 system). A list stays
 * null until its category has been received. state tells the listening screen which reply came
 * in: 1 a list (4007), 2 a detail text (4005), 3 a title change (4001).
 */
public final class GroupMenu extends Scene {
    /**
     * Indexed by category number, so categories 1–4 fill slots 1–4 and getListAt never reads slot
     * 0.
     */
    public TitleEntry[][] groupLists = new TitleEntry[5][];
    public TitleEntry[] currentList;
    public int selectedIndex;
    public int state;

    /**
     * Tab index i is category i + 1.
     */
    public final TitleEntry[] getListAt(int tab) {
        // A tab of 4 or more reads past the array and throws ArrayIndexOutOfBoundsException.
        return this.groupLists[tab + 1];
    }

    /**
     * 4007: byte category, byte count, then per title short number, String label, byte kind,
     * byte level (0 = not yet earned). 4005: short number, String text, for the entry at
     * selectedIndex. 4001: byte result, 1 when the title at selectedIndex is now worn, 0 when no
     * title is worn any more (the answer to 4008).
     */
    public final boolean handleResponse(PacketReader reader) {
        switch (reader.getCommand()) {
            case 4007: {
                byte category = reader.readByte();
                // Masked to 0–255, so a count above 127 is not read as negative.
                int count = reader.readByte() & 0xff;
                TitleEntry[] list = new TitleEntry[count];
                for (int i = 0; i < count; i++) {
                    TitleEntry record = new TitleEntry();
                    record.number = reader.readShort();
                    record.label = reader.readString();
                    record.kind = reader.readByte();
                    record.level = reader.readByte();
                    list[i] = record;
                }
                this.groupLists[category] = list;
                // The newest list becomes current; 4005 and 4001 index it with selectedIndex.
                this.currentList = list;
                this.state = 1;
                this.refresh();
                return true;
            }
            case 4005: {
                short number = reader.readShort();
                String text = reader.readString();
                // A reply for another title or for a stale selection is consumed without changing
                // state.
                if (this.currentList != null && this.selectedIndex < this.currentList.length
                        && this.currentList[this.selectedIndex].number == number) {
                    this.currentList[this.selectedIndex].text = text;
                    this.state = 2;
                    this.refresh();
                }
                return true;
            }
            case 4001: {
                // Result 1 without a valid selection, or any result other than 0 and 1, changes
                // nothing but is still consumed.
                byte result = reader.readByte();
                if (result == 1 && this.currentList != null && this.selectedIndex < this.currentList.length) {
                    GameCanvas.player.title = this.currentList[this.selectedIndex].label;
                    this.state = 3;
                    this.refresh();
                } else if (result == 0) {
                    GameCanvas.player.title = null;
                    this.state = 3;
                    this.refresh();
                }
                return true;
            }
            default:
                return false;
        }
    }
}
