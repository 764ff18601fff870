/*
 * Holds the player's item slots in one shared instance and keeps a count of the occupied slots
 * next to the array. put stores an item at the index given by its typeCode. Server commands 2507
 * and 2508 lower an item's grade or clear its slot. put, removeAt, handlePacket and refresh notify
 * the registered listener so views can redraw. Lookup helpers scan the whole array and return the
 * first match, or collect matches into the caller's Vector.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;

public final class Inventory {
	/**
	 * Starting size only; setItems and ensureCapacity can change the array length, and every bound
	 * check uses items.length.
	 */
	private static final int CAPACITY = 30;
	private static Inventory instance = null;
	private Item[] items;
	/**
	 * Occupied slots; setItems recounts it, while put and removeAt adjust it by one.
	 */
	private int count;
	private byte selectedIndex;
	private int cursor;
	/**
	 * setListener leaves at most one listener here.
	 */
	private Vector listeners;

	private Inventory() {
		this.items = new Item[CAPACITY];
		this.count = 0;
		this.selectedIndex = (byte) -1;
		this.cursor = -1;
		this.listeners = new Vector(1, 0);
	}

	public final boolean isEmpty() {
		if (this.count == 0) {
			return true;
		}
		return false;
	}

	public final boolean isFull() {
		if (this.count == this.items.length) {
			return true;
		}
		return false;
	}

	public static Inventory getInstance() {
		if (instance == null) {
			instance = new Inventory();
		}
		return instance;
	}

	/**
	 * Keeps the caller's array itself rather than a copy and recounts its non-null slots; no
	 * listener is notified.
	 */
	public final void setItems(Item[] items) {
		this.items = items;
		this.count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				this.count++;
			}
		}
	}

	/**
	 * Only grows; a smaller or equal size leaves the array alone, and existing slots keep their
	 * indexes.
	 */
	public final void ensureCapacity(int newCapacity) {
		int size = this.items.length;
		WarningLog.warnIf(newCapacity >= size, null);
		if (newCapacity > size) {
			Item[] tmp = new Item[newCapacity];
			System.arraycopy(this.items, 0, tmp, 0, this.items.length);
			this.items = null;
			this.items = tmp;
		}
	}

	public final Item getItem(int index) {
		if (index < 0 || index > this.items.length - 1) {
			return null;
		}
		return this.items[index];
	}

	public final Item findById(int id) {
		Item found = null;
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null && this.items[i].uniqueId == id) {
				found = this.items[i];
				break;
			}
		}
		return found;
	}

	public final int getCount() {
		return this.count;
	}

	/**
	 * Returns 2 without sending when empty; otherwise sends command 2515 with the player's slot
	 * and returns 0.
	 */
	public final int sendCleanupRequest() {
		if (this.count <= 0) {
			return 2;
		}
		int myId = GameCanvas.player.slot;
		PacketWriter writer = new PacketWriter();
		writer.writeId(2515);
		writer.writeInt(myId);
		writer.send(GameCanvas.connection);
		return 0;
	}

	public final void updateAll(int dt) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null) {
				this.items[i].checkExpired();
			}
		}
	}

	public final int getCapacity() {
		return this.items.length;
	}

	public final void setListener(EquipListener listener) {
		this.listeners.removeAllElements();
		this.listeners.addElement(listener);
	}

	private void notifyListeners() {
		for (int i = 0; i < this.listeners.size(); i++) {
			((EquipListener) this.listeners.elementAt(i)).onData(this);
		}
	}

	public final boolean handlePacket(PacketReader reader) {
		switch (reader.getCommand()) {
			case 2507: {
				// Both ints are read only to advance the reader, because fields must be consumed
				// in packet order.
				reader.readInt();
				reader.readInt();
				byte slot = reader.readByte();
				byte quantity = reader.readByte();
				if (this.items != null && slot >= 0 && slot < this.items.length && this.items[slot] != null) {
					// grade acts as the stack quantity here, matching countById; the quick slot
					// bar gets the same id and quantity.
					this.items[slot].grade -= quantity;
					QuickSlot.consumeCount(this.items[slot].uniqueId, quantity);
				}
				break;
			}
			case 2508: {
				reader.readByte();
				byte slot = reader.readByte();
				if (slot < 0 || slot >= this.items.length) {
					break;
				}
				if (this.items[slot] != null) {
					// Runs before removeAt because clearing the slot drops the item's id and
					// grade.
					QuickSlot.startTimerById(this.items[slot].uniqueId, this.items[slot].grade);
				}
				// removeAt notifies listeners itself, so this command notifies twice.
				removeAt(slot);
				break;
			}
			default: {
				return false;
			}
		}
		notifyListeners();
		return true;
	}

	/**
	 * Does no bounds check, so an index outside the array throws ArrayIndexOutOfBoundsException;
	 * clearing an already empty slot leaves count unchanged.
	 */
	public final void removeAt(byte index) {
		if (this.items[index] != null) {
			this.count--;
		}
		this.items[index] = null;
		notifyListeners();
	}

	public final void refresh() {
		notifyListeners();
	}

	public final void collectByKind(Vector result) {
		result.removeAllElements();
		for (int i = 0; i < this.items.length; i++) {
			Item item;
			if ((item = this.items[i]) != null && item.getCatalogType() == 5) {
				result.addElement(item);
			}
		}
	}

	/**
	 * Collects items whose uniqueId is 11050 through 11059 inclusive.
	 */
	public final void collectIdRange(Vector result, int lowerBound, int upperBound) {
		result.removeAllElements();
		for (int i = 0; i < this.items.length; i++) {
			Item item;
			if ((item = this.items[i]) != null && item.uniqueId >= 11050 && item.uniqueId <= 11059) {
				result.addElement(item);
			}
		}
	}

	/**
	 * Replacing an occupied slot keeps count unchanged; filling an empty one raises it by one.
	 */
	public final void put(Item item) {
		boolean wasEmpty = this.items[item.typeCode] == null;
		this.items[item.typeCode] = item;
		if (!wasEmpty) {
			if (item == null) {
				this.count--;
			}
		} else if (item != null) {
			this.count++;
		}
		notifyListeners();
	}

	/**
	 * Sums grade across every matching slot; stacks of 5 and 3 give 8.
	 */
	public final int countById(int id) {
		int total = 0;
		for (int i = 0; i < this.items.length; i++) {
			Item item;
			if ((item = this.items[i]) != null && item.uniqueId == id) {
				total += item.grade;
			}
		}
		return total;
	}

	public final Item findReadyItem() {
		Item found = null;
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null && this.items[i].catalogType == 7 && this.items[i].beingRidden) {
				found = this.items[i];
				break;
			}
		}
		return found;
	}

	/**
	 * Matches on uid and slotIndex, not uniqueId.
	 */
	public final Item findByTypeAndSlot(int typeCode, int slot) {
		Item found = null;
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null && this.items[i].uid == typeCode && this.items[i].slotIndex == slot) {
				found = this.items[i];
				break;
			}
		}
		return found;
	}

	public final void setSelectedIndex(byte index) {
		this.selectedIndex = index;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final void setCursor(int pos) {
		this.cursor = pos;
	}

	public final int getCursor() {
		return this.cursor;
	}

	/**
	 * jobRequirement 0 means any job, otherwise it must equal the player's unitType; matches the
	 * player can't use are skipped.
	 */
	public final int findSlotOfKind(int kind) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null && this.items[i].catalogType == kind) {
				if (this.items[i].jobRequirement == 0 || this.items[i].jobRequirement == GameCanvas.player.unitType) {
					return i;
				}
				continue;
			}
		}
		return -1;
	}
}
