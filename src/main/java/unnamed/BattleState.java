/*
 * Holds battle scene data in public arrays and counters; the constructor allocates only the nine
 * RichText slots, so the other arrays stay null until assigned.
 */
package unnamed;

public final class BattleState extends Scene {

    public RichText items[];
    public ChartEntry monsters[];
    public int index;
    public int width;
    public int height;
    public SlideAnimation effects[];

    public BattleState() {
        items = new RichText[9];
    }
}
