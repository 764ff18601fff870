/*
 * Keeps a fixed 57 by 57 ARGB buffer used as a radar. setView clears the buffer and hands it to
 * EntityManager.drawAll, then draw blits it to the Graphics with alpha. Writes that fall outside
 * the buffer are dropped, by a bounds check in setPixel and by clipping in drawPixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PixelCanvas
{
	private int[] pixels;
	private int width;
	private int height;
	private int[] scale3;
	private int[] offset5;

	public PixelCanvas(final int w, final int h)
	{
		this.scale3 = new int[4];
		this.offset5 = new int[4];
		this.width = 57;
		this.height = 57;
		this.pixels = new int[this.width * this.height];
	}

	public final void draw(final Graphics g, final int x, final int y, final int type)
	{
		final int[] rect = Util.computeAnchorOffset(this.width, this.height, 3);
		// Passing true makes drawRGB honour each pixel's alpha, so pixels left at 0 show nothing.
		g.drawRGB(this.pixels, 0, this.width, x + rect[0], 16 + 14 + rect[1], this.width, this.height, true);
	}

	public final void clear(final int x, final int y, final int width, final int height, final int defClr)
	{
		// The arguments are not read, and every pixel is set to 0.
		for (int i = 0; i < this.width; ++i)
		{
			for (int j = 0; j < this.height; ++j)
			{
				this.setPixel(i, j, 0);
			}
		}
	}

	/**
	 * Redraws the radar for the current view: the buffer is cleared and every entity is plotted
	 * at minimap scale, shifted by the map's minimap scroll.
	 */
	public final void setView(final int viewX, final int viewY)
	{
		final GameMap map = GameMap.getInstance();
		// Uses integer division: zoom 4 gives 4, zoom 3 gives 5, and zoom 0 throws
		// ArithmeticException.
		final int cell = 16 / map.zoom;
		this.clear(0, 0, this.width, this.height, 0);
		EntityManager.getInstance().drawAll(this, cell, cell, -map.scrollX, -map.scrollY);
	}

	public final void setPixel(final int x, final int y, final int clr)
	{
		if (x >= 0 && x < this.width && y >= 0 && y < this.height)
		{
			final int index = y * this.width + x;
			this.pixels[index] = clr;
		}
	}

	public final void drawPixels(final int[] pixs, final int x, final int y, final int scanlen, final int height, final int alpha)
	{
		this.scale3[0] = x;
		this.scale3[1] = y;
		this.scale3[2] = scanlen;
		this.scale3[3] = height;
		this.offset5[0] = 0;
		this.offset5[1] = 0;
		this.offset5[2] = this.width;
		this.offset5[3] = this.height;
		final int[] clip = Util.intersectRect(this.scale3, this.offset5);
		int offx = clip[0] - x;
		final int offy = clip[1] - y;
		// Example: x = -3, y = 2 and scanlen 10, with an overlap starting at (0, 2), give source
		// index 3 and destination index 2 * 57 = 114.
		int index = offy * scanlen + offx;
		offx = clip[1] * this.width + clip[0];
		int offy2;
		// With alpha other than 255, each pixel's top byte is replaced by alpha and the key colour
		// 16711935 becomes 0. At 255, pixels are copied unchanged, key colour included.
		if (alpha != 255)
		{
			for (int i = 0; i < clip[3]; ++i)
			{
				for (int j = 0; j < clip[2]; ++j)
				{
					final int clr = pixs[j + index];
					if (clr != 16711935)
					{
						this.pixels[j + offx] = ((alpha & 255) << 24 | (clr & 16777215));
					} else
					{
						this.pixels[j + offx] = 0;
					}
				}
				index += scanlen;
				offx += this.width;
			}
		} else
		{
			for (int i = 0; i < clip[3]; ++i)
			{
				offy2 = 0;
				while (offy2 < clip[2])
				{
					this.pixels[offy2 + offx] = pixs[offy2 + index];
					++offy2;
				}
				index += scanlen;
				offx += this.width;
			}
		}
	}
}
