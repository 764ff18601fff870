/*
 * Keeps an ordered Vector of widgets of varying height inside a clipped viewport, mirrors each
 * addition and removal into the owning screen's controls, and tracks a selected index, the first
 * visible index and a scroll bar. A block of widgets can be inserted after an anchor item and
 * removed later: scrollOffset marks where the block starts, selectedItems holds it and
 * partialOffset holds its extra height. adjustedIndex and paint use these to place the selection.
 * Up and down input wraps around the ends, a tap selects the row under the pointer, and each
 * change of selection is reported to the owner through setSelected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable item list.
 * Manages a vector of widgets for scrolling display.
 */
public final class ScrollableItemList {
    private Vector items;
    private ScrollArrows scrollbar;
    private int width;
    private int height;
    private int itemHeight;
    /**
     * Sum of all item heights, kept in step by every add and remove.
     */
    private int totalHeight;
    private int selectedIndex;
    /**
     * Index of the topmost drawn item, recomputed by recalcScroll.
     */
    private int firstVisible;
    /**
     * Index of the first widget of the last inserted block, or 0 when there is none; set by
     * insertItems or setScrollOffset.
     */
    private int scrollOffset;
    /**
     * The last block passed to insertItems, used by adjustedIndex and getItemCount.
     */
    private Widget[] selectedItems;
    private ScreenBase owner;
    private int left;
    private int top;
    /**
     * Extra pixel height of the inserted block that still shifts the view: insertItems adds to it,
     * trimScrolled takes one row per step, and it is reset to 0 on wrap.
     */
    private int partialOffset;
    private boolean visible;
    private int clipWidth;
    private int clipHeight;
    /**
     * Negative shift applied in paint so the selected item stays inside the clip.
     */
    private int clipOffset;

    public ScrollableItemList(int w, int h, ScreenBase screen, int x, int y) {
        this.items = new Vector();
        // Default row height, used only to map a tap to a row.
        this.itemHeight = 24;
        this.totalHeight = 0;
        this.partialOffset = 0;
        this.visible = true;
        this.width = w;
        this.height = h;
        this.scrollbar = new ScrollArrows(this.width, this.height, 2, 0, 0);
        this.owner = screen;
        this.left = x;
        this.top = y;
        this.clipWidth = this.width;
        this.clipHeight = this.height;
    }

    public final void addItem(Widget widget, int index) {
        this.owner.insertControl(index, widget);
        this.items.addElement(widget);
        this.totalHeight += widget.height;
        this.updateCursor();
        // The first widget added also becomes the owner's selected control.
        if (this.items.size() == 1) {
            this.owner.setSelected(widget.getKind());
        }
    }

    public final int count() {
        return this.items.size();
    }

    public final void insertItems(Widget[] insertedItems, int afterIndex) {
        this.partialOffset = 0;
        this.selectedItems = insertedItems;
        // The kind is read before insertion, while afterIndex still names the anchor item.
        int prevKind = this.getItem(afterIndex).getKind();
        for (int i = 0; i < insertedItems.length; i++) {
            // Appends when the slot would be past the end and otherwise inserts just after the
            // previous new widget, so the block keeps its order, e.g. afterIndex 2 puts three
            // widgets at 3, 4 and 5.
            if (afterIndex + i == this.items.size() - 1) {
                this.items.addElement(insertedItems[i]);
            } else {
                this.items.insertElementAt(insertedItems[i], afterIndex + 1 + i);
            }
            if (i == 0) {
                // Each owner control is inserted using the kind of the widget before it, which is
                // the anchor for the first one.
                this.owner.insertControl(prevKind, insertedItems[i]);
            } else {
                this.owner.insertControl(insertedItems[i - 1].getKind(), insertedItems[i]);
            }
            this.totalHeight += insertedItems[i].height;
            this.partialOffset += insertedItems[i].height;
        }
        // The selection stays on the anchor, and scrollOffset records where the block starts.
        this.scrollOffset = afterIndex + 1;
        this.selectedIndex = afterIndex;
        this.recalcScroll();
        this.updateCursor();
    }

    private void recalcScroll() {
        if (this.items.size() == 0) {
            this.firstVisible = 0;
            return;
        }
        // Scrolls just far enough for the selected item's bottom to fit in clipHeight, counting in
        // rows of item 0's height and rounding up, e.g. rows of 24, clipHeight 100 and
        // selectedIndex 5 give a bottom of 144 and an excess of 44, and 44 / 24 = 1 remainder 20,
        // so firstVisible is 2.
        int cursor = this.sumHeight(0, this.selectedIndex + 1);
        int visibleH = this.clipHeight;
        if (cursor >= visibleH) {
            this.firstVisible = (cursor - visibleH)
                / ((Widget) this.items.elementAt(0)).height;
            this.firstVisible += (cursor - visibleH)
                % ((Widget) this.items.elementAt(0)).height == 0 ? 0 : 1;
        } else {
            this.firstVisible = 0;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int adjustedIndex() {
        // Maps the selection to its index as if the block were absent: before the block it is
        // unchanged, inside it the anchor scrollOffset - 1, after it minus the block length, e.g.
        // scrollOffset 3 and a block of 2 map 4 to 2 and 6 to 4. Requires selectedItems to be set
        // whenever scrollOffset is non-zero.
        if (this.selectedIndex == 0 || this.scrollOffset == 0
            || this.selectedIndex < this.scrollOffset) {
            return this.selectedIndex;
        }
        if (this.selectedIndex >= this.scrollOffset
            && this.selectedIndex < this.scrollOffset + this.selectedItems.length) {
            return this.selectedIndex
                - (this.selectedIndex - this.scrollOffset) - 1;
        }
        if (this.selectedIndex >= this.scrollOffset + this.selectedItems.length) {
            return this.selectedIndex - this.selectedItems.length;
        }
        return this.selectedIndex;
    }

    public final Widget getSelectedItem() {
        return this.getItem(this.selectedIndex);
    }

    public final void notifyOwner(int code) {
        this.owner.setSelected(code);
    }

    private void removeItem(int index) {
        // Removes the item without fixing the selection; callers adjust selectedIndex afterwards.
        Widget item = this.getItem(index);
        this.items.removeElementAt(index);
        this.totalHeight -= item.height;
        this.owner.hideControl(item);
    }

    public final void deleteItem(int index) {
        this.removeItem(index);
        // The selection moves through adjustedIndex and is capped at the last item; an emptied
        // list leaves -1, which recalcScroll, updateCursor and notifyFocusItem each guard against.
        this.selectedIndex = this.adjustedIndex();
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }
        this.recalcScroll();
        this.updateCursor();
        this.notifyFocusItem();
    }

    public final void removeItems(Widget[] itemsToRemove) {
        // Removing the same array that was last inserted drops its extra offset.
        if (itemsToRemove == this.selectedItems) {
            this.partialOffset = 0;
        }
        for (int i = 0; i < itemsToRemove.length; i++) {
            Widget item = itemsToRemove[i];
            int found = -1;
            // Matches by identity, searching from the end; widgets not in the list are skipped.
            for (int j = this.items.size() - 1; j >= 0; j--) {
                Widget candidate = (Widget) this.items.elementAt(j);
                if (candidate == item) {
                    found = j;
                    break;
                }
            }
            if (found >= 0) {
                this.removeItem(found);
            }
        }
        // Same mapping as deleteItem, but the result is also kept at 0 or above.
        this.selectedIndex = this.adjustedIndex();
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        this.recalcScroll();
        this.updateCursor();
        this.notifyFocusItem();
    }

    public final void clear() {
        int i = 0;
        // i stays 0: each removeItem shifts the rest down, so index 0 is removed until the list is
        // empty.
        while (i < this.items.size()) {
            this.removeItem(i);
        }
        this.resetSelection();
    }

    private void updateCursor() {
        if (this.items.size() == 0) return;
        // Passes the scroll bar the total and viewport heights, then the selected item's height
        // and firstVisible; selectedIndex must be valid when the list is not empty.
        this.scrollbar.onPointerPressed(this.totalHeight, this.clipHeight);
        Widget selected = (Widget) this.items.elementAt(this.selectedIndex);
        int totalH = selected.height;
        this.scrollbar.onPointerReleased(totalH, this.firstVisible);
    }

    public final Widget getItem(int index) {
        return (Widget) this.items.elementAt(index);
    }

    public final boolean handleInput(int type, int action, int x, int y) {
        boolean handled = false;
        // A pointer event inside the viewport becomes an action: a hit on an arrow becomes 13 or
        // 14, and any other hit becomes 17.
        if (Util.shareFlagP(x, y)
            && Util.rectsIntersect(Util.stripFlags(x), Util.stripFlagsCopy(y),
            0, 0, this.left, this.top, this.clipWidth, this.clipHeight)) {
            if (this.scrollbar != null && this.scrollbar.hitTestUp(x, y)) {
                action = 13;
            } else if (this.scrollbar != null && this.scrollbar.hitTestDown(x, y)) {
                action = 14;
            } else {
                // Takes the row from the fixed itemHeight, e.g. top 40, y 100 and firstVisible 3
                // give 60 / 24 = 2, so index 5, then clamped to the list.
                this.selectedIndex = (Util.stripFlagsCopy(y) - this.top)
                    / this.itemHeight + this.firstVisible;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex >= this.items.size()) {
                    this.selectedIndex = this.items.size() - 1;
                }
                action = 17;
            }
        }
        switch (action) {
            case 13:
                this.trimScrolled();
                int n = this.items.size();
                if (n != 0) {
                    // Action 13 moves up, wrapping from 0 to the last item and dropping the
                    // inserted-block offset.
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = n - 1;
                        this.partialOffset = 0;
                    }
                    this.recalcScroll();
                    if (this.firstVisible < 0) this.firstVisible = 0;
                    this.notifyFocusItem();
                    this.updateCursor();
                }
                handled = true;
                break;
            case 14:
                this.trimScrolled();
                n = this.items.size();
                if (n != 0) {
                    // Action 14 moves down; stepping past the end wraps to 0 through
                    // resetSelection.
                    this.selectedIndex++;
                    if (this.selectedIndex == n) {
                        this.partialOffset = 0;
                        this.resetSelection();
                    }
                    this.recalcScroll();
                    this.notifyFocusItem();
                    this.updateCursor();
                }
                handled = true;
                break;
            case 17:
                if (this.selectedIndex >= 0
                    && this.selectedIndex < this.items.size()) {
                    // A tap is forwarded to the widget that was hit, with action 17.
                    this.getItem(this.selectedIndex).onLayout(type, action, x, y, 0);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private void trimScrolled() {
        // Each step uses up one row (item 0's height) of the block offset and never goes below 0,
        // e.g. 50 with rows of 24 becomes 26, then 2, then 0.
        if (this.partialOffset > 0) {
            this.partialOffset -= ((Widget) this.items.elementAt(0)).height;
        }
        if (this.partialOffset < 0) {
            this.partialOffset = 0;
        }
    }

    private void notifyFocusItem() {
        if (this.selectedIndex >= 0
            && this.selectedIndex < this.items.size()) {
            Widget item = this.getItem(this.selectedIndex);
            this.owner.setSelected(item.getKind());
        }
    }

    private int sumHeight(int from, int to) {
        int sum = 0;
        // Sums heights from the first index inclusive to the last exclusive.
        for (int i = from; i < to; i++) {
            sum += ((Widget) this.items.elementAt(i)).height;
        }
        return sum;
    }

    private void resetSelection() {
        this.selectedIndex = 0;
        this.firstVisible = 0;
    }

    public final void setScrollOffset(int offset) {
        this.scrollOffset = offset;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final int getItemCount() {
        // Length of the last inserted block, not the total item count, which count() gives.
        return this.selectedItems != null ? this.selectedItems.length : 0;
    }

    public final void setVisible(boolean flag) {
        this.visible = flag;
    }

    public final void paint(Graphics g) {
        if (!this.visible) return;
        int count = this.items.size();
        if (count <= 0) return;
        int itemX = this.left;
        int itemY = this.top;
        int arrowH = this.scrollbar != null ? this.scrollbar.getArrowHeight() : 0;
        int yOff = 0;
        int clipY = itemY + arrowH;
        int clipH = this.clipHeight;
        g.setClip(itemX, clipY, this.clipWidth, clipH);
        g.setColor(0xff00ff);
        // Pixel distance from the top of the view to the selected item.
        int scrolledUp = this.sumHeight(this.firstVisible, this.selectedIndex);
        Widget first = (Widget) this.items.elementAt(this.selectedIndex);
        // If the selected item plus the block offset would pass the bottom of the clip, everything
        // shifts up by the overflow, e.g. clipH 100, scrolledUp 72, offset 20 and height 24 give
        // 116 and a clipOffset of -16.
        if (scrolledUp + this.partialOffset + first.height > clipH) {
            this.clipOffset = clipH - (scrolledUp + first.height + this.partialOffset);
        } else {
            this.clipOffset = 0;
        }
        int vIdx = this.firstVisible;
        int arrowOffset = this.clipOffset;
        // Draws from firstVisible until the shifted rows fill the clip or the items run out,
        // moving each widget to its row before painting it.
        while (yOff < clipH - arrowOffset && vIdx < this.items.size()) {
            Widget item = (Widget) this.items.elementAt(vIdx);
            int itemDrawY = clipY + yOff + arrowOffset;
            item.setBounds(itemX, itemDrawY, -1, -1);
            item.paint(g);
            yOff += item.height;
            vIdx++;
        }
        // The clip is widened before the scroll bar is drawn, so the bar can sit outside the list
        // area.
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        this.scrollbar.paint(g, this.left, this.top);
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
