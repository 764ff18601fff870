/*
 * Holds up to eight items along with gold, an owner id and a state value. New items take the
 * lowest free slot, while lookup and removal by id scan from the highest slot down.
 */
package unnamed;

public final class ItemStrip {
	private int gold;

	private int ownerId;

	private int state;

	private Item[] slots = new Item[8];

	public final void setGold(int gold) {
		this.gold = gold;
	}

	public final int getGold() {
		return this.gold;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return this.state;
	}

	public final void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public final int getOwnerId() {
		return this.ownerId;
	}

	/**
	 * Returns the slot used, or -1 when all eight are taken.
	 */
	public final int addItem(Item item) {
		int cap = this.slots.length;
		for (int i = 0; i < cap; i++) {
			if (this.slots[i] == null) {
				this.slots[i] = item;
				return i;
			}
		}
		return -1;
	}

	/**
	 * With duplicates, the highest-index match is returned.
	 */
	public final Item findById(int id) {
		for (int i = this.slots.length - 1; i >= 0; i--) {
			if (this.slots[i] != null && this.slots[i].uniqueId == id) {
				return this.slots[i];
			}
		}
		return null;
	}

	/**
	 * Returns 0 both for a match at index 0 and when nothing matched.
	 */
	public final int removeItem(int uid, int slot) {
		int cap = this.slots.length;
		int result = 0;
		for (int i = cap - 1; i >= 0; i--) {
			if (this.slots[i] != null && this.slots[i].uid == uid && this.slots[i].slotIndex == slot) {
				this.slots[i] = null;
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Empties the slot and returns what was in it; an out-of-range index returns null and changes
	 * nothing.
	 */
	public final Item takeItem(int slot) {
		Item item = (slot >= 0 && slot < this.slots.length) ? this.slots[slot] : null;
		if (slot >= 0 && slot < this.slots.length) {
			this.slots[slot] = null;
		}
		return item;
	}

	public final Item getItem(int slot) {
		if (slot < 0 || slot >= this.slots.length) {
			return null;
		}
		return this.slots[slot];
	}
}
