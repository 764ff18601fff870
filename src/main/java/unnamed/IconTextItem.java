/*
 * Shows either images or a text label, and readFrom configures it from a resource stream. With an
 * image, it draws the primary image at the top-left corner and a secondary image centered over it.
 * The secondary image's frame is frameIndex, or selectedIndex for up to 500 ms after event 18 or
 * 19. Without an image, it draws the label centered. updateFont resizes the widget to fit the
 * label when its flags ask for this.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconTextItem extends Widget
{
	private int imageFrame;
	private boolean hasPadding;
	private boolean fitToText;
	private SpriteImage primaryImage;
	private SpriteImage secondaryImage;
	private int primaryFrame;
	private int secondaryFrame;
	private int selectedIndex;
	private String label;
	private boolean pressPending;
	public int frameIndex;
	private boolean hasImage;
	private int highlightColor2;
	private Stopwatch pressTimer;

	private IconTextItem(String text, int imageIndex, int imageFrame, int secondaryImageIndex, int secondaryFrame)
	{
		// Only the text is kept here, and the widget starts at 40 × 20 until updateFont or
		// readFrom resizes it.
		super(0, 0, 0, -1);
		this.hasPadding = false;
		this.primaryFrame = 0;
		this.secondaryFrame = 0;
		this.selectedIndex = -1;
		this.pressPending = false;
		this.hasImage = false;
		this.highlightColor2 = 0xFFFFFF;
		this.fitToText = false;
		this.pressTimer = new Stopwatch();
		this.hasImage = false;
		this.width = 40;
		this.height = 20;
		this.flags = this.flags;
		this.label = text;
		updateFont();
		this.flags |= 0x40000;
	}

	public final void updateFont()
	{
		super.updateFont();
		if ((this.flags & 0x200000) != 0)
		{
			this.hasPadding = true;
		}
		else
		{
			this.hasPadding = false;
		}
		if ((this.flags & 1) != 0)
		{
			this.fitToText = true;
		}
		else
		{
			this.fitToText = false;
		}
		// Flag 0x200000 takes precedence over bit 1. Example with a text width of 50 and skinWidth
		// 4: padded gives 50 + 8 + 10 = 68, fit-to-text gives 58, and with neither flag the size
		// is left unchanged.
		if (this.hasPadding)
		{
			this.width = (this.font.stringWidth(this.label) + (this.skinWidth << 1) + 10);
			this.height = (this.font.getHeight() + (this.skinHeight << 1));
			return;
		}
		if (this.fitToText)
		{
			this.width = (this.font.stringWidth(this.label) + (this.skinWidth << 1));
			this.height = (this.font.getHeight() + (this.skinHeight << 1));
		}
	}

	public final void setFrame(int frameIndex)
	{
		// Without a secondary image the call is ignored and frameIndex keeps its value.
		if (this.secondaryImage != null)
		{
			this.frameIndex = frameIndex;
		}
	}

	public final void onLayout(int keyCode, int x, int y, int w, int h)
	{
		// Events 18 and 19 start the pressed state when a pressed frame exists, and paint clears
		// that state after 500 ms.
		if ((x == 18) || (x == 19))
		{
			if (this.selectedIndex >= 0)
			{
				this.pressTimer.start();
				this.pressPending = true;
			}
		}
		// Event 17 reports action 7, with this item, to the owner.
		if ((x == 17) &&
				(this.owner != null))
		{
			this.owner.onAction((byte) 7, this);
		}
	}

	public final void paint(Graphics g)
	{
		int left = this.left;
		int top = this.top;
		super.paint(g);
		this.labelX += (this.width >> 1);
		this.labelY += (this.height >> 2);
		boolean skinDrawn = false;
		// Skin types other than 0 and 5 are drawn before the content, behind it; otherwise the
		// skin is drawn afterwards, on top.
		if ((this.skin != null) &&
				(this.skin.type != 0) &&
				(this.skin.type != 5))
		{
			super.drawSkin(g);
			skinDrawn = true;
		}
		int index = frameIndex;
		if (this.pressPending)
		{
			index = this.selectedIndex;
		}
		// The timeout is checked after the index has been chosen, so the pressed frame still shows
		// on the paint that ends it.
		if ((this.pressPending) &&
				(this.selectedIndex >= 0) &&
				(this.pressTimer.getElapsed() > 500L))
		{
			this.pressTimer.start();
			this.pressPending = false;
		}
		if (this.hasImage)
		{
			if (this.primaryImage != null)
			{
				this.primaryImage.drawFrame(g, this.imageFrame, left, top, this.primaryFrame);
			}
			if ((this.secondaryImage != null) &&
					(index != -1))
			{
				// The shift applies to the size difference: a widget width of 40 and an image
				// width of 20 give an offset of 10.
				this.secondaryImage.drawFrame(g, index, left + (this.width - this.secondaryImage.width >> 1), top + (this.height - this.secondaryImage.height >> 1), this.secondaryFrame);
			}
		}
		else
		{
			g.setFont(this.font);
			if (!getActive())
			{
				g.setColor(this.frameColor);
			}
			else
			{
				g.setColor(this.highlightColor2);
			}
			if (this.extra >= 0)
			{
				Util.drawShadowString(g, this.label, left + (this.width - this.font.stringWidth(this.label) >> 1), top + (this.height - this.font.getHeight() >> 1), this.font, this.frameColor, this.extra, 0);
			}
			else
			{
				g.drawString(this.label, left + (this.width - this.font.stringWidth(this.label) >> 1), top + (this.height - this.font.getHeight() >> 1), 0);
			}
		}
		if (!skinDrawn)
		{
			super.drawSkin(g);
		}
	}

	public static Widget readFrom(int id, byte paletteIndex, ResourceReader resourceReader)
	{
		// Fields are read in a fixed order: label, primary file and frame, secondary file and
		// frame, pressed frame, then alignment bits. The data must follow this order.
		IconTextItem item = new IconTextItem("", 0, 0, 0, -1);
		Widget.load(item, id, paletteIndex, resourceReader);
		String text = resourceReader.readString();
		item.label = text;
		item.updateFont();
		String pictureFile = resourceReader.readString();
		SpriteImage primary = null;
		int imageIndex = resourceReader.readInt();
		// An empty string means the entry has no image.
		if (!"".equals(pictureFile))
		{
			primary = SpriteImage.acquire("uires/" + pictureFile);
			// imageFrame is taken from the file when the primary image was loaded.
			if (primary != null)
			{
				item.imageFrame = imageIndex;
			}
		}
		pictureFile = resourceReader.readString();
		SpriteImage secondary = null;
		imageIndex = resourceReader.readInt();
		if (!"".equals(pictureFile))
		{
			secondary = SpriteImage.acquire("uires/" + pictureFile);
		}
		item.primaryImage = primary;
		item.secondaryImage = secondary;
		// The size comes from the primary image, or else from the secondary one. The final
		// updateFont call may replace it with the text size when the size flags are set.
		if (primary != null)
		{
			item.width = primary.width;
			item.height = primary.height;
			item.hasImage = true;
		}
		else
		{
			if (secondary != null)
			{
				item.width = secondary.width;
				item.height = secondary.height;
				item.hasImage = true;
			}
		}
		// This runs after the images are assigned, because setFrame only takes effect when a
		// secondary image exists.
		item.setFrame(imageIndex);

		imageIndex = resourceReader.readInt();
		item.selectedIndex = imageIndex;

		int alignFlags = resourceReader.readInt();
		int alignMode;
		// Bit 1 beats bit 2 for the primary image, and bit 4 beats bit 8 for the secondary. For
		// example, flags 5 give mode 1 to both images, and flags 0 give mode 0.
		if ((alignFlags & 1) != 0)
		{
			alignMode = 1;
		}
		else if ((alignFlags & 2) != 0)
		{
			alignMode = 2;
		}
		else
		{
			alignMode = 0;
		}
		item.primaryFrame = IconTextItem.mapAlignment(alignMode);

		int secondaryMode;
		if ((alignFlags & 4) != 0)
		{
			secondaryMode = 1;
		}
		else if ((alignFlags & 8) != 0)
		{
			secondaryMode = 2;
		}
		else
		{
			secondaryMode = 0;
		}
		item.secondaryFrame = mapAlignment(secondaryMode);
		item.updateFont();
		return item;
	}
}
