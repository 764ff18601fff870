/*
 * Shows a scrolling list of RichText entries in a skinned Widget, inserting the newest entry at
 * index 0 and dropping the last one once there are more than 30. Two scrolling models share the
 * data. In cycle mode (mode 1), selectedIndex and scrollOffset move entry by entry. In other modes
 * the content slides through dragOffset, which scrollBy clamps between viewHeight - totalHeight
 * and 0. totalHeight is kept equal to the sum of entry heights, and both models and the optional
 * ScrollArrows header, refreshed by syncHeader, depend on it. getSpacing turns pointer input into
 * codes 13 (up), 14 (down) and 17 (confirm); onLayout acts on those directions and reports to the
 * owner; update steps the content on a Stopwatch.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichTextList extends Widget {
    public Vector items;
    private int maxItems;
    /**
     * Index of the highlighted entry in cycle mode; also the entry getSelectedItem returns.
     */
    private int selectedIndex;
    /**
     * Pixel shift of the content, 0 at the top and negative when scrolled down; paint adds it to
     * each entry's y.
     */
    private int dragOffset;
    /**
     * Cycle-mode scroll position in pixels, subtracted when painting and kept between 0 and
     * totalHeight - viewHeight.
     */
    private int scrollOffset;
    /**
     * Sum of all entry heights, adjusted on every insert and removal.
     */
    private int totalHeight;
    private int innerWidth;   // width minus borders
    private int viewHeight;   // height minus borders and header
    /**
     * True when flag 4 is clear; changes update timing, key handling and onLayout.
     */
    private boolean autoRemove;
    private boolean hasHeader;
    private ScrollArrows header;
    private Stopwatch timer;
    /**
     * Milliseconds between update steps: 3000 by default, 1000 once an entry is inserted with
     * autoRemove set.
     */
    private int interval;
    private int mode;  // 0 = scroll, 1 = cycle through
    private int hoverIndex;
    /**
     * Pixels per scroll step; starts at the font height and becomes 5 with autoRemove.
     */
    private int scrollStep;

    public RichTextList(int x, int y, int width, int defaultHeight) {
        super(x, y, width, -1);
        selectedIndex = 0;
        scrollOffset = 0;
        dragOffset = 0;
        scrollStep = font.getHeight();
        timer = new Stopwatch();
        interval = 3000;
        mode = 0;
        hoverIndex = -1;
        // Initial capacity matches the 30-entry cap in maxItems.
        items = new Vector(30);
        maxItems = 30;
        updateFont();
        flags |= 0x40000;
    }

    // Recomputes the inner size, the header and the scrolling behaviour.
    public final void updateFont() {
        super.updateFont();

        // Example: width 100 and skinWidth 4 give 92, or 94 with a type 3 skin.
        innerWidth = width - (skinWidth << 1);
        if (skin != null && skin.type == 3) {
            innerWidth += 2;
        }
        viewHeight = height - (skinHeight << 1);
        // With flag 0x10000 a header is built, and two arrow heights come off viewHeight: height
        // 100, skinHeight 4 and arrow height 10 leave 72.
        if ((flags & 0x10000) != 0) {
            hasHeader = true;
            header = null;
            header = new ScrollArrows(width, height, 2, skinWidth, skinHeight);
            viewHeight -= header.getArrowHeight() << 1;
        } else {
            hasHeader = false;
        }

        if ((flags & 4) != 0) {
            autoRemove = false;
        } else {
            autoRemove = true;
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Turns pointer input into a code: 13 or 14 for header arrows and selection moves, 17 for a
     * second tap on the selected entry, 0 otherwise.
     */
    public final int getSpacing(int x, int y, int lastX, int lastY) {
        if (header != null) {
            if (Util.shareFlagP(x, y)) {
                if (header.hitTestUp(x, y)) return 13;
                if (header.hitTestDown(x, y)) return 14;
            }
        }

        if (containsPoint(x, y)) {
            int yInView = Util.stripFlagsCopy(y);
            int prevYInView = Util.stripFlagsCopy(lastY);

            // hover
            if (Util.shareFlagN(x, y)) {
                int yRel = yInView + scrollOffset - (top + skinHeight);
                // indexAtOffset counts entries from 1, hence the -1.
                hoverIndex = indexAtOffset(0, yRel) - 1;
                if (hoverIndex >= items.size()) {
                    hoverIndex = -1;
                }
            }

            // drag → scroll
            if (Util.shareFlagO(x, y)) {
                hoverIndex = -1;
                if (mode == 1) {  // cycle mode
                    // No drag when the content fits in the view.
                    if (totalHeight - viewHeight < 0) return 0;
                    // Cycle mode moves scrollOffset with the pointer delta, clamped to the
                    // scrollable range, then updates the header.
                    scrollOffset += yInView - prevYInView;
                    if (scrollOffset < 0) scrollOffset = 0;
                    if (scrollOffset >= totalHeight - viewHeight) scrollOffset = totalHeight - viewHeight;
                    if (hasHeader) header.onPointerReleased(1, scrollOffset);
                } else {
                    // Other modes invert the delta: a pointer move of +10 lowers dragOffset by 10.
                    scrollBy(-(yInView - prevYInView));
                }
            }
            // click → select
            else if (Util.shareFlagP(x, y)) {
                hoverIndex = -1;
                if (Util.shareFlagO(x, y)) return 0;
                int index = indexAtOffset(0, yInView - top - skinHeight + scrollOffset) - 1;
                if (index == selectedIndex) {
                    return 17;  // tap confirm
                }
                // The index is stored one step off and a direction code is returned, so the step
                // onLayout takes for that code lands on the tapped entry (advanceSelection adds
                // one in cycle mode). Tapping entry 4 stores 3 and returns 14. Tapping above the
                // list stores 1 and returns 13. Tapping below it stores the last index and returns
                // 14, which advanceSelection clamps back.
                selectedIndex = index;
                if (selectedIndex < 0) {
                    selectedIndex = 1;
                    return 13;  // scroll up
                }
                if (selectedIndex >= items.size()) {
                    selectedIndex = items.size() - 1;
                    return 14;  // scroll down
                }
                // selection changed → handled like scrolling down
                selectedIndex--;
                return 14;
            }
        }
        return 0;
    }

    public final void selectAtY(int clickY) {
        if (items.size() < 0) return;
        int yRel = clickY - (top + skinHeight);
        // Points at or below viewHeight inside the frame leave the selection unchanged; others
        // select the entry there, clamped to the list.
        if (yRel < viewHeight) {
            selectedIndex = indexAtOffset(0, scrollOffset + yRel) - 1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
                return;
            }
            if (selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }
        }
    }

    // auto-scrolling logic
    public final boolean update() {
        if (timer.isStarted() && timer.getElapsed() >= interval) {
            dragOffset -= scrollStep;
            timer.start();
            if (items.size() > 0) {
                RichText item = (RichText) items.elementAt(0);
                // A tall entry stays until its bottom has passed the view: height 50, viewHeight
                // 30 and step 5 reset after dragOffset reaches -25.
                if (item.getHeight() > height) {
                    if (-dragOffset + viewHeight > item.getHeight()) {
                        dragOffset = 0;
                        if (!autoRemove) {
                            items.removeElement(item);
                            totalHeight -= item.getHeight();
                        }
                    }
                } else {
                    // An entry no taller than the widget is dealt with after a single step.
                    dragOffset = 0;
                    if (!autoRemove) {
                        items.removeElement(item);
                        totalHeight -= item.getHeight();
                    }
                }
            } else {
                dragOffset = 0;
                timer.reset();
            }
        }
        // Reports whether any entries remain.
        if (items.size() > 0) {
            return true;
        }
        if (!autoRemove) {
            dragOffset = 0;
            timer.reset();
        }
        return false;
    }

    public final void clear() {
        for (int i = 0; i < items.size(); i++) {
            items.elementAt(i);
        }
        // Totals are reset along with the entries so totalHeight stays equal to the sum of
        // heights.
        totalHeight = 0;
        dragOffset = 0;
        items.removeAllElements();
    }

    public final RichText addWrappedItem(String text) {
        try {
            if (innerWidth <= 0) return null;
            // The text width is rounded by Util.alignToCharWidth, and the widget width is set to
            // that value while innerWidth keeps its old value; returns null when there is no room
            // or layout throws.
            int alignedWidth = Util.alignToCharWidth(innerWidth - 4);
            RichText layout = RichText.create(text, alignedWidth);
            width = alignedWidth;
            insertItem(layout);
            return layout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final RichText addItem(String text) {
        try {
            if (innerWidth <= 0) return null;
            // Wraps to innerWidth minus a 4-pixel margin, matching the 2-pixel indent used in
            // paint.
            RichText layout = RichText.create(text, innerWidth - 4);
            insertItem(layout);
            return layout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void insertItem(RichText item) {
        items.insertElementAt(item, 0);
        // The timer starts on the first insert in mode 2 or with autoRemove, and keeps running
        // afterwards.
        if ((mode == 2 || autoRemove) && !timer.isStarted()) {
            timer.start();
        }
        if (autoRemove) {
            scrollStep = 5;
            interval = 1000;
        }
        // The 31st entry pushes out the one at the end, and its height is subtracted before the
        // new height is added.
        if (items.size() > maxItems) {
            RichText last = (RichText) items.lastElement();
            items.removeElement(last);
            totalHeight -= last.getHeight();
        }
        totalHeight += item.getHeight();
        if (mode == 1) {
            advanceSelection();
        }
        // With flag 8 the widget grows to show every entry, with the skin border on both sides.
        if ((flags & 8) != 0) {
            viewHeight = totalHeight;
            height = viewHeight + (skinHeight << 1);
        }
        syncHeader();
    }

    public final void setPosition(int x, int y) {
        // The arguments are the new width and height; left and top are not changed.
        width = x;
        innerWidth = x - (skinWidth << 1);
        height = y;
        viewHeight = y - (skinHeight << 1);
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    public final void resetScroll() {
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public final void focusChanged(boolean focused) {
        resetScroll();
        super.focusChanged(focused);
    }

    public final int getInnerWidth() {
        return innerWidth;
    }

    /**
     * Sums heights over indices from inclusive to exclusive.
     */
    private int sumHeights(int from, int to) {
        int total = 0;
        for (int i = from; i < to; i++) {
            RichText item = (RichText) items.elementAt(i);
            total += item.getHeight();
        }
        return total;
    }

    /**
     * Moves down one step: a scrollStep slide outside cycle mode, the next entry in cycle mode.
     */
    private void advanceSelection() {
        int size = items.size();
        if (size <= 0) return;
        if (mode != 1) {
            scrollBy(-scrollStep);
            return;
        }
        // cycle mode
        if (items.size() < selectedIndex + 1) {
            selectedIndex = items.size() - 1;
        }
        int totalHeightUpToSelected = sumHeights(0, selectedIndex + 1);
        // When the selected entry reaches the bottom, the view scrolls by the next entry's height:
        // heights 20, viewHeight 50, selectedIndex 2 and scrollOffset 0 give 60 ≥ 50, so
        // scrollOffset becomes 20.
        if (totalHeightUpToSelected - scrollOffset >= viewHeight) {
            scrollOffset += itemHeight(selectedIndex + 1);
            if (scrollOffset >= totalHeight - viewHeight) {
                scrollOffset = totalHeight - viewHeight;
            }
        }
        selectedIndex++;
        // Past the last entry, the selection stays on it and the view shows the end of the list,
        // or the top if everything fits.
        if (selectedIndex == size) {
            selectedIndex = size - 1;
            scrollOffset = totalHeight - viewHeight;
            if (scrollOffset < 0) scrollOffset = 0;
            if (selectedIndex < 0) selectedIndex = 0;
        }
    }

    /**
     * Out-of-range indices give 0, so scrolling past the last entry adds nothing.
     */
    private int itemHeight(int index) {
        if (index >= 0 && index < items.size()) {
            return ((RichText) items.elementAt(index)).getHeight();
        }
        return 0;
    }

    /**
     * Returns one more than the index of the entry at that y: heights 20 and 20 with offset 25
     * give 2; a y exactly on a boundary counts toward the lower entry, and y at or above the
     * header gives 0.
     */
    private int indexAtOffset(int start, int yPixel) {
        int offset = yPixel;
        if (hasHeader) {
            offset -= header.getArrowHeight();
        }
        int index = 0;
        int cumulative = 0;
        if (offset <= 0) return 0;
        while (cumulative <= offset && index < items.size()) {
            cumulative += ((RichText) items.elementAt(index)).getHeight();
            index++;
        }
        return index;
    }

    public final int keyCodeFor(int direction) {
        int result = -1;
        if (autoRemove || mode == 1) {
            return super.keyCodeFor(direction);
        }
        // Returns the up or down key code only when the content is already at its top or bottom
        // limit; otherwise -1.
        if (direction == 13 && upKeyCode != -1 && dragOffset == 0) {
            result = upKeyCode;
        } else if (direction == 14 && downKeyCode != -1 && dragOffset <= viewHeight - totalHeight) {
            result = downKeyCode;
        }
        return result;
    }

    public final void onActionDone(int direction) {
        if (direction == 14 || direction == 13) {
            // A step that ends exactly at the bottom wraps back to the top.
            if (dragOffset == viewHeight - totalHeight) {
                dragOffset = 0;
            }
            if (dragOffset > 0) {
                dragOffset = 0;
            }
            syncHeader();
        }
    }

    private void syncHeader() {
        if (!hasHeader) return;
        if (items.size() <= 0) return;
        // The header receives the content and view heights, then the current position:
        // scrollOffset in cycle mode, -dragOffset otherwise.
        header.onPointerPressed(totalHeight, viewHeight);
        if (mode == 1) {  // cycle
            header.onPointerReleased(1, scrollOffset);
        } else {  // scroll
            header.onPointerReleased(1, -dragOffset);
        }
    }

    /**
     * Applies a direction code: 14 steps down, 13 steps up, and 17 confirms the selection.
     */
    public final void onLayout(int x, int direction, int lineStart, int rightX, int textGouraud) {
        if (items.size() <= 0) return;
        if (autoRemove) {
            update();
            return;
        }
        if (direction == 14) {
            advanceSelection();
            syncHeader();
            owner.onAction((byte) 14, this);
        } else if (direction == 13) {
            int size = items.size();
            if (size > 0) {
                if (mode == 1) {  // cycle
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                        scrollOffset = 0;
                        selectedIndex = 0;
                    } else {
                        // Going up scrolls back by one entry once the newly selected entry's
                        // bottom lies above the scroll position.
                        int totalUp = sumHeights(0, selectedIndex + 1);
                        if (totalUp < scrollOffset) {
                            scrollOffset -= itemHeight(selectedIndex + 1);
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else {
                    scrollBy(scrollStep);
                }
            }
            syncHeader();
            // Both directions report action 14 to the owner.
            owner.onAction((byte) 14, this);
        }
        if (direction == 17) {
            // A confirm is reported to the owner as action 15.
            owner.onAction((byte) 15, this);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void paintDebugOutline(Graphics g, int x, int y) {
        if (containsPoint(x, y) && active && highlighted) {
            // 16711680 is 0xFF0000, red; a rectangle is drawn only for the hovered entry while the
            // pointer is inside and the widget is active and highlighted.
            g.setColor(16711680);
            g.setColor(16711680);
            if (hoverIndex >= 0 && hoverIndex < items.size()) {
                RichText item = (RichText) items.elementAt(hoverIndex);
                g.setColor(16711680);
                g.drawRect(left, top + skinHeight + (header != null ? header.getArrowHeight() : 0) - scrollOffset + dragOffset, item.getWidth(), item.getHeight());
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        boolean skinOnTop = false;
        // Skins other than types 0 and 5 are drawn under the text; those two are drawn after it.
        if (skin != null && skin.type != 0 && skin.type != 5) {
            super.drawSkin(g);
            skinOnTop = true;
        }
        int _left = left + skinWidth;
        int _top = top + skinHeight;
        int textX = _left + 2;
        int textY = _top + (header != null ? header.getArrowHeight() : 0);
        int clipHeight = viewHeight;
        g.setClip(textX, textY, width + 16, clipHeight);

        // Cycle mode picks dragOffset so the selected entry's bottom stays in view: clip 60,
        // heights 20, selectedIndex 3 and scrollOffset 0 give 80 > 60, so dragOffset becomes -20.
        if (mode == 1 && items.size() > 0 && selectedIndex < items.size()) {
            int totalUp = sumHeights(0, selectedIndex) - scrollOffset;
            RichText item = (RichText) items.elementAt(selectedIndex);
            if (totalUp + item.getHeight() > clipHeight) {
                dragOffset = clipHeight - (totalUp + item.getHeight());
            } else {
                dragOffset = 0;
            }
        }

        int yPos = textY - scrollOffset + dragOffset;
        for (int i = 0; i < items.size(); i++) {
            RichText item = (RichText) items.elementAt(i);
            // Entries wholly above the view only advance y, and drawing stops at the first one
            // starting below it.
            if (yPos + item.getHeight() <= textY) {
                yPos += item.getHeight();
            } else {
                if (yPos >= textY + viewHeight) break;
                if (mode == 1 && i == selectedIndex) {
                    g.setColor(highlightColor);
                    g.fillRect(textX, yPos, item.getWidth(), item.getHeight());
                } else {
                    g.setColor(fillColor);
                }
                item.draw(g, textX, yPos, extra, -1);
                yPos += item.getHeight();
                if (i == selectedIndex) {
                    SpriteImage highlight = pointerImage;
                    labelY = yPos - highlight.height;
                }
            }
        }

        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        if (hasHeader) {
            header.paint(g, left, top);
        }
        if (!skinOnTop) {
            super.drawSkin(g);
        }
        // The label position is left at -10000 on both axes after painting.
        labelX = -10000;
        labelY = -10000;
    }

    private void scrollBy(int delta) {
        dragOffset += delta;
        // Example: totalHeight 120 and viewHeight 80 allow -40 to 0; content shorter than the view
        // always ends at 0.
        if (dragOffset < viewHeight - totalHeight) {
            dragOffset = viewHeight - totalHeight;
        }
        if (dragOffset > 0) {
            dragOffset = 0;
        }
    }

    public final RichText getSelectedItem() {
        RichText result = null;
        if (items.size() > 0) {
            // Returns null for an empty list.
            result = (RichText) items.elementAt(selectedIndex);
        }
        return result;
    }

    public final void addItemsSplit(String text) {
        if (text == null || text.length() <= 0) return;
        // Each '_'-separated part becomes its own entry; since inserts go to index 0, the last
        // part ends up first.
        String[] parts = Util.splitString(text, '_');
        for (int i = 0; i < parts.length; i++) {
            addWrappedItem(parts[i]);
        }
    }
}
