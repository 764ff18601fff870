/*
 * Animates an overlay sprite that slides upward by y pixels. update adds progress in 8.8 fixed
 * point, and paint tiles the image shifted by that amount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Sprite animation that slides over a set distance within a set duration.
public final class SlideAnimation {

    public SpriteImage image;

    private int x, y;
    private int progress;
    private boolean running;
    private int duration;
    private int offsetX, offsetY;

    public SlideAnimation(int slotX, int slotY, int destX, int destY, int length) {
        image = SpriteImage.createBlankOverlay(destX, destY);
        x = slotX;
        y = slotY;
        duration = length;
        if (duration <= 0) {
            duration = 256;
        }
    }

    public final void setDuration(int ms) {
        duration = ms;
    }

    public final void setRunning(boolean on) {
        running = on;
        progress = 0;
    }

    public final void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    public SlideAnimation() {}

    public final void update(int delta) {
        if (!running) {
            return;
        } else {
            // Adds delta*y/duration pixels scaled by 256. For example, y 40, duration 256 and
            // delta 64 add 10 pixels, so the slide ends after 4 updates.
            progress += (delta * (y << 8)) / duration;
            if (progress >> 8 >= y) {
                // Finishing resets progress and sets duration back to 256 for the next run.
                progress = 0;
                duration = 256;
                running = false;
            }
            return;
        }
    }

    public final void paint(Graphics g) {
        if (!running) {
            return;
        } else {
            image.tileFill(g, x, y - (progress >> 8), offsetX, offsetY + (progress >> 8));
            return;
        }
    }

}
