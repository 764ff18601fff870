/*
 * Shows an exit screen made of two framed panels that scroll together in 10-pixel steps. A footer
 * prompt is drawn over the base screen's paint. loadResources must run before any selection event,
 * because it fetches both panels and places them. onLayout turns a qualifying touch into action
 * 19, and onSelectionChanged answers action 19 by calling openScreen(-1).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.UiManager;

public final class ExitScreen extends ScreenBase
{
	private FramedPanel primaryBar = null;
	private FramedPanel secondaryBar = null;

	public ExitScreen()
	{
		super(0, 0, 0, -1);
	}

	/**
	 * Both panels are looked up by control id and must exist, or the top assignments throw. They
	 * start 272 pixels apart (31 and -241), and the scrolling keeps that gap.
	 */
	public final boolean loadResources()
	{
		this.primaryBar = (FramedPanel)this.findControl(10100);
		this.secondaryBar = (FramedPanel)this.findControl(10099);
		this.primaryBar.top = 31;
		this.secondaryBar.top = -241;
		this.titleBgEnabled = false;
		this.hasSideBars = false;
		return super.loadResources();
	}

	public final void onLayout(int type, int x, int y, int mask, int param)
	{
		// Only applies when x is 0 and the Util flag check on y and mask passes; every other call
		// reaches the base class unchanged.
		if(x == 0 && Util.shareFlagN(y, mask))
		{
			int screenX = Util.stripFlags(y);
			int screenY = Util.stripFlagsCopy(mask);
			int action;

			// Any point inside the area rewrites x to 19, except when screenY is exactly half of
			// screenWidth; out-of-range points rewrite it to 0.
			if(screenX >= 0 && screenY >= 0 && screenX < GameConfig.boardWidth && screenY < GameConfig.screenWidth)
			{
				if(screenY > GameConfig.screenWidth >> 1)
				{
					action = 19;
				}
				else if(screenY < GameConfig.screenWidth >> 1)
				{
					action = 19;
				}
				else
				{
					action = 0;
				}
			}
			else
			{
				action = 0;
			}

			x = action;

			// For action 19, the coordinates are replaced with -1 before the call is forwarded.
			if(action == 19)
			{
				y = -1;
				mask = -1;
			}
		}

		super.onLayout(type, x, y, mask, param);
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		Util.drawShadowString(g, "按右键退出", GameConfig.boardWidth >> 1, GameConfig.screenWidth - 10, GameConfig.smallFont, 16711680, 16777215, 33);
	}

	public final void onSelectionChanged(int slotId)
	{
		switch(slotId)
		{
			case 13:
				// Slot 13 moves both panels down 10. From -241 the secondary panel reaches -11
				// after 23 presses, the 24th takes it to -1, and then the -10 guard stops it.
				if(this.secondaryBar.top > -10)
				{
					return;
				}

				this.primaryBar.top = 10 + this.primaryBar.top;
				this.secondaryBar.top += 10;
				return;
			case 14:
				// Slot 14 moves both panels up, but never while primaryBar.top is below 32, so the
				// starting position of 31 cannot scroll up.
				if(this.primaryBar.top < 32)
				{
					return;
				}

				this.primaryBar.top -= 10;
				this.secondaryBar.top -= 10;
				return;
			case 18:
			default:
				return;
			case 19:
				UiManager.getInstance().openScreen(-1);
				break;
		}
	}

	public final void onAction(byte action, Widget widget)
	{
	}

	public final void releaseMemory()
	{
		super.releaseMemory();
	}
}
