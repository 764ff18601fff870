/*
 * Reads a binary sprite resource into module size tables, entry and timeline tables, palettes and
 * one packed pixel array, then draws it by walking those tables down to single modules.
 * parseStream consumes the bytes in a fixed order with one running offset, so every table depends
 * on the lengths read before it. Drawing goes from drawFrame to drawSequence (recursing for nested
 * sequences) to drawModule, which decodes a module through decodeModule and caches the resulting
 * Image per palette. The static pixelBuffer is shared by every instance and overwritten by each
 * decode. The static loaders cache instances through ResourceCache and swap defaultScale around
 * parsing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画类
public final class Sprite extends ResourceCache {
	// 像素缓冲
	private static int[] pixelBuffer = new int[64*64];

	// 性能&内存控制开关
	private boolean ready = false;
	/**
	 * Each switch gates one palette or pixel-format branch; when a switch is false its branch is
	 * skipped, leaving palette entries zero or the pixel buffer unwritten.
	 */
	private static boolean fmtArgb32 = true;
	private static boolean fmtRgb444 = true;
	private static boolean fmtRgb555 = true;
	private static boolean fmtRgb565 = true;
	private static boolean fmtIndex2 = true;
	private static boolean fmtIndex4 = true;
	private static boolean fmtIndex16 = true;
	private static boolean fmtIndex256 = true;
	private static boolean fmtIndexRle = true;
	private static boolean fmtRle = true;
	private static boolean fmtRleInverted = true;
	private static boolean fmtAlpha3Bit = true;
	private static boolean fmtIndex8Alpha = true;

	/**
	 * Also decides whether parseStream succeeds: zero modules makes it return false after the
	 * entry tables are read.
	 */
	private int moduleCount; // 模块数量
	private byte[] moduleWidths; // 模块宽度表
	private byte[] moduleHeights; // 模块高度表
	/**
	 * Four signed bytes per entry: module or nested-sequence id, x offset, y offset, attribute
	 * (low four bits are transform bits, 0x10 marks a nested sequence).
	 */
	private byte[] frameTable; // 组合帧表
	/**
	 * Same four slots as frameTable stored as shorts with 16-bit offsets; used instead of
	 * frameTable when flags bit 0x400 is set.
	 */
	private short[] frameTableWide; // 扩展组合帧表
	/**
	 * Per-sequence entry count, read as unsigned; paired with frameIndices, the index of the first
	 * entry, which readers multiply by 4.
	 */
	private byte[] sequenceFrameCounts; // 序列组合帧数量
	private short[] frameIndices; // 序列帧索引表
	/**
	 * Five shorts per timeline frame: sequence id, delay, x offset, y offset, transform bits; used
	 * instead of frameTableV when flags bit 0x40000 is set.
	 */
	private short[] frameTableWideV; // 扩展帧表
	private byte[] frameTableV; // 基础帧表
	private int flags = 0; // 动画标志位
	/**
	 * Frame count of each timeline; sequenceStarts holds its first frame index, which readers
	 * multiply by 5.
	 */
	public byte[] sequenceLengths; // 序列长度表
	private short[] sequenceStarts; // 序列起始索引
	/**
	 * Holds the palette count read from the header; parseStream, setPalette and the outer size of
	 * imageCache all use it that way.
	 */
	public int sequenceCount; // 序列总数
	/**
	 * Sixteen slots are allocated, and only the first sequenceCount are filled; a header count
	 * above 16 throws inside parseStream and is caught there, returning false.
	 */
	private int[][] palettes; // 颜色表
	/**
	 * Passed to createRGBImage and scaleImage as the alpha flag; set by any non-opaque palette
	 * entry or by a pixel format that carries its own alpha.
	 */
	private boolean needsAlpha; // 需要Alpha通道标志
	/**
	 * Selects both the palette in decodeModule and the imageCache row in drawModule.
	 */
	private int currentPalette; // 当前调色板索引
	private byte[] alphaTable; // Alpha查找表
	private short pixelFormat; // 像素格式类型
	/**
	 * Used only by the indexed RLE format: the low bits of each byte select the palette entry and
	 * the bits above indexShift give the run length.
	 */
	private int indexMask; // 索引掩码
	private int indexShift; // 索引移位量
	private byte[] pixelData; // 像素数据
	/**
	 * Start of each module's chunk inside pixelData, filled by the first pass in parseStream.
	 */
	private int[] pixelOffsets; // 像素数据偏移表
	/**
	 * Indexed [palette][module]; filled lazily by drawModule and emptied by clearImageCache.
	 */
	private Image[][] imageCache; // 图像缓存
	private boolean cacheImages = true; // 启用图像缓存

	/**
	 * parseStream copies this into scale, so the loaders set it just around loadCached and restore
	 * it afterwards.
	 */
	public static int defaultScale = 1; // 默认缩放倍数
	/**
	 * Multiplies both the image size built in drawModule and the draw coordinates, so callers pass
	 * unscaled coordinates.
	 */
	public int scale = 1; // 实际缩放倍数

	// 加载动画资源
	public final boolean loadResource(String path) {
		InputStream inputStream;
		// Looks up "/" + path + ".bsprite" on the classpath and takes available() as the total
		// length that parseStream then reads with readFully.
		if ((inputStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(path).append(".bsprite").toString())) != null) {
			try {
				return parseStream(inputStream, inputStream.available());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// A missing resource only prints a message; the method then returns false.
			System.out.println(new StringBuffer().append("错误：找不到文件：").append(path).toString());
		}
		return false;
	}

	// 解析动画数据流
	private boolean parseStream(InputStream inputStream, int size) {
		// Captured before any read, so the scale in force at load time stays with this instance
		// even after defaultScale is restored.
		this.scale = defaultScale;
		DataInputStream dataInputStream = null;
		try {
			int offset = 0;
			dataInputStream = new DataInputStream(inputStream);
			byte[] data = new byte[size];
			dataInputStream.readFully(data);
			offset++;
			// All multi-byte fields are little-endian: bytes 0x34, 0x12 give 0x34 + (0x12 << 8) =
			// 0x1234. The header is a 16-bit value, 32-bit flags and a 16-bit module count,
			// leaving offset at 8.
			int readUint16 = data[0] & 0xFF;
			offset++;
			short uint16Value1 = (short) (readUint16 + ((data[1] & 0xFF) << 8));
			offset++;
			readUint16 = data[2] & 0xFF;
			offset++;
			readUint16 += (data[3] & 0xFF) << 8;
			offset++;
			readUint16 += (data[4] & 0xFF) << 16;
			offset++;
			this.flags = readUint16 + ((data[5] & 0xFF) << 24);
			offset++;
			readUint16 = data[6] & 0xFF;
			offset++;
			this.moduleCount = readUint16 + ((data[7] & 0xFF) << 8);
			int i;
			// Two bytes per module (width, height), or three when the header value equals 1503, in
			// which case the leading byte of each record is skipped.
			if (this.moduleCount > 0) {
				this.moduleWidths = new byte[this.moduleCount];
				this.moduleHeights = new byte[this.moduleCount];
				for (i = 0; i < this.moduleCount; i++) {
					if (uint16Value1 == 1503) {
						offset++; // 跳过一个字节
					}
					this.moduleWidths[i] = data[offset++];
					this.moduleHeights[i] = data[offset++];
				}
			}
			int wideFrameCount;
			// Java evaluates the left operand first, so the first offset++ reads the low byte and
			// the second the high byte.
			if ((wideFrameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				// Six bytes per entry become four shorts: signed id byte, 16-bit x, 16-bit y,
				// signed attribute byte. Bytes 05 10 00 F0 FF 11 give {5, 16, -16, 17}.
				if ((this.flags & 0x400) != 0) {
					byte[] wideFrameTable = new byte[wideFrameCount * 6];
					System.arraycopy(data, offset, wideFrameTable, 0, wideFrameTable.length);
					offset += wideFrameTable.length;
					this.frameTableWide = new short[wideFrameCount << 2];
					int frameIndex = 0;
					for (i = 0; i < wideFrameTable.length; i++) {
						if (i % 6 == 0) {
							this.frameTableWide[frameIndex++] = (short) wideFrameTable[i];
						} else if (i % 6 == 1) {
							this.frameTableWide[frameIndex++] = (short) ((wideFrameTable[i] & 0xFF) + ((wideFrameTable[i + 1] & 0xFF) << 8));
						} else if (i % 6 == 2) {
							// 高字节已在上一步读取
						} else if (i % 6 == 3) {
							this.frameTableWide[frameIndex++] = (short) ((wideFrameTable[i] & 0xFF) + ((wideFrameTable[i + 1] & 0xFF) << 8));
						} else if (i % 6 == 4) {
							// 高字节已在上一步读取
						} else if (i % 6 == 5) {
							this.frameTableWide[frameIndex++] = (short) wideFrameTable[i];
						}
					}
				} else {
					// Compact layout: four bytes per entry copied as they are, so offsets are
					// signed bytes in the range -128..127.
					this.frameTable = new byte[wideFrameCount << 2];
					System.arraycopy(data, offset, this.frameTable, 0, this.frameTable.length);
					offset += this.frameTable.length;
				}
			}
			int seqWideFrameCount;
			// Four bytes per sequence: entry count, one skipped byte, 16-bit index of the first
			// entry.
			if ((seqWideFrameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				this.sequenceFrameCounts = new byte[seqWideFrameCount];
				this.frameIndices = new short[seqWideFrameCount];
				for (i = 0; i < seqWideFrameCount; i++) {
					this.sequenceFrameCounts[i] = data[offset++];
					offset++;
					this.frameIndices[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
				// Steps over a further four bytes per sequence that are not stored, so the
				// timeline table is read from the right place.
				offset += seqWideFrameCount << 2;
			}
			int wideFrameVTableCount;
			if ((wideFrameVTableCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				// Seven bytes per timeline frame become five shorts: id byte, delay byte, 16-bit
				// x, 16-bit y, transform byte; readers mask the id and delay with 0xFF.
				if ((this.flags & 0x40000) != 0) {
					byte[] wideFrameVTable = new byte[wideFrameVTableCount * 7];
					System.arraycopy(data, offset, wideFrameVTable, 0, wideFrameVTable.length);
					offset += wideFrameVTable.length;
					this.frameTableWideV = new short[wideFrameVTableCount * 5];
					int frameVTableIndex = 0;
					for (i = 0; i < wideFrameVTable.length; i++) {
						if (i % 7 == 0) {
							if (wideFrameVTable[i] < 0) {
								wideFrameVTable[i] += 256;
							}
							this.frameTableWideV[frameVTableIndex++] = (short) wideFrameVTable[i];
						} else if (i % 7 == 1) {
							this.frameTableWideV[frameVTableIndex++] = (short) wideFrameVTable[i];
						} else if (i % 7 == 2) {
							this.frameTableWideV[frameVTableIndex++] = (short) ((wideFrameVTable[i] & 0xFF) + ((wideFrameVTable[i + 1] & 0xFF) << 8));
						} else if (i % 7 == 3) {
							// 高字节已在上一步读取
						} else if (i % 7 == 4) {
							this.frameTableWideV[frameVTableIndex++] = (short) ((wideFrameVTable[i] & 0xFF) + ((wideFrameVTable[i + 1] & 0xFF) << 8));
						} else if (i % 7 == 5) {
							// 高字节已在上一步读取
						} else if (i % 7 == 6) {
							this.frameTableWideV[frameVTableIndex++] = (short) wideFrameVTable[i];
						}
					}
				} else {
					// Compact layout: five signed bytes per timeline frame, copied as they are.
					this.frameTableV = new byte[wideFrameVTableCount * 5];
					System.arraycopy(data, offset, this.frameTableV, 0, this.frameTableV.length);
					offset += this.frameTableV.length;
				}
			}
			int seqSequenceCount;
			// Four bytes per timeline: frame count, one skipped byte, 16-bit start index into the
			// timeline table.
			if ((seqSequenceCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				this.sequenceLengths = new byte[seqSequenceCount];
				this.sequenceStarts = new short[seqSequenceCount];
				for (i = 0; i < seqSequenceCount; i++) {
					this.sequenceLengths[i] = data[offset++];
					offset++;
					this.sequenceStarts[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
			}
			// Without modules there is nothing to decode, so parsing stops before the palette
			// section and the load counts as failed.
			if (this.moduleCount <= 0) {
				System.gc();
				return false;
			}
			// The tag chooses how each palette entry is encoded; a tag matching no branch leaves
			// every entry at zero.
			short formatFlags = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			this.sequenceCount = data[offset++] & 0xFF;
			// With fmtIndex256 on, a stored size of zero means 256 entries, since a single byte
			// cannot hold 256.
			int paletteSize = data[offset++] & 0xFF;
			if (fmtIndex256 && paletteSize == 0) {
				paletteSize = 256;
			}
			this.palettes = new int[16][];
			for (i = 0; i < this.sequenceCount; i++) {
				this.palettes[i] = new int[paletteSize];
				// Entries are stored B, G, R, A; bytes 10 20 30 80 give 0x80302010, and any alpha
				// other than 0xFF sets needsAlpha.
				if (formatFlags == -30584 && fmtArgb32) {
					for (int j = 0; j < paletteSize; j++) {
						int blue = data[offset++] & 0xFF;
						int green = (data[offset++] & 0xFF) << 8;
						int red = (data[offset++] & 0xFF) << 16;
						int alpha = (data[offset++] & 0xFF) << 24;
						if ((alpha & 0xFF000000) != -16777216) {
							this.needsAlpha = true;
						}
						this.palettes[i][j] = alpha + (red + (green + blue));
					}
				} else if (formatFlags == 17476 && fmtRgb444) {
					for (int j = 0; j < paletteSize; j++) {
						int rgb444 = data[offset++] & 0xFF;
						rgb444 += (data[offset++] & 0xFF) << 8;
						if ((rgb444 & 0xF000) != 61440) {
							this.needsAlpha = true;
						}
						this.palettes[i][j] = (int) ((((long) (rgb444 & 0xF000) << 16) | ((long) (rgb444 & 0xF000) << 12) | ((long) (rgb444 & 0xF00) << 12) | ((long) (rgb444 & 0xF00) << 8) | (long) ((rgb444 & 0xF0) << 8) | (long) ((rgb444 & 0xF0) << 4) | (long) ((rgb444 & 0xF) << 4) | (long) (rgb444 & 0xF)));
					}
				} else if (formatFlags == 21781 && fmtRgb555) {
					for (int j = 0; j < paletteSize; j++) {
						int rgb555 = data[offset++] & 0xFF;
						rgb555 += (data[offset++] & 0xFF) << 8;
						int alphaBits = -16777216;
						if ((rgb555 & 0x8000) != 32768) {
							alphaBits = 0;
							this.needsAlpha = true;
						}
						this.palettes[i][j] = alphaBits | ((rgb555 & 0x7C00) << 9) | ((rgb555 & 0x3E0) << 6) | ((rgb555 & 0x1F) << 3);
					}
				} else if (formatFlags == 25861 && fmtRgb565) {
					for (int j = 0; j < paletteSize; j++) {
						int rgb565 = data[offset++] & 0xFF;
						rgb565 += (data[offset++] & 0xFF) << 8;
						int alphaBits = -16777216;
						// One exact 16-bit value is treated as fully transparent; any other is
						// opaque, so 0xFFFF becomes 0xFFF8FCF8.
						if (rgb565 == 63519) {
							alphaBits = 0;
							this.needsAlpha = true;
						}
						this.palettes[i][j] = alphaBits | ((rgb565 & 0xF800) << 8) | ((rgb565 & 0x7E0) << 5) | ((rgb565 & 0x1F) << 3);
					}
				}
			}
			// Chooses the decoder in decodeModule; two formats set needsAlpha here because their
			// alpha comes from the pixel bytes, not the palette.
			this.pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			if (this.pixelFormat == 933 && fmtAlpha3Bit) {
				this.needsAlpha = true;
			} else if (this.pixelFormat == 1443 && fmtIndex8Alpha) {
				this.needsAlpha = true;
				// One count byte followed by that many alpha bytes; the pixel bytes index this
				// table with three bits, so entries 0..7 are reachable.
				int alphaTableSize = data[offset++] & 0xFF;
				this.alphaTable = new byte[alphaTableSize];
				System.arraycopy(data, offset, this.alphaTable, 0, alphaTableSize);
				offset += alphaTableSize;
			}
			// Counts the bits in paletteSize - 1: for 16 entries the loop runs four times, giving
			// indexMask 15 and indexShift 5; a one-entry palette gives mask 0 and shift 1.
			if (this.pixelFormat == 25840 && fmtIndexRle) {
				i = paletteSize - 1;
				this.indexMask = 1;
				this.indexShift = 1;
				while (i != 0) {
					i >>= 1;
					this.indexMask <<= 1;
					this.indexShift++;
				}
				this.indexMask--;
			}
			int currentOffset;
			// Two passes over the same length-prefixed chunks: the first sums sizes so pixelData
			// is allocated exactly, the second copies. Chunks of 10 and 6 bytes give offsets 0 and
			// 10 and a 16-byte array.
			if (this.moduleCount > 0) {
				this.pixelOffsets = new int[this.moduleCount];
				i = 0;
				currentOffset = offset;
				for (int idx = 0; idx < this.moduleCount; idx++) {
					int chunkSize = (data[currentOffset++] & 0xFF) + ((data[currentOffset++] & 0xFF) << 8);
					this.pixelOffsets[idx] = i;
					currentOffset += chunkSize;
					i += chunkSize;
				}
				this.pixelData = new byte[i];
				for (int idx = 0; idx < this.moduleCount; idx++) {
					int chunkSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
					System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[idx], chunkSize);
					offset += chunkSize;
				}
			}
			// One row per palette with a slot per module, so each palette caches its own Images.
			this.imageCache = new Image[this.sequenceCount][];
			short idX = 0;
			while (idX < this.sequenceCount) {
				this.imageCache[idX] = new Image[this.moduleCount];
				idX++;
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.recordError(e, new StringBuffer().append("ASprite.Load():").append(name).toString());
			return false;
		} finally {
			// Closes both streams whether parsing succeeded or not.
			try {
				inputStream.close();
				dataInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

		// ==================== 缓存功能 ====================

	public static Sprite loadCached(String spritename, byte policy) {
		Sprite cachedSprite;
		// On a cache miss a new instance is loaded and stored under the given policy only if
		// loading succeeded, so failures are retried on the next call.
		if ((cachedSprite = (Sprite) ResourceCache.get(spritename)) == null) {
			(cachedSprite = new Sprite()).name = spritename;
			if (!cachedSprite.loadResource(spritename)) {
				cachedSprite = null;
			}
			if (cachedSprite != null) {
				put(spritename, cachedSprite, policy);
			}
		}
		// Failure yields null, so callers must check the result.
		if (cachedSprite == null) {
			System.out.println(new StringBuffer().append("加载动画失败：").append(spritename).toString());
		}
		return cachedSprite;
	}

	/**
	 * The scale applies only when this call performs the load; a cache hit returns the instance
	 * with whatever scale it was first loaded at.
	 */
	public static Sprite load(String spritename, int scale) {
		int oldScale = defaultScale;
		defaultScale = scale;
		Sprite sprite = loadCached(spritename, (byte) 0);
		defaultScale = oldScale;
		// Only for level 0 entries is refCount bumped, capped at 1000000000 so repeated loads
		// cannot overflow it.
		if (sprite != null && sprite.level == 0) {
			sprite.refCount++;
			if (sprite.refCount >= 1000000000) {
				sprite.refCount = 1000000000;
			}
		}
		return sprite;
	}

	/**
	 * Same scale swap as load, but stores with policy 1 and touches no reference count.
	 */
	public static Sprite acquireScaled(String spritename, int scale) {
		int oldScale = defaultScale;
		defaultScale = scale;
		Sprite sprite = loadCached(spritename, (byte) 1);
		defaultScale = oldScale;
		return sprite;
	}

	/**
	 * Loads at scale 1 with policy 2 and touches no reference count.
	 */
	public static Sprite acquireUnscaled(String spritename, int scale) {
		int oldScale = defaultScale;
		defaultScale = 1;
		Sprite sprite = loadCached(spritename, (byte) 2);
		defaultScale = oldScale;
		return sprite;
	}

	/**
	 * Releases one reference to a sprite: forwards to ResourceCache.release with policy 0.
	 */
	public static void release(String spritename) {
		ResourceCache.release(spritename, (byte) 0);
	}


	// ==================== 绘制功能 ====================

	/**
	 * 绘制序列中的指定帧
	 * @param g 图形上下文
	 * @param sequenceId 序列ID
	 * @param frameId 帧索引
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 * @param virtualFrameId 未使用
	 * @param reserved 未使用
	 */
	public final void drawFrame(Graphics g, int sequenceId, int frameId, int x, int y, int transform, int virtualFrameId, int reserved) {
		// 计算帧索引（帧在帧表中的偏移）
		int frameOffset = (sequenceStarts[sequenceId] + frameId) * 5;

		// 获取模块编号（要绘制的图像模块）
		int moduleId;
		// Slot 0 of a timeline frame is a sequence id, handed to drawSequence rather than drawn as
		// a module.
		if ((flags & 0x40000) != 0) {
			moduleId = frameTableWideV[frameOffset] & 0xFF;
		} else {
			moduleId = frameTableV[frameOffset] & 0xFF;
		}

		// 计算水平偏移（根据翻转方向）
		int horizontalOffset = 0;
		// With offset 5 and x = 100 the sequence lands at 105 normally and at 95 when flipped
		// horizontally, mirroring around x.
		if ((transform & 0x01) != 0) { // 水平翻转
			if ((flags & 0x40000) != 0) {
				horizontalOffset += frameTableWideV[frameOffset + 2];
			} else {
				horizontalOffset += frameTableV[frameOffset + 2];
			}
		} else { // 正常方向
			if ((flags & 0x40000) != 0) {
				horizontalOffset -= frameTableWideV[frameOffset + 2];
			} else {
				horizontalOffset -= frameTableV[frameOffset + 2];
			}
		}

		// 计算垂直偏移（根据翻转方向）
		int verticalOffset = 0;
		if ((transform & 0x02) != 0) { // 垂直翻转
			if ((flags & 0x40000) != 0) {
				verticalOffset += frameTableWideV[frameOffset + 3];
			} else {
				verticalOffset += frameTableV[frameOffset + 3];
			}
		} else { // 正常方向
			if ((flags & 0x40000) != 0) {
				verticalOffset -= frameTableWideV[frameOffset + 3];
			} else {
				verticalOffset -= frameTableV[frameOffset + 3];
			}
		}

		// 绘制序列（注意使用了异或变换参数）
		if ((flags & 0x40000) != 0) {
			// Transforms combine by XOR, so a frame that flips horizontally drawn with a
			// horizontal flip ends up unflipped.
			drawSequence(g, moduleId,
					x - horizontalOffset,
					y - verticalOffset,
					transform ^ (frameTableWideV[frameOffset + 4] & 0x0f),
					horizontalOffset, verticalOffset);
		} else {
			drawSequence(g, moduleId,
					x - horizontalOffset,
					y - verticalOffset,
					transform ^ (frameTableV[frameOffset + 4] & 0x0f),
					horizontalOffset, verticalOffset);
		}
	}

	/**
	 * 绘制点模块序列
	 * @param canvas 像素画布
	 * @param sequenceId 未使用（总是取第0组）
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 */
	public final void drawPoints(PixelCanvas canvas, int sequenceId, int x, int y, int transform) {
		// 遍历该序列的所有帧
		int frameCount = sequenceFrameCounts[0] & 0xFF;

		// Entries are placed by adding their offsets with no flip adjustment and no check of the
		// nested-sequence bit; the transform goes unchanged to the canvas.
		for (int i = 0; i < frameCount; i++) {
			// 计算当前帧在帧表中的偏移
			int frameOffset = (frameIndices[0] + i) << 2;

			// 获取模块ID
			int moduleId = 0;

			// 计算绘制坐标（根据帧表数据和序列坐标）
			int drawX = x, drawY = y;

			// Chooses the same table that parseStream filled for flag 0x400.
			if ((flags & 0x400) != 0) {
				// 使用扩展帧模式
				moduleId = frameTableWide[frameOffset] & 0xFF;
				drawX += frameTableWide[frameOffset + 1];
				drawY += frameTableWide[frameOffset + 2];
			} else {
				// 使用基础帧模式
				moduleId = frameTable[frameOffset] & 0xFF;
				drawX += frameTable[frameOffset + 1];
				drawY += frameTable[frameOffset + 2];
			}

			// 绘制当前模块
			drawModuleTo(canvas, moduleId, drawX, drawY, transform);
		}
	}

	/**
	 * 绘制动画序列
	 * @param g 图形上下文
	 * @param sequenceId 序列ID
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 * @param virtual_x 虚拟帧X偏移（原样传给子序列）
	 * @param virtual_y 虚拟帧Y偏移（原样传给子序列）
	 */
	public final void drawSequence(Graphics g, int sequenceId, int x, int y, int transform, int virtual_x, int virtual_y) {
		// 获取该序列的帧数
		int frameCount = sequenceFrameCounts[sequenceId] & 0xFF;

		// 遍历该序列的所有帧
		for (int i = 0; i < frameCount; i++) {
			// Each entry yields an id, a position relative to (x, y) and an attribute whose bit
			// 0x10 decides between recursion and drawing a module.
			int frameOffset, attribute, moduleId, drawX, drawY;

			// 计算当前帧在帧表中的偏移
			frameOffset = (frameIndices[sequenceId] + i) << 2;

			// 获取帧属性
			if ((flags & 0x400)!= 0) {
				// 使用扩展帧模式
				attribute = frameTableWide[frameOffset + 3] & 0xFF;
				// The id names a module or a nested sequence depending on attribute bit 0x10.
				moduleId = frameTableWide[frameOffset] & 0xFF;

				// 计算绘制坐标（考虑水平翻转）
				if ((transform & 0x01) != 0) {
					// A horizontal flip mirrors the entry offset around x; the vertical case below
					// does the same around y.
					drawX = x - frameTableWide[frameOffset + 1];
				} else {
					drawX = x + frameTableWide[frameOffset + 1];
				}

				// 计算绘制坐标（考虑垂直翻转）
				if ((transform & 0x02) != 0) {
					drawY = y - frameTableWide[frameOffset + 2];
				} else {
					drawY = y + frameTableWide[frameOffset + 2];
				}
			} else {
				// 使用基础帧模式
				attribute = frameTable[frameOffset + 3] & 0xFF;
				moduleId = frameTable[frameOffset] & 0xFF;

				// 计算绘制坐标（考虑水平翻转）
				if ((transform & 0x01) != 0) {
					drawX = x - frameTable[frameOffset + 1];
				} else {
					drawX = x + frameTable[frameOffset + 1];
				}

				// 计算绘制坐标（考虑垂直翻转）
				if ((transform & 0x02) != 0) {
					drawY = y - frameTable[frameOffset + 2];
				} else {
					drawY = y + frameTable[frameOffset + 2];
				}
			}

			// 如果是虚拟模块（子序列），递归绘制
			if ((attribute & 0x10) != 0) {
				// The nested sequence gets the composed transform and the same virtual offsets;
				// recursion depth follows the nesting stored in the data.
				drawSequence(g, moduleId, drawX, drawY,
						transform ^ (attribute & 0x0f),
						virtual_x, virtual_y);
			} else {
				// 处理水平翻转时的坐标调整
				if ((transform & 0x01) != 0) {
					// When flipped, the mirrored offset marks the module's far edge, so its width
					// is subtracted: x 100, offset 10, width 16 gives 74, spanning 74..90 as the
					// mirror of 110..126.
					drawX -= moduleWidths[moduleId] & 0xFF;
				}

				// 处理垂直翻转时的坐标调整
				if ((transform & 0x02) != 0) {
					drawY -= moduleHeights[moduleId] & 0xFF;
				}

				// 绘制当前模块
				drawModule(g, moduleId, drawX, drawY,
						transform ^ (attribute & 0x0f));
			}
		}
	}

	/**
	 * 绘制单个模块（图像矩形）
	 * @param g 图形上下文
	 * @param moduleId 模块ID
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 */
	public final void drawModule(Graphics g, int moduleId, int x, int y, int transform) {
		// 检查模块ID有效性
		if (moduleId < 0 || moduleId >= moduleCount) {
			// An out-of-range id falls back to module 0 with a warning instead of throwing.
			System.out.println(new StringBuffer().append("警告：非法的模块编号(已设为0)，文件：").append(name).append(" module id:").append(moduleId).toString());
			moduleId = 0;
		}

		// 获取模块尺寸
		int moduleWidth = moduleWidths[moduleId] & 0xFF;
		int moduleHeight = moduleHeights[moduleId] & 0xFF;
		// Zero-size modules are skipped before any decode or cache access.
		if(moduleWidth<=0||moduleHeight<=0) return;
		Image cachedImage = null;

		// 优先从缓存获取
		if (imageCache != null && imageCache[currentPalette] != null) {
			// The cache row belongs to the current palette, so switching palettes uses separate
			// Images.
			cachedImage = imageCache[currentPalette][moduleId];
		}

		// 缓存中没有则重新创建
		if (cachedImage == null) {
			int[] pixelData;
			// A failed decode draws nothing and caches nothing.
			if ((pixelData = decodeModule(moduleId)) == null)
				return;
			if (scale != 1) {
				// The decoded pixels are only valid in the shared buffer until the next decode, so
				// the Image is built from them at once.
				cachedImage = SpriteImage.scaleImage(pixelData, moduleWidth, moduleHeight, scale * moduleWidth, scale * moduleHeight,needsAlpha);
			} else {
				cachedImage = Image.createRGBImage(pixelData, moduleWidth, moduleHeight, needsAlpha);
			}

			// 缓存处理后的图像
			if (cacheImages) {
				// With caching on, later draws of this module and palette skip decoding entirely.
				imageCache[currentPalette][moduleId] = cachedImage;
			}
		}

		// 获取图像尺寸
		int imageWidth = cachedImage.getWidth();
		int imageHeight = cachedImage.getHeight();

		// 考虑缩放比例
		x *= scale;
		y *= scale;

		// 根据变换参数绘制
		if ((transform & 0x01) != 0) { // 水平翻转
			if ((transform & 0x02) != 0) { // 垂直翻转
				if ((transform & 0x04) != 0) { // 旋转绘制
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 6, x, y, 0);
				} else {
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 3, x, y, 0);
				}
			} else { // 仅水平翻转
				if ((transform & 0x04) != 0) { // 旋转绘制
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 7, x, y, 0);
				} else {
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 2, x, y, 0);
				}
			}
		} else { // 无水平翻转
			if ((transform & 0x02) != 0) { // 垂直翻转
				if ((transform & 0x04) != 0) { // 旋转绘制
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 4, x, y, 0);
				} else {
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 1, x, y, 0);
				}
			} else { // 无翻转
				if ((transform & 0x04) != 0) { // 旋转绘制
					g.drawRegion(cachedImage, 0, 0, imageWidth, imageHeight, 5, x, y, 0);
				} else {
					g.drawImage(cachedImage, x, y, 0);
				}
			}
		}
	}

	/**
	 * 绘制模块到像素画布
	 * @param canvas 像素画布
	 * @param moduleId 模块ID
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 */
	public final void drawModuleTo(PixelCanvas canvas, int moduleId, int x, int y, int transform) {
		// 获取模块尺寸
		int moduleWidth = moduleWidths[moduleId] & 0xFF;
		// No id range check, palette cache or scaling happens here; pixels go straight from the
		// shared buffer to the canvas.
		int moduleHeight = moduleHeights[moduleId] & 0xFF;

		// 解码模块像素数据
		int[] pixelData;
		if(moduleWidth<=0||moduleHeight<=0) return;
			pixelData = decodeModule(moduleId);
		// 绘制到目标画布
		canvas.drawPixels(pixelData, x, y, moduleWidth, moduleHeight,
				transform);
	}

	// ==================== 模块解码 ====================

	/**
	 * 解码模块像素数据
	 * @param moduleId 模块ID
	 * @return 解码后的像素数据 (ARGB格式)
	 */
	private int[] decodeModule(int moduleId) {
		// 检查像素数据有效性
		if (this.pixelData == null || pixelOffsets == null) {
			// Without pixel data nothing can be decoded, so callers get null and skip drawing.
			System.out.println(new StringBuffer().append("警告：module没有数据：").append(moduleId).toString());
			return null;
		}

		int moduleWidth, moduleHeight, moduleSize;
		byte[] pixelData = this.pixelData;
		int pixelIndex;
		int dataOffset = 0;
		int[] palette;

		// 获取模块尺寸
		moduleWidth = moduleWidths[moduleId] & 0xFF;
		moduleHeight = moduleHeights[moduleId] & 0xFF;

		// 获取当前调色板
		if ((palette = palettes[currentPalette]) == null) {
			// Palette slots beyond those filled at load time are null, which also yields null.
			return null;
		}

		// 计算数据起始位置
		dataOffset = pixelOffsets[moduleId];
		pixelIndex = 0;
		// The decoders below stop once this many pixels are written; formats packing several
		// pixels per byte write a whole byte's worth at a time.
		moduleSize = moduleWidth * moduleHeight;

		// 根据像素格式类型进行解码
		if (pixelFormat == 25840 && fmtIndexRle) {
			// RLE压缩索引格式
			while (pixelIndex < moduleSize) {
				// The byte's low bits pick the color and its high bits the run; runLength-- >= 0
				// writes run + 1 pixels. With mask 15 and shift 5, byte 0x43 writes three pixels
				// of palette[3].
				int runLength = pixelData[dataOffset++] & 0xFF;
				int color = palette[runLength & indexMask];
				runLength >>= indexShift;

				// 填充相同颜色的像素
				while (runLength-- >= 0)
					pixelBuffer[pixelIndex++] = color;
			}
		} else if (pixelFormat == 10225 && fmtRle) {
			// RLE压缩格式
			while (pixelIndex < moduleSize) {
				// A byte above 127 repeats the next byte's color (byte - 128) times; otherwise the
				// byte itself is a palette index for one pixel. Bytes 0x83 0x07 write three pixels
				// of palette[7].
				int runLength = pixelData[dataOffset++] & 0xFF;

				if (runLength > 127) {
					// 重复色块
					int color = palette[pixelData[dataOffset++] & 0xFF];
					for (runLength -= 128; runLength-- > 0;) {
						pixelBuffer[pixelIndex++] = color;
					}
				} else {
					// 单个像素
					pixelBuffer[pixelIndex++] = palette[runLength];
				}
			}
		} else if (pixelFormat == 22258 && fmtRleInverted) {
			// 反转RLE格式
			while (pixelIndex < moduleSize) {
				// Reverse of the branch above: a byte above 127 is followed by (byte - 128)
				// literal indices, otherwise the next byte's color repeats byte times. 0x05 0x02
				// writes five pixels of palette[2].
				int runLength = pixelData[dataOffset++] & 0xFF;

				if (runLength > 127) {
					// 逐个像素
					for (runLength -= 128; runLength-- > 0;) {
						pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset++] & 0xFF];
					}
				} else {
					// 重复色块
					int color = palette[pixelData[dataOffset++] & 0xFF];
					while (runLength-- > 0) {
						pixelBuffer[pixelIndex++] = color;
					}
				}
			}
		} else if (pixelFormat == 5632 && fmtIndex16) {
			// 16色索引格式
			while (pixelIndex < moduleSize) {
				// 每字节包含两个像素（4bit/像素）
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 4 & 0x0F];
				// The high nibble is the left pixel; masking after the shift removes the sign bits
				// of the Java byte.
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] & 0x0F];
				dataOffset++;
			}
		} else if (pixelFormat == 1024 && fmtIndex4) {
			// 4色索引格式
			while (pixelIndex < moduleSize) {
				// 每字节包含4个像素（2bit/像素）
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 6 & 0x03];
				// Pixels are taken from the most significant bit pair down.
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 4 & 0x03];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 2 & 0x03];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] & 0x03];
				dataOffset++;
			}
		} else if (pixelFormat == 512 && fmtIndex2) {
			// 2色索引格式
			while (pixelIndex < moduleSize) {
				// 每字节包含8个像素（1bit/像素）
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 7 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 6 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 5 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 4 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 3 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 2 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] >> 1 & 0x01];
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset] & 0x01];
				dataOffset++;
			}
		} else if (pixelFormat == 22018 && fmtIndex256) {
			// 256色索引格式
			while (pixelIndex < moduleSize) {
				// One unsigned byte per pixel indexes the palette directly.
				pixelBuffer[pixelIndex++] = palette[pixelData[dataOffset++] & 0xFF];
			}
		} else if (pixelFormat == 933 && fmtAlpha3Bit) {
			// AV3格式（3位索引+5位Alpha）
			while (pixelIndex < moduleSize) {
				// The top five bits are alpha stretched to 0..255 (31 gives 255, 16 gives 131);
				// the low three bits pick a palette color whose own alpha is discarded.
				int alpha = (pixelData[dataOffset] >> 3 & 0x1F) * 0xFF / 0x1F;
				int colorIndex = pixelData[dataOffset] & 0x07;

				pixelBuffer[pixelIndex++] = ((alpha & 0xFF) << 24) | (palette[colorIndex] & 0xFFFFFF);
				dataOffset++;
			}
		} else if (pixelFormat == 1443 && fmtIndex8Alpha) {
			// AI8格式（3位Alpha索引+5位颜色索引）
			while (pixelIndex < moduleSize) {
				// Uses the same run scheme as the inverted RLE branch; each pixel byte's top three
				// bits index alphaTable and its low five bits the palette, so 0x65 uses
				// alphaTable[3] and palette[5].
				int runLength = pixelData[dataOffset++] & 0xFF;

				if (runLength > 127) {
					// 逐个像素
					for (runLength -= 128; runLength-- > 0;) {
						byte alpha = alphaTable[pixelData[dataOffset] >> 5 & 0x07];
						int color = palette[pixelData[dataOffset] & 0x1F];

						pixelBuffer[pixelIndex++] = ((alpha & 0xFF) << 24) | (color & 0xFFFFFF);
						dataOffset++;
					}
				} else {
					// 重复色块
					int alpha = (alphaTable[pixelData[dataOffset] >> 5 & 0x07] & 0xFF) << 24;
					int color = (palette[pixelData[dataOffset] & 0x1F] & 0xFFFFFF);
					int pixel = alpha | color;
					while (runLength-- > 0) {
						pixelBuffer[pixelIndex++] = pixel;
					}
					dataOffset++;
				}
			}
		}

		// The shared static buffer is returned, so the result is overwritten by the next decode of
		// any sprite; a format matching no branch returns it unwritten.
		return pixelBuffer;
	}

	// ==================== 查询方法 ====================

	/**
	 * 获取帧持续时间
	 * @param sequenceId 序列ID
	 * @param frameIndex 帧索引
	 * @return 持续时间
	 */
	public final int getFrameDelay(int sequenceId, int frameIndex) {
		if ((flags & 0x40000) != 0) {
			// Slot 1 of the timeline frame: with start 10 and frame 2 the entry is 12 and the
			// value is read at index 61.
			return frameTableWideV[(sequenceStarts[sequenceId] + frameIndex) * 5 + 1] & 0xFF;
		} else {
			return frameTableV[(sequenceStarts[sequenceId] + frameIndex) * 5 + 1] & 0xFF;
		}
	}

	/**
	 * 获取序列长度
	 * @param sequenceId 序列ID
	 * @return 序列长度
	 */
	public final int getSequenceLength(int sequenceId) {
		// Masked because lengths are stored as signed bytes; 200 would otherwise read as -56.
		return sequenceLengths[sequenceId] & 0xFF;
	}

	/**
	 * 获取模块宽度
	 * @param moduleId 模块ID
	 * @return 宽度
	 */
	public final int getModuleWidth(int moduleId) {
		return moduleWidths[moduleId] & 0xFF;
	}

	/**
	 * 获取模块高度
	 * @param moduleId 模块ID
	 * @return 高度
	 */
	public final int getModuleHeight(int moduleId) {
		return moduleHeights[moduleId] & 0xFF;
	}

	/**
	 * 获取模块数量
	 * @return 模块总数
	 */
	public final int getModuleCount() {
		return moduleCount;
	}

	// ==================== 辅助方法 ====================

	/**
	 * 计算帧边界框
	 * @param bounds 边界框数组 [x0,y0,x1,y1]
	 * @param sequenceId 序列ID
	 * @param frameIndex 帧索引
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 * @param centerX 中心X坐标
	 * @param centerY 中心Y坐标
	 */
	public final void computeFrameBox( int[] bounds, int sequenceId, int frameIndex, int x, int y, int transform, int centerX, int centerY) {
		int moduleId, frameOffset;

		// 计算帧索引在帧表中的偏移
		frameOffset = (sequenceStarts[sequenceId] + frameIndex) * 5;

		// 获取模块ID
		if ((flags & 0x40000) != 0) {
			// As in drawFrame, this id is a sequence id passed on to computeSequenceBox.
			moduleId = frameTableWideV[frameOffset] & 0xFF;
		} else {
			moduleId = frameTableV[frameOffset] & 0xFF;
		}

		// 处理坐标变换
		if ((transform & 0x20) != 0) {
			// 水平翻转
			if ((transform & 0x01) != 0) {
				if ((flags & 0x40000) != 0) {
					// Only when transform bit 0x20 is set are the caller's center values replaced
					// by the frame offsets, mirrored when flipped; otherwise they pass through as
					// given.
					centerX = 0 + frameTableWideV[frameOffset + 2];
				} else {
					centerX = 0 + frameTableV[frameOffset + 2];
				}
			} else {
				if ((flags & 0x40000) != 0) {
					centerX = 0 - frameTableWideV[frameOffset + 2];
				} else {
					centerX = 0 - frameTableV[frameOffset + 2];
				}
			}

			// 垂直翻转
			if ((transform & 0x02) != 0) {
				if ((flags & 0x40000) != 0) {
					centerY = 0 + frameTableWideV[frameOffset + 3];
				} else {
					centerY = 0 + frameTableV[frameOffset + 3];
				}
			} else {
				if ((flags & 0x40000) != 0) {
					centerY = 0 - frameTableWideV[frameOffset + 3];
				} else {
					centerY = 0 - frameTableV[frameOffset + 3];
				}
			}
		}

		// 计算边界框
		if ((flags & 0x40000) != 0) {
			// The frame's transform bits are folded in by XOR, matching what drawFrame draws.
			computeSequenceBox(bounds, moduleId, x, y,
					transform ^ (frameTableWideV[frameOffset + 4] & 0x0F),
					centerX, centerY);
		} else {
			computeSequenceBox(bounds, moduleId, x, y,
					transform ^ (frameTableV[frameOffset + 4] & 0x0F),
					centerX, centerY);
		}
	}

	/**
	 * 计算序列边界框
	 * @param bounds 边界框数组 [x0,y0,x1,y1]
	 * @param sequenceId 序列ID
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 * @param transform 变换参数
	 * @param centerX 中心X坐标
	 * @param centerY 中心Y坐标
	 */
	public final void computeSequenceBox( int[] bounds, int sequenceId, int x, int y, int transform, int centerX, int centerY) {
		// The box starts as the empty box at the origin and is grown by each entry in 1/256 units,
		// so the origin always lies inside it.
		int minX = 0, minY = 0, width = 0, height = 0;
		int moduleId, frameCount;

		// 获取序列帧数
		frameCount = sequenceFrameCounts[sequenceId] & 0xFF;

		// 遍历所有帧
		for (int i = 0; i < frameCount; i++) {
			// 计算当前帧在帧表中的偏移
			int frameOffset = (frameIndices[sequenceId] + i) << 2;

			// 获取左边界
			if ((flags & 0x400) != 0) {
				// Offsets are shifted left by 8 into the same 1/256 units as the sizes added
				// below.
				bounds[0] = frameTableWide[frameOffset + 1] << 8;
			} else {
				bounds[0] = frameTable[frameOffset + 1] << 8;
			}

			// 获取上边界
			if ((flags & 0x400) != 0) {
				bounds[1] = frameTableWide[frameOffset + 2] << 8;
			} else {
				bounds[1] = frameTable[frameOffset + 2] << 8;
			}

			// 获取模块ID
			if ((flags & 0x400) != 0) {
				moduleId = frameTableWide[frameOffset] & 0xFF;
			} else {
				moduleId = frameTable[frameOffset] & 0xFF;
			}

			// 计算右边界
			bounds[2] = bounds[0] + ((moduleWidths[moduleId] & 0xFF) << 8);

			// 计算下边界
			bounds[3] = bounds[1] + ((moduleHeights[moduleId] & 0xFF) << 8);

			// 更新边界框尺寸
			if (bounds[0] < minX) {
				// Growing left keeps the right edge fixed: with minX 0 and width 16 << 8, an entry
				// at -4 << 8 gives width 20 << 8 and minX -4 << 8.
				width = minX + width - bounds[0];
				minX = bounds[0];
			}

			if (bounds[1] < minY) {
				height = minY + height - bounds[1];
				minY = bounds[1];
			}

			if (bounds[2] > minX + width) {
				width = bounds[2] - minX;
			}

			if (bounds[3] > minY + height) {
				height = bounds[3] - minY;
			}
		}

		// 考虑变换和中心偏移
		centerX <<= 8;
		centerY <<= 8;

		// 水平变换处理
		if ((transform & 0x01) != 0) {
			// When flipped horizontally the anchor is measured from the box's right edge instead
			// of its left.
			centerX = centerX + (minX + width);
		} else {
			centerX -= minX;
		}

		// 垂直变换处理
		if ((transform & 0x02) != 0) {
			centerY = centerY + (minY + height);
		} else {
			centerY -= minY;
		}

		// 计算最终边界框
		bounds[0] = x - centerX;
		bounds[1] = y - centerY;
		bounds[2] = bounds[0] + width;
		bounds[3] = bounds[1] + height;
	}

	/**
	 * 计算模块边界框
	 * @param dest 边界框数组 [x0,y0,x1,y1]
	 * @param slot 模块ID
	 * @param x 目标X坐标
	 * @param y 目标Y坐标
	 */
	public final void computeModuleBox(int[] dest, int slot, int x, int y) {
		// The position is stored as given while sizes are shifted by 8, matching the units of
		// computeSequenceBox.
		dest[0] = x;
		dest[1] = y;
		dest[2] = x + ((moduleWidths[slot] & 0xFF) << 8);
		dest[3] = y + ((moduleHeights[slot] & 0xFF) << 8);
	}

	/**
	 * 设置调色板
	 * @param paletteIndex 调色板索引
	 */
	public final void setPalette(int paletteIndex) {
		// The bound is the palette count read at load time; an out-of-range index only prints a
		// warning and leaves the current palette unchanged.
		if (paletteIndex >= 0 && paletteIndex < sequenceCount) {
			currentPalette = paletteIndex;
		} else {
			System.out.println(new StringBuffer().append("动画调色板越界：").append(paletteIndex).append(" on sprite:").append(name).toString());
		}
	}

	/**
	 * 清空图像缓存
	 */
	public final void clearImageCache() {
		// Only the Images are dropped and the arrays are kept, so drawModule rebuilds each module
		// on its next draw.
		if (imageCache != null) {
			int paletteCount = imageCache.length;
			for (int i = 0; i < paletteCount; i++) {
				if (imageCache[i] != null) {
					for (int j = 0; j < imageCache[i].length; j++) {
						imageCache[i][j] = null;
					}
				}
			}
		}
	}
}
