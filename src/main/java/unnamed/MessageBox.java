/*
 * Shows a short auto-closing message popup. setMessage measures the text with the small font, lays
 * it out as RichText inside list control 701 and sizes the box to that text plus its borders. It
 * then centres the box and starts closeTimer. onLayout runs each cycle after that and removes the
 * box from UiManager when the closing condition holds.
 */
package unnamed;

import ixvobex.UiManager;

public final class MessageBox extends ScreenBase {

    private Stopwatch closeTimer;

    public final boolean loadResources() {
        // Set before the superclass load runs, so that load already sees the title as shown.
        this.titleVisible = true;
        return super.loadResources();
    }

    /**
     * Sizes the box to the wrapped message, centres it, and starts the 2 second auto-close timer.
     * Requires control 701 to be a RichTextList.
     */
    public final void setMessage(String s) {
        if (s == null) {
            // A null message is replaced by a fixed placeholder text, so the layout below always
            // has a string to measure.
            s = "字符串为空";
        }

        // Box width is the board width less 40. The text width is capped at 20 less than that,
        // then aligned with Util.alignToCharWidth. Example: board 240 gives box 200, and a
        // 300-pixel message is capped to 180 before alignment.
        this.width = GameConfig.boardWidth - 40;
        RichTextList chatLog = (RichTextList) this.findControl(701);
        int textWidth = GameConfig.smallFont.stringWidth(s);
        int availableWidth = Math.min(textWidth, this.width - 20);
        int alignedWidth = Util.alignToCharWidth(availableWidth);
        // The colour tag prefix makes the message draw in the list's frameColor.
        String prefix = RichText.colorTag(chatLog.frameColor);
        String fullText = prefix + s;
        RichText textLayout = RichText.create(fullText, alignedWidth);
        // Height is the laid-out text height plus two border heights (<< 1). Example: text 30 and
        // border 5 give 40.
        this.height = textLayout.getHeight() + (this.skin.getBorderHeight() << 1);
        BorderFrame skinFrame = this.skin;
        int minHeight;
        if (skinFrame.type == 0) {
            SpriteImage skinImage = null;
            minHeight = skinImage.height;
        } else if (skinFrame.type == 1) {
            SpriteImage plainImage = skinFrame.plainBorder;
            minHeight = plainImage.height;
        } else if (skinFrame.type == 2) {
            // A type 2 skin has a fixed minimum height of 7; unknown types give 0.
            minHeight = 7;
        } else if (skinFrame.type == 3) {
            SpriteImage frameImage = skinFrame.frameBorder;
            minHeight = frameImage.height;
        } else if (skinFrame.type == 5) {
            SpriteImage menuImage = skinFrame.menuBorder;
            minHeight = menuImage.height;
        } else {
            minHeight = 0;
        }

        // The box never gets shorter than the skin's minimum height.
        this.height = Math.max(minHeight, this.height);
        int boxX = (GameConfig.boardWidth - this.width) / 2;
        int boxY = (GameConfig.screenWidth - this.height) / 2;
        this.setBounds(boxX, boxY, -1, -1);
        // Clearing first leaves this message as the only item in the list.
        chatLog.clear();
        chatLog.setPosition(alignedWidth, textLayout.getHeight());
        // The list is centred horizontally on the board and placed just below the box's top
        // border.
        int logX = (GameConfig.boardWidth - chatLog.width) / 2;
        int logY = boxY + this.skin.getBorderHeight();
        chatLog.setBounds(logX, logY, -1, -1);
        chatLog.updateFont();
        chatLog.insertItem(textLayout);
        // The timer starts only after layout, so the 2 second limit counts from when the message
        // is shown.
        this.closeTimer.start();
    }

    public final void onLayout(int eventType, int keyCode, int x, int y, int modifiers) {
        // The superclass handles the event before the close test runs.
        super.onLayout(eventType, keyCode, x, y, modifiers);
        // 点击、按键或显示超过2秒后关闭
        if ((Util.shareFlagP(x, y) && this.containsPoint(x, y))
                || keyCode != 0
                || (this.closeTimer.isStarted() && this.closeTimer.getElapsed() >= 2000)) {
            UiManager.getInstance().removeScreen(this);
        }
    }

    public MessageBox() {
        this.closeTimer = new Stopwatch();
    }
}
