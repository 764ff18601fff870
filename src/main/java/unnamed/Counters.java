/*
 * Holds three public ints, current, minimum and maximum, with no behavior.
 */
package unnamed;

public final class Counters extends Scene {

    public int current;
    public int minimum;
    public int maximum;
}
