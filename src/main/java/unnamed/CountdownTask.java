/*
 * Timer task passing -1 to ServerListScreen.applyMode while the owner's counter is zero, then
 * incrementing it; nonzero counters pass -2.
 */
package unnamed;

import java.util.TimerTask;

final class CountdownTask
        extends TimerTask {

    private final ServerListScreen owner;

    CountdownTask(ServerListScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        ServerListScreen.applyMode(owner, owner.counter == 0 ? -1 : -2);
        if (owner.counter == 0) {
            ++owner.counter;
        }
    }

}
