/*
 * A scrollable grid widget whose cells each hold one FriendStatusIcon entry, drawn either as item
 * sprites (mode 0) or as text rows (mode 1). create reads the cell count, gap and option bits,
 * then initItems lays out columns, rows and the scroll widget from the widget size. Pointer input
 * in getSpacing and key actions in onLayout both move selectedIndex, selectedRow and the pixel
 * scrollOffset, report the offset to the scroll widget and notify the owner. paint draws only the
 * visible rows from that shared state and records the selected cell's position, which paintExtra
 * uses to place a tooltip beside it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget {
    /**
     * Small number label, reused for every cell: item counts in mode 0 and per-row column numbers
     * once dirty is set.
     */
    private PageLabel countText;
    /**
     * A ScrollBar in mode 0 or a ScrollArrows in mode 1, chosen by initItems; getSpacing and paint
     * cast it by the current mode.
     */
    private Widget scrollBar;
    private boolean hasScrollBar;
    /**
     * Flat index into items; row is selectedIndex / columns, column is selectedIndex % columns.
     */
    private int selectedIndex;
    /**
     * Row of the selection counted from the first row, not from the first visible row.
     */
    private int selectedRow;
    private int itemCount;
    private int rowCount;
    private int cellWidth;
    private int cellHeight;
    private int textOffsetY;
    private int textOffsetX;
    private int columns;
    private int visibleRows;
    private int innerWidth;
    private int innerHeight;
    private FriendStatusIcon[] items;
    private int tipX;
    private int tipY;
    private int gap;
    private boolean dirty;
    private SpriteImage background;
    private BorderFrame borderPainter;
    /**
     * Vertical scroll in pixels, a whole multiple of cellHeight + gap after key moves but any
     * value after a drag.
     */
    private int scrollOffset;
    /**
     * 0 draws sprite cells with a ScrollBar, 1 draws text rows with ScrollArrows.
     */
    private int mode;
    private SpriteImage selectFrame;
    /**
     * Index of the cell under the pointer, or -1 when there is none.
     */
    private int hoverIndex;
    public int tipAlignX;
    public int tipAlignY;
    public int focusColor;
    private boolean tipRequested;
    public RichText tipDrawable;
    private SpriteImage focusFrame;

    private ItemGrid(int cellWidth, int cellHeight, int gap, int b, int x, int y) {
        super(10, 10, 0, -1);
        this.selectedIndex = 0;
        this.selectedRow = 0;
        this.itemCount = 0;
        this.rowCount = 0;
        this.cellWidth = 20;
        this.cellHeight = 20;
        this.tipX = 0;
        this.tipY = 0;
        this.borderPainter = BorderFrame.create(3);
        this.hoverIndex = -1;
        this.tipAlignX = 0;
        this.tipAlignY = 0;
        // 0xFFFFFF, white text for the selected row in mode 1.
        this.focusColor = 16777215;
        this.tipRequested = false;
        this.tipDrawable = null;
        this.focusFrame = null;
        this.cellWidth = 20;
        this.cellHeight = 20;
        // Loads the shared images and leaves an empty items array until initItems sizes it.
        this.updateFont();
        this.flags |= 0x40000;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Returns the state byte computed in setItem for the selected entry, or -1 when its slot is
     * empty.
     */
    public final byte getSelectedType() {
        if (this.items[this.selectedIndex] != null) {
            return this.items[this.selectedIndex].state;
        }
        return -1;
    }

    @Override
    public final void updateFont() {
        super.updateFont();
        if (this.background == null) {
            this.background = SpriteImage.acquire("uires/_gezi_bg");
        }
        this.items = new FriendStatusIcon[0];
        if (this.countText == null) {
            this.countText = new PageLabel(0, 0, 1, "uires/_shuzisS", 3145728, -1);
        }
        if (this.focusFrame == null) {
            this.focusFrame = SpriteImage.acquire("uires/_gezi_xuankuang_04");
        }
        if (this.selectFrame == null) {
            this.selectFrame = SpriteImage.acquire("uires/_9npcxuanzhong");
        }
    }

    /**
     * Puts the grid in list mode and sets the cell width; it has to precede initItems, which
     * derives columns from cellWidth and picks the scroll widget type from mode.
     */
    public final void setCellSize(int newWidth, final int newHeight) {
        this.cellHeight = 20;
        this.cellWidth = newWidth;
        this.mode = 1;
    }

    /**
     * Stores a text-only entry for list mode after releasing whatever the slot held; an index past
     * the array is dropped without error.
     */
    public final void setItemIcon(int index, final RichText text) {
        this.mode = 1;
        this.clearItem(index);
        final FriendStatusIcon friendStatusIcon;
        (friendStatusIcon = new FriendStatusIcon()).label = text;
        if (this.items != null && index < this.items.length) {
            this.items[index] = friendStatusIcon;
        }
    }

    /**
     * The first argument is the slot index, state is the sprite module to draw, type is the count
     * shown in the corner and color2 is a fill color used only when non-negative. Returns false
     * when the slot is outside the items array.
     */
    public final boolean setItem(int color, int state, final String s, int type, final RichText text, final int color2, final Item ownerItem) {
        this.mode = 0;
        this.clearItem(color);
        final FriendStatusIcon friendStatusIcon;
        (friendStatusIcon = new FriendStatusIcon()).mapSprite = Sprite.load(s, 1);
        friendStatusIcon.cellX = state;
        friendStatusIcon.label = text;
        friendStatusIcon.cellY = type;
        friendStatusIcon.color = color2;
        // Quality above 2 gets a colored border: quality 3 a fixed color, higher ones a palette
        // entry.
        if (ownerItem != null) {
            if (ownerItem.quality > 2) {
                if (ownerItem.quality == 3) {
                    friendStatusIcon.targetX = 0xA2FF;
                } else {
                    friendStatusIcon.targetX = GameConfig.palette[ownerItem.quality];
                }
            }

            // Catalog types 1, 17 and 9 check both the job and level requirements and, if those
            // pass, wear; types 2 and 6 check only the requirements. Any non-zero state adds a
            // marker sized to the cell.
            if (ownerItem.getCatalogType() == 1 || ownerItem.getCatalogType() == 17 || ownerItem.getCatalogType() == 9) {

                friendStatusIcon.updateState(ownerItem.jobRequirement, ownerItem.requiredLevel);
                if (friendStatusIcon.state != 0) {
                    friendStatusIcon.createMarker(this.cellWidth, this.cellHeight);
                }
                else if (ownerItem.weight != 0) {
                    // worn down to a tenth or less
                    if (ownerItem.durability <= ownerItem.weight / 10) {
                        friendStatusIcon.state = 3;
                    }

                    if (friendStatusIcon.state != 0) {
                        friendStatusIcon.createMarker(this.cellWidth, this.cellHeight);
                    }
                }

            } else if (ownerItem.getCatalogType() == 2 || ownerItem.getCatalogType() == 6) {
                friendStatusIcon.updateState(ownerItem.jobRequirement, ownerItem.requiredLevel);
                if (friendStatusIcon.state != 0) {
                    friendStatusIcon.createMarker(this.cellWidth, this.cellHeight);
                }
            }
        }
        if (this.items != null && color < this.items.length) {
            this.items[color] = friendStatusIcon;
            return true;
        }
        return false;
    }

    public final void releaseItems() {
        if (this.items != null) {
            Util.clearArray(this.items);
        }
    }

    /**
     * Frees the entry's sprite, marker image and label before emptying the slot, so each shared
     * resource is released once per entry.
     */
    public final void clearItem(final int n) {
        // Indexes at or beyond itemCount are ignored.
        if (n >= this.itemCount) {
            return;
        }
        if (this.items[n] != null) {
            if (this.items[n].mapSprite != null) {
                Sprite.release(this.items[n].mapSprite.name);
                this.items[n].mapSprite = null;
            }
            if (this.items[n].marker != null) {
                SpriteImage.release(this.items[n].marker.image.name, (byte) 0);
                this.items[n].marker = null;
            }
            if (this.items[n].label != null) {
                this.items[n].label.release();
                this.items[n].label = null;
            }
        }
        this.items[n] = null;
    }

    /**
     * Walks the whole array, and clearItem skips any index at or past itemCount.
     */
    public final void clearItems() {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.items.length; ++i) {
            this.clearItem(i);
        }
    }

    /**
     * A non-negative value on an entry that has a sprite drops the sprite and stores the value; a
     * non-negative value on an entry without a sprite changes nothing; a negative value, or an
     * empty slot, leaves the slot null.
     */
    public final void setItemValue(final int index, final int targetY) {
        if (index >= this.itemCount) {
            return;
        }
        if (this.items[index] != null && this.items[index].mapSprite != null && targetY >= 0) {
            Sprite.release(this.items[index].mapSprite.name);
            this.items[index].mapSprite = null;
            this.items[index].targetY = targetY;
            return;
        }
        if (this.items[index] != null && targetY >= 0) {
            return;
        }
        this.items[index] = null;
    }

    public final void clearItemValue(final int index, final int targetY) {
        this.items[index].targetY = -1;
    }

    /**
     * Returns -1 when the slot is empty, so -1 cannot tell an empty slot from a stored -1.
     */
    public final int getItemValue(final int index) {
        if (this.items != null && this.items[index] != null) {
            return this.items[index].targetY;
        }
        return -1;
    }

    public final boolean hasSelectedItem() {
        if (this.items.length <= 0 || this.items[this.selectedIndex] == null) {
            return false;
        }
        return true;
    }

    public final void resetSelection() {
        // Returns the selection to the first cell and scrolls back to the top; the scroll widget
        // is not told.
        this.selectedIndex = this.selectedRow = this.scrollOffset = 0;
    }

    /**
     * Unscrolled cell position without the skin inset. With columns 4, cellWidth 20 and gap 2,
     * index 5 is column 1, so left + 22. Indexes below 0 or above itemCount give 0.
     */
    public final int getCellX(final int index) {
        if (index < 0 || index > this.itemCount) {
            return 0;
        }
        return this.left + (this.cellWidth + this.gap) * (index % this.columns);
    }

    /**
     * Same layout vertically: with columns 4, cellHeight 20 and gap 2, index 5 is row 1, so top +
     * 22.
     */
    public final int getCellY(final int index) {
        if (index < 0 || index > this.itemCount) {
            return 0;
        }
        return this.top + (this.cellHeight + this.gap) * (index / this.columns);
    }

    @Override
    public final int getSpacing(final int pointerX, final int pointerY, final int lastX, final int lastY) {
        if (this.scrollBar != null && Util.shareFlagP(pointerX, pointerY)) {
            if (this.mode == 0) {
                final ScrollBar scrollBar = (ScrollBar) this.scrollBar;
                // The ScrollBar is split in half: the top half scrolls up, the bottom half scrolls
                // down.
                if (Util.rectsIntersect(Util.stripFlags(pointerX), Util.stripFlagsCopy(pointerY), 0, 0, scrollBar.left, scrollBar.top, scrollBar.width, scrollBar.height / 2)) {
                    return 13;
                }
                final ScrollBar scrollBar2 = (ScrollBar) this.scrollBar;
                if (Util.rectsIntersect(Util.stripFlags(pointerX), Util.stripFlagsCopy(pointerY), 0, 0, scrollBar2.left, scrollBar2.top + scrollBar2.height / 2 + 1, scrollBar2.width, scrollBar2.height / 2)) {
                    return 14;
                }
            } else {
                final ScrollArrows scrollArrows = (ScrollArrows) this.scrollBar;
                // Each arrow's hit box is the arrow image centred on the widget, widened by 4
                // pixels on each side and one arrow-height tall, at the top or bottom edge.
                if (Util.pointInRect(Util.stripFlags(pointerX), Util.stripFlagsCopy(pointerY), scrollArrows.left + scrollArrows.width / 2 - scrollArrows.arrowImage.width / 2 - 4, scrollArrows.top, scrollArrows.arrowImage.width + 8, scrollArrows.getArrowHeight())) {
                    return 13;
                }
                final ScrollArrows scrollArrows2 = (ScrollArrows) this.scrollBar;
                if (Util.pointInRect(Util.stripFlags(pointerX), Util.stripFlagsCopy(pointerY), scrollArrows2.left + scrollArrows2.width / 2 - scrollArrows2.arrowImage.width / 2 - 4, scrollArrows2.top + scrollArrows2.height - scrollArrows2.getArrowHeight(), scrollArrows2.arrowImage.width + 8, scrollArrows2.getArrowHeight())) {
                    return 14;
                }
            }
        }
        if (this.containsPoint(pointerX, pointerY)) {
            final int x = Util.stripFlags(pointerX);
            final int y = Util.stripFlagsCopy(pointerY);
            final int prevY = Util.stripFlagsCopy(lastY);
            if (Util.shareFlagN(pointerX, pointerY)) {
                this.highlighted = true;
                // The cell under the pointer: with the skin edge 50 pixels to the left of x and
                // cellWidth 20, gap 2, the column is 50 / 22 = 2.
                final int col = (x - (this.left + this.skinWidth)) / (this.cellWidth + this.gap);
                final int row = (y - (this.top + this.skinHeight)) / (this.cellHeight + this.gap);
                if (col < this.columns && row < this.visibleRows) {
                    // scrollOffset / (cellHeight + gap) is the first visible row, so the visible
                    // row is turned into an absolute row.
                    this.selectedRow = this.scrollOffset / (this.cellHeight + this.gap) + row;
                    this.selectedIndex = col + this.selectedRow * this.columns;
                    if (this.selectedIndex >= this.itemCount) {
                        this.selectedIndex = this.itemCount - 1;
                    }
                }
                // Hover is set even when the pointer is past the last column or visible row; only
                // an index past itemCount clears it.
                this.hoverIndex = (x - (this.left + this.skinWidth)) / (this.cellWidth + this.gap) + ((y - (this.top + this.skinHeight)) / (this.cellHeight + this.gap) + this.scrollOffset / (this.cellHeight + this.gap)) * this.columns;
                if (this.hoverIndex >= this.itemCount) {
                    this.hoverIndex = -1;
                }
            }
            if (Util.shareFlagO(pointerX, pointerY)) {
                this.highlighted = false;
                this.hoverIndex = -1;
                // A drag moves the offset by the vertical pointer change, so dragging down 10
                // pixels raises scrollOffset by 10.
                this.scrollOffset += y - prevY;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                // The largest scroll offset puts the last row at the bottom of the view. When
                // rowCount is less than visibleRows this value is negative, so it is itself held
                // at zero.
                if (this.scrollOffset >= (this.rowCount - this.visibleRows) * (this.cellHeight + this.gap)) {
                    // With rowCount 10, visibleRows 4, cellHeight 20 and gap 2, the offset stops
                    // at 6 * 22 = 132.
                    this.scrollOffset = Math.max(0, (this.rowCount - this.visibleRows) * (this.cellHeight + this.gap));
                }
                if (this.hasScrollBar) {
                    this.scrollBar.onPointerReleased(1, this.scrollOffset);
                }
            } else if (Util.shareFlagP(pointerX, pointerY)) {
                this.highlighted = false;
                this.hoverIndex = -1;
                if (Util.shareFlagO(pointerX, pointerY)) {
                    return 0;
                }
                final int col = (x - (this.left + this.skinWidth)) / (this.cellWidth + this.gap);
                final int row = (y - (this.top + this.skinHeight)) / (this.cellHeight + this.gap);
                final int previous = this.selectedIndex;
                // The tapped cell becomes the selection first so that the comparison below can see
                // whether it is the same cell as before.
                this.selectedIndex = (this.selectedRow = row + this.scrollOffset / (this.cellHeight + this.gap)) * this.columns + col;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = this.itemCount - 1;
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                // tapping the already selected cell confirms it
                if (col < this.columns && this.selectedIndex < this.itemCount && previous == this.selectedIndex) {
                    return 17;
                }
                // Re-applied through setSelectedIndex so the row, the scroll offset and the scroll
                // widget follow the tapped cell.
                this.setSelectedIndex(this.selectedIndex);
                if (this.owner != null) {
                    this.owner.onAction((byte) 16, this);
                }
            }
        }
        return 0;
    }

    @Override
    public final void onLayout(final int id, final int action, final int param1, final int param2, final int param3) {
        ItemGrid grid;
        if (action == 13) {
            grid = this;
            --grid.selectedRow;
            grid.selectedIndex -= grid.columns;
            if (grid.selectedRow < 0) {
                grid.selectedRow = 0;
            }
            if (grid.selectedIndex <= 0) {
                grid.selectedIndex = 0;
            }
            // Scrolls one row up when the new row lies just above the view: with offset 44 and a
            // 22-pixel step the first visible row is 2, so moving to row 1 makes the offset 22.
            if (grid.scrollOffset / (grid.cellHeight + grid.gap) == grid.selectedRow + 1) {
                grid.scrollOffset -= grid.cellHeight + grid.gap;
            }
            if (grid.scrollOffset < 0) {
                grid.scrollOffset = 0;
            }
            if (grid.hasScrollBar) {
                grid.scrollBar.onPointerReleased(1, grid.scrollOffset);
            }
            this.saveBounds();
            if (this.owner != null) {
                this.owner.onAction((byte) 16, this);
            }
        }
        else if (action == 14) {
            grid = this;
            ++grid.selectedRow;
            if (grid.selectedRow >= grid.rowCount) {
                grid.selectedRow = grid.rowCount - 1;
            }
            grid.selectedIndex += grid.columns;
            if (grid.selectedIndex >= grid.itemCount) {
                grid.selectedIndex = grid.itemCount - 1;
            }
            // Rows that fit on screen, which is fewer than visibleRows when the grid is short.
            int shownRows;
            if (grid.rowCount < grid.visibleRows) {
                shownRows = grid.rowCount;
            }
            else {
                shownRows = grid.visibleRows;
            }
            // Scrolls one row down when the new row lies just below the view: with offset 0 and
            // four visible rows, moving to row 4 makes the offset 22.
            if (grid.selectedRow - grid.scrollOffset / (grid.cellHeight + grid.gap) == shownRows) {
                grid.scrollOffset += grid.cellHeight + grid.gap;
            }
            if (grid.scrollOffset >= (grid.rowCount - grid.visibleRows) * (grid.cellHeight + grid.gap)) {
                grid.scrollOffset = Math.max(0, (grid.rowCount - grid.visibleRows) * (grid.cellHeight + grid.gap));
            }
            if (grid.hasScrollBar) {
                grid.scrollBar.onPointerReleased(1, grid.scrollOffset);
            }
            this.saveBounds();
            if (this.owner != null) {
                this.owner.onAction((byte) 16, this);
            }
        }
        else if (action == 15) {
            grid = this;
            --grid.selectedIndex;
            // Moving left from the first cell wraps to the last one: the last counted item in mode
            // 0, the last array slot in mode 1.
            if (grid.selectedIndex < 0) {
                if (!grid.isListMode()) {
                    grid.selectedIndex = grid.itemCount - 1;
                }
                else {
                    grid.selectedIndex = grid.items.length - 1;
                }
            }
            grid.selectedRow = grid.selectedIndex / grid.columns;
            grid.setSelectedIndex(grid.selectedIndex);
            this.saveBounds();
            if (this.owner != null) {
                this.owner.onAction((byte) 16, this);
            }
        }
        else if (action == 16) {
            grid = this;
            // Moving right from the last cell wraps to the first one and scrolls back to the top.
            ++grid.selectedIndex;
            if (!grid.isListMode()) {
                if (grid.selectedIndex >= grid.itemCount) {
                    grid.selectedIndex = 0;
                    grid.scrollOffset = 0;
                }
            }
            else if (grid.selectedIndex >= grid.items.length) {
                grid.selectedIndex = 0;
                grid.scrollOffset = 0;
            }
            grid.selectedRow = grid.selectedIndex / grid.columns;
            grid.setSelectedIndex(grid.selectedIndex);
            this.saveBounds();
            if (this.owner != null) {
                this.owner.onAction((byte) 16, this);
            }
        }
        // Checked on its own because confirm changes no selection and only reports to the owner.
        if (action == 17) {
            this.saveBounds();
            if (this.owner != null) {
                this.owner.onAction((byte) 2, this);
            }
        }
    }

    private boolean isListMode() {
        if (this.mode == 1) {
            return true;
        }
        return false;
    }

    @Override
    public final int keyCodeFor(final int direction) {
        int keyCode = -1;
        if (direction == 15 && this.leftKeyCode != -1 && this.selectedIndex <= 0) {
            keyCode = this.leftKeyCode;
        }
        else if (direction == 16 && this.rightKeyCode != -1 && this.selectedIndex + 1 >= this.itemCount) {
            keyCode = this.rightKeyCode;
        }
        else if (direction == 13 && this.upKeyCode != -1 && this.selectedRow <= 0) {
            keyCode = this.upKeyCode;
        }
        else if (direction == 14 && this.downKeyCode != -1 && this.selectedRow + 1 >= this.rowCount && this.selectedIndex + this.columns >= this.itemCount) {
            keyCode = this.downKeyCode;
        }
        return keyCode;
    }

    /**
     * For left and right this gives the selected row; for up and down it gives the column, or for
     * a single-column grid the row within a page. These match the position meaning in moveCursor.
     */
    public final int getCursorIndex(final int direction) {
        int index = -1;
        if (direction == 15 || direction == 16) {
            index = this.selectedRow;
        }
        else if (direction == 13 || direction == 14) {
            if (this.columns == 1) {
                index = this.selectedIndex % this.visibleRows;
            }
            else {
                index = this.selectedIndex % this.columns;
            }
        }
        return index;
    }

    /**
     * Places the selection at an edge from an incoming position: a row for directions 15 and 16, a
     * column for 13 and 14. With columns 4, direction 15 and position 1 the selection becomes 7,
     * the end of row 1, and direction 16 makes it 4. The row and scroll offset are then
     * recomputed.
     */
    public final void moveCursor(final int position, final int direction) {
        if (direction == 15) {
            if ((this.selectedIndex = (position + 1) * this.columns - 1) >= this.itemCount) {
                this.selectedIndex = this.itemCount - 1;
            }
        }
        else if (direction == 16) {
            if ((this.selectedIndex = position * this.columns) >= this.itemCount) {
                this.selectedIndex = this.itemCount - 1;
            }
        }
        else if (direction == 13) {
            int columns;
            // Number of cells in the last row, which is a full row when itemCount divides evenly.
            if ((columns = this.itemCount % this.columns) == 0) {
                columns = this.columns;
            }
            // With itemCount 10 and columns 4 the last row holds 2 cells, so position 3 goes to 3
            // + 1 * 4 = 7 in the row above, while position 1 goes to 1 + 2 * 4 = 9 in the last
            // row.
            if (position >= columns && this.rowCount > 1) {
                this.selectedIndex = position + (this.rowCount - 2) * this.columns;
            }
            else if (this.columns == 1 && this.columns == 1) {
                this.selectedIndex = 0;
            }
            else {
                this.selectedIndex = position + (this.rowCount - 1) * this.columns;
            }
        }
        else if (direction == 14) {
            // Entering from above picks the top row, with the column held at columns - 1 at most.
            if (position >= this.columns) {
                this.selectedIndex = this.columns - 1;
            }
            else {
                this.selectedIndex = position;
            }
        }
        this.selectedRow = this.selectedIndex / this.columns;
        this.updateScrollOffset();
    }

    /**
     * A count of 0 keeps the current layout. The inner area loses the skin on both sides, plus 2
     * pixels for the plain frame that paint draws when there is no skin but a fill color.
     */
    public final void initItems(final int count) {
        if (count == 0) {
            return;
        }
        this.itemCount = count;
        this.items = new FriendStatusIcon[this.itemCount];
        this.innerWidth = this.width - (this.skinWidth << 1) - ((this.skin == null && this.fillColor >= 0) ? 2 : 0);
        this.innerHeight = this.height - (this.skinHeight << 1) - ((this.skin == null && this.fillColor >= 0) ? 2 : 0);
        // n cells need n * cell + (n - 1) * gap pixels, hence the added gap: an inner width of 100
        // with cellWidth 20 and gap 2 gives 102 / 22 = 4 columns.
        this.columns = (this.innerWidth + ((this.gap > 0) ? this.gap : 0)) / (this.cellWidth + this.gap);
        this.visibleRows = (this.innerHeight + ((this.gap > 0) ? this.gap : 0)) / (this.cellHeight + this.gap);
        if (this.columns <= 0) {
            this.columns = 1;
        }
        if (this.visibleRows <= 0) {
            this.visibleRows = 1;
        }
        // Rounds up, so 10 items in 4 columns make 3 rows.
        this.rowCount = this.itemCount / this.columns;
        if (this.itemCount % this.columns != 0) {
            ++this.rowCount;
        }
        // Flag 0x10000 turns on the scroll widget; the ScrollBar is made once, while ScrollArrows
        // is rebuilt on each call.
        if ((this.flags & 0x10000) != 0x0) {
            this.hasScrollBar = true;
            if (this.mode == 0) {
                if (this.scrollBar == null) {
                    this.scrollBar = new ScrollBar(this.visibleRows * (this.cellHeight + this.gap) - this.gap);
                }
            }
            else {
                this.scrollBar = new ScrollArrows(this.width, this.height, 2, this.skinWidth, this.skinHeight);
            }
        }
        else {
            this.hasScrollBar = false;
        }
        if (this.hasScrollBar) {
            // Tells the scroll widget the content height and the visible height, then its
            // position; the second call leaves it at 0.
            this.scrollBar.onPointerPressed(this.rowCount * this.cellHeight, this.innerHeight);
            this.scrollBar.onPointerReleased(1, this.scrollOffset);
            this.scrollBar.onPointerReleased(1, 0);
        }
    }

    /**
     * Once set, paint numbers the cells in each row from 1 to columns.
     */
    public final void markDirty(final boolean enabled) {
        this.dirty = true;
    }

    /**
     * Draws a red outline round the hovered cell, moved up by the scroll offset, while the grid is
     * active and highlighted.
     */
    public final void paintDebugOutline(final Graphics graphics, final int x, final int y) {
        if (!this.containsPoint(x, y)) {
            return;
        }
        if (this.active && this.highlighted && this.hoverIndex >= 0 && this.hoverIndex < this.itemCount) {
            graphics.setColor(16711680);
            graphics.drawRect(this.left + this.skinWidth + this.hoverIndex % this.columns * (this.cellWidth + this.gap), this.top + this.skinHeight + this.hoverIndex / this.columns * (this.cellHeight + this.gap) - this.scrollOffset, this.cellWidth, this.cellHeight);
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        super.paint(graphics);

        int cellX = this.left + this.skinWidth;
        int originY = this.top + this.skinHeight;
        final int gap = this.gap;
        if (this.items != null && this.items.length == 0) {
            return;
        }
        if (this.skin != null && this.skin.type != 0 && this.skin.type != 5) {
            super.drawSkin(graphics);
        }
        int column = 0;
        // First drawn index is the first visible row times columns; the last adds one row past
        // visibleRows so that a partly scrolled row is still drawn. With offset 30, a 22-pixel
        // step and 4 columns, drawing runs from 4 up to (1 + 4 + 1) * 4 = 24, capped at itemCount.
        int first = this.scrollOffset / (this.cellHeight + this.gap) * this.columns;
        int last = (this.scrollOffset / (this.cellHeight + this.gap) + this.visibleRows + 1) * this.columns;
        if (first < 0) {
            first = 0;
        }
        if (last > this.itemCount) {
            last = this.itemCount;
        }
        if (this.skin == null && this.fillColor >= 0) {
            graphics.setColor(this.fillColor);
            graphics.drawRect(cellX + 1, originY + 1, this.columns * this.cellWidth + 1 + gap * (this.columns - 1), this.visibleRows * this.cellHeight + 1 + gap * (this.visibleRows - 1));
            cellX += 2;
            originY += 2;
        }
        final int rowStartX = cellX;
        final int gridTop = originY;
        // The first row starts above the top by the offset remainder: 30 % 22 = 8 pixels are
        // hidden.
        int rowY = originY - this.scrollOffset % (this.cellHeight + this.gap);
        graphics.setClip(this.left + this.skinWidth, this.top + this.skinHeight, this.columns * (this.cellWidth + this.gap), this.visibleRows * (this.cellHeight + this.gap));
        int selectedX = 0;
        int selectedY = 0;
        for (int i = first; i < last; ++i) {
            if (column < this.columns) {
                final FriendStatusIcon friendStatusIcon = this.items[i];
                if (i == this.selectedIndex) {
                    selectedX = cellX;
                    selectedY = rowY;
                    // The selected position counts only while it lies inside the visible rows;
                    // otherwise the tooltip anchor is reset to 0.
                    if (selectedX > 0 && selectedY >= gridTop && selectedY <= gridTop + this.visibleRows * (this.cellHeight + this.gap)) {
                        if (this.items != null && this.items.length > 0 && this.items[this.selectedIndex] != null && this.mode == 1) {
                            FramedPanel.drawNineSlice(graphics, this.selectFrame, cellX + 1, rowY + 1, this.cellWidth - 2, 22, 6, 22);
                            this.tipX = cellX;
                            this.tipY = rowY;
                            this.labelX = cellX + this.cellWidth - 10;
                            this.labelY = this.tipY + 17 - 6;
                        }
                    }
                    else {
                        this.tipY = 0;
                        this.tipX = 0;
                    }
                }
                if (this.mode == 0) {
                    // Each sprite cell gets its own clip 22 pixels wide, one pixel past each side
                    // of a 20-pixel cell, which replaces the grid clip set above.
                    graphics.setClip(cellX - 1, this.top - 1, 22, this.height + 2);
                    // Flag 0x100000 hides the cell background image.
                    if (this.background != null && (0x100000 & this.flags) == 0x0) {
                        this.background.drawAt(graphics, cellX, rowY);
                    }
                    if (friendStatusIcon != null && friendStatusIcon.mapSprite != null) {
                        if (friendStatusIcon != null && friendStatusIcon.color >= 0) {
                            graphics.setColor(friendStatusIcon.color);
                            graphics.fillRect(cellX + 1, rowY + 1, this.cellWidth - 2, this.cellHeight - 2);
                        }
                        final Sprite mapSprite = friendStatusIcon.mapSprite;
                        // Centres module 0 of the sprite in the cell; the same margins place the
                        // count in the lower right corner.
                        this.textOffsetY = this.cellHeight - mapSprite.getModuleHeight(0) >> 1;
                        this.textOffsetX = this.cellWidth - mapSprite.getModuleWidth(0) >> 1;
                        friendStatusIcon.mapSprite.drawModule(graphics, friendStatusIcon.cellX, cellX + this.textOffsetX, rowY + this.textOffsetY, 0);
                        if (friendStatusIcon.marker != null) {
                            friendStatusIcon.marker.setOffset(cellX, rowY);
                            // The marker is drawn only when the cell's bottom edge is inside the
                            // widget.
                            if (rowY + 20 - 1 < this.top + this.height) {
                                friendStatusIcon.marker.paint(graphics);
                            }
                        }
                        // Two outlines, 20 and 22 pixels square, form the quality border round a
                        // 20-pixel cell.
                        if (friendStatusIcon != null && friendStatusIcon.targetX >= 0) {
                            graphics.setColor(friendStatusIcon.targetX);
                            graphics.drawRect(cellX, rowY, 19, 19);
                            graphics.drawRect(cellX - 1, rowY - 1, 21, 21);
                        }
                        final int countRight = cellX + this.cellWidth - this.textOffsetX - 2;
                        final int countBottom = rowY + this.cellHeight - this.textOffsetY - 1;
                        final int count = friendStatusIcon.cellY;
                        // A count of 1 or less is not shown.
                        if (count > 1) {
                            this.countText.setText(String.valueOf(count));
                            this.countText.setBounds(countRight - this.countText.width, countBottom - this.countText.height, 0, 5415357);
                            this.countText.paint(graphics);
                        }
                    }
                    graphics.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
                }
                else {
                    if (friendStatusIcon != null && friendStatusIcon.label != null) {
                        // List rows centre the text vertically and indent it 10 pixels; the
                        // selected entry uses focusColor.
                        final int textTop = (this.cellHeight - this.font.getHeight()) / 2;
                        int tintColor = -1;
                        if (friendStatusIcon == this.items[this.selectedIndex]) {
                            tintColor = this.focusColor;
                        }
                        friendStatusIcon.label.draw(graphics, cellX + 10, rowY + textTop, this.extra, tintColor);
                    }
                }
                if (this.dirty) {
                    this.countText.setText("" + (column + 1));
                    this.countText.setBounds(cellX + 1, rowY + 1, 0, 5415357);
                    this.countText.paint(graphics);
                }
                cellX += this.cellWidth + gap;
                ++column;
            }
            else {
                // row is full: wrap to the next one and redo this item there
                column = 0;
                cellX = rowStartX;
                rowY += this.cellHeight + gap;
                // Stepping back one index makes the item that found the row full be drawn at the
                // start of the next row.
                --i;
            }
        }
        graphics.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        if (this.hasScrollBar) {
            if (this.mode == 0) {
                ((ScrollBar) this.scrollBar).setBounds(rowStartX + this.columns * this.cellWidth + 3 + (this.columns - 1) * gap, gridTop, -1, -1);
                ((ScrollBar) this.scrollBar).drawThumb(graphics, rowStartX + this.columns * this.cellWidth + 3 + (this.columns - 1) * gap, gridTop);
            }
            else {
                ((ScrollArrows) this.scrollBar).setBounds(this.left, this.top, -1, -1);
                ((ScrollArrows) this.scrollBar).paint(graphics, this.left + 1, this.top);
            }
        }
        // The focus frame is drawn after all cells and the scroll widget so that it lies on top of
        // them.
        if (selectedX > 0 && selectedY >= gridTop && selectedY <= gridTop + this.visibleRows * (this.cellHeight + this.gap)) {
            if (this.active && this.mode == 0) {
                this.focusFrame.drawAt(graphics, selectedX - 2, selectedY - 2);
                this.tipX = selectedX;
                this.tipY = selectedY;
            }
        }
        if (this.mode == 0) {
            this.labelX = this.tipX + 17;
            this.labelY = this.tipY + 17 - 9;
        }
    }

    public final void setTipRequested(final boolean requested) {
        // Lets paintExtra draw the tooltip even while the grid is not active.
        this.tipRequested = true;
    }

    @Override
    public final boolean paintExtra(final Graphics graphics) {
        if (!this.active && !this.tipRequested) {
            return false;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.length && this.tipX > 0 && this.tipY >= this.top + this.skinHeight && this.tipY <= this.top + this.skinHeight + this.visibleRows * (this.cellHeight + this.gap)) {
            final FriendStatusIcon friendStatusIcon;
            if ((friendStatusIcon = this.items[this.selectedIndex]) != null && friendStatusIcon.label != null && friendStatusIcon.mapSprite != null) {
                final int tipWidth = friendStatusIcon.label.getWidth() + 10;
                final int tipHeight = friendStatusIcon.label.getHeight() + 10;
                int tipLeft = this.tipX + this.cellWidth;
                int tipTop = this.tipY + this.cellHeight;
                this.tipAlignX = 2;
                this.tipAlignY = 2;
                // The tooltip opens to the right of the cell, flips to the left when it would pass
                // the right edge, and is centred when that fails too. With boardWidth 240, tipX
                // 200, cellWidth 20 and a 60-pixel tooltip, 280 > 240, so it goes to 140.
                // tipAlignX records the choice as 2, 1 or 3.
                if (tipLeft + tipWidth > GameConfig.boardWidth) {
                    tipLeft = this.tipX - tipWidth;
                    this.tipAlignX = 1;
                    if (tipLeft < 0) {
                        this.tipAlignX = 3;
                        tipLeft = (GameConfig.boardWidth - tipWidth) / 2;
                    }
                }
                // The same rule applies vertically, with GameConfig.screenWidth as the lower
                // bound; tipAlignY records the choice.
                if (tipTop + tipHeight > GameConfig.screenWidth) {
                    tipTop = this.tipY - tipHeight;
                    this.tipAlignY = 1;
                    if (tipTop < 0) {
                        this.tipAlignY = 3;
                        tipTop = (GameConfig.screenWidth - tipHeight) / 2;
                    }
                }
                this.paintIconTip(graphics, friendStatusIcon.label, tipLeft, tipTop, tipWidth, tipHeight);
            }
            else if (this.tipDrawable != null) {
                final int tipWidth = this.tipDrawable.getWidth() + 10;
                final int tipHeight = this.tipDrawable.getHeight() + 10;
                this.paintIconTip(graphics, this.tipDrawable, this.tipX + this.cellWidth, this.tipY + this.cellHeight, tipWidth, tipHeight);
            }
        }
        return true;
    }

    /**
     * Draws the border box, then centres the text in it, with the margins shifted a little right
     * and up.
     */
    private void paintIconTip(final Graphics graphics, final RichText textLayout, final int x, final int y, final int w, final int h) {
        this.borderPainter.setPosition(x, y);
        this.borderPainter.setSize(w, h);
        this.borderPainter.paint(graphics);
        textLayout.draw(graphics, x + (w + 6 - textLayout.getWidth()) / 2, y + (h - 5 - textLayout.getHeight()) / 2, 15845726, -1);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Clamps to 0 and itemCount - 1 in that order, so an empty grid ends up at -1. The row and the
     * scroll offset are then derived from the new index.
     */
    public final void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
        }
        this.selectedRow = this.selectedIndex / this.columns;
        this.updateScrollOffset();
        this.saveBounds();
    }

    /**
     * Brings the selected row to the bottom of the view: with selectedRow 5, visibleRows 4 and a
     * 22-pixel step the offset is 2 * 22 = 44, while row 1 gives a negative value that becomes 0.
     * A grid shorter than the view never scrolls.
     */
    private void updateScrollOffset() {
        if (this.rowCount < this.visibleRows) {
            this.scrollOffset = 0;
        }
        else {
            this.scrollOffset = (this.selectedRow - (this.visibleRows - 1)) * (this.cellHeight + this.gap);
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        if (this.hasScrollBar) {
            this.scrollBar.onPointerReleased(1, this.scrollOffset);
        }
    }

    /**
     * The stream holds the cell count, the gap and an options word, read in that order after the
     * common widget data. Bits 0x1 and 0x2 set widget flags 1 and 2.
     */
    public static Widget create(final int id, final byte type, final ResourceReader reader) {
        final ItemGrid grid = new ItemGrid(20, 20, 10, 10, 0, -1);
        Widget.load(grid, id, type, reader);
        final int count = reader.readInt();
        grid.gap = reader.readInt();
        final int options = reader.readInt();
        if ((options & 0x1) != 0x0) {
            grid.setFlag(1, true);
        }
        if ((options & 0x2) != 0x0) {
            grid.setFlag(2, true);
        }
        // updateFont empties the items array, so it runs before initItems, and the gap is read
        // first because initItems uses it to count the columns.
        grid.updateFont();
        grid.initItems(count);
        return grid;
    }
}
