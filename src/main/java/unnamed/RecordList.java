/*
 * Fills a scene's record lists from server packets. handlePacket decodes one of several packet
 * layouts into TaskEntry objects appended to records, or, for 2957, into ItemTemplate objects
 * stored at recordGroups[groupIndex]. state becomes 0 after a record list and 1 after a group is
 * loaded, and refresh follows each. recordGroups must already be allocated by a 2955 or 2964
 * packet, and groupIndex chosen by the caller, before a 2957 packet arrives. Removing a record by
 * id goes through removeRecord so the group array stays aligned with records.
 */
package unnamed;

import java.util.Vector;

public final class RecordList extends Scene {

    public Vector records;
    public Vector recordGroups[];
    public int state;
    public int groupIndex;

    public final boolean handlePacket(PacketReader packetReader) {
        short msgId = packetReader.getCommand();
        switch (msgId) {
            case 2955: {
                // The count is a signed byte, so a value of 128 or more reads as negative: no
                // array is allocated and the loop does not run.
                byte groupCount = packetReader.readByte();
                if (groupCount > 0) {
                    // A new array drops any groups loaded before. records itself is never cleared
                    // here, so entries from earlier packets remain and new ones are appended after
                    // them.
                    recordGroups = new Vector[groupCount];
                }

                for (int i = 0; i < groupCount; ++i) {
                    TaskEntry taskEntry = new TaskEntry();
                    taskEntry.value = packetReader.readInt();
                    taskEntry.type = packetReader.readByte();
                    taskEntry.label = packetReader.readString();
                    taskEntry.level = packetReader.readByte();
                    taskEntry.quality = packetReader.readByte();
                    records.addElement(taskEntry);
                }

                state = 0;
                refresh();
                return true;
            }
            case 2966: {
                int typeId = packetReader.readInt();

                // Only the first record whose value equals the id is removed; further matches
                // stay.
                for (int i = 0; i < records.size(); ++i) {
                    TaskEntry taskEntry = (TaskEntry) records.elementAt(i);
                    if (taskEntry.value == typeId) {
                        removeRecord(i);
                        break;
                    }
                }

                refresh();
                return true;
            }
            case 2957: {
                byte itemCount = packetReader.readByte();
                if (itemCount > 0) {
                    // Replaces the vector at groupIndex. With a count of zero the previous vector
                    // stays, unless the extra item below creates a new one.
                    recordGroups[groupIndex] = new Vector();
                }

                for (int i = 0; i < itemCount; ++i) {
                    ItemTemplate itemTemplate = new ItemTemplate();
                    itemTemplate.description = packetReader.readString();
                    itemTemplate.defense = packetReader.readInt();
                    itemTemplate.iconKey = packetReader.readString();
                    itemTemplate.quality = packetReader.readShort();
                    itemTemplate.durability = packetReader.readShort();
                    recordGroups[groupIndex].addElement(itemTemplate);
                }

                // After the counted items, a flag byte tells whether one more item with the same
                // field layout follows.
                byte extraFlag = packetReader.readByte();
                if (extraFlag != 0) {
                    // The extra item can arrive when the count was zero, so the vector is created
                    // here if the slot is still empty.
                    if (recordGroups[groupIndex] == null) {
                        recordGroups[groupIndex] = new Vector();
                    }

                    ItemTemplate itemTemplate2 = new ItemTemplate();
                    itemTemplate2.description = packetReader.readString();
                    itemTemplate2.defense = packetReader.readInt();
                    itemTemplate2.iconKey = packetReader.readString();
                    itemTemplate2.quality = packetReader.readShort();
                    itemTemplate2.durability = packetReader.readShort();
                    recordGroups[groupIndex].addElement(itemTemplate2);
                }

                state = 1;
                refresh();
                return true;
            }
            case 2964: {
                // Same layout as 2955 except that no quality byte is read, so quality keeps its
                // TaskEntry default.
                byte typeCount = packetReader.readByte();
                if (typeCount > 0) {
                    recordGroups = new Vector[typeCount];
                }

                for (int i = 0; i < typeCount; ++i) {
                    TaskEntry taskEntry3 = new TaskEntry();
                    taskEntry3.value = packetReader.readInt();
                    taskEntry3.type = packetReader.readByte();
                    taskEntry3.label = packetReader.readString();
                    taskEntry3.level = packetReader.readByte();
                    records.addElement(taskEntry3);
                }

                state = 0;
                refresh();
                return true;
            }
            case 2968: {
                // This layout sends no value field, uses a short count and adds width and height.
                // quality is fixed at 2 instead of being read, and recordGroups is left unchanged.
                short recordCount = packetReader.readShort();

                for (int i = 0; i < recordCount; ++i) {
                    TaskEntry taskEntry2 = new TaskEntry();
                    taskEntry2.type = packetReader.readByte();
                    taskEntry2.label = packetReader.readString();
                    taskEntry2.level = packetReader.readByte();
                    taskEntry2.count = packetReader.readInt();
                    taskEntry2.width = packetReader.readShort();
                    taskEntry2.height = packetReader.readShort();
                    taskEntry2.quality = 2;
                    records.addElement(taskEntry2);
                }

                state = 0;
                refresh();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /** Removes record i; the later group slots shift down with the records, so each stays with its task. */
    public final void removeRecord(int i) {
        records.removeElementAt(i);
        if (recordGroups != null && i < recordGroups.length) {
            // Example: with 4 slots and i = 1, slots 2 and 3 move to 1 and 2, and slot 3 is set to
            // null so the array length stays the same. When recordGroups is null or shorter than
            // i, only records shrinks.
            System.arraycopy(recordGroups, i + 1, recordGroups, i, recordGroups.length - i - 1);
            recordGroups[recordGroups.length - 1] = null;
        }
    }

    public RecordList() {
        // 15 is only the Vector's initial capacity; it grows as packets add records.
        this.records = new Vector(15);
    }
}
