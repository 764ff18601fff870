/*
 * Plain holder pairing a Vec2 payload with an index, a tag that starts at -1 and flags that start
 * at 0.
 */
package unnamed;

public final class Slot {

    public Vec2 payload;
    public int index;
    public int tag;
    public int flags;

    public Slot() {
        payload = new Vec2();
        index = 0;
        tag = -1;
        flags = 0;
    }

    public Slot(int index) {
        payload = new Vec2();
        this.index = 0;
        tag = -1;
        flags = 0;
        this.index = index;
    }
}
