package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// option list - manages a scrollable list of selectable text items with optional selection frame, separator lines, and subtitle labels
public final class OptionList extends Widget {

    // default and current pixel height per item row
    public static int defaultItemHeight = 22;
    public int itemHeight = defaultItemHeight;

    // height of the content area per row (itemHeight minus separator image height when separator lines are active)
    private int rowContentHeight;

    // Graphics anchor used when drawing the item text — set in updateFont() from the alignment flags (24 right, 20 left, 17 centered)
    private int fontSize = 20;

    // x-coordinate where text is drawn (adjusted for alignment and skin type)
    private int textX;

    // number of fully-visible item rows within the viewport at the current item height
    private int visibleRows;

    // index of the currently highlighted/selected item (0-based)
    private int selectedIndex = 0;

    // accumulated scroll offset in pixels (controls which items are visible)
    private int scrollPixel;

    // number of items moved per up/down key press (also the number of items removed by removeItem)
    private byte pageStep = 1;

    // ordered list of item label strings
    private Vector items;

    // optional per-item label strings shown as secondary text in the right column
    public Vector itemLabels;

    // optional per-item icon sprite or image vector
    private Vector itemIcons;

    // per-item icon frame indexes (parallel to itemIcons)
    public Vector itemIconIndexes;

    // scroll-bar widget that displays/drives up-down arrow buttons
    public ScrollArrows scrollBar;

    // flag set when rows are separated by a tiled border strip (from flags & 0x01)
    private boolean hasBorder;

    // flag set when each row has a small icon on the left
    private boolean hasIcons;

    // flag set when icons are provided as individual sprites (not a grid)
    private boolean hasCustomIcons;

    // flag set when each row has secondary label text (e.g., subtitle or description)
    private boolean hasSubLabels;

    // flag set when a ScrollArrows widget is managing content
    private boolean hasScrollBar;

    // flag set when a separator-line image is drawn under each row (from flag 0x100)
    private boolean hasBanner;

    // placeholder image drawn in the icon slot of rows that have no icon
    private SpriteImage gridBackground;

    // available horizontal pixels inside the item (after accounting for padding and scroll bar)
    private int viewWidth = 0;
    // available vertical pixels inside the item (after accounting for padding and scroll bar)
    private int viewHeight = 0;

    // total scrollable pixel height (items.size() * rowContentHeight)
    private int totalContentHeight;

    // per-item horizontal and vertical padding applied to item content
    private int contentPadX = 0;
    private int contentPadY = 0;

    // per-item sub-label horizontal and vertical padding
    private int labelPadX = 0;
    private int labelPadY = 0;

    // x-coordinate where sub-label text is drawn
    private int subLabelX;

    // vertical center offset for text within a row ((rowContentHeight - font height) / 2)
    private int textInsetY = 0;

    // highlight color for the selected row (negative = no highlight)
    private int selectionColor = 0;

    // image used as a horizontal separator/border line between rows
    private SpriteImage separatorImage;

    // text color when the item is highlighted/selected
    public int selectedTextColor = 0xFFFFFF;

    // when true, items support per-item focus highlight via custom TextLayout objects
    private boolean customItems = false;

    // when true, the placeholder icon is not drawn for rows without an icon
    private boolean arrowHidden = false;

    // text draw style: 0 = shadowed text, otherwise bold text
    public int textStyle = 0;

    // when true, fires the parent's content-changed callback whenever selection moves
    private boolean notifyOnChange = false;

    // when true, each item string is parsed as "-id-label" (the part between the separators is the ID)
    private boolean structuredItems;

    // index of the item currently under the pointer hover (for the hover outline; -1 = none)
    private int hoverIndex = -1;

    // 9-panel frame asset used to draw the selection highlight rectangle
    private SpriteImage selectionFrame;

    // true when the skin is the popup type (skin type 3)
    private boolean popupStyle = false;

    // y-coordinate of the selected row (used to position the trailing arrow)
    private int rowStartY = 0;

    // delimiter used to parse items when structuredItems is enabled (format: "-id-label")
    private static String fieldSeparator = "-";

    // vector of ID strings extracted from structured item strings (parallel to items)
    private Vector itemIds = new Vector();

    // when false, custom items are not drawn with the selected text color
    public boolean drawSelection = true;

    // x/y offsets for icons drawn at item level
    public int iconX = 0;
    public int iconY = 0;

    // private constructor — use the static factory method OptionList.create(id, layoutType, reader)
    private OptionList(int left, int top, int width, int height) {
        super(0, 0, 0, -1);

        this.rowContentHeight = this.itemHeight;
        this.items = new Vector(0, 0);
        this.itemLabels = new Vector(0, 0);

        // finalize rendering setup and set initial layout size
        this.updateFont();
        this.flags |= 0x40000;
    }

    // returns whether this option list is rendered as a floating popup (set during layout)
    public final boolean isPopupStyle() { return this.popupStyle; }

    // returns the per-widget horizontal padding
    public final int getPaddingX() { return this.skinWidth; }
    // returns the per-widget vertical padding from the inner WidgetBase
    public final int getPaddingY() { return this.skinHeight; }

    // returns the content inset derived from the vertical skin padding, doubled and adjusted per skin type
    public final int getContentWidth() {
        if (this.skin != null && this.skin.type == 4) {
            // Subtraction binds tighter than the shift, so this is (skinHeight - 3) * 2; a
            // skinHeight of 8 gives 10.
            return this.skinHeight - 3 << 1;
        }
        if (this.skin != null && this.skin.type == 5) {
            // Evaluates as (skinHeight - 4) * 2; a skinHeight of 8 gives 8.
            return this.skinHeight - 4 << 1;
        }
        return this.skinHeight << 1;
    }

    // recalculates all derived rendering geometry: padding, viewport size, row counts, text positions, etc.
    public final void updateFont() {
        // reset the content padding and vertically center sub-labels in the row
        this.contentPadY = 0;
        // This uses the rowContentHeight left by the previous layout pass, because the separator
        // adjustment further down has not run yet. With rows of 22 px and a 16 px font it gives 3.
        this.labelPadY = (this.rowContentHeight - this.font.getHeight()) / 2;
        // The base update runs before the viewport is derived, so skinWidth, width and height must
        // already be current at this point.
        super.updateFont();

        // subtract skin padding from both axes to get the usable viewport
        int paddingOnAxes = this.skinWidth << 1;
        this.viewWidth = this.width;
        this.viewHeight = this.height;
        // Both axes subtract the horizontal padding skinWidth twice. A 200 x 120 widget with
        // skinWidth 6 gives a 188 x 108 view before any skin adjustment.
        this.viewWidth -= paddingOnAxes;
        this.viewHeight -= paddingOnAxes;

        // account for skin decorations that change the usable area (type 4 adds 12px, type 5 adds 8px)
        if (this.skin != null && this.skin.type == 4) {
            this.viewWidth += 12;
            this.viewHeight += 12;
        } else if (this.skin != null && this.skin.type == 5) {
            this.viewWidth += 8;
            this.viewHeight += 8;
        } else if (this.skin != null && this.skin.type == 3) {
            this.popupStyle = true;
            this.viewHeight -= 2;  // popup: reserve 2px at bottom edge
            this.viewWidth += 4;   // popup: 4px wider content area
        }

        // configure optional feature: icon column (icon+label rows)
        if ((this.flags & 0x10) != 0) {
            this.itemIcons = new Vector(0, 0);
            this.itemIconIndexes = new Vector(0, 0);
            this.hasIcons = true;
            this.gridBackground = SpriteImage.acquire("uires/_gezi_bg");
        } else {
            this.hasIcons = false;
        }

        // configure optional feature: secondary labels per row
        if ((this.flags & 0x20) != 0) {
            this.hasSubLabels = true;
        } else {
            this.hasSubLabels = false;
        }

        // configure optional feature: scroll bar with arrow buttons
        if ((this.flags & 0x10000) != 0) {
            this.hasScrollBar = true;
            if (this.scrollBar == null) {
                // create the scroll bar sized to the widget bounds
                this.scrollBar = new ScrollArrows(this.width, this.height, 2, this.skinWidth, this.getContentWidth() / 2);
            }
            this.scrollBar.width = this.width;
            this.scrollBar.height = this.height;
            // account for scroll bar buttons consuming vertical space on both ends
            this.viewHeight -= this.scrollBar.getArrowHeight() << 1;
            this.updateScrollBar();
        } else {
            this.hasScrollBar = false;
        }

        // configure optional feature: per-item custom focus highlight via TextLayout
        if ((this.flags & 0x400) != 0) {
            this.customItems = true;
        }

        // configure optional feature: separator line between each row (from "banner" flag 0x100)
        if ((this.flags & 0x100) != 0) {
            this.hasBanner = true;
            this.separatorImage = SpriteImage.acquireUncounted("uires/jinshutiao00");
            // Rows keep their full itemHeight pitch, but text and highlight are centered in the
            // part above the separator. A 22 px row with a 4 px image leaves 18 px.
            this.rowContentHeight = this.itemHeight - this.separatorImage.height;
        } else {
            this.hasBanner = false;
        }

        // configure alternative separator image for border (when "border" flag 0x01 is set, separator replaces banner)
        if ((this.flags & 0x01) != 0) {
            // This check comes after the banner check, so when both flags are set the border image
            // and its height win. hasBanner still stays true, and paint tests hasBanner first.
            this.separatorImage = SpriteImage.acquireUncounted("uires/bian05");
            this.rowContentHeight = this.itemHeight - this.separatorImage.height;
            this.hasBorder = true;
        } else {
            this.hasBorder = false;
        }

        // compute how many full rows fit in the viewport (with +2 for separator-line layouts)
        int viewRows = this.viewHeight + (this.hasBorder || this.hasBanner ? 2 : 0);
        this.visibleRows = viewRows / this.itemHeight;
        // Navigation and scrolling divide and compare by visibleRows, so it is kept at least 1
        // even when the view is shorter than one row.
        if (this.visibleRows <= 0) {
            this.visibleRows = 1;
        }

        // default keyboard step is 1 item at a time
        this.pageStep = 1;

        // configure text drawing position and anchor based on layout flags
        this.textInsetY = 0;

        // select draw style based on combined flag combination
        OptionList list = this;
        // Only an exact match of the masked bits selects a style. If several alignment bits are
        // set, or the flag is 0x80000000 or 0x00400000, the default branch runs and the previous
        // textX and fontSize are kept.
        switch (list.flags & 0x87400200) {
            case 0x01000000:
                // right-aligned style

                // TOP | RIGHT anchor
                list.fontSize = 24;

                // when sublabels are visible, anchor both the main text and sublabel at the right edge
                if (list.hasSubLabels) {
                    list.textX = list.left + list.viewWidth - 2;
                    list.subLabelX = list.left + list.viewWidth - 2;
                } else {
                    // Without sub-labels the right anchor sits at the widget edge minus padding,
                    // not at the edge of the view.
                    list.textX = list.left + list.width - list.skinWidth;
                }

                // center text vertically within the row
                list.textInsetY = (list.rowContentHeight - list.font.getHeight()) / 2;
                break;

            case 0x02000000:
                // left-aligned style

                // TOP | LEFT anchor
                list.fontSize = 20;
                // indent main text when icons are present
                if (list.hasIcons) {
                    // The 25 px indent leaves room for the icon column drawn at startX + iconX.
                    list.textX = list.left + list.getContentWidth() + 25;
                } else {
                    list.textX = list.left + list.getContentWidth();
                }
                if (list.hasSubLabels) {
                    list.subLabelX = list.left + list.viewWidth - 2;
                }
                list.textInsetY = (list.rowContentHeight - list.font.getHeight()) / 2;
                break;

            case 0x04000000:
                // centered style (default)

                // TOP | HCENTER anchor
                list.fontSize = 17;

                // when sublabels are visible, sublabel goes to the right edge and main text is centered in the left part
                if (list.hasSubLabels) {
                    list.subLabelX = list.left + list.viewWidth - 2;
                    // main text: left edge + skin padding + optional icon offset + centered relative to sublabel
                    if (list.hasIcons) {
                        // The 12 px shift moves the centered text half an icon width to the right
                        // of the view center.
                        list.textX = list.left + list.skinWidth + 12 + (list.viewWidth - 5) / 2;
                    } else {
                        list.textX = list.left + list.skinWidth + (list.viewWidth - 5) / 2;
                    }
                } else {
                    // no sublabel: center text within the widget (accounting for icon width as an offset)
                    if (list.hasIcons) {
                        // contentPadX is added again at draw time, so in this branch it counts
                        // twice.
                        list.textX = list.left + 12 + list.width / 2 + list.contentPadX;
                    } else {
                        list.textX = list.left + list.width / 2;
                    }
                }
                // vertically center text within the row
                list.textInsetY = (list.rowContentHeight - list.font.getHeight()) / 2;
                break;

            default:
                break;
        }
    }

    // moves the widget and sets its height, recalculates all derived layout values and resets selection
    public final void setSize(int top, int height) {
        this.height = height;
        this.top = top;
        this.updateFont();
        this.resetSelection();
    }

    // stores per-item padding values for text rendering offsets
    public final void setPadding(int contentPadX, int contentPadY, int labelPadX, int labelPadY) {
        this.contentPadX = contentPadX;
        this.contentPadY = contentPadY;
        this.labelPadX = labelPadX;
        this.labelPadY = labelPadY;
    }

    // returns the index of the currently selected item
    public final int getSelectedIndex() { return this.selectedIndex; }

    // returns the string value of the currently selected item, or null if out of bounds
    public final String getSelectedItem() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return (String) this.items.elementAt(this.selectedIndex);
        }
        return null;
    }

    // returns the sub-label at the given index, or null if there is none
    public final String getLabel(int index) {
        if (this.itemLabels != null && index < this.itemLabels.size()) {
            return (String) this.itemLabels.elementAt(index);
        }
        return null;
    }

    // removes an item at the given index, plus iconIndex and label if icons/sublabels are active
    public final void removeItem(int index) {
        if (this.items.size() == 0) {
            return;
        }
        if (index < this.items.size()) {
            // Each pass removes at the same index, because the following items shift down.
            // pageStep consecutive items are removed, and there must be at least pageStep items
            // from index onward.
            for (int removed = 0; removed < this.pageStep; removed++) {
                this.items.removeElementAt(index);
                if (this.hasIcons && this.itemIcons != null && index < this.itemIcons.size()) {
                    this.itemIcons.removeElementAt(index);
                    this.itemIconIndexes.removeElementAt(index);
                }
                if (this.hasSubLabels) {
                    // itemLabels must hold at least index + pageStep entries whenever sub-labels
                    // are on.
                    this.itemLabels.removeElementAt(index);
                }
            }
        }
        // step back selection so next item stays near the removed one
        this.selectedIndex -= this.pageStep;
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    // getter for the computed per-row content height
    public final int getRowHeight() { return this.rowContentHeight; }

    // returns the current number of items in the list
    public final int getItemCount() { return this.items.size(); }

    // getter for the visible row count computed during layout
    public final int getVisibleRows() { return this.visibleRows; }

    // scans items and selects the first whose string representation matches the given string exactly
    public final void selectItem(String s) {
        int itemCount = this.items.size();

        for (int i = 0; i < itemCount; i++) {
            String item = (String) this.items.elementAt(i);
            if (item.equals(s)) {
                this.selectedIndex = i;
                return;
            }
        }
    }

    // sets the label text for the currently selected item
    public final void setLabel(String s) {
        // This requires a label slot at selectedIndex. setElementAt does not grow the vector.
        this.itemLabels.setElementAt(s, this.selectedIndex);
    }

    // removes all item labels
    public final void clearLabels() { this.itemLabels.removeAllElements(); }

    // replaces the item at the currently selected index
    public final void setItem(String s) {
        this.items.setElementAt(s, this.selectedIndex);
    }

    // returns the parsed item ID at the given index if structuredItems is active, else -1
    public final int getItemId(int index) {
        if (this.structuredItems) {
            // itemIds must be parallel to items. addItem in structured mode and setItems keep them
            // in step.
            String idString = (String) this.itemIds.elementAt(index);
            // An ID that is not numeric makes parseInt throw NumberFormatException.
            int itemId = Integer.parseInt(idString);
            return itemId;
        }
        return -1;
    }

    // selects an item at the given pixel y-coordinate relative to the option list's top
    public final void selectRowAt(int pointerY) {
        // adjust coordinates to local viewport space
        int localY = pointerY - (this.top + this.skinHeight);

        // skip the scroll bar's top arrow
        if (this.scrollBar != null) {
            localY -= this.scrollBar.getArrowHeight();
        }

        // convert to item row index relative to current scroll position
        int rowIndex = localY / this.itemHeight;
        if (rowIndex < this.visibleRows) {
            // calculate absolute item index from row index and scroll offset
            this.selectedIndex = this.scrollPixel / this.itemHeight + rowIndex;

            // clamp to valid range
            if (this.selectedIndex >= this.items.size()) {
                if (this.items.size() > 0) {
                    this.selectedIndex = this.items.size() - 1;
                    return;
                }
                // On an empty list the index is forced to 0, even though no item exists there.
                this.selectedIndex = 0;
            }
        }
    }

    // pointer event dispatcher for hover tracking and click-to-select
    public final int getSpacing(int px, int py, int qx, int qy) {
        if (this.items.size() <= 0) {
            return 0;
        }

        // if scroll bar is present, let it consume pointer events first
        if (this.scrollBar != null && Util.shareFlagP(px, py)) {
            // The arrows are checked before the list bounds, so a press on an arrow never selects
            // an item.
            if (this.scrollBar.hitTestUp(px, py)) {
                return 13;  // scroll-up signal
            }
            if (this.scrollBar.hitTestDown(px, py)) {
                return 14;  // scroll-down signal
            }
        }

        // only handle points inside the option list's bounds
        if (this.containsPoint(px, py)) {
            int localY = Util.stripFlagsCopy(py);

            // hover tracking
            if (Util.shareFlagN(qx, qy)) {
                // compute item index under the pointer from local y and current scroll offset
                this.hoverIndex = (this.scrollPixel + (localY - this.top - this.skinHeight)) / this.itemHeight;

                // clear hover if past the last item
                if (this.hoverIndex >= this.items.size()) {
                    this.hoverIndex = -1;
                }
                this.highlighted = true;
            }

            // select click
            if (Util.shareFlagN(qx, qy)) {
                // clear hover state on click
                this.hoverIndex = -1;

                if (Util.shareFlagO(px, py)) {
                    return 0;
                }

                // compute selected item index from local y offset and scroll pixel position
                int arrowHeight = this.hasScrollBar ? this.scrollBar.getArrowHeight() : 0;
                // With top 10, arrow 8, skinHeight 6, scrollPixel 22 and localY 60, this gives (60
                // - 18 - 6 + 22) / 22 = 2.
                this.selectedIndex = (localY - (this.top + arrowHeight) - this.skinHeight + this.scrollPixel) / this.itemHeight;

                // clamp to valid item range
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex >= this.items.size()) {
                    // On an empty list this would be -1, but the early return at the top of the
                    // method prevents that.
                    this.selectedIndex = this.items.size() - 1;
                }
                return 17;  // select-item signal
            }
        }
        return 0;
    }

    // keyboard navigation handler for up/down/select and number keys
    public final void onLayout(int first, int keyCode, int second, int third, int fourth) {

        // left/right keys are ignored while the list is empty
        if ((keyCode == 15 || keyCode == 16) && this.items.size() == 0) {
            return;
        }

        // handle up arrow: move selection up and scroll content if needed to keep highlighted item within viewport
        if (keyCode == 13) {
            OptionList opt = this;
            int itemCount = opt.items.size();

            // deselect current item for old position
            opt.updateItemFocus(false);

            // move selection up by page step count (wrapping handled below if needed)
            opt.selectedIndex -= opt.pageStep;

            // implement wrap-around: if we go past the first item, jump to the last page step
            if (opt.selectedIndex < 0) {
                // Wrapping up from the top lands on the last pageStep group and scrolls so the
                // last page fills the view. With 10 items, 4 visible rows and 22 px rows, this
                // gives 132 px.
                opt.selectedIndex = itemCount - opt.pageStep;

                // scroll to show as many visible rows as possible at the bottom
                opt.scrollPixel = (itemCount - opt.visibleRows) * opt.itemHeight;
                if (opt.scrollPixel < 0) {
                    opt.scrollPixel = 0;
                }

                // clamp after scroll adjustment
                if (opt.selectedIndex < 0) {
                    opt.selectedIndex = 0;
                }
            }

            // re-express the new item as focused
            opt.updateItemFocus(true);

            // trigger scroll if the selected row is just above the top edge
            if (opt.scrollPixel / opt.itemHeight == opt.selectedIndex + opt.pageStep) {
                opt.scrollPixel -= opt.itemHeight;
            }
            if (opt.scrollPixel < 0) {
                opt.scrollPixel = 0;
            }

            // sync scroll and selection state to the scroll bar widget (if active)
            saveBounds();
            if (opt.hasScrollBar) {
                opt.scrollBar.onPointerPressed(opt.totalContentHeight, opt.viewHeight);
                opt.scrollBar.onPointerReleased(1, opt.scrollPixel);
            }

            // if content-changed notifications are enabled and a callback target exists, forward item movement
            if (opt.owner != null && opt.notifyOnChange) {
                opt.owner.onAction((byte) 17, this);
            }
        }
        // handle down arrow on options: move selection down and scroll content if needed to keep highlighted item within viewport
        else if (keyCode == 14) {
            OptionList opt = this;
            int itemCount = opt.items.size();

            // deselect current item for old position
            opt.updateItemFocus(false);

            // move selection down by page step count
            opt.selectedIndex += opt.pageStep;

            // implement wrap-around: if we go past the last item, jump back to top
            if (opt.selectedIndex == itemCount) {
                opt.resetSelection();
            }

            // re-express the new item as focused
            opt.updateItemFocus(true);

            // trigger scroll if the selected row is just below the bottom edge
            if (opt.selectedIndex - opt.scrollPixel / opt.itemHeight == opt.visibleRows) {
                opt.scrollPixel += opt.itemHeight;
            }

            // sync scroll and selection state to the scroll bar widget (if active)
            saveBounds();
            if (opt.hasScrollBar) {
                opt.scrollBar.onPointerPressed(opt.totalContentHeight, opt.viewHeight);
                opt.scrollBar.onPointerReleased(1, opt.scrollPixel);
            }

            // if content-changed notifications are enabled, forward item movement
            if (opt.owner != null && opt.notifyOnChange) {
                opt.owner.onAction((byte) 17, this);
            }
        }

        // select key: forward to the owner
        if (keyCode == 17) {
            if (this.owner != null) {
                this.owner.onAction((byte) 1, this);
            }
        }

        // handle number key selection (1-12) matching structured item IDs
        if (keyCode > 0 && keyCode <= 12 && this.structuredItems) {
            // Number keys are one-based and IDs are zero-based, so key 1 selects the item with ID
            // 0.
            int targetId = keyCode - 1;
            OptionList opt = this;
            int itemCount = opt.items.size();

            // linear search for an item whose parsed ID matches the key code
            int i = 0;
            int matched = 0;
            while (true) {
                if (i >= itemCount) {
                    break;
                }

                String idString = (String) opt.itemIds.elementAt(i);
                // Unparsed items carry ID "-1", which never matches because targetId is at least
                // 0.
                int itemId = Integer.parseInt(idString);
                if (targetId == itemId) {
                    opt.setSelectedIndex(i);
                    matched = 1;
                    break;
                }
                i++;
            }

            // if a match was found and the widget has an owner, trigger the action callback
            if (this.owner != null && matched != 0) {
                this.owner.onAction((byte) 1, this);
            }
        }
    }

    // jumps selection to a specific item index and resets scroll position accordingly
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;

        // clamp selection to valid bounds
        if (this.selectedIndex >= this.items.size()) {
            // An index past the end wraps to the first item instead of clamping to the last one.
            this.selectedIndex = 0;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }

        // no scrolling needed while the selection is within the first page
        if (this.selectedIndex < this.visibleRows) {
            this.scrollPixel = 0;
        } else {
            // align the selected row to the bottom edge
            this.scrollPixel = (this.selectedIndex - (this.visibleRows - 1)) * this.itemHeight;
        }

        if (this.scrollPixel < 0) {
            this.scrollPixel = 0;
        }
    }

    // resets selection and scroll position to the top of the list
    public final void resetSelection() {
        this.selectedIndex = 0;
        this.scrollPixel = 0;
    }

    // focus change — resets selection and scroll position to the top of the list, then applies the base focus state
    public final void focusChanged(boolean focused) {
        this.resetSelection();
        // The selection is reset before the base focus handling runs, so the base sees the list at
        // the top.
        super.focusChanged(focused);
    }

    // toggles the custom item focus highlight — when items are TextLayout wrappers (customItems mode),
    // this widens the item by viewWidth or shrinks its width back by viewWidth
    private void updateItemFocus(boolean focused) {
        // if not in customItems mode, there are no individual item focus states to update — bail early
        if (!this.customItems) {
            return;
        }

        // guard against stale selection that's past the end of the items list — return without action
        if (this.selectedIndex >= this.items.size()) {
            return;
        }

        // extract the wrapper object from the items vector and branch on focus direction
        RichText item = (RichText) this.items.elementAt(this.selectedIndex);
        if (focused) {
            item.setWidth(item.getWidth() + this.viewWidth);
            return;
        }

        // on blur, reduce the width by the viewport width
        item.setWidth(item.getWidth() - this.viewWidth);
    }

    // parses a raw string and adds an item — handles both plain strings and structured "-id-label" format
    // in structured mode every call appends one ID entry ("-1" when no ID could be parsed)
    public final void addItem(String s) {
        if (this.structuredItems) {
            String str = s;
            OptionList opt = this;
            boolean parsed = false;

            // skip parsing entirely for empty strings
            if (0 < str.length()) {
                // structured format: item must begin with the field separator marker
                if (str.startsWith(fieldSeparator, 0)) {
                    // position right after the opening separator
                    int idStart = str.indexOf(fieldSeparator, 0) + fieldSeparator.length();

                    // look for a second field separator — its presence indicates the "-id-label" format
                    int idEnd = str.indexOf(fieldSeparator, idStart);
                    if (idEnd != -1) {
                        // extract the ID between the first and second field separators
                        String idString = str.substring(idStart, idEnd);

                        // the remainder after the second separator is the actual item label
                        String label = str.substring(idEnd + 1, str.length());

                        // register the parsed ID and its label into the parallel vectors
                        opt.itemIds.addElement(idString);
                        opt.items.addElement(label);
                        parsed = true;
                    } else {
                        // no second separator present — append whole string as item label
                        opt.items.addElement(str);
                    }
                } else {
                    // non-structured item — append to items vector directly
                    opt.items.addElement(str);
                }
            }

            // when parsing failed or was skipped, store a sentinel ID of -1
            if (!parsed) {
                opt.itemIds.addElement("-1");
            }

            // refresh the scroll bar state to reflect any changes in content height
            opt.updateScrollBar();
        } else {
            // simple mode — just append the string directly to the items vector without any parsing
            this.items.addElement(s);
        }

        // unconditionally refresh the scroll bar state after adding
        this.updateScrollBar();
    }

    // adds a pre-built TextLayout as a custom item (used by customItems mode) — refreshes scroll state
    public final void addCustomItem(RichText item) {
        this.items.addElement(item);
        this.updateScrollBar();
    }

    // inserts a pre-built TextLayout at a specific index and updates selection to point to the new item
    public final void insertItem(RichText item, int index) {
        this.items.insertElementAt(item, index);
        this.updateScrollBar();
        this.selectedIndex = index;
    }

    // sets all item icons at once — releases any previous icons, then reloads the parallel icon/index vectors from the provided arrays
    public final void setIcons(SpriteImage[] icons, Integer[] indexes) {
        // itemIcons exists only after a layout pass with flag 0x10. Without it, this call fails on
        // null.
        if (this.itemIcons.size() > 0) {
            this.releaseIcons();
        }
        this.itemIconIndexes.removeAllElements();
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                // indexes must be at least as long as icons.
                this.addIcon(icons[i], indexes[i]);
            }
        }
    }

    // appends a sprite image and its frame index as parallel entries — only has effect when hasIcons is set
    public final void addIcon(SpriteImage icon, Integer index) {
        if (this.hasIcons) {
            this.itemIcons.addElement(icon);
            this.itemIconIndexes.addElement(index);
        }
    }

    // appends a custom sprite as an icon entry and switches the list to custom sprite icons
    public final void addCustomIcon(Sprite icon, Integer index) {
        // Setting the flag before the test makes the test always pass. From here on, paint casts
        // every icon entry to Sprite.
        this.hasCustomIcons = true;

        if (this.hasCustomIcons) {
            this.itemIcons.addElement(icon);
            this.itemIconIndexes.addElement(index);
        }
    }

    // sets all item labels at once — replaces the entire vector with the provided array (does nothing for null input)
    public final void setLabels(String[] labels) {
        if (labels == null) {
            return;
        }
        this.itemLabels.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            this.addLabel(labels[i]);
        }
    }

    // appends a single sub-label string
    public final void addLabel(String s) {
        this.itemLabels.addElement(s);
    }

    // replaces the item strings with the given array (does nothing for null input)
    public final void setItems(String[] items) {
        if (items == null) {
            return;
        }

        // The IDs are cleared together with the items so the two vectors stay parallel.
        this.itemIds.removeAllElements();
        this.items.removeAllElements();

        // with flag 0x200000 the widget is resized to fit the new items
        if ((this.flags & 0x200000) != 0) {
            // scan for the longest label string (characters) to determine max content width
            int maxTextLen = 0;
            int j = 0;
            while (j < items.length) {
                if (maxTextLen < items[j].length()) {
                    maxTextLen = items[j].length();
                }
                j++;
            }

            // width = longest label length × width of '国' + horizontal padding, height = item count × row height + vertical padding
            this.resetSelection();
            int pad = this.skinWidth << 1;
            // The width is sized for wide glyphs. A longest label of 5 characters at 12 px per
            // glyph, with skinWidth 6, gives 72 px.
            this.width = this.font.charWidth('\u56fd') * maxTextLen + pad;
            // The height uses rowContentHeight, so lists with separators get rows shorter than the
            // itemHeight pitch used for navigation.
            this.height = this.rowContentHeight * items.length + (this.skinHeight << 1);
            this.updateFont();
        }

        // add each entry and refresh the scroll state
        for (int j = 0; j < items.length; j++) {
            this.addItem(items[j]);
            this.updateScrollBar();
        }

        // popup skin: size the list to its items
        if (this.skin != null && this.skin.type == 3) {
            // In the popup skin, sizeToLabels overrides any size computed above.
            this.sizeToLabels();
        }
    }

    // updates the scroll bar's total content height and syncs the current scroll offset to the bar's internal viewport
    private void updateScrollBar() {
        if (this.hasScrollBar) {
            // compute the effective viewport height by subtracting padding and arrow space
            int scrollAreaHeight = this.height - (this.skinHeight << 1) - 2 * this.scrollBar.getArrowHeight();

            // push total content dimension into the scroll bar for range calculation
            this.totalContentHeight = this.items.size() * this.rowContentHeight;

            this.scrollBar.onPointerPressed(this.totalContentHeight, scrollAreaHeight);
            this.scrollBar.onPointerReleased(1, this.scrollPixel);
        }
    }

    // clears all content (items, labels, icon states) and resets scroll position to the top
    public final void clear() {
        // remove all item strings from the main items vector
        if (this.items != null) {
            this.items.removeAllElements();
        }

        // remove all sub-labels
        if (this.itemLabels != null) {
            this.itemLabels.removeAllElements();
        }

        // release cached sprite/image resources for icon item list (if any)
        this.releaseIcons();

        // clear the icon indexes vector
        if (this.itemIconIndexes != null) {
            this.itemIconIndexes.removeAllElements();
        }

        // reset selection and scroll state back to the top of list
        this.resetSelection();
    }

    // releases all cached icon resources and empties the icon vector
    private void releaseIcons() {
        if (this.itemIcons != null) {
            for (int i = 0; i < this.itemIcons.size(); i++) {
                // Entries are cast to ResourceCache to get the release name. Sprite entries from
                // addCustomIcon must also be of that type.
                ResourceCache icon = (ResourceCache) this.itemIcons.elementAt(i);
                if (icon != null) {
                    // release underlying resource by name
                    SpriteImage.release(icon.name, (byte) 0);
                }
            }
            this.itemIcons.removeAllElements();
        }
    }

    // renders the complete widget: skin borders/frames (delegated to parent), content clipping, selection highlight, per-item drawing, and scroll bar
    public final void paint(Graphics g) {
        // the base widget is not drawn for the popup skin (type 3)
        if (this.skin == null || this.skin.type != 3) {
            // The popup skin skips the base paint and draws only the skin frame below.
            super.paint(g);
        }

        // whether the skin has already been drawn before the items
        boolean skinDrawn = false;

        // skin types other than 0 and 5 are drawn before the items
        if (this.skin != null && this.skin.type != 0 && this.skin.type != 5) {
            super.drawSkin(g);
            skinDrawn = true;
        }

        // skin type 2 draws the tip image inside the border
        if (this.skin != null && this.skin.type == 2 && this.tipImage != null) {
            // narrow clip region by padding amount inside the border so image doesn't bleed past edges
            g.setClip(this.left + this.skin.getBorderWidth(), this.top + this.skin.getBorderHeight(), this.width - (this.skin.getBorderWidth() << 1), this.height - (this.skin.getBorderWidth() << 1));
            this.tipImage.drawAtWithFlags(g, this.tipX + this.left, this.tipY + this.top, this.tipTimer);

            // reset clip to full screen size after decorating
            g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        }

        // content origin and first visible row
        Graphics g2 = g;
        OptionList opt = this;
        int count = opt.items.size();
        int iconCount = 0;
        int startX = opt.left + opt.skinWidth;
        int startY = opt.top + opt.skinHeight;
        // With scrollPixel 30 and 22 px rows, drawing starts at item 1.
        int firstVisibleRow = opt.scrollPixel / opt.itemHeight;
        int rowX = startX;

        // adjust starting content y position for specific skin types
        if (opt.skin != null && opt.skin.type == 4) {
            startY -= 6;
        } else if (opt.skin != null && opt.skin.type == 5) {
            startY -= 4;
        } else if (opt.skin != null && opt.skin.type == 3) {
            ++startY;
        }

        // items start below the scroll bar's top arrow
        if (opt.hasScrollBar) {
            startY += opt.scrollBar.getArrowHeight();
        }

        // set clip rectangle: restrict item drawing to the inner content area (excluding skin borders)
        g2.setClip(startX, startY, opt.viewWidth, opt.viewHeight);

        // offset y position by the partial-row scroll
        int rowY = startY - opt.scrollPixel % opt.itemHeight;
        g2.setColor(opt.frameColor);
        g2.setFont(opt.font);

        // count icons for bounds checks and remember the first row's y
        if (opt.itemIcons != null) {
            iconCount = opt.itemIcons.size();
        }
        int baseY = rowY;
        // When no selected row is visible, the arrow is placed relative to the first drawn row.
        opt.rowStartY = rowY;

        // per-row render loop: selection highlight, separator line, icon, sub-label and main text
        for (int rowOffset = 0; rowOffset < opt.viewHeight && count != 0; rowOffset += opt.itemHeight) {

            // remember the selected row's y and draw its highlight
            if (count != 0 && opt.active && firstVisibleRow == opt.selectedIndex) {
                int selectedRowY = rowY;
                opt.rowStartY = rowY;

                // highlight unless flag 0x04 is set or the selection color is negative
                if ((opt.flags & 0x04) == 0 && opt.selectionColor >= 0) {
                    g2.setColor(opt.selectionColor);

                    int boxX = rowX;
                    int boxY = selectedRowY;
                    int boxW = opt.viewWidth;
                    // height spans all rows of one page step
                    int boxH = opt.itemHeight * opt.pageStep;
                    if (opt.skin != null && opt.skin.type == 1) {
                        // skin type 1: use the content height minus 1px per row
                        boxH = (opt.rowContentHeight - 1) * opt.pageStep;
                    } else if (opt.skin != null && opt.skin.type == 4) {
                        // skin type 4: shift the box 6px left
                        boxX = rowX - 6;
                    }

                    // selectionFrame is loaded only in create, so lists built by other means must
                    // set it before they are highlighted.
                    FramedPanel.drawNineSlice(g2, opt.selectionFrame, boxX, boxY, boxW, boxH, 6, 22);
                }
            }

            // separator under the row: a single banner image, or the border strip tiled across the view width
            if (opt.hasBanner) {
                opt.separatorImage.drawAt(g2, rowX - 6, baseY + rowOffset + opt.rowContentHeight);
            } else if (opt.hasBorder) {
                int lineY = baseY + rowOffset + opt.rowContentHeight;
                int lineX = rowX - 4;
                int k = 0;
                // Full tiles are drawn first and then one partial tile. A 100 px view with 30 px
                // tiles draws 3 tiles plus a 10 px region.
                while (k < opt.viewWidth / opt.separatorImage.width) {
                    opt.separatorImage.drawFrame(g2, 0, lineX + k * opt.separatorImage.width, lineY, 0);
                    k++;
                    if (k >= opt.viewWidth / opt.separatorImage.width) {
                        // draw the partial tile that fills the rest of the width
                        int remainder;
                        if ((remainder = opt.viewWidth - k * opt.separatorImage.width) > 0) {
                            opt.separatorImage.drawRegion(g2, 0, 0, remainder, opt.separatorImage.height, lineX + k * opt.separatorImage.width, lineY, 0, 0);
                        }
                        break;
                    }
                }
            }

            if (firstVisibleRow < count) {
                if (opt.hasCustomIcons || opt.hasIcons) {
                    // compute icon position with padding and offsets
                    int iconBase_x = startX + opt.iconX;
                    int iconBase_y = rowY + opt.contentPadY + opt.iconY;

                    // Rows past the end of the icon list get the placeholder instead of an icon.
                    if (firstVisibleRow < iconCount) {
                        if (opt.hasCustomIcons) {
                            // sprite mode: draw the frame vertically centered in the row
                            Sprite icon;
                            Integer frameNum = (Integer) opt.itemIconIndexes.elementAt(firstVisibleRow);
                            int frameIndex = frameNum.intValue();
                            // The frame is centered on the full itemHeight, not on
                            // rowContentHeight.
                            int yOffset = iconBase_y + (opt.itemHeight - (icon = (Sprite) opt.itemIcons.elementAt(firstVisibleRow)).getModuleHeight(frameIndex)) / 2;
                            icon.drawModule(g2, frameIndex, iconBase_x + 1, yOffset, 0);
                        } else {
                            // image mode: draw the frame vertically centered in the row
                            SpriteImage icon = (SpriteImage) opt.itemIcons.elementAt(firstVisibleRow);
                            Integer frameIndex = (Integer) opt.itemIconIndexes.elementAt(firstVisibleRow);
                            if (icon != null) {
                                int frameNum = frameIndex.intValue();
                                int yOffset = iconBase_y + (opt.itemHeight - icon.height) / 2;
                                icon.drawFrame(g2, frameNum, iconBase_x + 1, yOffset, 0);
                            }
                        }
                    } else if (!opt.arrowHidden) {
                        // rows without an icon get the placeholder image
                        opt.gridBackground.drawAt(g2, iconBase_x + 2, iconBase_y + (opt.itemHeight - opt.gridBackground.width) / 2);
                    }
                }

                // secondary label for this row
                String subLabel;
                if (opt.hasSubLabels && opt.itemLabels.size() > 0 && firstVisibleRow < opt.itemLabels.size() && (subLabel = (String) opt.itemLabels.elementAt(firstVisibleRow)) != null) {
                    int labelSize = 24;
                    // updateFont sets fontSize only to 24, 20 or 17, so here labelSize stays 24.
                    if (opt.fontSize == 40 || opt.fontSize == 36) {
                        labelSize = 40;
                    }

                    g2.setColor(opt.frameColor);
                    // A negative extra draws plain text. Otherwise it is passed as the shadow or
                    // outline parameter.
                    if (opt.extra >= 0) {
                        if (opt.textStyle == 0) {
                            Util.drawShadowString(g2, subLabel, opt.subLabelX + opt.labelPadX, rowY + opt.textInsetY + opt.labelPadY, opt.font, opt.frameColor, opt.extra, labelSize);
                        } else {
                            Util.drawBoldString(g2, subLabel, opt.subLabelX + opt.labelPadX, rowY + opt.textInsetY + opt.labelPadY, opt.font, opt.frameColor, opt.extra, labelSize);
                        }
                    } else {
                        g2.drawString(subLabel, opt.subLabelX + opt.labelPadX, rowY + opt.textInsetY + opt.labelPadY, labelSize);
                    }
                }

                if (!opt.customItems) {
                    // string path — handles plain strings with optional style-based color and shadow
                    String label;
                    if ((label = (String) opt.items.elementAt(firstVisibleRow)) != null) {
                        int textColor = opt.frameColor;
                        if (firstVisibleRow == opt.selectedIndex && opt.active) {
                            textColor = opt.selectedTextColor;
                        }

                        if (opt.extra >= 0) {
                            if (opt.textStyle == 0) {
                                Util.drawShadowString(g2, label, opt.textX + opt.contentPadX, rowY + opt.textInsetY + opt.contentPadY, opt.font, textColor, opt.extra, opt.fontSize);
                            } else {
                                Util.drawBoldString(g2, label, opt.textX + opt.contentPadX, rowY + opt.textInsetY + opt.contentPadY, opt.font, textColor, opt.extra, opt.fontSize);
                            }
                        } else {
                            g2.setColor(textColor);
                            g2.drawString(label, opt.textX + opt.contentPadX, rowY + opt.textInsetY + opt.contentPadY, opt.fontSize);
                        }
                    }
                } else {
                    // TextLayout path — draws the custom item, with the selected text color when selected
                    RichText layout;
                    if ((layout = (RichText) opt.items.elementAt(firstVisibleRow)) != null) {
                        int labelColor = -1;
                        if (opt.drawSelection && firstVisibleRow == opt.selectedIndex && opt.getActive()) {
                            labelColor = opt.selectedTextColor;
                        }

                        layout.draw(g2, opt.textX + opt.contentPadX, rowY + opt.textInsetY + opt.contentPadY, opt.extra, labelColor);
                    }
                }

                // The row only advances when an item is drawn. Empty trailing rows leave rowY
                // where it is.
                rowY += opt.itemHeight;
                ++firstVisibleRow;
            }
        }

        // restore full screen clip region before drawing the scroll bar
        g2.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);

        // draw scroll bar overlay on top of viewport content
        if (opt.hasScrollBar && count > 0) {
            opt.scrollBar.setBounds(opt.left, opt.top, -1, -1);
            opt.scrollBar.paint(g2, opt.left, opt.top);
        }

        // skins not drawn before the items are drawn on top of them
        if (skinDrawn == false) {
            super.drawSkin(g);
        }

        // position the arrow at the right edge of the selected row
        SpriteImage arrowIcon;
        // The arrow sits at the right edge of the view, 7 px above the bottom of the selected row.
        this.labelX = this.left + this.viewWidth - (arrowIcon = Widget.pointerImage).width;
        this.labelY = this.rowStartY + this.itemHeight - 7;
    }

    // draws a red outline around the row under the pointer
    public final void paintDebugOutline(Graphics g, int px, int py) {
        if (this.containsPoint(px, py) && this.active && this.hoverIndex >= 0 && this.hoverIndex < this.items.size()) {
            g.setColor(0xFF0000);

            // outline the hovered row: viewWidth × itemHeight, offset by skin padding, scroll bar arrow and scroll position
            g.drawRect(this.left + this.skinWidth, this.top + this.skinHeight + (this.scrollBar != null ? this.scrollBar.getArrowHeight() : 0) + this.itemHeight * this.hoverIndex - this.scrollPixel, this.viewWidth, this.itemHeight);
        }
    }

    // factory method: creates and fully initializes an OptionList from a resource reader
    public static Widget create(int id, byte kind, ResourceReader reader) {
        OptionList listData;
        // Widget.load must consume its part of the stream first. The reads below follow the
        // resource's field order exactly.
        Widget.load(listData = new OptionList(0, 0, 0, -1), id, kind, reader);

        // item strings, separated by '_'
        String itemsStr;
        if ((itemsStr = reader.readString()).length() > 0) {
            String[] items = Util.splitString(itemsStr, '_');
            for (int i = 0; i < items.length; i++) {
                listData.addItem(items[i]);
            }
        }

        // sub-label strings, separated by '_'
        String labels;
        if ((labels = reader.readString()).length() > 0) {
            String[] labelArr = Util.splitString(labels, '_');
            for (int i = 0; i < labelArr.length; i++) {
                listData.addLabel(labelArr[i]);
            }
        }

        // content and label padding, then the selection color
        listData.setPadding(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
        listData.selectionColor = reader.readInt();

        // feature bits, each mapped to a widget flag
        int flags;
        if (((flags = reader.readInt()) & 1) != 0) {
            // Resource bit 0x04 becomes widget flag 1, which turns on the border separator. Bit
            // 0x20 becomes flag 256, the banner. Bit 8 becomes flag 16, the icons, and bit 0x10
            // becomes flag 32, the sub-labels.
            listData.setFlag(512, true);
        }
        if ((flags & 2) != 0) {
            listData.setFlag(64, true);
        }
        if ((flags & 4) != 0) {
            listData.setFlag(1, true);
        }
        if ((flags & 8) != 0) {
            listData.setFlag(16, true);
        }
        if ((flags & 0x10) != 0) {
            listData.setFlag(32, true);
        }
        if ((flags & 0x800) != 0) {
            listData.setFlag(1024, true);
        }
        if ((flags & 0x10) != 0) {
            listData.setFlag(32, true);
        }
        if ((flags & 0x20) != 0) {
            listData.setFlag(256, true);
        }

        // alignment style flag; centered (0x04000000) is the default
        if ((flags & 0x40) == 0) {
            if ((flags & 0x80) != 0) {
                listData.setFlag(0x02000000, true);
            } else if ((flags & 0x100) != 0) {
                listData.setFlag(0x01000000, true);
            } else if ((flags & 0x200) != 0) {
                listData.setFlag(Integer.MIN_VALUE, true);
            } else if ((flags & 0x400) != 0) {
                listData.setFlag(4194304, true);
            } else {
                listData.setFlag(0x04000000, true);
            }
        } else {
            listData.setFlag(0x04000000, true);
        }

        // finalize rendering setup after all properties are configured
        listData.updateFont();

        // load the selection highlight frame (popup skin uses its own)
        OptionList opt = listData;
        if (opt.selectionFrame == null) {
            if (opt.skin != null && opt.skin.type == 3) {
                opt.selectionFrame = SpriteImage.acquireTile("uires/_9tanchu_xuanzhong");
            } else {
                opt.selectionFrame = SpriteImage.acquireTile("uires/_9NPCxuankuang");
            }
        }

        return listData;
    }

    // returns the navigation target for left (15), right (16), up (13, at the first item) and down (14, at the last item), or -1
    public final int keyCodeFor(int keyCode) {
        int code = -1;
        // -1 means no target, both in the stored key codes and in the return value.
        if (keyCode == 15 && this.leftKeyCode != -1) {
            code = this.leftKeyCode;
        } else if (keyCode == 16 && this.rightKeyCode != -1) {
            code = this.rightKeyCode;
        } else if (keyCode == 13 && this.upKeyCode != -1 && this.selectedIndex <= 0) {
            code = this.upKeyCode;
        } else if (keyCode == 14 && this.downKeyCode != -1 && this.selectedIndex + 1 >= this.items.size()) {
            code = this.downKeyCode;
        }
        return code;
    }

    // adjusts the scroll position so the selection stays visible after a navigation key
    public final void adjustForKey(int keyCode) {
        if (keyCode == 15 || keyCode == 16 || keyCode == 13 || keyCode == 14) {
            // normalize selectedIndex to fit within current items range
            if (this.items.size() > 0) {
                this.selectedIndex %= this.items.size();
            }

            // no scrolling needed while the selection is within the first page
            if (this.selectedIndex < this.visibleRows) {
                this.scrollPixel = 0;
                return;
            }

            // align the selected row to the bottom edge
            this.scrollPixel = (this.selectedIndex - (this.visibleRows - 1)) * this.itemHeight;
        }
    }

    // disables the selection highlight
    public final void resetHighlight(int tabCount) {
        this.selectionColor = -1;
    }

    // stops drawing the placeholder icon for rows without an icon
    public final void hideArrow(boolean b) {
        this.arrowHidden = true;
    }

    // enables parent content-changed notifications when selection moves
    public final void enableNotify(boolean b) {
        this.notifyOnChange = true;
    }

    // enables structured "-id-label" parsing of item strings
    // required for the number-key selection (keycodes 1–12 matching itemIds) and for getItemId() to work
    public final void enableStructuredItems(boolean b) {
        this.structuredItems = true;
    }

    // sets the height to rows * itemHeight + 12 and recalculates derived layout values
    public final void setRowCount(int rows) {
        // The 12 px covers padding instead of the skin's own values. With 5 rows of 22 px, this
        // gives 122.
        this.height = rows * this.itemHeight + 12;
        this.updateFont();
    }

    // sets the width to six '国' characters and the height to fit all items plus padding
    public final void sizeToLabels() {
        // Six wide glyphs in the small font. At 12 px per glyph this is 72 px.
        this.width = GameConfig.smallFont.stringWidth("\u56fd") * 6;
        // 2 * skinHeight + 8 of padding. With 4 items, 22 px rows and skinHeight 6, this gives
        // 108.
        this.height = this.items.size() * this.itemHeight + 2 * this.skinHeight + 2 + 6;
        this.updateFont();
    }

    // shrinks height to exactly fit the item count plus bottom padding (items.size() * itemHeight + 10) and recalculates layout
    public final void sizeToFit() {
        // This adds a flat 10 px and ignores skinHeight.
        this.height = this.items.size() * this.itemHeight + 2 + 8;
        this.updateFont();
    }

    // sets the height to fit all items plus vertical skin padding and 8px
    public final void sizeToItems() {
        this.height = this.items.size() * this.itemHeight + 2 * this.skinHeight + 2 + 6;
        this.updateFont();
    }

    // sets the widget height to fit n rows plus vertical padding
    public final void setVisibleRowCount(int rows) {
        // With 3 rows, 22 px rows and skinHeight 6, this gives 66 + 12 + 14 = 92.
        this.height = rows * this.itemHeight + 2 * this.skinHeight + 14;
        this.updateFont();
    }
}
