/*
 * Timer task that calls ServerListScreen.applyMode on its owner with -1 while the owner's counter
 * is 0, then raises the counter so later runs pass -2.
 */
package unnamed;

import java.util.TimerTask;

final class ModeTimerTask extends TimerTask {
    ModeTimerTask(final ServerListScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ServerListScreen.applyMode(this.owner, (this.owner.counter == 0) ? -1 : -2);
        if (this.owner.counter == 0) {
            final ServerListScreen owner = this.owner;
            ++owner.counter;
        }
    }

    private final ServerListScreen owner;
}
