/*
 * Shows one wrapped text in list control 1501 and closes itself through the UiManager when one of
 * two buttons is chosen. submitText fills the list and starts the timer. onLayout handles input,
 * with button 10163 (action 18) before the wait and button 10165 (action 19) after it.
 * hitTestButton turns a point into one of those actions.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class TextPanel extends ScreenBase
{
    private Stopwatch timer;
    
    public TextPanel() {
        this.timer = new Stopwatch();
    }
    
    public final boolean loadResources() {
        return super.loadResources();
    }
    
    public final void submitText(String s) {
        // Null text is replaced by a fixed message, so the list always gets an item.
        if (s == null) {
        	s = "字符串为空";
        }
        final RichTextList textList;
        (textList = (RichTextList)this.findControl(1501)).setLeft(textList.getInnerWidth());
        // Wraps to the list width and replaces any earlier content, then starts the timer that
        // onLayout waits on.
        final RichText wrap = RichText.create(s, textList.width);
        textList.clear();
        textList.updateFont();
        textList.insertItem(wrap);
        this.timer.start();
    }
    
    private int hitTestButton(final int n, final int n2) {
        // Only the focused button is tested, and only points strictly inside its bounds count;
        // anything else gives 0.
        if (this.findControl(10163).getFocused()) {
            if (n > this.findControl(10163).left && n2 > this.findControl(10163).top && n < this.findControl(10163).left + this.findControl(10163).width && n2 < this.findControl(10163).top + this.findControl(10163).height) {
                return 18;
            }
        }
        else if (this.findControl(10165).getFocused() && n > this.findControl(10165).left && n2 > this.findControl(10165).top && n < this.findControl(10165).left + this.findControl(10165).width && n2 < this.findControl(10165).top + this.findControl(10165).height) {
            return 19;
        }
        return 0;
    }
    
    @Override
	public final void onLayout(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Once getElapsed reaches 3000, focus moves once from 10163 to 10165. After that, only
        // action 19 or a hit on 19 advances the guide and closes the screen.
        if (this.timer.isStarted() && this.timer.getElapsed() >= 3000) {
            if (this.findControl(10163).getFocused()) {
                this.findControl(10163).setFocused(false);
                this.findControl(10165).setFocused(true);
                this.invalidate();
            }
            if (n2 == 19 || (Util.shareFlagP(n3, n4) && this.hitTestButton(Util.stripFlags(n3), Util.stripFlagsCopy(n4)) == 19)) {
                GameCanvas.levelUpGuide.advance();
            }
            else {
                return;
            }
        }
        else if (n2 != 18 && (n2 != 0 || this.hitTestButton(Util.stripFlags(n3), Util.stripFlagsCopy(n4)) != 18)) {
            return;
        }
        UiManager.getInstance().popScreen();
    }
}
