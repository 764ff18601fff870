/*
 * Lists the entries of GameCanvas.options.switches with an on or off label each, and toggles the
 * selected one, updating its label and its 0/1 flag together.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 *  开关功能设定界面<br>
 */
public final class ToggleScreen extends ScreenBase
{
	private OptionList optionList;
	private String[] stateLabels = { "开", "关"};
	
	public ToggleScreen()
	{ 
	}

	public final boolean loadResources()
	{
		optionList = (OptionList)findControl(2506);
		// The item count is read before the labels are cleared, and switches[j] == 1 maps to the
		// first label.
		int i = optionList.getItemCount();
		optionList.clearLabels();
		optionList.sizeToFit();
		for(int j = 0; j < i; j++)
		{
			if(GameCanvas.options.switches[j] == 1)
			{
				optionList.addLabel(stateLabels[0]);
				continue;
			} else
			{
				optionList.addLabel(stateLabels[1]);
			}
		}

		return super.loadResources();
	}

	public final void onAction(byte action, Widget source)
	{
		// Widgets of kind 2507 or 2508 return to the previous screen, and action 1 from any other
		// widget toggles the selection.
		if(source.getKind() != 2507 && source.getKind() != 2508)
		{
			if(action == 1)
			{
				int j = optionList.getSelectedIndex();
				String s = optionList.getLabel(j);
				// The current state is read from the label text, so labels and switches must stay
				// in step.
				if(s.equals(stateLabels[0]))
				{
					optionList.setLabel(stateLabels[1]);
					GameCanvas.options.switches[j] = 0;
					return;
				}
				optionList.setLabel(stateLabels[0]);
				GameCanvas.options.switches[j] = 1;
			}
			return;
		}
		UiManager.getInstance().goBack();
	}

}
