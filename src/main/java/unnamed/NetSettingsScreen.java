/*
 * Lets the player cycle network and display options stored in the shared GameCanvas.settings
 * object. loadResources must run before onAction, because settings stays null until it binds that
 * object and fills the option list. onAction saves and leaves when widget kind 5504 fires, and for
 * kind 5508 steps the selected row's setting and then relabels every row.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.SaveOptions;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class NetSettingsScreen extends ScreenBase
{
	/**
	 * Points at the same SaveOptions instance as GameCanvas.settings, so each change made here is
	 * seen elsewhere at once and is what save() writes.
	 */
	private SaveOptions settings;

	public NetSettingsScreen()
	{
		settings = null;
	}

	public boolean loadResources()
	{
		super.loadResources();
		settings = GameCanvas.settings;
		refreshItems();
		return true;
	}

	public void onAction(byte b, Widget w)
	{
		if(w.getKind() == 5504)
		{
			// Saving comes before goBack so the edits are stored before the screen is left.
			SaveManager.getInstance("SK2010JKL").save();
			UiManager.getInstance().goBack();
		} else
		if(w.getKind() == 5508)
		{
			OptionList optionlist = (OptionList)findControl(5508);
			// The row indices here must match the order of row names set in refreshItems.
			switch(optionlist.getSelectedIndex())
			{
			case 0:
				// 1 - x swaps 0 and 1.
				settings.networkMode = (byte)(1 - settings.networkMode);
				break;

			case 1:
				// Doubling gives the cycle 5, 10, 20, then 40 > 20 gives 0, and 0 doubled stays 0,
				// so it becomes 5.
				settings.maxEntities <<= 1;
				if(settings.maxEntities > 20)
				{
					settings.maxEntities = 0;
				} else
				if(settings.maxEntities == 0)
				{
					settings.maxEntities = 5;
				}
				break;

			case 2:
				settings.showOthersEffects = !settings.showOthersEffects;
				break;

			case 3:
				settings.selfHeadVisible = !settings.selfHeadVisible;
				break;

			case 4:
				settings.envAnimation = !settings.envAnimation;
				break;

			case 5:
				settings.chatEnabled = !settings.chatEnabled;
				break;

			case 6:
				settings.translucent = !settings.translucent;
				break;

			case 7:
				settings.radarEnabled = !settings.radarEnabled;
				break;

			case 8:
				// Gives the cycle 10, 30, 50, then 70 > 50 gives 10.
				settings.maxLines += 20;
				if(settings.maxLines > 50)
					settings.maxLines = 10;
				break;

			case 9:
				settings.outlineMode++;
				if(settings.outlineMode > 2)
					settings.outlineMode = 0;
				break;

			case 10:
				// Gives the cycle 1, 2, 4, then 8 > 4 gives 1.
				settings.radarFrequency <<= 1;
				if(settings.radarFrequency > 4)
					settings.radarFrequency = 1;
				break;

			case 11:
				// Gives the cycle 12, 15, 18, 21, then 24 > 21 gives 12, and the new rate is
				// applied to the canvas at once.
				settings.frameRate += 3;
				if(settings.frameRate > 21)
					settings.frameRate = 12;
				GameCanvas.setFrameRate(settings.frameRate);
				break;

			case 12:
				settings.nameVisible = !settings.nameVisible;
				break;
			}
			refreshItems();
		}
	}

	private void refreshItems()
	{
		OptionList optionlist = (OptionList)findControl(5508);
		optionlist.setItems(new String[] {
			"\u8054\u7F51\u65B9\u5F0F", "\u540C\u5C4F\u73A9\u5BB6\u6570", "\u4ED6\u4EBA\u6218\u6597", "\u81EA\u5DF1\u5934\u9876", "\u73AF\u5883\u52A8\u753B", "\u804A\u5929\u5F00\u5173", "\u534A\u900F\u660E", "\u96F7\u8FBE\u5F00\u5173", "\u804A\u5929\u8986\u76D6\u6570", "\u6587\u5B57\u6548\u679C", 
			"\u96F7\u8FBE\u9891\u7387", "\u5E27\u901F(FPS)", "\u4F19\u4F34\u5934\u9876"
		});
		// Each of these starting values is replaced below, so the array mainly fixes the count of
		// 13 labels.
		String as[] = {
			"CMNET(\u63A8\u8350)", "10", "\u5DF2\u5F00\u542F", "\u5DF2\u5F00\u542F", "\u5DF2\u5F00\u542F", "\u5DF2\u5F00\u542F", "\u5DF2\u5F00\u542F", "\u5DF2\u5F00\u542F", "30", "\u4E2D", 
			"\u4F4E", "15", "\u5DF2\u5173\u95ED"
		};
		as[0] = settings.networkMode != 0 ? "CMWAP" : "CMNET(\u63A8\u8350)";
		as[1] = (new StringBuffer()).append("").append(settings.maxEntities).toString();
		as[2] = settings.showOthersEffects ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[3] = settings.selfHeadVisible ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[4] = settings.envAnimation ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[5] = settings.chatEnabled ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[6] = settings.translucent ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[7] = settings.radarEnabled ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		as[8] = (new StringBuffer()).append("").append(settings.maxLines).toString();
		// Chooses one of three labels: one for 0, one for 1 and one for any other value.
		as[9] = (new StringBuffer()).append("").append(settings.outlineMode != 0 ? settings.outlineMode != 1 ? "\u9AD8" : "\u4E2D" : "\u4F4E").toString();
		// The order is the reverse of outlineMode: 4 gets the first label, 2 the second and any
		// other value the third.
		as[10] = (new StringBuffer()).append("").append(settings.radarFrequency != 4 ? settings.radarFrequency != 2 ? "\u9AD8" : "\u4E2D" : "\u4F4E").toString();
		StringBuffer stringbuffer = (new StringBuffer()).append("").append(settings.frameRate);
		String s;
		// Only 12, 15 and 21 get a suffix, so 18 is shown as a bare number.
		switch(settings.frameRate)
		{
		case 12:
			s = "(\u7701\u7535)";
			break;

		case 15:
			s = "(\u63A8\u8350)";
			break;

		case 21:
			s = "(\u6D41\u7545)";
			break;

		default:
			s = "";
			break;
		}
		as[11] = stringbuffer.append(s).toString();
		as[12] = settings.nameVisible ? "\u5DF2\u5F00\u542F" : "\u5DF2\u5173\u95ED";
		optionlist.setLabels(as);
	}
}
