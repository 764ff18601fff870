/*
 * Holds one inventory item's client-side data and turns it into display text. Packet readers
 * (readBasicInfo, readSpriteKinds, readStatBits) fill the fields from server data. getStatPairs
 * and getStatText format the stat fields, and buildTooltip combines them with name, binding,
 * level, price, expiry, sockets and description into a RichText, which getTooltip caches or
 * rebuilds. setExpire starts a Stopwatch. checkExpired is then polled and sends one expiry packet
 * once the configured seconds have passed. The block-reason methods return a message string, or
 * null when the action is allowed.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;

// 物品数据结构
public final class Item {
	/**
	 * Icon paths indexed by catalog type; getIconPath limits the index to 1..10, so the empty
	 * entry at index 0 is never returned.
	 */
	private static String[] iconPaths = new String[]{
		"", "item/itemicon_01", "item/itemicon_02", "item/itemicon_03", "item/itemicon_04", "item/itemicon_05",
		"item/itemicon_06", "item/itemicon_07", "item/itemicon_08", "item/itemicon_09", "item/itemicon_10"};
	public short templateId;
	/**
	 * Server-side item id; checkExpired sends it, while equals compares uniqueId instead.
	 */
	public int uid;
	public int slotIndex;
	public String name;          // 物品名称
	public byte grade;
	public byte tier;

	public byte quality;         // 品质(决定名称颜色)
	public byte typeCode;
	public byte requiredLevel;   // 需求等级
	public int uniqueId;         // 唯一标识符(用于比较)

	// 目录类型(低4位): 1=装备, 5、9=带属性物品, 7=坐骑
	public byte catalogType;
	public int price;
	public int jobRequirement;   // 职业限制(0=不限)
	public int enhanceLevel;     // 强化等级(0=未强化)
	public short durability;     // 耐久度
	public short weight;
	public byte extraFlag;

	public byte bindFlags;       // 绑定状态标志位

	// 直接属性加成
	public short hpBonus;        // HP加成
	private short mpBonus;        // MP加成
	private short spBonus;        // SP加成
	private short apBonus;        // AP加成
	private short expBonus;       // 经验加成

	public short physAtk;         // 物攻加成
	public short physDef;         // 物防加成
	public short magicAtk;        // 魔攻加成
	private short physImmunity;   // 物免加成
	public short magicDef;        // 魔防加成
	private short fireTolerance;  // 火耐加成
	private short iceTolerance;   // 冰耐加成
	private short anomalyTolerance; // 异耐加成
	private int critRate;   // 暴击率加成
	public int missRate;   // 闪避率加成
	public int antiCritRate; // 抗暴加成
	private int hitRate; // 命中率加成
	private byte attackSpeed;     // 攻速加成

	// 镶嵌数据
	public byte spriteCount;          // 镶嵌孔数量
	public byte[] spriteKinds;        // 镶嵌孔类型
	public byte extraSlots;
	public byte inlaySlotCount;       // 镶嵌槽数量
    public StatBlock[] inlays = null; // 镶嵌数据

    private short fireAtk;
    private short iceAtk;
    public short moveSpeed;
	/**
	 * Cached result of buildTooltip; getTooltip either returns it or rebuilds it, depending on
	 * expireSeconds.
	 */
	public RichText tooltip = null; // 物品描述布局对象

	public String description; // 物品描述

	public int maxStack;
	public short extraWeight;
	private short thunderAtk;
    private short thunderTolerance;
	public boolean beingRidden;
	public int singTime;
	public boolean strengthenable;
	public byte expireType;
	/**
	 * Started by setExpire and read by checkExpired and buildTooltip; null means no running
	 * countdown.
	 */
	private Stopwatch lifetime;
	/**
	 * Expiry length in seconds; -1 means the countdown starts only after use. A new Item has 0, so
	 * getTooltip takes its rebuild-every-call branch until setExpire(…, -1) is called.
	 */
	private int expireSeconds;

	// 计时到期后通知服务器
    public final void checkExpired() {
		// The lap value is divided by 1000 and compared with expireSeconds, so the packet goes out
		// only once the elapsed count is strictly greater than the limit.
		if (this.lifetime != null && this.lifetime.isStarted() && this.lifetime.lap() / 1000 > this.expireSeconds) {
			// The stopwatch is cleared before sending, so later polls fail the null check and the
			// packet is sent only once per setExpire.
			this.lifetime = null;
			int entity = GameCanvas.player.attributes;
			int slot = this.slotIndex;
			int itemId = this.uid;
			PacketWriter packet0E;
			(packet0E = new PacketWriter()).writeId(2535);
			packet0E.writeInt(entity);
			packet0E.writeInt(itemId);
			packet0E.writeInt(slot);
			packet0E.send(GameCanvas.connection);
		}

	}

	// 读取物品目录类型(0-15)
	public final int getCatalogType() {
		// Only the low 4 bits form the type, e.g. a stored 0x17 (23) yields 7.
		return this.catalogType & 0xF;
	}

	// 计算目录类型(低4位)
    public static int extractCatalogType(int typeKey) {
        return typeKey & 0xF;
    }

    public static String getIconPath(int p) {
	    // The key is masked to 0..15 first, then limited to the table's 1..10 range before
	    // indexing.
	    p &= 15;
	    int index = Util.clamp(1, p, 10);
	    WarningLog.warnIf(p == index, "Item catlog type error！");
	    return iconPaths[index];
	}

	/**
	 * A count of 0 or less leaves any earlier inlays array in place; a positive count replaces it
	 * with an empty array of that size.
	 */
	public final void setInlaySlots(byte slotCount) {
		this.inlaySlotCount = slotCount;
		if (this.inlaySlotCount > 0) {
			this.inlays = null;
			this.inlays = new StatBlock[this.inlaySlotCount];
		}
	}

	// 读取属性加成(位标志+数值)
	public final void readStatBits(PacketReader reader) {
     	int flags;
     	// Each of the 23 bits, from 1 up to 4194304, means one more value follows in fixed bit
     	// order. Reading therefore depends on the flag order matching the sender. Values are added
     	// to the current fields, so calling this twice sums both packets.
     	if (((flags = reader.readInt()) & 1) != 0) {
			this.hpBonus = (short)(this.hpBonus + reader.readShort());
		}

		if ((flags & 2) != 0) {
			this.mpBonus = (short)(this.mpBonus + reader.readShort());
		}

		if ((flags & 4) != 0) {
			this.spBonus = (short)(this.spBonus + reader.readShort());
		}

		if ((flags & 8) != 0) {
			this.apBonus = (short)(this.apBonus + reader.readShort());
		}

		if ((flags & 16) != 0) {
			// The mask reads the short as unsigned 0..65535 before adding; the plain fields above
			// add the signed short.
			this.expBonus += reader.readShort() & '\uffff';
		}

		if ((flags & 32) != 0) {
			this.physAtk = (short)(this.physAtk + reader.readShort());
		}

		if ((flags & 64) != 0) {
			this.physDef = (short)(this.physDef + reader.readShort());
		}

		if ((flags & 128) != 0) {
			this.magicAtk = (short)(this.magicAtk + reader.readShort());
		}

		if ((flags & 256) != 0) {
			this.physImmunity = (short)(this.physImmunity + reader.readShort());
		}

		if ((flags & 512) != 0) {
			this.magicDef = (short)(this.magicDef + reader.readShort());
		}

		if ((flags & 1024) != 0) {
			this.fireTolerance = (short)(this.fireTolerance + reader.readShort());
		}

		if ((flags & 2048) != 0) {
			this.iceTolerance = (short)(this.iceTolerance + reader.readShort());
		}

		if ((flags & 4096) != 0) {
			this.anomalyTolerance = (short)(this.anomalyTolerance + reader.readShort());
		}

		if ((flags & 8192) != 0) {
			this.critRate += reader.readShort() & '\uffff';
		}

		if ((flags & 16384) != 0) {
			this.missRate += reader.readShort() & '\uffff';
		}

		// The char literal is 0x8000 (32768), the bit between 16384 and 65536.
		if ((flags & '耀') != 0) {
			this.antiCritRate += reader.readShort() & '\uffff';
		}

		if ((flags & 65536) != 0) {
			this.hitRate += reader.readShort() & '\uffff';
		}

		if ((flags & 131072) != 0) {
			// A single unsigned byte is read here, not a short; the bit-1048576 case for moveSpeed
			// does the same.
			this.attackSpeed = (byte)(this.attackSpeed + (reader.readByte() & 255));
		}

		if ((flags & 262144) != 0) {
			this.fireAtk = (short)(this.fireAtk + (reader.readShort() & '\uffff'));
		}

		if ((flags & 524288) != 0) {
			this.iceAtk = (short)(this.iceAtk + (reader.readShort() & '\uffff'));
		}

		if ((flags & 1048576) != 0) {
			this.moveSpeed = (short)(this.moveSpeed + (reader.readByte() & 255));
		}

		if ((flags & 2097152) != 0) {
			this.thunderAtk = (short)(this.thunderAtk + (reader.readShort() & '\uffff'));
		}

		if ((flags & 4194304) != 0) {
            this.thunderTolerance = (short)(this.thunderTolerance + (reader.readShort() & 0xffff));
		}
	}

	// 获取属性键值对列表
    public final Vector getStatPairs() {
     	// Returns alternating label/value strings, so the size is always even and pair i is at
     	// elements 2i and 2i+1. Only non-zero stats appear, and an item with no bonuses gives an
     	// empty Vector.
     	Vector pairs = new Vector();
	    if (this.hpBonus != 0) {
		    pairs.addElement("HP");
		    pairs.addElement("" + this.hpBonus);
		}

		if (this.mpBonus != 0) {
		    pairs.addElement("MP");
		    pairs.addElement("" + this.mpBonus);
		}

		if (this.spBonus != 0) {
		    pairs.addElement("SP");
		    pairs.addElement("" + this.spBonus);
		}

		if (this.apBonus != 0) {
		    pairs.addElement("AP");
		    pairs.addElement("" + this.apBonus);
		}
		if (this.physAtk != 0) {
			pairs.addElement("物攻");
			pairs.addElement("" + this.physAtk);
		}

		if (this.physDef != 0) {
		    pairs.addElement("物防");
			pairs.addElement("" + this.physDef);
		}

		if (this.magicAtk != 0) {
		    pairs.addElement("魔攻");
		    pairs.addElement("" + this.magicAtk);
		}

		if (this.fireAtk != 0) {
			pairs.addElement("火攻");
			pairs.addElement("" + this.fireAtk);
		}

		if (this.iceAtk != 0) {
			pairs.addElement("冰攻");
			pairs.addElement("" + this.iceAtk);
		}

		if (this.thunderAtk != 0) {
			pairs.addElement("雷攻");
			pairs.addElement("" + this.thunderAtk);
		}

		if (this.physImmunity != 0) {
			pairs.addElement("物免");
			// Immunity and experience are shown in hundredths as a two-decimal percentage, e.g.
			// 1205 becomes "12.05%".
			pairs.addElement("" + formatDecimal(this.physImmunity));
		}

		if (this.magicDef != 0) {
		    pairs.addElement("魔防");
			pairs.addElement("" + this.magicDef);
		}

		if (this.fireTolerance != 0) {
			pairs.addElement("火耐");
			// Tolerances and rates are scaled by a quarter with integer division, e.g. 40 shows 10
			// and 3 shows 0.
			pairs.addElement("" + percentOf25(this.fireTolerance));
		}

		if (this.iceTolerance != 0) {
			pairs.addElement("冰耐");
			pairs.addElement("" + percentOf25(this.iceTolerance));
		}

		if (this.thunderTolerance != 0) {
			pairs.addElement("雷耐");
			pairs.addElement("" + percentOf25(this.thunderTolerance));
		}

		if (this.anomalyTolerance != 0) {
			pairs.addElement("异耐");
			pairs.addElement("" + percentOf25(this.anomalyTolerance));
		}

		if (this.critRate != 0) {
			pairs.addElement("暴击");
			pairs.addElement("" + percentOf25(this.critRate));
		}

		if (this.missRate != 0) {
			pairs.addElement("闪避");
			pairs.addElement("" + percentOf25(this.missRate));
		}

		if (this.antiCritRate != 0) {
			pairs.addElement("抗暴");
			pairs.addElement("" + percentOf25(this.antiCritRate));
		}

		if (this.hitRate != 0) {
			pairs.addElement("命中");
			pairs.addElement("" + percentOf25(this.hitRate));
		}

		if (this.expBonus != 0) {
			pairs.addElement("经验");
			pairs.addElement("" + formatDecimal(this.expBonus));
		}

		if (this.attackSpeed != 0) {
			pairs.addElement("攻速");
			pairs.addElement("" + this.attackSpeed);
		}

		if (this.moveSpeed != 0) {
			pairs.addElement("移动");
			pairs.addElement("" + this.moveSpeed);
		}

		return pairs;
	}

    public final String getStatText() {
     	// Builds the same stats as getStatPairs as "label:value" lines separated by the NEWLINE
     	// token, which RichText.create lays out. Movement comes first here.
     	StringBuffer text = new StringBuffer();
	    if (this.moveSpeed != 0) {
			text.append("移动:");
		    // Movement is scaled to hundredths of a percent against 55, e.g. moveSpeed 11 gives
		    // 110000/55 = 2000, shown as "+20%".
		    text.append(formatSignedPercent(this.moveSpeed * 100 * 100 / 55));
			text.append("NEWLINE");
		}

		if (this.hpBonus != 0) {
			text.append("HP:");
			text.append(this.hpBonus);
		    text.append("NEWLINE");
		}

		if (this.mpBonus != 0) {
			text.append("MP:");
			text.append(this.mpBonus);
			text.append("NEWLINE");
		}

		if (this.spBonus != 0) {
			text.append("SP:");
			text.append(this.spBonus);
			text.append("NEWLINE");
		}

		if (this.apBonus != 0) {
			text.append("AP:");
			text.append(this.apBonus);
			text.append("NEWLINE");
		}

		if (this.physAtk != 0) {
			text.append("物攻:");
			text.append(this.physAtk);
			text.append("NEWLINE");
		}

		if (this.physDef != 0) {
			text.append("物防:");
			text.append(this.physDef);
			text.append("NEWLINE");
		}

		if (this.magicAtk != 0) {
			text.append("魔攻:");
			text.append(this.magicAtk);
			text.append("NEWLINE");
		}

		if (this.fireAtk != 0) {
			text.append("火攻:");
			text.append(this.fireAtk);
			text.append("NEWLINE");
		}

		if (this.iceAtk != 0) {
			text.append("冰攻:");
			text.append(this.iceAtk);
			text.append("NEWLINE");
		}

		if (this.thunderAtk != 0) {
			text.append("雷攻:");
			text.append(this.thunderAtk);
			text.append("NEWLINE");
		}

		if (this.physImmunity != 0) {
			text.append("物免:");
			text.append(formatDecimal(this.physImmunity));
			text.append("NEWLINE");
		}

		if (this.magicDef != 0) {
			text.append("魔防:");
			text.append(this.magicDef);
			text.append("NEWLINE");
		}

		if (this.fireTolerance != 0) {
			text.append("火耐:");
			text.append(percentOf25(this.fireTolerance));
			text.append("NEWLINE");
		}

		if (this.iceTolerance != 0) {
			text.append("冰耐:");
			text.append(percentOf25(this.iceTolerance));
			text.append("NEWLINE");
		}

		if (this.thunderTolerance != 0) {
			text.append("雷耐:");
            text.append(percentOf25(this.thunderTolerance));
            text.append("NEWLINE");
		}

		if (this.anomalyTolerance != 0) {
			text.append("异耐:");
			text.append(percentOf25(this.anomalyTolerance));
			text.append("NEWLINE");
		}

		if (this.critRate != 0) {
			text.append("暴击:");
			text.append(percentOf25(this.critRate));
			text.append("NEWLINE");
		}

		if (this.missRate != 0) {
			text.append("闪避:");
			text.append(percentOf25(this.missRate));
			text.append("NEWLINE");
		}

		if (this.antiCritRate != 0) {
			text.append("抗暴:");
			text.append(percentOf25(this.antiCritRate));
			text.append("NEWLINE");
		}

		if (this.hitRate != 0) {
			text.append("命中:");
			text.append(percentOf25(this.hitRate));
			text.append("NEWLINE");
		}

		if (this.expBonus != 0) {
			text.append("经验:");
			text.append(formatDecimal(this.expBonus));
			text.append("NEWLINE");
		}

		if (this.attackSpeed != 0) {
			text.append("攻速:");
			text.append(this.attackSpeed);
			text.append("NEWLINE");
		}

		return text.toString();
	}

	// 百分之一单位转为整数百分比,不足1按1计
	public static String toPercentText(int n) {
        // Converts hundredths to a whole percent, rounding a result of 0 up to 1, e.g. 250 gives
        // "2%" and 50 gives "1%".
        return (((n /= 100) == 0) ? 1 : n) + "%";
	}

	// 带正负号的百分比(百分之一单位)
    public static String formatSignedPercent(int n) {
        // Zero counts as positive, e.g. 150 gives "+1%" and 0 gives "+0%".
        String sign = n >= 0 ? "+" : "-";
        return sign + (n / 100) + "%";
    }

	// 百分之一单位格式化为两位小数的百分比
    public static String formatDecimal(int n) {
        // The remainder is zero-padded to two digits, e.g. 5 gives "0.05%" and 1234 gives
        // "12.34%".
        String whole = "" + n / 100 + ".";
        String text = whole + ((n % 100 < 10) ? ("0" + n % 100) : ("" + n % 100)) + "%";
        String sign = "";
        if (n < 0 && n > -100) {
            sign = "-";
            if (text.equals("0")) {
                sign = "";
                text = "";
            }
        }
        return sign + text;
    }

	public static int percentOf25(int n) {
		// Multiplying before dividing keeps precision, e.g. 10 gives 250/100 = 2.
		return n * 25 / 100;
	}

	public final RichText getTooltip() {
		// With a timed expiry, the tooltip is rebuilt on every call so the remaining time stays
		// current. Only catalog types 1, 5 and 9 are rebuilt; any other type returns whatever was
		// cached, possibly null. Because buildTooltip stores its argument, a null description
		// becomes "" after the first rebuild.
		if (this.expireSeconds != -1) {
			Item item = this;
			if (this.description == null) {
				if ((item.catalogType & 15) != 1) {
					if ((item.catalogType & 15) != 5) {
						if ((item.catalogType & 15) == 9) {
						    item.buildTooltip("");
						}
					} else {
					    item.buildTooltip("");
					}
				} else {
				    item.buildTooltip("");
				}
			} else {
			    item.buildTooltip(item.description);
			}

			return this.tooltip;
		} else {
			// With no timer, the tooltip is built once lazily for types 1, 5 and 9 and then reused
			// until something else calls buildTooltip.
			if (this.tooltip == null) {
				if ((this.catalogType & 15) != 1) {
					if ((this.catalogType & 15) != 5) {
						if ((this.catalogType & 15) == 9) {
						    this.buildTooltip("");
						}
					} else {
					    this.buildTooltip("");
					}
				} else {
				    this.buildTooltip("");
				}
			}

			return this.tooltip;
		}
	}

    public final boolean equals(Object o) {
        if (o instanceof Item) {
            return ((Item) o).uniqueId == this.uniqueId;
        }
        return false;
    }

    public final void buildTooltip(String description) {
        this.description = description;
        // The description passed in is stored and later dereferenced with equals, so it must not
        // be null. The quality byte indexes the palette, and that color starts the name line.
        int n = GameConfig.palette[this.quality];
	    String color = RichText.colorTag(n);
	    GameConfig.smallFont.stringWidth("物品描述:" + description);
     	String tip = color + this.name + ((this.enhanceLevel > 0) ? "(+" + this.enhanceLevel + ")" : "") + "NEWLINE";
        // A set bit 8 shows "未绑定" in the default color; otherwise getBindStatus decides the text,
        // shown under a separate color tag.
        if ((this.bindFlags & 8) == 0) {
            tip = tip + RichText.colorTag(65280) + getBindStatus(this.bindFlags) + "NEWLINE";
        } else {
            tip = tip + "未绑定NEWLINE";
        }
        tip = tip + RichText.colorTag(4342338) + "需要等级:" + this.requiredLevel + "NEWLINE";
	    if ((this.catalogType & 15) == 1) {
	     	String typeName = BattleUnit.getTypeName(this.jobRequirement);
	     	String jobText;
		    // The job line gets a separate color tag only when a non-zero requirement differs from
		    // the current player's unit type.
		    if (this.jobRequirement != 0 && this.jobRequirement != GameCanvas.player.unitType) {
			    jobText = RichText.colorTag(16711680) + typeName;
			} else {
			    jobText = RichText.colorTag(4342338) + typeName;
			}

            tip = tip + "职业:" + jobText + "NEWLINE";
		}

        tip = tip + RichText.colorTag(4342338) + "价格:" + this.price + "NEWLINE";
		if (this.expireType != 0) {
            // Expiry type 1 with -1 seconds means the countdown has not begun. A positive limit
            // shows the time left, 0 shows expired, and other negatives show unknown.
            if (this.expireType == 1 && this.expireSeconds == -1) {
                tip = tip + RichText.colorTag(16711680) + "过期时限:使用后计时NEWLINE";
			} else if (this.expireSeconds > 0) {
                // Without a stopwatch, elapsed equals the limit, so the remaining time clamps to 0
                // and shows "0时0分0秒".
                int elapsed = this.lifetime == null ? this.expireSeconds : this.lifetime.lap() / 1000;
                tip = tip + RichText.colorTag(16711680) + "过期时限:";
                int remaining = Math.max(this.expireSeconds - elapsed, 0);
                // Splits the seconds left into days, hours and minutes, e.g. 90061 becomes 1 day,
                // rest 3661, 1 hour, rest 61, 1 minute, giving "1天1时1分". Under a day the seconds
                // are added instead, e.g. 3725 gives "1时2分5秒".
                int days = remaining / 86400;
                int rest = remaining - days * 86400;
                int hours = rest / 3600;
                rest -= hours * 60 * 60;
                int minutes = rest / 60;
                if (days > 0) {
                    tip = tip + days + "天" + hours + "时" + minutes + "分";
                } else {
                    tip = tip + hours + "时" + minutes + "分" + (rest - minutes * 60) + "秒";
                }
                tip = tip + "NEWLINE";
			} else if (this.expireSeconds == 0) {
                tip = tip + RichText.colorTag(16711680) + "过期时限:已过期NEWLINE";
			} else {
                tip = tip + RichText.colorTag(16711680) + "过期时限:不明NEWLINE";
			}
		}

        tip += RichText.colorTag(4342338);
        // A description of "暂无" hides the whole equipment block: durability, sockets and stats.
        if (!this.description.equals("暂无")) {
			if ((this.catalogType & 15) == 1) {
                tip = tip + "耐久:" + this.durability + "NEWLINE";
                tip = tip + "镶嵌:";
				if (this.inlays != null) {
	                byte count = this.spriteCount;
	                // One icon per socket, spriteCount in all. Sockets whose index is within the
	                // inlays array show the inlay's spare frame. Sockets beyond it show an
	                // empty-socket frame chosen by whether spriteKinds is 1.
	                for (int i = 0; i < count; ++i) {
	                    StringBuffer buffer;
	                    short frame;
	                    if (i < this.inlays.length) {
	                        buffer = new StringBuffer().append(tip).append("[ASPRITE_START").append(GameCanvas.getIconPath(5)).append(",");
	                        frame = this.inlays[i].spare;
						} else {
	                        buffer = new StringBuffer().append(tip).append("[ASPRITE_START").append(GameCanvas.getIconPath(4)).append(",");
	                        frame = this.spriteKinds[i] == 1 ? (short) 42 : (short) 60;
						}
	                    tip = buffer.append(frame).append("/ASPRITE_END]").toString();
					}

	                tip = tip + "NEWLINE";
					// Lists each filled inlay's icon and stat pairs. NEWLINE is skipped only after
					// the last pair of the last slot, so the shared NEWLINE below ends that line.
					for (int slot = 0; slot < this.inlays.length; slot++) {
						if (this.inlays[slot] != null) {
	                        tip = tip + "[ASPRITE_START" + GameCanvas.getIconPath(5) + "," + this.inlays[slot].spare + "/ASPRITE_END]NEWLINE";
							Vector gradeData;
							int size = (gradeData = this.inlays[slot].describeStats()).size();
							for (int i = 0; i < size; i += 2) {
		                        String gdText = (String) gradeData.elementAt(i);
		                        tip = tip + gdText + ":";
		                        gdText = (String) gradeData.elementAt(i + 1);
		                        tip = tip + gdText;
		                        if (i != size - 2 || slot < this.inlays.length - 1) {
		                            tip = tip + "NEWLINE";
								}
							}
						}
					}
				} else if (this.spriteCount > 0) {
                    for (int i = 0; i < this.spriteCount; ++i) {
                        tip = tip + "[ASPRITE_START" + GameCanvas.getIconPath(4) + "," + (this.spriteKinds[i] == 1 ? 42 : 60) + "/ASPRITE_END]";
					}
				} else {
                    tip = tip + "无";
				}

                tip = tip + "NEWLINE";

                tip = tip + "----装备属性:NEWLINE";
                tip += this.getStatText();
			}
		}

		// Type 7 adds cast time, strengthen state and stats. Types 9 and 5 add stats with
		// different headers, and type 1 already added them above.
		if ((this.catalogType & 15) == 7) {
            tip = tip + "唤出吟唱时间:" + Util.formatDecimal3(this.singTime) + "秒NEWLINE";
            tip += "----坐骑属性:NEWLINE";
			if (this.strengthenable) {
                tip = tip + "可强化NEWLINE";
			} else {
                tip = tip + "不可强化NEWLINE";
            }

            tip += this.getStatText();
		}

		if ((this.catalogType & 15) == 9) {
            tip = tip + "----装备属性:NEWLINE";
            tip += this.getStatText();
		} else {
			if ((this.catalogType & 15) == 5) {
                tip = tip + "NEWLINE";
                tip += this.getStatText();
			}
		}

		// An empty or null description adds no description section.
		if (this.description != null && this.description.length() > 0) {
            tip = tip + "物品描述:";
            tip += this.description;
		}
        // Lays out the assembled markup at a fixed width of 190.
        this.tooltip = RichText.create(tip, 190);
	}

	public final RichText getNameLabel() {
        // The width is measured on the plain label, before the color tag is prefixed, so the box
        // fits the visible text.
        String label = this.name + ((this.enhanceLevel > 0) ? ("(+" + this.enhanceLevel + ")") : "");
	    int width = GameConfig.smallFont.stringWidth(label);
        return RichText.create(RichText.colorTag(GameConfig.palette[this.quality]) + label, width);
	}

	public final RichText getPriceLabel() {
        String label = this.name + ((this.enhanceLevel > 0) ? ("(+" + this.enhanceLevel + ")") : "") + " 价格:" + this.price;
	    int width = GameConfig.smallFont.stringWidth(label);
        return RichText.create(RichText.colorTag(GameConfig.palette[this.quality]) + label, width);
	}

	public final String getBindStatus(byte flags) {
        String status = "未绑定";
		// Bit 2 takes priority over bits 4 and 16. With bit 2 set, only a whole catalogType byte
		// of exactly 17 shows "已绑定", and anything else shows "装备后绑定".
		if ((flags & 2) != 0) {
            status = (this.catalogType == 17) ? "已绑定" : "装备后绑定";
		} else if ((flags & 4) != 0 || (flags & 16) != 0) {
            status = "已绑定";
		}

		return status;
	}

	public final boolean isBindLocked() {
		// Both bit 1 and bit 8 must be set; either alone gives false.
		return (this.bindFlags & 1) != 0 && (this.bindFlags & 8) != 0;
	}

	public final boolean isBound() {
		// Uses the same bits 4 and 16 that make getBindStatus show "已绑定", when bit 2 is clear.
		return (this.bindFlags & 4) != 0 || (this.bindFlags & 16) != 0;
	}

	// 读取镶嵌类型数据
    public final void readSpriteKinds(PacketReader reader, int count) {
		// Replaces any earlier array with exactly count bytes, read in order; buildTooltip indexes
		// it by socket up to spriteCount.
		this.spriteKinds = new byte[count];

        for (int i = 0; i < count; ++i) {
			this.spriteKinds[i] = reader.readByte();
		}

	}

	// 读取物品基本信息
    public final void readBasicInfo(PacketReader reader) {
        // The read order (short, int, string, then five bytes) must match the packet layout, or
        // every later field shifts.
        this.templateId = reader.readShort();
        this.uid = reader.readInt();
        this.name = reader.readString();
        this.quality = reader.readByte();
        this.requiredLevel = reader.readByte();
        this.catalogType = reader.readByte();
        this.jobRequirement = reader.readByte();
        this.grade = reader.readByte();
	}

	// 检查职业是否可用
    public final boolean canUseByJob(int job) {
        // A requirement of 0 allows every job; otherwise only an exact match passes.
        return this.jobRequirement == 0 || this.jobRequirement == job;
	}

	// 获取指定属性的最终值(含镶嵌加成)
    public final int getAttrByName(String key) {
     	// Unknown keys give a base of 0. maxHP and addMagicAtk come only from the item itself,
     	// because the inlay loop has no branch for them. Example: physAtk 10 plus inlays with
     	// physAttack 3 and 5 returns 18 for "addPhycialAtk".
     	int base = 0;
        if (key.equals("addPhycialAtk")) {
			base = this.physAtk;
        } else if (key.equals("maxHP")) {
			base = this.hpBonus;
        } else if (key.equals("addMagicAtk")) {
			base = this.magicAtk;
        } else if (key.equals("addPhycialDef")) {
			base = this.physDef;
        } else if (key.equals("magicDefencese")) {
			base = this.magicDef;
        } else if (key.equals("hitRate")) {
			base = this.hitRate;
        } else if (key.equals("missRate")) {
			base = this.missRate;
        } else if (key.equals("critRate")) {
			base = this.critRate;
		} else if (key.equals("antiCritRate")) {
			base = this.antiCritRate;
		}
		// Null inlay slots are skipped, and a null inlays array adds nothing.
		int inlayTotal = 0;
		if (this.inlays != null) {
			for (int i = 0; i < this.inlays.length; ++i) {
				if (this.inlays[i] != null) {
					StatBlock inlay = this.inlays[i];
					int value = 0;
					if (key.equals("addPhycialAtk")) {
						value = inlay.physAttack;
					} else if (key.equals("addPhycialDef")) {
						value = inlay.physDefense;
					} else if (key.equals("magicDefencese")) {
						value = inlay.magicDefense;
					} else if (key.equals("hitRate")) {
						value = inlay.hitRate;
					} else if (key.equals("missRate")) {
						value = inlay.dodgeRate;
					} else if (key.equals("critRate")) {
						value = inlay.critRate;
					}
					inlayTotal += value;
				}
			}
		}
		return base + inlayTotal;
	}

	public final String getTradeBlockReason() {
     	String reason = null;
		if (this.isBound()) {
            reason = "绑定物品无法交易。";
		} else if (this.catalogType == 7 && this.beingRidden) {
            reason = "骑乘中坐骑无法交易。";
		}

		return reason;
	}

	public final String getSellBlockReason() {
     	String reason = null;
	    if (this.catalogType == 7 && this.beingRidden) {
            reason = "骑乘中坐骑无法交易。";
		}

		return reason;
	}

	public final String getStoreBlockReason() {
     	String reason = null;
		if (this.catalogType == 7 && this.beingRidden) {
            reason = "骑乘中坐骑无法存入。";
        } else if (this.catalogType == 3) {
            reason = "任务物品无法存入。";
		}

		return reason;
	}

	public final String getDiscardBlockReason() {
     	String reason = null;
	    if (this.catalogType == 7 && this.beingRidden) {
            reason = "骑乘中坐骑无法丢弃。";
		}

		return reason;
	}

	public final String getMailBlockReason() {
     	String reason = null;
		if (this.isBound()) {
            reason = "绑定物品无法邮寄。";
		} else if (this.catalogType == 7 && this.beingRidden) {
            reason = "骑乘中坐骑无法邮寄。";
		}

		return reason;
	}

	public final void resetExpire() {
		// With 0 seconds, checkExpired stays inactive, and buildTooltip shows "已过期" whenever
		// expireType is non-zero.
		this.expireSeconds = 0;
		this.lifetime = null;
	}

	public final void setExpire(byte type, int seconds) {
		this.expireType = type;
		this.expireSeconds = seconds;
		// A stopwatch starts only for limited items. With -1, any earlier lifetime is kept as it
		// was.
		if (this.expireSeconds != -1) {
			this.lifetime = new Stopwatch();
			this.lifetime.start();
			this.expireSeconds = seconds;
		}

	}
}
