/*
 * Shared on-screen hint with three timed phases driven by one Stopwatch: a VS image for 1000 ms
 * after startHint, a countdown of up to three one-second frames, and, if markPending was called,
 * the VS image again for 1000 ms after the countdown. updateHint advances the phases and must be
 * called repeatedly; drawHint paints the active phase centred on the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HintOverlay {

    private Stopwatch ticker;
    private SpriteImage pageImage;
    private int hintCount;
    private boolean showingDaoshu;
    private boolean showingVs;
    private static HintOverlay instance;
    private boolean pendingHint;
    private boolean pendingFollowup;

    public HintOverlay() {
        this.ticker = new Stopwatch();
    }

    public static HintOverlay getInstance() {
        if (instance == null) {
            instance = new HintOverlay();
        }
        return instance;
    }

    /**
     * The argument is ignored; the flag is read when the countdown ends.
     */
    public final void markPending(boolean arg) {
        this.pendingHint = true;
    }

    public final void startTicker() {
        this.ticker.start();
    }

    /**
     * The countdown advances only while the ticker is started, so startTicker must also be called.
     */
    public final void setHintCount(int count) {
        this.hintCount = count;
        if (this.hintCount > 3) {
            this.hintCount = 3;
        }
    }

    public final void reset() {
        this.ticker.reset();
        this.hintCount = 0;
        this.showingDaoshu = false;
        this.showingVs = false;
        this.pendingHint = false;
        this.pendingFollowup = false;
    }

    /**
     * Ignored while the VS phase is showing; otherwise it cancels any countdown and any pending
     * follow-up.
     */
    public final void startHint(boolean arg) {
        if (this.showingVs) {
            return;
        }
        this.showingVs = true;
        this.showingDaoshu = false;
        this.pendingHint = false;
        this.hintCount = 0;
        this.ticker.start();
    }

    /**
     * Phases are checked in priority order: VS, follow-up, countdown. Counting from 3, the frames
     * shown are 2, 1 and 0; after the third second the countdown ends and the follow-up starts if
     * pending.
     */
    public final void updateHint() {
        if (this.showingVs && this.ticker.isStarted()) {
            if (this.ticker.getElapsed() >= 1000) {
                this.ticker.reset();
                this.showingVs = false;
            }
        } else if (this.pendingFollowup && this.ticker.isStarted()) {
            if (this.ticker.getElapsed() >= 1000) {
                this.ticker.reset();
                this.pendingFollowup = false;
            }
        } else if (this.hintCount > 0 && this.ticker.isStarted()) {
            this.showingDaoshu = true;
            this.showingVs = false;
            if (this.ticker.getElapsed() >= 1000) {
                // Restarting rather than resetting times the next second from now.
                this.ticker.start();
                this.hintCount--;
                if (this.hintCount <= 0) {
                    this.hintCount = 0;
                    this.ticker.reset();
                    this.showingDaoshu = false;
                    if (this.pendingHint) {
                        this.pendingFollowup = true;
                        this.ticker.start();
                        this.pendingHint = false;
                    }
                }
            }
        }
    }

    public final void drawHint(Graphics g) {
        if (showingDaoshu) {
            // Both images are loaded on first draw and kept for later frames.
            if (this.daoshuImage == null) {
                this.daoshuImage = SpriteImage.acquireUncounted("uires/daoshu31");
            }
            SpriteImage daoshu = this.daoshuImage;
            int frame;
            if (this.hintCount - 1 > 0) {
                frame = this.hintCount - 1;
            } else {
                frame = 0;
            }
            SpriteImage daoshu2 = this.daoshuImage;
            SpriteImage daoshu3 = this.daoshuImage;
            daoshu.drawFrame(g, frame, (GameConfig.screenWidth - daoshu2.width) / 2, (GameConfig.screenHeight - daoshu3.height) / 2, 0);
        } else if (showingVs || pendingFollowup) {
            if (this.pageImage == null) {
                this.pageImage = SpriteImage.acquireUncounted("uires/VS00");
            }
            SpriteImage vs = this.pageImage;
            SpriteImage vs2 = this.pageImage;
            vs.drawAt(g, (GameConfig.screenWidth - vs.width) / 2, (GameConfig.screenHeight - vs2.height) / 2);
        }
    }
    
    private SpriteImage daoshuImage;
}
