/*
 * Shows a dialog with a title, wrapped body text and up to two buttons, and can count down toward
 * pressing one of them automatically. open lays out the body text and resizes the dialog to fit
 * it. openWithLabels runs open first, then sets the button captions, the countdown length and
 * which buttons are live. Each onLayout call adds the frame delta to elapsed, refreshes the
 * countdown caption and clicks the chosen button when time runs out. onAction reports successCode
 * or failCode to the listener and removes the screen.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class CountdownDialog extends ScreenBase {
    /**
     * Code sent to the listener for button 801; open replaces the default of 3.
     */
    private byte successCode;
    /**
     * Code sent to the listener for button 802; open replaces the default of 4.
     */
    private byte failCode;
    private ActionListener listener;
    public static Object sharedLock = null;
    /**
     * Whole units left, shown in parentheses after the label; equals (duration - elapsed) >> 8.
     */
    private int remaining;
    private String label;
    private int elapsed;
    /**
     * Countdown length times 256; -1 until openWithLabels sets it, and zero or less switches the
     * countdown off in onLayout.
     */
    private int duration;
    /**
     * 0 makes button 801 carry the countdown caption and fire at expiry; any other value uses 802.
     */
    private int mode;
    /**
     * Only gates the caption rewrite; elapsed still advances and expiry still clicks the button.
     */
    private boolean autoCount = true;
    /**
     * 0 enables only 801, 1 only 802, 2 both; under 3 neither button acts, and a tap outside
     * closes the dialog once the countdown is over.
     */
    private int kind2 = 2;

    public CountdownDialog() {
        this.successCode = (byte) 3;
        this.failCode = (byte) 4;
        this.remaining = 0;
        this.label = "";
        this.elapsed = 0;
        this.duration = -1;
        this.mode = 0;
    }

    /**
     * Example: list height 40, wrapped text 70, font height 16 give max 70 and growth 30, so the
     * dialog grows 30, controls 10169, 801 and 802 move down 30, and shiftY(-15) raises the dialog
     * by half the growth to keep it centered. A list taller than needed gives negative growth and
     * the same steps shrink it.
     */
    public final void open(ActionListener l, String string, String string2, byte b, byte b2) {
        this.successCode = b;
        this.failCode = b2;
        ((TextItem) findControl(10172)).setText(string);
        setFlag(1048576, true);
        ((RichTextList) findControl(803)).clear();
        int w = findControl(803).width;
        int h = findControl(803).height;
        int alignToCharWidth = Util.alignToCharWidth(w);
        RichText create = RichText.create(string2, alignToCharWidth);
        ((RichTextList) findControl(803)).insertItem(create);
        int height = create.getHeight();
        int max = Math.max(height, GameConfig.fontHeight * 2);
        this.height += max - h;
        ((RichTextList) findControl(803)).setPosition(alignToCharWidth, h + (max - h));
        int top = ((RichTextList) findControl(803)).top;
        ((RichTextList) findControl(803)).setBounds((GameConfig.boardWidth - alignToCharWidth) / 2, top, -1, -1);
        ((RichTextList) findControl(803)).updateFont();
        this.listener = l;
        findControl(10169);
        findControl(801);
        findControl(10169).top += max - h;
        findControl(801).top += max - h;
        findControl(802).top += max - h;
        this.shiftY((-(max - h)) / 2);
    }

    public final int getRemaining() {
        return this.remaining;
    }

    public final boolean loadResources() {
        // Control 99999 stays active only while a tutorial guide exists and is unfinished.
        if (GameCanvas.tutorialGuide == null || GameCanvas.tutorialGuide.isFinished()) {
            ((TextItem) findControl(99999)).deactivate();
        }
        return super.loadResources();
    }

    public final void onLayout(int no, int eventCode, int realX, int realY, int diff) {
        // A flagged pointer event carries packed coordinates; once the flags are stripped, a point
        // inside the dialog keeps event 0 and one outside becomes 19.
        if (eventCode == 0 && Util.shareFlagN(realX, realY)) {
            int stripFlags = Util.stripFlags(realX);
            int stripFlags2 = Util.stripFlagsCopy(realY);
            eventCode = ((stripFlags >= this.left && stripFlags <= this.left + this.width
                    && stripFlags2 >= this.top && stripFlags2 <= this.top + this.height) ? 0 : 19);
        }
        if (this.kind2 == 3 && this.elapsed >= this.duration && eventCode == 19) {
            GameCanvas.mapGuide.next();
            UiManager.getInstance().popScreen();
        }
        super.onLayout(no, eventCode, realX, realY, diff);
        // Event 17 acts as a press on button 801.
        if (eventCode == 17) {
            ((TextItem) findControl(801)).notifyClick();
        }
        if (this.duration > 0) {
            if (this.autoCount) {
                // Example: duration 1280 starts remaining at 5; once elapsed reaches 1, n is 1279
                // >> 8 = 4, remaining equals n + 1, and the caption becomes label(4). The caption
                // changes only when the count has dropped by exactly one.
                final int n = this.duration - this.elapsed >> 8;
                if (this.remaining == n + 1 && this.remaining >= 0) {
                    this.remaining = n;
                    this.remaining = Util.clamp(0, this.remaining, this.duration >> 8);
                    TextItem textItem;
                    if (this.mode == 0) {
                        textItem = (TextItem) findControl(801);
                    } else {
                        textItem = (TextItem) findControl(802);
                    }
                    textItem.setText(new StringBuffer().append(this.label).append("(").append(this.remaining).append(")").toString());
                }
            }
            // elapsed advances after the caption update, so the caption reflects the time before
            // this frame's diff.
            this.elapsed += diff;
            if (this.kind2 == 3) {
                return;
            }
            if (this.elapsed >= this.duration) {
                if (this.mode == 0) {
                    ((TextItem) findControl(801)).notifyClick();
                    return;
                }
                ((TextItem) findControl(802)).notifyClick();
            }
        }
    }

    /**
     * Button 801 reports only under kinds 0 and 2, and button 802 only under kinds 1 and 2.
     * Clearing autoCount stops later caption rewrites.
     */
    public final void onAction(byte b, Widget widget) {
        if (widget.getKind() == 801) {
            if (this.kind2 == 0 || this.kind2 == 2) {
                if (this.listener != null) {
                    this.listener.onAction(this.successCode, this);
                }
                this.autoCount = false;
                UiManager.getInstance().removeScreen(this);
                return;
            }
        } else if (widget.getKind() == 802 && (this.kind2 == 1 || this.kind2 == 2)) {
            if (this.listener != null) {
                this.listener.onAction(this.failCode, this);
            }
            this.autoCount = false;
            UiManager.getInstance().removeScreen(this);
        }
    }

    /**
     * Left soft-key hit area: a cellSize by cellGap strip at the dialog's bottom-left corner.
     */
    protected final boolean isInNormalArea(int n, int n2) {
        return Util.pointInRect(n, n2, this.left, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    protected final boolean isInAltArea(int n, int n2) {
        return Util.pointInRect(n, n2, this.left + this.width - GameConfig.cellSize, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    /**
     * n is the countdown in whole units; n of 0 gives duration 0, which onLayout treats as no
     * countdown.
     */
    public final void openWithLabels(ActionListener actionListener, String string, String string2, byte b, byte b2, String string3, String string4, int n, int mode, boolean b3, int kind2) {
        this.open(actionListener, string, string2, b, b2);
        ((TextItem) findControl(801)).setText(string3);
        ((TextItem) findControl(802)).setText(string4);
        ((TextItem) findControl(99999)).setFocused(false);
        this.duration = n << 8;
        this.mode = mode;
        this.elapsed = 0;
        this.autoCount = b3;
        this.label = ((mode == 0) ? string3 : string4);
        this.kind2 = kind2;
        // Mode 1 hides the confirm button and mode 0 hides the cancel button, leaving a single
        // usable choice.
        switch (kind2) {
            case 1: {
                ((TextItem) findControl(801)).deactivate();
                break;
            }
            case 0: {
                ((TextItem) findControl(802)).deactivate();
                break;
            }
        }
        // Starts at n, so the first caption change comes once elapsed passes zero.
        this.remaining = this.duration - this.elapsed >> 8;
    }

    public final void setLabels(String label, String label2) {
        ((TextItem) findControl(801)).setText(label);
        ((TextItem) findControl(802)).setText(label2);
    }

    /**
     * Example: board 240 and n 160 give n2 20 and width 200. With the dialog previously at left
     * 30, the shift is 10: 801 moves 10 left and 802 10 right.
     */
    public final void triggerSoftKey(int n) {
        final int n2 = (GameConfig.boardWidth - n) / 4;
        final int shift = this.left - n2;
        findControl(801).left -= shift;
        findControl(802).left += shift;
        this.left = n2;
        this.width = n + (n2 << 1);
        ((RichTextList) findControl(803)).left = n2 << 1;
        ((RichTextList) findControl(803)).setLeft(n);
    }

    /**
     * Reports successCode without closing the dialog or stopping the countdown.
     */
    public final void finish() {
        if (this.listener != null) {
            this.listener.onAction(this.successCode, this);
        }
    }
}
