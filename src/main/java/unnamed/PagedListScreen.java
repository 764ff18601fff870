/*
 * Shows one RichText as a centred popup split into pages at most 180 pixels high, with a
 * "page/total" label and four framed controls along its top edge. show or onData hands in the
 * text, and setPages works out the size, page height, page count and control positions. onLayout
 * turns a tap inside the text into the next page and a tap outside into closing. paint clips to
 * one page and shifts the text up by whole pages. A single shared instance exists until
 * releaseMemory clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.UiManager;

//页面列表界面
/**
 *页面列表界面(每页180像素高度)
 */
public final class PagedListScreen extends ScreenBase {

    private static PagedListScreen instance;
    private RichText pages;
    private int pageCount = 0;  //总页数
    private int pageIndex;//当前页索引
    private TextItem pageLabel;//数字文本控件
    private int pageHeight;     //页高度
    private boolean battleMode = false;

    public static Item pendingEvent = null;

    public PagedListScreen() {
        super(0, 0, 0, -1);
    }

    public static PagedListScreen getInstance() {
        if (instance == null) {
            instance = new PagedListScreen();
        }
        return instance;
    }

    /**
     * Tells whether getInstance has built the instance since the last releaseMemory.
     */
    public static boolean isCreated() {
        if (instance != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean loadResources() {
        pageLabel = (TextItem) findControl(501);
        return super.loadResources();
    }

    /**
     * parent is not used.
     */
    public void show(RichText pages, ScreenBase parent /*保留*/) {
        setPages(pages);
        if (UiManager.getInstance().getCurrentScreen() != null
                && UiManager.getInstance().getCurrentScreen().getKind() == 5100) {
            battleMode = true;
        }
    }

    private void setPages(RichText pages) {
        if (UiManager.getInstance().getCurrentScreen() != null
                && UiManager.getInstance().getCurrentScreen().getKind() == 5100) {
            battleMode = true;
        }
        if (pages != null) {
            this.pages = pages;
            width = this.pages.getWidth() + 10;
            height = (this.pages.getHeight() > 180 ? 180 : this.pages.getHeight()); //每页最多180像素高
            // Long text uses a page height rounded down to whole small-font lines, so no line is
            // split across pages. For example, with a 14 px font, 180/14*14 = 168.
            pageHeight = (this.pages.getHeight() < 180 ? this.pages.getHeight() : 180 / GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight());
            height += 10 + GameConfig.smallFont.getHeight();  //前后空10 标题文字高度
            // Rounds up. For example, text 400 px high with pageHeight 168 gives 2 full pages plus
            // 64 px, so 3 pages.
            pageCount = this.pages.getHeight() / pageHeight + (this.pages.getHeight() % pageHeight == 0 ? 0 : 1);
            left = (GameConfig.boardWidth - width) / 2;
            top = (GameConfig.screenWidth - height) / 2;
            //设置翻页控件的位置
            ((FramedPanel) findControl(502)).left = left + 5;
            ((FramedPanel) findControl(502)).top = top + 5;
            ((FramedPanel) findControl(504)).left = left + 5 + findControl(502).width;
            ((FramedPanel) findControl(504)).top = top + 5;
            ((FramedPanel) findControl(503)).left = left + width - 5 - findControl(503).width;
            ((FramedPanel) findControl(503)).top = top + 5;
            ((FramedPanel) findControl(505)).left = left + width - 5 - (findControl(503).width << 1);
            ((FramedPanel) findControl(505)).top = top + 5;
            pageLabel.setText((pageIndex + 1) + "/" + pageCount);
            //居中显示页码
            pageLabel.left = left + (width - GameConfig.smallFont.stringWidth((pageIndex + 1) + "/" + pageCount)) / 2;
            pageLabel.top = top + 4;
        }
    }

    public void onLayout(int flags, int action, int x, int y, final int modifiers) {
        // In battle mode the modifiers are also passed on as a soft key when the current screen is
        // a TreasureScreen.
        if (battleMode) {
            ScreenBase nextScreen = UiManager.getInstance().getCurrentScreen();
            if (nextScreen != null && (nextScreen instanceof TreasureScreen)) {
                ((TreasureScreen) nextScreen).triggerSoftKey(modifiers);
            }
        }
        // A tap inside the popup, down to the bottom of the first page area, becomes action 12
        // (next page). A tap elsewhere becomes 17 (close), and its point is cleared to -1 so the
        // base handler does not act on it. If the decoded x is -1, the action becomes 0.
        if (action == 0 && Util.shareFlagN(x, y)) { //触屏操作
            int pointX = Util.stripFlags(x);
            int pointY = Util.stripFlagsCopy(y);
            int actionCode = 0; //输入代码
            if (pointX != -1) {
                if (pointX > left && pointX < left + width && pointY > top && pointY < top + pageHeight + pageLabel.height/*包含页码*/) { //点击翻页区
                    actionCode = 12;
                } else { //点击空白处
                    actionCode = 17;
                }
            }
            action = actionCode;
            if (actionCode == 17) {
                x = -1;
                y = -1;
            }
        }
        super.onLayout(flags, action, x, y, modifiers);

        switch (action) {
            // 12 moves to the next page and 11 to the previous one, wrapping at each end. For
            // example, with 3 pages, going forward from page 3 shows "1/3" again.
            case 12:
                pageIndex++;
                if (pageIndex >= pageCount) {
                    pageIndex = 0;
                }
                pageLabel.setText((pageIndex + 1) + "/" + pageCount);
                invalidate();
                break;
            case 11:
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                pageLabel.setText((pageIndex + 1) + "/" + pageCount);
                invalidate();
                break;
            // Actions 17, 18 and 19 all close the popup.
            case 17:
            case 18:
            case 19:
                UiManager.getInstance().removeScreen(this);
                break;

        }
    }

    public void onData(Object obj) {
        if (obj instanceof Item) {
            setPages(((Item) obj).tooltip);
        }
    }

    public void paint(Graphics g) {
        if (pages != null) {
            super.paint(g);
            // The clip begins just under the page label and is one page tall. Drawing the text
            // pageIndex*pageHeight higher then makes only the current page's lines visible.
            g.setClip(left + 5, pageLabel.top + pageLabel.height - 3, width, pageHeight);
            pages.draw(g, left + 5, pageLabel.top + pageLabel.height - pageIndex * pageHeight - 3, 15845726, -1);
            // Puts the clip back to the full board so later drawing is not cut to this popup.
            g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        }
    }

    public void onAction(byte actionType, Widget source) {
    }

    public void releaseMemory() {
        super.releaseMemory();
        // Clearing the static instance makes the next getInstance build a new screen.
        instance = null;
    }
}
