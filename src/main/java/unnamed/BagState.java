/*
 * Keeps the client's copy of one nine-slot item container and a countdown for it, kept current by
 * the server packets that handlePacket receives. Command 2701 loads the container's id, size and
 * items; 2703 changes one slot's count; 2705 records who holds it; 2707 attaches detail text to
 * one item. The tradeId set by 2701 is what 2705 checks against and what requestSplit sends with
 * command 2702. The timer runs only in phase 1, which is entered when 2705 names the local player,
 * and every 2701 sets phase back to 0.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class BagState extends Scene
{

    /**
     * Stays -1 until the first 2701 arrives, and a 2705 is accepted only when its id equals this
     * value.
     */
    public int tradeId;
    /**
     * 0 after any 2701 and 1 after a 2705 for the local player; tick reduces timeLeft only in
     * phase 1.
     */
    public int phase;
    /**
     * Starts at 7680 and is set back to 7680 each time a matching 2705 names the local player.
     */
    public int timeLeft;
    /**
     * Indexed by each item's typeCode, not by its order in the packet; an item whose typeCode is
     * outside 0..8 is parsed but never stored.
     */
    public Item[] slots;
    public String ownerName;
    /**
     * Overwritten by every 2705, including one whose container id does not match tradeId.
     */
    private int ownerId;
    public static final String STATE_NAMES[] = {
        "\u91CE\u5916\u5B9D\u7BB1", "\u91CE\u5916\u5B9D\u7BB1", "\u80CC\u5305\u5DF2\u6EE1"
    };
    public byte bagSize;

    public BagState()
    {
        slots = new Item[9];
        ownerName = "";
        ownerId = -1;
        timeLeft = 7680;
        phase = 0;
        tradeId = -1;
        bagSize = 0;
    }

    /**
     * Sends command 2702 with the player id, the current tradeId and the slot narrowed to a byte,
     * so slot 200 would go out as -56.
     */
    public final void requestSplit(int slotIndex)
    {
        int playerId = GameCanvas.player.attributes;
        PacketWriter writer = new PacketWriter();
        writer.setCommand(2702);
        writer.writeInt(playerId);
        writer.writeInt(tradeId);
        writer.writeByte((byte)slotIndex);
        writer.send(GameCanvas.connection);
    }

    /**
     * Returns true for 2701, 2703, 2705 and 2707, and false for any other command without reading
     * from the buffer.
     */
    public final boolean handlePacket(PacketReader aoBuffer)
    {
        int id;
        switch(aoBuffer.getCommand())
        {
        case 2701:
            id = aoBuffer.readInt();
            tradeId = id;
            bagSize = aoBuffer.readByte();
            // A zero or negative count calls goBackAndRefresh rather than loading items; slots is
            // never cleared here, so items from an earlier 2701 remain unless a new item lands on
            // the same typeCode.
            int itemCount = aoBuffer.readByte();
            if(itemCount > 0)
            {
                for(int i = 0; i < itemCount; i++)
                {
                    Item item = new Item();
                    item.uid = aoBuffer.readInt();
                    item.slotIndex = aoBuffer.readInt();
                    // Keeps the low 16 bits of uid, so uid 70000 gives templateId 4464.
                    item.templateId = (short)item.uid;
                    item.name = aoBuffer.readString();
                    item.grade = aoBuffer.readByte();
                    item.quality = aoBuffer.readByte();
                    item.typeCode = aoBuffer.readByte();
                    item.requiredLevel = aoBuffer.readByte();
                    item.catalogType = aoBuffer.readByte();
                    // bindFlags arrives before jobRequirement on the wire, so it is read into a
                    // local first to keep the read order.
                    byte bindFlagsRaw = aoBuffer.readByte();
                    item.jobRequirement = aoBuffer.readByte();
                    item.bindFlags = bindFlagsRaw;
                    // Trailing fields depend on the catalog type and must be read in exactly this
                    // order: 1 and 9 carry durability, sprites and stat bits, 5 carries extra
                    // slots and stat bits, 7 carries four ride fields and stat bits, other types
                    // carry none. A wrong branch misaligns every later item in the loop.
                    if(item.getCatalogType() == 1 || item.getCatalogType() == 9)
                    {
                        item.durability = aoBuffer.readShort();
                        item.weight = item.durability;
                        item.spriteCount = aoBuffer.readByte();
                        item.readSpriteKinds(aoBuffer, item.spriteCount);
                        item.readStatBits(aoBuffer);
                    } else
                    if(item.getCatalogType() == 5)
                    {
                        item.extraSlots = aoBuffer.readByte();
                        item.readStatBits(aoBuffer);
                    } else
                    if(item.getCatalogType() == 7)
                    {
                        item.beingRidden = aoBuffer.readByte() != 0;
                        item.enhanceLevel = aoBuffer.readByte();
                        item.singTime = aoBuffer.readUnsignedShort();
                        item.strengthenable = aoBuffer.readByte() != 0;
                        item.readStatBits(aoBuffer);
                    }
                    if(item.typeCode >= 0 && item.typeCode < slots.length)
                        slots[item.typeCode] = item;
                    // Types 1 and 9 get a tooltip built from empty text here; command 2707 later
                    // rebuilds it with the server's text.
                    if(item.getCatalogType() == 1 || item.getCatalogType() == 9)
                        item.buildTooltip("");
                }

            } else
            {
                UiManager.getInstance().goBackAndRefresh();
            }
            // Runs after either branch, which halts a countdown that was running.
            phase = 0;
            refresh();
            return true;

        case 2703:
            byte slotIndex = aoBuffer.readByte();
            byte newCount = aoBuffer.readByte();
            // A slot index outside 0..8, or an empty slot, is read and then ignored.
            Item item = slotIndex >= 0 && slotIndex < slots.length ? slots[slotIndex] : null;
            if(item != null)
            {
                item.grade = newCount;
                // A count of zero or below empties the slot rather than keeping an item with no
                // count.
                if(item.grade <= 0)
                    slots[slotIndex] = null;
            }
            refresh();
            return true;

        case 2705:
            ownerId = aoBuffer.readInt();
            id = aoBuffer.readInt();
            if(id == tradeId)
            {
                // The local player's own name is shown and the countdown restarts at 7680; for
                // anyone else the name comes from the entity lookup, with a fixed fallback string
                // when that entity is not found.
                if(ownerId == GameCanvas.player.attributes)
                {
                    ownerName = ((PlayerInfo)GameCanvas.player).label;
                    phase = 1;
                    timeLeft = 7680;
                } else
                {
                    Element holder = EntityManager.getInstance().findById(ownerId);
                    if(holder != null)
                        ownerName = holder.label;
                    else
                        ownerName = "\u4ED6\u4EBA";
                }
                refresh();
            }
            return true;

        case 2707:
            // The leading int is read only to advance past it.
            aoBuffer.readInt();
            id = aoBuffer.readInt();
            int itemTypeCode = aoBuffer.readInt();
            String tooltip = aoBuffer.readString();
            Item match = null;
            // An item matches only when both uid and slotIndex agree; the first such slot wins and
            // nothing happens if none matches.
            for(int i = 0; i < slots.length; i++)
            {
                Item itm = slots[i];
                if(itm == null || id != itm.uid || itemTypeCode != itm.slotIndex)
                    continue;
                match = itm;
                break;
            }

            if(match != null)
            {
                match.buildTooltip(tooltip);
                UiManager.getInstance().notifyScreens(match);
            }
            return true;
        }
        return false;
    }

    public final void tick(int deltaMs)
    {
        // tick is a no-op outside phase 1.
        if(phase == 1)
        {
            timeLeft -= deltaMs;
            timeLeft = Util.clamp(0, timeLeft, timeLeft);
        }
    }
}
