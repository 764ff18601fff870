/*
 * Draws an optional prefix, a clock icon and a seconds number, and counts that number down by one
 * each time its Stopwatch shows at least 1000 elapsed. Callers set the seconds, start ticking with
 * advanceTimer, then poll updateCountdown, which returns true once at expiry and stops the
 * stopwatch. The running flag is stored separately and is only read back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CountdownTimer {
    private Stopwatch stopwatch;
    private SpriteImage timeIcon;
    private int seconds;
    private String prefixText;
    private boolean running;

    public CountdownTimer() {
        this.prefixText = "";
        this.running = false;
        this.stopwatch = new Stopwatch();
        this.timeIcon = SpriteImage.acquireUncounted("uires/_time00");
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Sums the icon width and the text width of prefix plus seconds; because paint overlaps the
     * pieces, the painted row ends about 2 pixels short of this total.
     */
    public final int getTotalWidth() {
        return this.timeIcon.width + GameConfig.largeFont.stringWidth((new StringBuffer()).append(this.prefixText).append(this.seconds).toString());
    }

    public final void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public final void setPrefix(String text) {
        this.prefixText = text;
    }

    public final void reset() {
        this.stopwatch.reset();
    }

    public final boolean isTicking() {
        return this.stopwatch.isStarted();
    }

    public final void advanceTimer() {
        this.stopwatch.start();
    }

    public final boolean updateCountdown() {
        // Example: with seconds 2 and the stopwatch started, one tick gives 1 and the next gives
        // 0, which becomes -1 with a true result; later calls return false because seconds is
        // below 0.
        if (this.stopwatch.isStarted() && this.seconds >= 0 && this.stopwatch.getElapsed() >= 1000) {
            --this.seconds;
            // Restarting here measures each second from this tick rather than from the first
            // start.
            this.stopwatch.start();
            if (this.seconds <= 0) {
                this.seconds = -1;
                this.prefixText = "";
                this.stopwatch.reset();
                return true;
            }
        }

        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        g.setColor(16711680);
        g.setFont(GameConfig.largeFont);
        if (!this.prefixText.equals("")) {
            g.drawString((new StringBuffer()).append("").append(this.prefixText).toString(), x, y, 0);
        }

        // The icon sits 4 pixels back into the prefix width and is vertically centred on the
        // font's line height.
        this.timeIcon.drawAt(g, x + GameConfig.largeFont.stringWidth(this.prefixText) - 4, y + (GameConfig.largeFont.getHeight() - this.timeIcon.height) / 2);
        g.drawString((new StringBuffer()).append("").append(this.seconds).toString(), x + GameConfig.largeFont.stringWidth(this.prefixText) + this.timeIcon.width - 2, y, 0);
    }
}
