/*
 * Draws a floating health bar for one target element, with a trail that eases down toward the real
 * value. onData fills the value, maximum, name and level text from the element. update moves the
 * displayed value 1/8 of the way toward the real value each call. paint draws the bar image, a red
 * trail, and a black empty part. load must run before paint, because paint draws barImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

public final class HealthBar implements EquipListener
{
	private int value = 1000;
	private int shownValue = -1;
	private int maxValue = 1000;
	public boolean visible = false;
	private boolean hiding = false;
	private static SpriteImage barImage = null;
	private String name = "老村长";
	private String valueText = "60";
	public Element target = null;

	public final void load(Sprite sprite)
	{
		barImage = SpriteImage.loadUncached("hud/ui01_00");
	}

	public final void update()
	{
		if(this.visible)
		{
			// Clamping keeps shownValue between value and maxValue, so the trail only drops. With
			// value 600 and shown 1000, it becomes 75 + 875 = 950.
			this.shownValue = this.value / 8 + this.shownValue * 7 / 8;
			this.shownValue = Util.clamp(this.value, this.shownValue, this.maxValue);

			// A hidden bar stays visible until the trail has caught up with the value.
			if(this.hiding && this.shownValue == this.value)
			{
				this.visible = false;
			}
		}
	}

	public final void onData(Object source)
	{
		this.hiding = false;
		this.visible = true;
		this.target = (Element)source;
		this.value = this.target.getWeight();
		this.maxValue = this.target.getOffsetX();
		this.name = ((Element)this.target).label;
		this.valueText = String.valueOf(this.target.getOffsetY());
	}

	public final void paint(Graphics g)
	{
		if(this.visible)
		{
			g.translate(92, 20);
			barImage.drawRegion(g, 0, 0, barImage.width, barImage.height, 0, 0, 0, 0);
			GameCanvas.numberFont.drawText(g, this.valueText, 8, 5, 3);
			g.setColor(16711680);
			// Red fills from the value mark to the end of the 46-pixel bar, and then black covers
			// from the shown mark. With max 1000, value 500 and shown 750, red stays visible
			// between x = 40 and x = 51.
			int barLength = this.value * 46 / this.maxValue;
			g.fillRect(barLength + 17, 4, 46 - barLength, 4);
			g.setColor(0);
			barLength = this.shownValue * 46 / this.maxValue;
			g.fillRect(barLength + 17, 4, 46 - barLength, 4);
			Util.drawOutlinedString(g, this.name, 0, 0, GameConfig.smallFont, 16777215, 0, 36);
			g.translate(-92, -20);

			if(this.target != null)
			{
				this.target.drawHistory(g, 105, 35);
			}
		}
	}

	public final void hide()
	{
		this.hiding = true;
		this.target = null;
	}

	public final void show()
	{
		this.hiding = false;
	}

	public final void snapToValue()
	{
		this.shownValue = this.value;
	}
}
