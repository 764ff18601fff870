/*
 * Accumulates stat bonuses from server deltas and turns the non-zero ones into display pairs.
 * applyStatDelta reads a bit mask, then one value per set bit, and adds each value to its field.
 * describeStats walks the fields in its own fixed order and emits a label followed by a value for
 * each non-zero stat. Neither method touches name, tier or spare.
 */
package unnamed;

import java.util.Vector;

public final class StatBlock {
	public short spare;
	public String name;
	public byte tier;

	private short hp;
	private short mp;
	private short sp;
	private short ap;
	private short exp;
	public short physAttack;
	public short physDefense;
	private short magicAttack;
	private short physImmunity;
	public short magicDefense;
	private short fireResist;
	private short iceResist;
	private short etherResist;

	/**
	 * critRate, dodgeRate, critResist and hitRate are ints, so unsigned deltas can carry them past
	 * the short range.
	 */
	public int critRate;

	public int dodgeRate;
	private int critResist;
	public int hitRate;
	private byte attackSpeed;
	private short fireAttack;
	private short iceAttack;
	private byte moveSpeed;
	private short thunderAttack;
	private short spare2;

	/**
	 * Values follow the mask in ascending bit order, from bit 0 (hp) to bit 22 (spare2). Each is a
	 * short except bits 17 and 20, which are bytes. A skipped or reordered read would misalign
	 * every later field. Example: mask 33 reads an hp delta, then a physAttack delta.
	 */
	public final void applyStatDelta(PacketReader reader) {
		int bits;
		if (((bits = reader.readInt()) & 1) != 0) {
			hp += reader.readShort();
		}
		if ((bits & 2) != 0) {
			mp += reader.readShort();
		}
		if ((bits & 4) != 0) {
			sp += reader.readShort();
		}
		if ((bits & 8) != 0) {
			ap += reader.readShort();
		}
		if ((bits & 16) != 0) {
			// Masking to 0..65535 and narrowing back to short matches a signed add: exp 100 plus a
			// raw -1 gives 65635, which wraps to 99.
			exp = (short) (exp + (reader.readShort() & 65535));
		}
		if ((bits & 32) != 0) {
			physAttack += reader.readShort();
		}
		if ((bits & 64) != 0) {
			physDefense += reader.readShort();
		}
		if ((bits & 128) != 0) {
			magicAttack += reader.readShort();
		}
		if ((bits & 256) != 0) {
			physImmunity = (short) (physImmunity + reader.readShort());
		}
		if ((bits & 512) != 0) {
			magicDefense += reader.readShort();
		}
		if ((bits & 1024) != 0) {
			fireResist = (short) (fireResist + reader.readShort());
		}
		if ((bits & 2048) != 0) {
			iceResist = (short) (iceResist + reader.readShort());
		}
		if ((bits & 4096) != 0) {
			etherResist = (short) (etherResist + reader.readShort());
		}
		if ((bits & 8192) != 0) {
			// These int fields keep the unsigned value, so a raw -1 adds 65535 instead of
			// subtracting one.
			critRate += reader.readShort() & 65535;
		}
		if ((bits & 16384) != 0) {
			dodgeRate += reader.readShort() & 65535;
		}
		if ((bits & 32768) != 0) {
			critResist += reader.readShort() & '\uffff';
		}
		if ((bits & 65536) != 0) {
			hitRate += reader.readShort() & 65535;
		}
		if ((bits & 131072) != 0) {
			// Narrowing back to byte wraps, so the mask changes nothing here.
			attackSpeed = (byte) (attackSpeed + (reader.readByte() & 255));
		}
		if ((bits & 262144) != 0) {
			fireAttack = (short) (fireAttack + (reader.readShort() & 65535));
		}
		if ((bits & 524288) != 0) {
			iceAttack = (short) (iceAttack + (reader.readShort() & 65535));
		}
		if ((bits & 1048576) != 0) {
			moveSpeed = (byte) (moveSpeed + (reader.readByte() & 255));
		}
		if ((bits & 2097152) != 0) {
			thunderAttack = (short) (thunderAttack + (reader.readShort() & 65535));
		}
		if ((bits & 4194304) != 0) {
			spare2 = (short) (spare2 + (reader.readShort() & 65535));
		}
	}

	/**
	 * Returns alternating label and value strings, e.g. HP, 120, MP, 30, and skips zero stats. The
	 * order differs from the mask: magicDefense follows AP, hitRate follows fireResist, and spare2
	 * is never listed.
	 */
	public final Vector describeStats() {
		Vector vector = new Vector();
		if (this.hp != 0) {
			vector.addElement("HP");
			vector.addElement(new StringBuffer().append("").append(this.hp).toString());
		}
		if (this.mp != 0) {
			vector.addElement("MP");
			vector.addElement(new StringBuffer().append("").append(this.mp).toString());
		}
		if (this.sp != 0) {
			vector.addElement("SP");
			vector.addElement(new StringBuffer().append("").append(this.sp).toString());
		}
		if (this.ap != 0) {
			vector.addElement("AP");
			vector.addElement(new StringBuffer().append("").append(this.ap).toString());
		}
		if (this.magicDefense != 0) {
			vector.addElement("魔防");
			vector.addElement(new StringBuffer().append("").append(this.magicDefense).toString());
		}
		if (this.exp != 0) {
			vector.addElement("经验");
			// exp and physImmunity go through Item.formatDecimal, resistances and rates through
			// Item.percentOf25; other stats print as plain decimals.
			vector.addElement(new StringBuffer().append("").append(Item.formatDecimal(this.exp)).toString());
		}
		if (this.physAttack != 0) {
			vector.addElement("物攻");
			vector.addElement(new StringBuffer().append("").append(this.physAttack).toString());
		}
		if (this.physDefense != 0) {
			vector.addElement("物防");
			vector.addElement(new StringBuffer().append("").append(this.physDefense).toString());
		}
		if (this.magicAttack != 0) {
			vector.addElement("魔攻");
			vector.addElement(new StringBuffer().append("").append(this.magicAttack).toString());
		}
		if (this.physImmunity != 0) {
			vector.addElement("物免");
			vector.addElement(new StringBuffer().append("").append(Item.formatDecimal(this.physImmunity)).toString());
		}
		if (this.fireResist != 0) {
			vector.addElement("火耐");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.fireResist)).toString());
		}
		if (this.hitRate != 0) {
			vector.addElement("命中");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.hitRate)).toString());
		}
		if (this.iceResist != 0) {
			vector.addElement("冰耐");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.iceResist)).toString());
		}
		if (this.etherResist != 0) {
			vector.addElement("异耐");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.etherResist)).toString());
		}
		if (this.critRate != 0) {
			vector.addElement("暴击");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.critRate)).toString());
		}
		if (this.dodgeRate != 0) {
			vector.addElement("闪避");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.dodgeRate)).toString());
		}
		if (this.critResist != 0) {
			vector.addElement("抗暴");
			vector.addElement(new StringBuffer().append("").append(Item.percentOf25(this.critResist)).toString());
		}

		if (this.attackSpeed != 0) {
			vector.addElement("攻速");
			// attackSpeed is a signed byte, so a value wrapped past 127 prints as negative.
			vector.addElement(new StringBuffer().append("").append(this.attackSpeed).toString());
		}
		if (this.fireAttack != 0) {
			vector.addElement("火攻");
			vector.addElement(new StringBuffer().append("").append(this.fireAttack).toString());
		}

		if (this.iceAttack != 0) {
			vector.addElement("冰攻");
			vector.addElement(new StringBuffer().append("").append(this.iceAttack).toString());
		}
		if (this.thunderAttack != 0) {
			vector.addElement("雷攻");
			vector.addElement(new StringBuffer().append("").append(this.thunderAttack).toString());
		}
		if (this.moveSpeed != 0) {
			vector.addElement("移动");
			vector.addElement(new StringBuffer().append("").append(this.moveSpeed).toString());
		}

		return vector;
	}
}
