/*
 * Screen that collects a value in input control 903 and reports it to a listener, optionally
 * showing a running total of that value times a base amount. setup fills in the title, input
 * limits, icon and first total. loadResources blanks the total label and unfocuses the icon, so
 * calling it after setup would undo what setup set. onLayout recomputes the total whenever the
 * field's integer changes. onAction hands the field to the listener with code 5 for control 901 or
 * code 6 for control 902, then removes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.UiManager;

public final class AmountScreen extends ScreenBase {
	private ActionListener listener;
	/**
	 * Static, so every instance shares one value; each setup call overwrites it with price.
	 */
	public static int unitPrice = 0;
	/**
	 * Both stay -1 until setup receives a non-negative baseValIn; onLayout only recomputes the
	 * total while baseValue is not -1.
	 */
	private int baseValue = -1;
	private int multiplier = -1;
	
	public AmountScreen() {
		super(0, 0, 0, -1);
	}
	
    public boolean loadResources() {
		((PageLabel)findControl(10115)).setText("");
		((PageLabel)findControl(10114)).setFocused(false);
		((TextInputField)findControl(903)).width = 104;
		((FramedPanel)findControl(10116)).setFocused(false);
		
        return super.loadResources();
    }
    
    /**
     * A negative baseValIn leaves the total label blank and turns recomputation off. iconID 0, 1
     * and 2 pick the icon frame, and other values leave the panel as loadResources left it. Every
     * value except -1 turns the icon and label 10114 on. Value 1 also loads an image and widens
     * the panel to that image's width.
     */
    public void setup(ActionListener listenerIn, String sValue, int inputModeIn, int maxLenIn, int price, String title, int iconID, int baseValIn) {
        AmountScreen.unitPrice = price;
        
        if(baseValIn >= 0) {
            baseValue = baseValIn;
            // Starting multiplier at 1 makes the label show baseValue itself, e.g. 250 shows 250.
            multiplier = 1;
            ((PageLabel)findControl(10115)).setText(Integer.toString(multiplier * baseValue));
            ((PageLabel)findControl(10115)).updateFont();
        }
        
        ((TextItem)findControl(904)).setText(sValue);
        ((TextInputField)findControl(903)).setInputMode(inputModeIn);
        ((TextInputField)findControl(903)).setMaxLength(maxLenIn);
        listener = listenerIn;
        ((TextItem)findControl(10113)).setText(title);
        
        switch(iconID) {
        case 0:
            ((FramedPanel)findControl(10116)).frameIndex = 1;
            break;
            
        case 1:
            ((FramedPanel)findControl(10116)).image = SpriteImage.loadUncached("uires/_biaoshi30");
    		SpriteImage spr;
    		((FramedPanel)findControl(10116)).width = (spr = ((FramedPanel)findControl(10116)).image).width;
            ((FramedPanel)findControl(10116)).frameIndex = 10;
            break;
            
        case 2:
            ((FramedPanel)findControl(10116)).frameIndex = 0;
            break;
        }
        
        if(iconID != -1) {
            ((FramedPanel)findControl(10116)).setFocused(true);
            ((PageLabel)findControl(10114)).setFocused(true);
        }
    }
	
    public void paint(Graphics gfx) {
        super.paint(gfx);
    }
    
    protected boolean isInNormalArea(int x, int y) {
        // Hit box of cellSize by cellGap at the bottom-left corner; pointInRect includes the
        // edges.
        return Util.pointInRect(x, y, left, top + height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }
    
    protected boolean isInAltArea(int x, int y) {
        // Same size of box at the bottom-right corner, its left edge cellSize inside the right
        // border.
        return Util.pointInRect(x, y, (left + width) - GameConfig.cellSize, top + height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }
	
    public void onLayout(int which, int what, int nowFocus, int arg2, int flags) {
        // Recomputes only when the value changes, so repeated layout passes with the same input do
        // no work.
        if(baseValue != -1 && ((TextInputField)findControl(903)).getIntValue() != multiplier) {
            multiplier = ((TextInputField)findControl(903)).getIntValue();
            ((PageLabel)findControl(10115)).setText(Integer.toString(multiplier * baseValue));
            // After the label text changes, super.onLayout receives event code 16 instead of the
            // original one.
            what = 16;
            ((PageLabel)findControl(10115)).updateFont();
            ((PageLabel)findControl(10115)).mergeBounds(this);
            
            // Treats the product as hundredths: baseValue 250 and multiplier 3 give 750, formatted
            // as 7, then a dot, then twoDigits(50), i.e. 7.50. The result is shown after a fixed
            // prefix in control 10166.
            int money = multiplier * baseValue;
            StringBuffer sb = new StringBuffer();
            sb.append("");
            sb.append(money / 100);
            sb.append(".");          
            String temp = Util.twoDigits(money % 100);            
            sb.append(temp);
            
            ((TextItem)findControl(10166)).setTextAndReset(new StringBuffer().append("共").append(sb.toString()).toString(), 0);
        }

        super.onLayout(which, what, nowFocus, arg2, flags);
    }
	
    public void onAction(byte arg0, Widget arg1) {
        // Confirming in the input field acts like the OK button
        if(arg1.getKind() == 903) {
            // Swapping in the control 901 object lets the check below send code 5 exactly as that
            // control does.
            arg1 = findControl(901);
        }
        
        if(arg1.getKind() == 901) {
            if(listener != null) {
                // The listener is called before removeScreen, so it can still read control 903's
                // value.
                listener.onAction((byte) 5, findControl(903));
            }
            UiManager.getInstance().removeScreen(this);
            return;
        }
        
        if(arg1.getKind() == 902) {
            if(listener != null) {
                listener.onAction((byte) 6, findControl(903));
            }
            UiManager.getInstance().removeScreen(this);
            return;
        }
    }
	
	public void releaseMemory() {
		super.releaseMemory();
		// Clearing the reference means the released screen no longer holds the caller.
		listener = null;
	}
}
