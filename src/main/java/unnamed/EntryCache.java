/*
 * Keeps a slot-indexed array of Item objects filled from server packets, along with a count of
 * filled slots and a capacity set by the server. handlePacket decodes the storage packets: 4501
 * rebuilds the whole store, 4503 and 2804 add entries, 4505 empties a slot, 4508 changes one
 * entry's grade and 2513 shows an item's detail text. Each storage change ends with refresh. The
 * two static methods send the requests 4502 and 4504, each carrying the player id and a slot byte.
 * addEntry places each decoded item at the index given by its typeCode.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class EntryCache extends Scene {
    private Item[] entries;  // 按格子索引存放的物品
    /**
     * Filled-slot count kept by addEntry, packet 4505 and clear. isFull compares it with capacity.
     */
    private int count;
    /**
     * Starts at 30 to match the initial array. Packet 4501 replaces it with the server's value.
     */
    private int capacity = 30;

    public EntryCache() {
        this.count = 0;
        this.entries = new Item[capacity];
    }

    public final int getCount() {
        return this.count;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    /**
     * Checks the inventory item at this slot first; a non-null block reason is shown and no packet
     * is sent. Otherwise it sends 4502 with the player id and the slot cast to a byte, so slots
     * above 127 become negative.
     */
    public static void requestSlotInfo(int slot) {
        final Item item = Inventory.getInstance().getItem(slot);
        String reason;
        if ((reason = item.getStoreBlockReason()) != null) {
            UiManager.showError(reason);
            return;
        }
        PacketWriter packet = new PacketWriter();
        packet.writeId(4502);
        packet.writeInt(GameCanvas.player.attributes);
        packet.writeByte2((byte) slot);
        packet.send(GameCanvas.connection);
    }

    public final boolean handlePacket(final PacketReader reader) {
        // Returns true for the six packet ids it decodes and false for any other, reading nothing
        // in that case.
        switch (reader.getCommand()) {
            case 4505: {
                // An out-of-range slot leaves the store unchanged and shows error cq_03. The view
                // is refreshed either way.
                int slot = reader.readByte();
                if (slot >= 0 && slot < this.entries.length) {
                    --this.count;
                    this.entries[slot] = null;
                } else {
                    UiManager.showError("错误码：cq_03");
                }
                this.refresh();
                return true;
            }
            case 4501: {
                // Full reload: entries are cleared, then a positive capacity replaces the array
                // with a fresh one of that size. A capacity of 0 or less keeps the old cleared
                // array but still stores the value, so isFull then reports true.
                this.clear();
                int capacity = reader.readByte();
                if (capacity > 0) {
                    Item[] newEntries = new Item[capacity];
                    this.entries = newEntries;
                    this.count = 0;
                    for (int i = 0; i < newEntries.length; ++i) {
                        if (newEntries[i] != null) {
                            ++this.count;
                        }
                    }
                }
                this.capacity = capacity;
                // Records are read in a fixed order: ids, name, the byte and int fields, expiry,
                // then a tail that depends on catalog type. The read order must match the stream,
                // or every later record is misread.
                int len = reader.readByte();
                for (int i = 0; i < len; ++i) {
                    final Item item = new Item();
                    item.uid = reader.readInt(); //读取物品ID
                    // templateId keeps only the low 16 bits of the first int.
                    item.templateId = (short) item.uid;
                    item.slotIndex = reader.readInt(); //物品所在位置
                    item.uniqueId = reader.readInt(); //物品唯一ID
                    item.name = reader.readString(); //物品名称

                    item.grade = reader.readByte();
                    item.quality = reader.readByte();
                    item.typeCode = reader.readByte();
                    item.requiredLevel = reader.readByte();
                    item.catalogType = reader.readByte();
                    item.bindFlags = reader.readByte();
                    item.price = reader.readInt();
                    item.jobRequirement = reader.readByte();
                    item.setExpire(reader.readByte(), reader.readInt());
                    // Types 1 and 9 carry enhancement, durability, weight, sprite kinds, stat bits
                    // and inlays. Type 5 carries extra slots and stat bits, and type 7 carries the
                    // riding flag, enhance level, an unsigned short and a strengthenable flag.
                    // Other types have no tail.
                    if (item.getCatalogType() == 1 || item.getCatalogType() == 9) {
                        item.enhanceLevel = reader.readByte();
                        item.durability = reader.readShort();
                        item.weight = reader.readShort();
                        item.extraFlag = reader.readByte();
                        item.spriteCount = reader.readByte();
                        item.readSpriteKinds(reader, item.spriteCount);
                        item.readStatBits(reader);
                        //刻印读取
                        byte num = reader.readByte();
                        item.setInlaySlots(num);
                        for (int i2 = 0; i2 < num; ++i2) {
                            item.inlays[i2] = new StatBlock();
                            item.inlays[i2].spare = reader.readShort();
                            item.inlays[i2].name = reader.readString();
                            item.inlays[i2].tier = reader.readByte();
                            item.inlays[i2].applyStatDelta(reader);
                            item.inlays[i2].applyStatDelta(reader);
                        }
                    } else if (item.getCatalogType() == 5) {
                        item.extraSlots = reader.readByte();
                        item.readStatBits(reader);
                    } else if (item.getCatalogType() == 7) {
                        item.beingRidden = (reader.readByte() != 0); //是否骑乘
                        item.enhanceLevel = reader.readByte();
                        item.singTime = reader.readUnsignedShort();
                        item.strengthenable = (reader.readByte() != 0);
                        item.readStatBits(reader);
                    }
                    this.addEntry(item);
                }
                this.refresh();
                return true;
            }
            case 4503: {
                // Uses the same record layout as one entry of 4501, for a single added item.
                final Item item = new Item();
                item.uid = reader.readInt();
                item.templateId = (short) item.uid;
                item.slotIndex = reader.readInt();
                item.uniqueId = reader.readInt();
                item.name = reader.readString();
                // Grade is held in a local and assigned after the common fields; the stored value
                // is the same as reading it directly.
                byte grade = reader.readByte();

                item.quality = reader.readByte();
                item.typeCode = reader.readByte();
                item.requiredLevel = reader.readByte();
                item.catalogType = reader.readByte();
                item.bindFlags = reader.readByte();
                item.price = reader.readInt();
                item.jobRequirement = reader.readByte();
                item.setExpire(reader.readByte(), reader.readInt());
                item.grade = grade;
                if (item.getCatalogType() == 1 || item.getCatalogType() == 9) {
                    item.enhanceLevel = reader.readByte();
                    item.durability = reader.readShort();
                    item.weight = reader.readShort();
                    item.extraFlag = reader.readByte();
                    item.spriteCount = reader.readByte();
                    item.readSpriteKinds(reader, item.spriteCount);
                    item.readStatBits(reader);
                    final byte inlayCount = reader.readByte();
                    item.setInlaySlots(inlayCount);

                    for (int i = 0; i < inlayCount; ++i) {
                        item.inlays[i] = new StatBlock();
                        item.inlays[i].spare = reader.readShort();
                        item.inlays[i].name = reader.readString();
                        item.inlays[i].tier = reader.readByte();
                        item.inlays[i].applyStatDelta(reader);
                        item.inlays[i].applyStatDelta(reader);
                    }
                } else if (item.getCatalogType() == 5) {
                    item.grade = grade;
                    item.extraSlots = reader.readByte();
                    item.readStatBits(reader);
                } else if (item.getCatalogType() == 7) {
                    item.beingRidden = (reader.readByte() != 0);
                    item.enhanceLevel = reader.readByte();
                    item.singTime = reader.readUnsignedShort();
                    item.strengthenable = (reader.readByte() != 0);
                    item.readStatBits(reader);
                }
                this.addEntry(item);
                this.refresh();
                return true;
            }
            case 4508: {
                byte index = reader.readByte();
                byte level = reader.readByte();
                // Indexes outside the array are ignored without an error, unlike in 4505.
                if (index >= 0 && index <= this.entries.length - 1) {
                    this.entries[index].grade = level;
                }
                this.refresh();
                return true;
            }
            case 2513: {
                // Reads the owner id, the unique id and the detail text, in that order.
                int id = reader.readInt();
                int uid = reader.readInt();
                String code = reader.readString();
                GameCanvas.getInstance();

                Item item = null;
                // For the player's own items, the lookup tries the inventory, then the store by
                // uniqueId. On a hit, the shared PagedListScreen.pendingEvent object gets the id
                // and text and is shown. On a miss, item stays null and is passed on as null.
                if (id == GameCanvas.player.attributes) {

                    item = Inventory.getInstance().findById(uid);
                    if (item == null) {
                        int temp = uid;
                        item = null;
                        for (int i = 0; i < this.entries.length; ++i) {
                            if (this.entries[i] != null && this.entries[i].uniqueId == temp) {
                                item = this.entries[i];
                                break;
                            }
                        }
                        if (item != null) {
                            item = PagedListScreen.pendingEvent;
                            item.uniqueId = uid;
                            item.description = code;
                            item.buildTooltip(code);
                        }
                    } else {
                        item = PagedListScreen.pendingEvent;
                        item.uniqueId = uid;
                        item.description = code;
                        item.buildTooltip(code);
                    }
                } else {
                    // Another player's item is shown as a new Item holding only the owner id,
                    // unique id and text, without buildTooltip.
                    item = new Item();
                    item.uniqueId = uid;
                    item.description = code;
                    item.uid = id;
                }

                UiManager.getInstance().showItemDetail(item);

                return true;
            }
            case 2804: {
                // The first byte is read and ignored, followed by a count of short records. Each
                // record also holds an ignored int between the level and job fields.
                reader.readByte();
                int num = reader.readByte();
                for (int i = 0; i < num; ++i) {
                    int uid = reader.readInt(); //唯一ID
                    short unionId = reader.readShort(); //物品ID
                    byte type = reader.readByte();
                    byte gradeStart = reader.readByte();
                    reader.readInt();
                    byte occupation = reader.readByte();
                    String name = reader.readString(); //物品名称
                    int price = reader.readInt();
                    Item item = new Item();
                    item.uniqueId = uid;
                    item.templateId = unionId;
                    item.catalogType = type;
                    item.name = name;
                    item.requiredLevel = gradeStart;
                    item.price = price;
                    item.jobRequirement = occupation;
                    this.addEntry(item);  //添加物品
                }
                this.refresh();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Returns null both for out-of-range indexes and for empty slots.
     */
    public final Item getEntry(int index) {
        Item item = null;
        if (index >= 0 && index <= this.entries.length - 1) {
            item = this.entries[index];
        }
        return item;
    }

    /**
     * Sends 4504 with the player id and the slot as a byte. This method does not touch entries or
     * count.
     */
    public static void sendSlotRemoval(int slot) {
        PacketWriter packet = new PacketWriter();
        packet.writeId(4504);
        packet.writeInt(GameCanvas.player.attributes);
        packet.writeByte2((byte) slot);
        packet.send(GameCanvas.connection);
    }

    /**
     * Indexes by typeCode, not slotIndex. Values outside 0..length-1 are rejected with error cq_02
     * and leave count unchanged.
     */
    private void addEntry(final Item item) {
        if (item.typeCode >= 0 && item.typeCode < this.entries.length) {
            ++this.count;
            this.entries[item.typeCode] = item;
        } else {
            UiManager.showError("错误码：cq_02");
        }
    }

    /**
     * Full once count reaches capacity; for example, count 30 with capacity 30 gives true.
     */
    public final boolean isFull() {
        if (this.count < this.capacity) {
            return false;
        }
        return true;
    }

    /**
     * Empties every slot and resets count. Capacity and the array length are unchanged.
     */
    public final void clear() {
        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = null;
        }
        this.count = 0;
    }
}
