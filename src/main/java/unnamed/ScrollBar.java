/*
 * Models a vertical scroll bar: a content total and a visible amount fix the thumb length, a
 * scroll value fixes the thumb offset, and drawThumb paints the track and thumb. onPointerPressed
 * must run before onPointerReleased, because the offset is scaled by thumbLength.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Widget {
    private int total;
    private int position;
    private int thumbOffset = 0;
    private int thumbLength;

    /**
     * Width is fixed at 6; the given height is the track length in pixels.
     */
    public ScrollBar(int height) {
        super(0, height, 0, -1);
        this.height = height;
        this.width = 6;
    }

    /**
     * position acts as the visible amount: thumbLength is height scaled by position/total, at
     * least 10, e.g. total 100, position 25 and height 80 give 20; when everything fits, the thumb
     * fills the track.
     */
    public final void onPointerPressed(int total, int position) {
        ScrollBar bar = this;
        bar.position = position;
        bar.total = total;
        ScrollBar self = this;
        if (this.total <= self.position) {
            self.thumbLength = self.height;
        } else if (self.total != 0) {
            self.thumbLength = self.position * self.height / self.total;
            if (self.thumbLength < 10) {
                self.thumbLength = 10;
            }
        }
    }

    public final void onPointerReleased(int x, int y) {
        int range;
        if ((range = this.total - this.position) != 0) {
            // x * y is the scrolled amount over a range of total - position, e.g. height 80, thumb
            // 20, total 100, position 25 and x*y 30 give 30*60/75 = 24.
            this.thumbOffset = x * y * (this.height - this.thumbLength) / (this.total - this.position);
        }

        if (this.thumbOffset < 0) {
            this.thumbOffset = 0;
        }

        // Keeps the thumb from running past the end of the track.
        if (this.thumbOffset + this.thumbLength >= this.height) {
            this.thumbOffset = this.height - this.thumbLength;
        }

    }

    public final void drawThumb(Graphics graphics, int x, int y) {
        // Nothing is drawn when the thumb fills the track, which onPointerPressed sets when all
        // content fits.
        if (!(this.thumbLength == this.height)) {
            graphics.setColor(7159336);
            graphics.fillRect(x, y, GameConfig.maxCount, this.height);
            graphics.setColor(3349268);
            graphics.fillRect(x + 1, y + 1, GameConfig.maxCount - 2, this.height - 2);
            graphics.setColor(4859153);
            graphics.fillRect(x + 2, y + 1, GameConfig.maxCount - 4, this.height - 2);
            // The thumb is three one-pixel columns in different shades, starting one pixel inside
            // the track's left and top edges.
            int thumbY = y + this.thumbOffset + 1;
            graphics.setColor(16640377);
            ++x;
            graphics.drawLine(x, thumbY, x, thumbY + this.thumbLength - 3);
            graphics.setColor(16702242);
            ++x;
            graphics.drawLine(x, thumbY, x, thumbY + this.thumbLength - 3);
            graphics.setColor(15508241);
            ++x;
            graphics.drawLine(x, thumbY, x, thumbY + this.thumbLength - 3);
        }
    }
}
