/*
 * A scene listing purchasable items split into three tabs, filled from server packets. It also
 * sends use and trade requests that carry the player value and a static group id shared by all
 * instances. The type read from the list packet decides whether prices use silver or rank score.
 * Packet 2806 fills the detail of whichever item the caller stored in selected beforehand.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class RankPanel extends Scene {

    public RankPanel() {
        selected = null;
        tab = 0;
        type = 2;
        tabs = new Vector[3];
        for(int i = 0; i < tabs.length; i++)
            tabs[i] = new Vector();

    }

    /**
     * Sends packet 2808 only when the item has no block reason; otherwise it shows that reason.
     * The index goes out as a byte, so values above 127 wrap.
     */
    public static void useItem(int i) {
        Item item = Inventory.getInstance().getItem(i);
        String s;
        if((s = item.getSellBlockReason()) == null) {
            int j = GameCanvas.player.attributes;
            int k = currentGroup;
            byte l = (byte)i;
            PacketWriter packetwriter;
            (packetwriter = new PacketWriter()).writeId(2808);
            packetwriter.writeInt(j);
            packetwriter.writeInt(k);
            packetwriter.writeByte2(l);
            packetwriter.send(GameCanvas.connection);
        } else {
            UiManager.showError(s);
        }
    }

    public final boolean handlePacket(PacketReader packetreader) {
        short word0;
        // Returns false for any command not listed, so the packet is left for other handlers.
        switch(word0 = packetreader.getCommand()) {
        case 2804: 
            type = packetreader.readByte();
            // Type 1 also asks the server for the score (packet 4063); its reply is handled as
            // 4064 below.
            if(type == 1) {
                int i = GameCanvas.player.attributes;
                PacketWriter packetwriter;
                (packetwriter = new PacketWriter()).writeId(4063);
                packetwriter.writeInt(i);
                packetwriter.send(GameCanvas.connection);
                UiManager.showMessage(null, (short)4064);
            }
            byte byte0 = packetreader.readByte();
            // Reads the record fields in the exact wire order, skipping one int. Records are
            // appended without clearing, so callers use clearAll first; a count byte of zero or
            // below reads nothing.
            for(int i1 = 0; i1 < byte0; i1++) {
                int j = packetreader.readInt();
                short word2 = packetreader.readShort();
                byte byte1 = packetreader.readByte();
                byte byte2 = packetreader.readByte();
                packetreader.readInt();
                byte byte3 = packetreader.readByte();
                String s = packetreader.readString();
                int l = packetreader.readInt();
                Item item;
                (item = new Item()).uniqueId = j;
                item.templateId = word2;
                item.catalogType = byte1;
                item.name = s;
                item.requiredLevel = byte2;
                item.price = l;
                item.jobRequirement = byte3;
                Item item1 = item;
                // Chooses the tab with Util.clamp from catalogType − 1 and the limits 0 and 2;
                // catalog type 1 goes to the first tab.
                int j1 = Util.clamp(0, item1.catalogType - 1, 2);
                tabs[j1].addElement(item1);
            }

            refresh();
            return true;

        case 2806: 
            int k = packetreader.readInt();
            byte byte4 = packetreader.readByte();
            byte byte5 = packetreader.readByte();
            byte byte6 = packetreader.readByte();
            byte byte7 = packetreader.readByte();
            // Requires selected to be set before this reply arrives, or these writes throw.
            selected.jobRequirement = packetreader.readByte();
            String s1 = packetreader.readString();
            // catalogType is stored before the checks, because getCatalogType decides which extra
            // fields follow in the packet.
            selected.catalogType = byte6;
            // Catalog types 1 and 9 carry weight, which is copied into durability, plus sprite
            // kinds and stat bits; type 5 carries extra slots and stat bits; other types carry no
            // extras.
            if(selected.getCatalogType() == 1 || selected.getCatalogType() == 9) {
                selected.weight = packetreader.readShort();
                selected.durability = selected.weight;
                selected.spriteCount = packetreader.readByte();
                selected.readSpriteKinds(packetreader, selected.spriteCount);
                selected.readStatBits(packetreader);
            } else
            if(selected.getCatalogType() == 5) {
                selected.extraSlots = packetreader.readByte();
                selected.readStatBits(packetreader);
            }
            selected.uniqueId = k;
            selected.quality = byte4;
            selected.requiredLevel = byte5;
            selected.bindFlags = byte7;
            selected.buildTooltip(s1);
            UiManager.getInstance().showItemDetail(selected);
            return true;

        case 4064: 
            // The score is an unsigned short, 0 to 65535.
            GameCanvas.player.getOwner().rankScore = packetreader.readUnsignedShort();
            refresh();
            return true;
        }
        return false;
    }

    public final int getCurrency() {
        int i;
        // Type 2, the constructor default, prices in silver; any other type uses rank score.
        return i = type != 2 ? GameCanvas.player.getOwner().rankScore : GameCanvas.player.getOwner().silver;
    }

    public final String getCurrencyName() {
        // Uses the same rule as getCurrency: one fixed label for type 2 and another for every
        // other type.
        if(type == 2)
            return "\u94F6\u5E01";
        else
            return "\u7ADE\u6280\u573A\u79EF\u5206";
    }

    public final int getCount() {
        return tabs[tab].size();
    }

    public final int getTabCount() {
        return tabs.length;
    }

    /**
     * Reads from the current tab and returns null when the index is out of range.
     */
    public final Item getEntry(int i) {
        int j = tab;
        Item item = null;
        if(i >= 0 && i <= getCount() - 1)
            item = (Item)tabs[j].elementAt(i);
        return item;
    }

    public static int getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Sends packet 2807 with the player value, the shared group, the entry id and a count cast to
     * a byte.
     */
    public static void sendTrade(int i, int j) {
        int k = GameCanvas.player.attributes;
        int l = currentGroup;
        int i1 = i;
        byte j1 = (byte)j;
        PacketWriter packetwriter;
        (packetwriter = new PacketWriter()).writeId(2807);
        packetwriter.writeInt(k);
        packetwriter.writeInt(l);
        packetwriter.writeInt(i1);
        packetwriter.writeByte2(j1);
        packetwriter.send(GameCanvas.connection);
    }

    public final void clearAll() {
        for(int i = 0; i < tabs.length; i++)
            tabs[i].removeAllElements();

    }

    private Vector tabs[];
    public Item selected;
    public int tab;
    public int type;
    public static int currentGroup = 0;
}
