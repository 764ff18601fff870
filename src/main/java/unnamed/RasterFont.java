/*
 * Draws text from a fixed-width bitmap font loaded once from a resource, where each glyph row is
 * two bytes holding a 16-pixel mask. Both draw methods share one path: they split each row into
 * four nibbles, copy four ARGB pixels per nibble from a lookup table into a shared 16x16 buffer,
 * and blit that buffer per character with drawRGB. drawColored recolors the lit entries of
 * baseColors in place with the Graphics color. drawPaletted fills shadedColors from the selected
 * palette, either one color per pixel column or one per row, depending on colorizeEnabled, which
 * setPalette turns off. The lookup tables and the pixel buffer are static and rewritten on every
 * draw, so one draw must finish before the next one starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 光栅点阵字库<br>
 * 采用光栅化数据<br>
 */
public final class RasterFont
{
	/**
	 * This is the width and height of each glyph in pixels and the advance per character. Each row
	 * is always 16 pixels wide, so cellSize must be at most 16 or the row offset row << 4 runs
	 * past pixelBuffer.
	 */
	private int cellSize;
	private byte[] glyphData = null;
	/**
	 * This value goes into the top byte of every lit pixel, so 0xff draws fully opaque glyphs.
	 */
	private byte alpha = (byte)0xff;
	
	/**
	 * When this is true, drawPaletted colors by pixel column, and when it is false, it colors by
	 * glyph row.
	 */
	private boolean colorizeEnabled = true;

	/**
	 * The last ARGB color written into baseColors. When the next call asks for the same color, the
	 * table rewrite is skipped.
	 */
	private int lastColor = 0xff000000;

	/** 当前渲染使用的调色板索引<br> */
	private int palleteIndex;

	/** 字符索引表 **/
	private String charset = "";

	/** 一个字符在字库字模中占据的字节数 **/
	private int glyphStride = 0;
	
	private int spacing = 0;

	private RasterFont()
	{
	}

	private static RasterFont instance = null;

	/**
	 * Only rows below cellSize are ever written, so with a smaller cell the lower rows keep their
	 * initial zeros and draw transparent.
	 */
	private static int[] pixelBuffer = new int[16*16];

	/** 每4个元素对应一个4位像素组合(0~15) */
	private static final int[] baseColors = {
		//0-7
		0x00000000,0x00000000,0x00000000,0x00000000,
		0x00000000,0x00000000,0x00000000,0xff000000,
		//8-15
		0x00000000,0x00000000,0xff000000,0x00000000,
		0x00000000,0x00000000,0xff000000,0xff000000,
		//16-23
		0x00000000,0xff000000,0x00000000,0x00000000,
		0x00000000,0xff000000,0x00000000,0xff000000,
		//24-31
		0x00000000,0xff000000,0xff000000,0x00000000,
		0x00000000,0xff000000,0xff000000,0xff000000,
		//32-39
		0xff000000,0x00000000,0x00000000,0x00000000,
		0xff000000,0x00000000,0x00000000,0xff000000,
		//40-47
		0xff000000,0x00000000,0xff000000,0x00000000,
		0xff000000,0x00000000,0xff000000,0xff000000,
		//48-55
		0xff000000,0xff000000,0x00000000,0x00000000,
		0xff000000,0xff000000,0x00000000,0xff000000,
		//56-63
		0xff000000,0xff000000,0xff000000,0x00000000,
		0xff000000,0xff000000,0xff000000,0xff000000
	};

	/** 同样的像素组合表重复4次, 每行的4个像素组各用一份 */
	private static final int[] shadedColors = {
		//0-63
		0x00000000,0x00000000,0x00000000,0x00000000,
		0x00000000,0x00000000,0x00000000,0xff000000,
		0x00000000,0x00000000,0xff000000,0x00000000,
		0x00000000,0x00000000,0xff000000,0xff000000,
		0x00000000,0xff000000,0x00000000,0x00000000,
		0x00000000,0xff000000,0x00000000,0xff000000,
		0x00000000,0xff000000,0xff000000,0x00000000,
		0x00000000,0xff000000,0xff000000,0xff000000,
		0xff000000,0x00000000,0x00000000,0x00000000,
		0xff000000,0x00000000,0x00000000,0xff000000,
		0xff000000,0x00000000,0xff000000,0x00000000,
		0xff000000,0x00000000,0xff000000,0xff000000,
		0xff000000,0xff000000,0x00000000,0x00000000,
		0xff000000,0xff000000,0x00000000,0xff000000,
		0xff000000,0xff000000,0xff000000,0x00000000,
		0xff000000,0xff000000,0xff000000,0xff000000,

		//64-127
		0x00000000,0x00000000,0x00000000,0x00000000,
		0x00000000,0x00000000,0x00000000,0xff000000,
		0x00000000,0x00000000,0xff000000,0x00000000,
		0x00000000,0x00000000,0xff000000,0xff000000,
		0x00000000,0xff000000,0x00000000,0x00000000,
		0x00000000,0xff000000,0x00000000,0xff000000,
		0x00000000,0xff000000,0xff000000,0x00000000,
		0x00000000,0xff000000,0xff000000,0xff000000,
		0xff000000,0x00000000,0x00000000,0x00000000,
		0xff000000,0x00000000,0x00000000,0xff000000,
		0xff000000,0x00000000,0xff000000,0x00000000,
		0xff000000,0x00000000,0xff000000,0xff000000,
		0xff000000,0xff000000,0x00000000,0x00000000,
		0xff000000,0xff000000,0x00000000,0xff000000,
		0xff000000,0xff000000,0xff000000,0x00000000,
		0xff000000,0xff000000,0xff000000,0xff000000,

		//128-191
		0x00000000,0x00000000,0x00000000,0x00000000,
		0x00000000,0x00000000,0x00000000,0xff000000,
		0x00000000,0x00000000,0xff000000,0x00000000,
		0x00000000,0x00000000,0xff000000,0xff000000,
		0x00000000,0xff000000,0x00000000,0x00000000,
		0x00000000,0xff000000,0x00000000,0xff000000,
		0x00000000,0xff000000,0xff000000,0x00000000,
		0x00000000,0xff000000,0xff000000,0xff000000,
		0xff000000,0x00000000,0x00000000,0x00000000,
		0xff000000,0x00000000,0x00000000,0xff000000,
		0xff000000,0x00000000,0xff000000,0x00000000,
		0xff000000,0x00000000,0xff000000,0xff000000,
		0xff000000,0xff000000,0x00000000,0x00000000,
		0xff000000,0xff000000,0x00000000,0xff000000,
		0xff000000,0xff000000,0xff000000,0x00000000,
		0xff000000,0xff000000,0xff000000,0xff000000,

		//192-255
		0x00000000,0x00000000,0x00000000,0x00000000,
		0x00000000,0x00000000,0x00000000,0xff000000,
		0x00000000,0x00000000,0xff000000,0x00000000,
		0x00000000,0x00000000,0xff000000,0xff000000,
		0x00000000,0xff000000,0x00000000,0x00000000,
		0x00000000,0xff000000,0x00000000,0xff000000,
		0x00000000,0xff000000,0xff000000,0x00000000,
		0x00000000,0xff000000,0xff000000,0xff000000,
		0xff000000,0x00000000,0x00000000,0x00000000,
		0xff000000,0x00000000,0x00000000,0xff000000,
		0xff000000,0x00000000,0xff000000,0x00000000,
		0xff000000,0x00000000,0xff000000,0xff000000,
		0xff000000,0xff000000,0x00000000,0x00000000,
		0xff000000,0xff000000,0x00000000,0xff000000,
		0xff000000,0xff000000,0xff000000,0x00000000,
		0xff000000,0xff000000,0xff000000,0xff000000
	};

	/**
	 * The single palette has 16 colors, one per pixel column or one per glyph row.
	 */
	private static final int[][] palettes = {
		{0xffefe58f,0xffefe58f,0xffefe58f,0xffefe58f,	0xffede38e,0xffebe08b,0xffe8db88,0xffe2d283,			0xffd8c479,0xffccb46e,0xffc3a665,0xffc3a665,			0xffc3a665,0xffc3a665,0xffc3a665,0xffc3a665},
	};

	/**
	 * The first call creates the instance and loads the font. Later calls return the same object
	 * without reading the resource again.
	 */
	public static RasterFont getInstance()
	{
		if(instance == null)
		{
			instance = new RasterFont();
			instance.loadFontData("/uires/_z_12_12.bin");
		}
		return instance;
	}
	
	public final int stringWidth(String s)
	{
		// 光栅字体都是等宽的
		return cellSize * s.length();
	}

	/** 
	 * 从资源文件加载点阵数据，初始化字库 
	 */
	private void loadFontData(String prefix)
	{
		RasterFont self = this;
		final String path = prefix;
		try
		{
			// open the font resource file.
			InputStream is = self.getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			// the first byte is skipped
			dis.readByte();
			// the second byte holds the cell size
			int size = dis.readByte();
			self.charset = dis.readUTF();

			// Two bytes per row times cellSize rows per glyph, for every character in charset. For
			// example, a size of 12 and 100 characters gives 12*100 << 1 = 2400 bytes.
			self.glyphData = new byte[size * self.charset.length() << 1];

			// readFully() keeps reading until every byte of glyphData has been filled.
			dis.readFully(self.glyphData);
			dis.close();
			is.close();

			// These fields are set only after the whole read succeeds. If the read fails, cellSize
			// and glyphStride stay 0, and stringWidth then returns 0.
			self.cellSize = size;
			self.glyphStride = 2 * self.cellSize;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.out.println("加载字库错误：" + path);
		}
	}

	public final void drawColored(Graphics g, String text, int x, int y, int anchor)
	{
		// 光栅字库中, 所有字长度都是等宽的. 所以这里就不需要每个字分别计算了.

		int length = cellSize * text.length();
		final int originX = x;
		final int originY = y;
		// offset[0] and offset[1] shift the whole string from (x, y) according to the anchor,
		// using the total width and the cell height.
		final int[] offset = Util.computeAnchorOffset(length, cellSize, anchor);

		// 先根据给定的颜色, 对基础调色板进行预处理
		// 处理过程中, 同时将RGB颜色填充为ARGB格式.
		int color = (g.getColor() & 0xffffff);
		if(color == 0)
		{
			// 防止颜色为纯黑
			color = 0x010101;
		}
		
		color = color | ((int)(alpha & 0xff) << 24);

		// The entries that start nonzero stay nonzero, because the written color always has alpha
		// in its top byte. Each rewrite therefore recolors the same lit positions.
		if(color != lastColor)
		{
			//将预设的基础调色板按照当前设置变换颜色
			lastColor = color == 0 ? 0x010101 : color;
			for(int i = 0; i < baseColors.length; i++)
			{
				if(baseColors[i] != 0)
				{
					baseColors[i] = lastColor;
				}
			}
		}

		//逐个绘出字符

		x = 0;
		for(int pos = 0; pos < text.length(); pos++)
		{
			char c = text.charAt(pos);

			// A character that is not in charset is drawn with glyph 0 instead of failing.
			int gIndex = charset.indexOf(c);
			if(gIndex == -1)
			{
				gIndex = 0;
			}

			// 计算该字在字模中的基地址
			int base = glyphStride * gIndex;

			// 处理字模中每行
			for(int row = 0; row < cellSize; row++)
			{
				// 取出当前行字节数据并组成完整像素数据
				int lineData;
				// The two bytes form one 16-bit row with the first byte high. For example, bytes
				// 0xA5 and 0x3C give 0xA53C, whose nibbles A, 5, 3 and C select baseColors slices
				// starting at 40, 20, 12 and 48.
				lineData = ((int)glyphData[base + (row << 1)] & 0xff) << 8;
				lineData |= (int)glyphData[base + (row << 1) + 1] & 0xff;

				// Nibble n selects the four entries 4n to 4n+3, which are the pixels for that
				// nibble's four columns, and the four nibbles fill columns 0-3, 4-7, 8-11 and
				// 12-15.
				int idx = (lineData >> 12) & 0xf;

				// 填充像素
				System.arraycopy(baseColors, idx << 2, pixelBuffer, row << 4, 4);
				idx = (lineData >> 8) & 0xf;

				System.arraycopy(baseColors, idx << 2, pixelBuffer, (row << 4) + 4, 4);
				idx = (lineData >> 4) & 0xf;

				System.arraycopy(baseColors, idx << 2, pixelBuffer, (row << 4) + 8, 4);
				idx = lineData & 0xf;

				System.arraycopy(baseColors, idx << 2, pixelBuffer, (row << 4) + 12, 4);
			}
			// The full 16x16 buffer is blitted each time with alpha processing on, so zero entries
			// leave the background visible.
			g.drawRGB(pixelBuffer, 0, 16, x + (offset[0] + originX), offset[1] + originY, 16, 16, true);
			
			// Fixed-width advance: character pos starts pos*cellSize pixels from the anchored
			// origin.
			x += cellSize;
		}
		
	}

	public final void drawPaletted(Graphics g, String text, int x, int y, int anchor)
	{
		// 光栅字库中, 所有字长度都是等宽的. 所以这里就不需要每个字分别计算了.
		final int length = cellSize * text.length();
		final int originX = x;
		final int originY = y;
		// 不使用传入的anchor, 固定锚点为33
		final int[] offset = Util.computeAnchorOffset(length, cellSize, 33);

		x = 0;
		for(int pos = 0; pos < text.length(); pos++)
		{
			char c = text.charAt(pos);

			int gIndex = this.charset.indexOf(c);
			if(gIndex == -1)
			{
				gIndex = 0;
			}

			int gAddr = this.glyphStride * gIndex;

			if(colorizeEnabled)
			{
				// shadedColors holds four copies of the nibble table, one for each column group g
				// = i >> 6. Entry i takes palette color 4g + i%4, so each lit pixel gets the color
				// of its column, 0 to 15. For example, i = 70 is in group 1 at position 2, so it
				// uses color 6.
				for(int i = 0; i < shadedColors.length; i++)
				{
					if(shadedColors[i] != 0)
					{
						shadedColors[i] = palettes[palleteIndex][i % 4 + ((i >> 6) << 2)] & 0xffffff;
						shadedColors[i] |= ((int)(alpha & 0xff) << 24);
					}
				}
				for(int row = 0; row < cellSize; row++)
				{
					int lineData;
					lineData = ((int)glyphData[gAddr + (row << 1)] & 0xff) << 8;
					lineData |= (int)glyphData[gAddr + (row << 1) + 1] & 0xff;

					int idx = lineData >> 12 & 0xf;
					System.arraycopy(shadedColors, idx << 2, pixelBuffer, row << 4, 4);
					idx = lineData >> 8 & 0xf;
					// The second, third and fourth nibbles read from copies at offsets 64, 128 and
					// 192, so each nibble gets the column colors of its group.
					System.arraycopy(shadedColors, 64 + (idx << 2), pixelBuffer, (row << 4) + 4, 4);
					idx = lineData >> 4 & 0xf;
					System.arraycopy(shadedColors, 128 + (idx << 2), pixelBuffer, (row << 4) + 8, 4);
					idx = lineData & 0xf;
					System.arraycopy(shadedColors, 192 + (idx << 2), pixelBuffer, (row << 4) + 12, 4);
				}
			}
			else
			{
				for(int row = 0; row < cellSize; row++)
				{
					// 取出当前行字节数据并组成完整像素数据
					int lineData;
					lineData = ((int)glyphData[gAddr + (row << 1)] & 0xff) << 8;
					lineData |= (int)glyphData[gAddr + (row << 1) + 1] & 0xff;

					int idx = lineData >> 12 & 0xf;
					// 每行使用调色板中对应行的颜色
					int index = row;
					// In this branch every lit entry of the first 64 is set to the palette color
					// for the current row before that row is copied. A cellSize above 16 would
					// therefore run past the 16-entry palette.
					for(int i = 0; i < baseColors.length; i++)
					{
						if(shadedColors[i] != 0)
						{
							shadedColors[i] = palettes[palleteIndex][index] & 0xffffff;
							shadedColors[i] |= ((int)(alpha & 0xff) << 24);
						}
					}
					System.arraycopy(shadedColors, idx << 2, pixelBuffer, row << 4, 4);
					idx = lineData >> 8 & 0xf;
					System.arraycopy(shadedColors, idx << 2, pixelBuffer, (row << 4) + 4, 4);
					idx = lineData >> 4 & 0xf;
					System.arraycopy(shadedColors, idx << 2, pixelBuffer, (row << 4) + 8, 4);
					idx = lineData & 0xf;
					System.arraycopy(shadedColors, idx << 2, pixelBuffer, (row << 4) + 12, 4);
				}
			}
			g.drawRGB(pixelBuffer, 0, 16, x + (offset[0] + originX), offset[1] + originY, 16, 16, true);
			
			x += cellSize;
		}

	}

	/** 设置调色板 (固定使用0号调色板并关闭按列着色) */
	public final void setPalette(int index, boolean useColor)
	{
		// Both arguments are ignored: palette 0 is always chosen, and colorizeEnabled is always
		// cleared, so later drawPaletted calls use per-row coloring.
		if(0 < palettes.length)
		{
			this.palleteIndex = 0;
		}
		else
		{
			System.out.println("Warnning:set invalid palette index to RasterFont:" + 0);
		}
		this.colorizeEnabled = false;
	}

}
