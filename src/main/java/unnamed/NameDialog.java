/*
 * Dialog that caches two text labels (controls 3310 and 3311) and an option list (control 3312) in
 * loadResources. setContent fills the labels, and a type-1 action or zone 18 submits: the selected
 * item and its index are passed to screen 34 with this dialog as owner. Zone 19 calls
 * openScreen(-1), and two bottom-corner hit areas are exposed to the base screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.UiManager;

/**
 * 两个文本标签和一个选项列表的对话框
 */
public final class NameDialog extends ScreenBase {

    private PageLabel[] inputFields;
    private OptionList entryPanel;

    /**
     * The slots stay null until loadResources runs, so setContent must come after it.
     */
    public NameDialog() {
        inputFields = new PageLabel[2];
    }

    /**
     * second goes to slot 1 and first to slot 0, in that order.
     */
    public final void setContent(String title, String second, String first) {
        this.title = title;
        inputFields[1].setText(second);
        inputFields[0].setText(first);
    }

    public final boolean handleMessage(PacketReader client) {
        return false;
    }

    public final void onAction(byte type, Widget widget) {
        if (type == 1) {
            submit();
        }
    }

    /**
     * entryPanel must already be loaded; openScreen(34) is cast to PlayerMenuPage.
     */
    private void submit() {
        String label = entryPanel.getSelectedItem();
        int controlId = entryPanel.getSelectedIndex();
        PlayerMenuPage page = (PlayerMenuPage) UiManager.getInstance().openScreen(34);
        page.setOwner(this);
        page.setTarget(label, controlId);
    }

    /**
     * Both labels are cleared before being cached, and the option list shows three rows.
     */
    public final boolean loadResources() {
        for (int i = 0; i < inputFields.length; ++i) {
            ((PageLabel) findControl(3310 + i)).setText("");
        }

        titleVisible = true;
        enabled2 = false;
        for (int i = 0; i < inputFields.length; ++i) {
            inputFields[i] = (PageLabel) findControl(3310 + i);
        }

        entryPanel = (OptionList) findControl(3312);
        entryPanel.setVisibleRowCount(3);
        return super.loadResources();
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void onSelectionChanged(final int zoneId) {
        if (zoneId == 19) {
            UiManager.getInstance().openScreen(-1);
        } else if (zoneId == 18) {
            submit();
        }
    }

    /**
     * The bottom-left cell: with defaults it is 25 wide and 25 high, ending at the bottom edge.
     */
    protected final boolean isInNormalArea(int x, int y) {
        return Util.pointInRect(x, y, this.left, top + height - GameConfig.cellGap, GameConfig.cellSize,
                GameConfig.cellGap);
    }

    /**
     * Same size as the normal area, aligned to the bottom-right corner instead.
     */
    protected final boolean isInAltArea(int x, int y) {
        return Util.pointInRect(x, y, this.left + width - GameConfig.cellSize,
                top + height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

}
