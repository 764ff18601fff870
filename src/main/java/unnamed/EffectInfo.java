/*
 * Builds a set of effect descriptions from packed lookup tables and serves them by index.
 * loadTable turns each row of entryTable into one EffectInfo by following its 1-based column
 * values into typeTable, effectFiles, overlayTable and levelTable, and appends it to the shared
 * instances vector in row order, so an instance's index equals its row. getInstance reads that
 * vector and replaceInstance overwrites slot 0, so loadTable must run first or both calls throw on
 * the empty vector.
 */
package unnamed;

import java.util.Vector;

public final class EffectInfo
{
	/**
	 * Set by loadTable to true when the resolved type is 0 or the typeTable row index is above 15,
	 * and to false otherwise.
	 */
	public boolean enabled = false;
	/**
	 * type and subType come from columns 0 and 1 of the chosen typeTable row.
	 */
	public int type;
	public int subType;
	/**
	 * imagePath, width, looping, overlayPath, offsetX, offsetY and repeatable are filled from one
	 * effectFiles row.
	 */
	public String imagePath = "";
	public int width;
	public boolean looping;
	public String overlayPath = "";
	public int offsetX;
	public int offsetY;
	public boolean repeatable;
	/**
	 * The secondary fields are filled from one overlayTable row.
	 */
	public String secondaryPath = "";
	public int secondaryWidth;
	public int secondaryHeight;
	public int count;
	/**
	 * level, rank and depth are filled from one levelTable row.
	 */
	public int level;
	public int rank;
	public int depth;
	public int slot;
	public boolean persistent;
	public boolean flag;
	/**
	 * Among the shown methods, loopMode, playMode and duration are set only by replaceInstance.
	 */
	public byte loopMode;
	public byte playMode;
	public short extra;
	public short duration;
	
	/**
	 * Each row of eight bytes becomes one instance. The columns are read in this order: typeTable
	 * row, effectFiles row, overlayTable row, an unread byte, slot, levelTable row, persistent,
	 * flag. Lookup columns are 1-based, and 0 leaves the field at its default.
	 */
	private static byte[][] entryTable = new byte[][]
	{
		{
		16, 27, 0, 0, 0, 0, 1, 0		},
		{
		1, 1, 1, 0, 1, 0, 1, 0		},
		{
		2, 2, 2, 0, 1, 0, 1, 0		},
		{
		3, 3, 0, 0, 0, 0, 0, 0		},
		{
		3, 4, 3, 0, 1, 0, 1, 0		},
		{
		3, 5, 4, 0, 1, 0, 0, 0		},
		{
		3, 6, 0, 0, 0, 0, 0, 0		},
		{
		0, 7, 5, 0, 1, 0, 0, 1		},
		{
		4, 8, 0, 0, 0, 0, 1, 0		},
		{
		3, 9, 6, 0, 1, 0, 0, 0		},
		{
		5, 10, 7, 0, 1, 1, 1, 0		},
		{
		6, 11, 9, 0, 1, 0, 1, 0		},
		{
		7, 12, 0, 0, 0, 0, 0, 0		},
		{
		8, 13, 10, 0, 1, 0, 1, 0		},
		{
		7, 14, 11, 0, 1, 0, 0, 0		},
		{
		0, 15, 12, 0, 1, 0, 0, 0		},
		{
		9, 16, 7, 0, 1, 0, 1, 0		},
		{
		10, 17, 13, 0, 1, 0, 0, 0		},
		{
		11, 18, 14, 0, 1, 0, 1, 0		},
		{
		12, 19, 15, 0, 1, 0, 1, 0		},
		{
		13, 20, 0, 0, 0, 0, 0, 0		},
		{
		14, 21, 16, 0, 1, 0, 1, 0		},
		{
		13, 22, 17, 0, 1, 0, 0, 0		},
		{
		12, 23, 18, 0, 1, 0, 1, 0		},
		{
		0, 24, 19, 0, 1, 0, 0, 1		},
		{
		15, 25, 0, 0, 0, 0, 1, 0		},
		{
		13, 26, 20, 0, 1, 0, 0, 0		},
		{
		0, 0, 22, 0, 1, 0, 1, 0		},
		{
		0, 28, 0, 0, 0, 0, 1, 0		},
		{
		0, 29, 11, 0, 1, 0, 0, 0		},
		{
		0, 30, 0, 0, 0, 0, 0, 0		},
		{
		0, 31, 0, 0, 0, 0, 0, 0		}
	};
	
	/**
	 * Pairs of type and subType, at row indices 0 to 17.
	 */
	private static byte[][] typeTable = new byte[][]
	{
		{
		0, 11		},
		{
		0, 13		},
		{
		0, 17		},
		{
		0, 16		},
		{
		0, 8		},
		{
		11, 9		},
		{
		0, 11		},
		{
		0, 10		},
		{
		12, 12		},
		{
		0, 13		},
		{
		0, 15		},
		{
		13, 15		},
		{
		0, 17		},
		{
		0, 16		},
		{
		14, 16		},
		{
		18, 0		},
		{
		15, 0		},
		{
		18, 0		}
	};
	
	/**
	 * Columns are image name, width, looping, overlay name, offsetX, offsetY and repeatable. The
	 * numeric columns go through Integer.parseInt, and the boolean columns are true for any text
	 * other than "0".
	 */
	private static String[][] effectFiles = new String[][]
	{
		{
		"", 		"0", 	"0", 	"effect_1",		"3", 	"0", 	"0"		},
		{
		"effect_8", "0",	"0",	"",				"0", 	"0", 	"0"		},
		{
		"effect_24","0",	"1",	"",				"0", 	"0",	"0"		},
		{
		"effect_39","0",	"0",	"",				"0",	"3",	"1"		},
		{
		"effect_55","0",	"1",	"effect_52",	"0",	"0",	"0"		},
		{
		"effect_42","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"effect_41","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"effect_26","0",	"0",	"effect_7",		"0",	"3",	"1"		},
		{
		"effect_43","0",	"1",	"",				"0",	"0",	"1"		},
		{
		"effect_57","0",	"0",	"effect_7",		"0",	"2",	"0"		},
		{
		"",			"0",	"0",	"effect_33",	"1",	"0",	"0"		},
		{
		"effect_35","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"effect_68","1",	"0",	"",				"0",	"2",	"1"		},
		{
		"effect_38","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"", 		"0",	"1",	"effect_13",	"4",	"0",	"0"		},
		{
		"effect_37","0",	"0",	"effect_34",	"0",	"9",	"1"		},
		{
		"",			"0",	"1",	"",				"0",	"0",	"0"		},
		{
		"effect_49","0",	"0",	"",				"0",	"0",	"0"		},
		{
		"", 		"0",	"0",	"effect_9",		"0",	"0",	"1"		},
		{
		"effect_48","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"", 		"0",	"0",	"effect_58",	"1",	"0",	"1"		},
		{
		"effect_48","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"", 		"0",	"0",	"effect_4",		"0",	"0",	"1"		},
		{
		"effect_67","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"effect_61","0",	"0",	"effect_54",	"2",	"3",	"0"		},
		{
		"effect_53","0",	"1",	"",				"0",	"0",	"0"		},
		{
		"", 		"0",	"0",	"effect_1", 	"1",	"0",	"0"		},
		{
		"effect_30","0",	"0",	"effect_1",		"1",	"0",	"0"		},
		{
		"effect_54","0",	"1",	"",				"1",	"0",	"0"		},
		{
		"effect_20","0",	"1",	"",				"1",	"0",	"0"		},
		{
		"effect_27","0",	"1",	"",				"1",	"0",	"0"		},
	};
	
	/**
	 * Columns are secondary name, width and height. loadTable does not read the fourth column.
	 */
	private static String[][] overlayTable = new String[][]
	{
		{
		"effect_13","0",	"0", ""		},
		{
		"effect_47","0",	"0", ""		},
		{
		"effect_14","0",	"0", "DIZ"	},
		{
		"effect_52","0",	"0", ""		},
		{
		"effect_63","0",	"0", ""		},
		{
		"effect_44","0",	"0", ""		},
		{
		"effect_63","1",	"0", ""		},
		{
		"effect_2",	"0",	"0", ""		},
		{
		"effect_32","0",	"0", ""		},
		{
		"effect_13","9",	"0", ""		},
		{
		"effect_23","0",	"0", ""		},
		{
		"effect_63","1",	"0", ""		},
		{
		"effect_24","0",	"0", ""		},
		{
		"effect_63","0",	"0", ""		},
		{
		"effect_50","0",	"0", ""		},
		{
		"effect_13","6",	"0", ""		},
		{
		"effect_51","0",	"0", ""		},
		{
		"effect_28","0",	"0", ""		},
		{
		"effect_46","0",	"0", ""		},
		{
		"effect_53","1",	"0", ""		},
		{
		"effect_3", "0",	"0", ""		},
		{
		"effect_21","0",	"0", ""		},
	};
	
	/**
	 * Each row holds a level, a rank and a depth.
	 */
	private static byte[][] levelTable = new byte[][]
	{
		{
		0, 1, 5		},
		{
		0, 0, 5		},
		{
		1, 1, 5		},
	};
	
	/**
	 * Filled by loadTable in entryTable row order. Calling loadTable again appends a second set
	 * from index 32, while lookups by index still return the first set.
	 */
	private static Vector instances = new Vector(32);
	
	public static EffectInfo getInstance(int type)
	{
		// 5001 is an alias for index 0, the slot that replaceInstance overwrites.
		if (type == 5001)
		{
			type = 0;
		}
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the filled
		// range.
		return (EffectInfo)instances.elementAt(type);
	}
	
	public static void replaceInstance(PlayerInfo player)
	{
		EffectInfo item = new EffectInfo();
		// player.unitType is taken as 1-based and mapped onto typeTable rows from 15 upward. A
		// value of 1 gives type 15. Values outside 1 to 3 index past the table.
		item.type = typeTable[15 + player.unitType - 1][0];
		// Only the upper bits of chaseRange are kept. For example, 0x0A00 >> 8 gives 10.
		item.duration = (short)(player.chaseRange >> 8);
		// subType, slot and the size fields keep their defaults.
		item.playMode = 1;
		item.loopMode = 1;
		item.enabled = true;
		item.persistent = true;
		item.secondaryPath = "effect/";
		item.imagePath = "effect/";
		item.overlayPath = "effect/";
		// setElementAt needs at least one element, so loadTable must have run before this call.
		EffectInfo.instances.setElementAt(item, 0);
	}
	
	public static void loadTable()
	{
		try
		{
			for (int i = 0; i < entryTable.length; i++)
			{
				EffectInfo effect = new EffectInfo();
				// The instance is added before its fields are set, so a failure partway through a
				// row leaves a partly filled entry in the vector.
				EffectInfo.instances.addElement(effect);
				int state = 0;
				// One pass reads all eight columns, so this loop runs once per row.
				while (state < entryTable[i].length)
				{
					byte effectInfo;
					byte typeIndex;
					if ((effectInfo = entryTable[i][state++]) > 0)
					{
						typeIndex = (byte)(effectInfo - 1);
						effect.type = EffectInfo.typeTable[typeIndex][0];
						// For example, row 0 has 16 in column 0, which gives typeIndex 15 and
						// typeTable[15] = {18, 0}. The type is 18 and the index is not above 15,
						// so enabled becomes false.
						if (effect.type == 0 || (typeIndex > 15 && typeIndex < 19))
						{
							effect.enabled = true;
						}
						else
						{
							effect.enabled = false;
						}
						effect.subType = EffectInfo.typeTable[typeIndex][1];
					}
					if ((effectInfo = entryTable[i][state++]) > 0)
					{
						effectInfo--;
						// For example, row 3 has 4 in column 1, which selects effectFiles[3]. That
						// gives imagePath "effect/effect_39", width 0, looping false, offsetY 3
						// and repeatable true.
						effect.imagePath = new StringBuffer().append("effect/").append(effectFiles[effectInfo][0]).toString();
						effect.width = Integer.parseInt(effectFiles[effectInfo][1]);
						effect.looping = !effectFiles[effectInfo][2].equals("0");
						effect.overlayPath = new StringBuffer().append("effect/").append(effectFiles[effectInfo][3]).toString();
						effect.offsetX = Integer.parseInt(effectFiles[effectInfo][4]);
						effect.offsetY = Integer.parseInt(effectFiles[effectInfo][5]);
						effect.repeatable = !effectFiles[effectInfo][6].equals("0");
					}
					if ((effectInfo = entryTable[i][state++]) > 0)
					{
						effectInfo--;
						effect.secondaryPath = new StringBuffer().append("effect/").append(overlayTable[effectInfo][0]).toString();
						effect.secondaryWidth = Integer.parseInt(overlayTable[effectInfo][1]);
						effect.secondaryHeight = Integer.parseInt(overlayTable[effectInfo][2]);
					}
					// the fourth column of each entry is not read
					state++;
					// slot is copied as the raw byte, not used as a table index.
					effect.slot = entryTable[i][state++];
					if ((effectInfo = entryTable[i][state++]) > 0)
					{
						effectInfo--;
						effect.level = levelTable[effectInfo][0];
						effect.rank = levelTable[effectInfo][1];
						effect.depth = levelTable[effectInfo][2];
					}
					// Any non-zero byte counts as true here and on the next line.
					effect.persistent = entryTable[i][state++] != 0;
					effect.flag = entryTable[i][state++] != 0;
				}
			}
		}
		catch (Exception ex)
		{
			// A bad index or unparsable number stops the whole load here. Rows already added stay
			// in instances, and later rows are not loaded.
			ex.printStackTrace();
		}
	}
}
