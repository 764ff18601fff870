/*
 * Draws a rich-text block at position with the given opacity, and times a fixed-length run. start
 * resets progress to 0 with length 768. Each advance adds elapsed time, steps the optional mover
 * by the same time, and returns true once progress reaches the length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovingImage {
    private RichText image;
    public Vec2 position = new Vec2();
    public int opacity = 0;
    private int length = -1;
    private int progress = -1;
    public Mover mover = null;

    public MovingImage(String text, int width) {
        this.image = RichText.create(text, width);
    }

    public final void start(int duration) {
        this.length = 768;
        this.progress = 0;
    }

    public final void draw(Graphics g) {
        this.image.draw(
            g,
            position.x.toInt(),
            position.y.toInt(),
            this.opacity,
            -1
        );
    }

    public final boolean advance(int elapsedTime) {
        this.progress = this.progress + elapsedTime;
        this.progress = Util.clamp(0, this.progress, this.length);

        // mover is public and optional, so it is stepped only when a caller has attached one.
        if (this.mover != null) {
            this.mover.step(elapsedTime);
        }

        if (this.progress >= this.length) {
            return true;
        }

        return false;
    }
}
