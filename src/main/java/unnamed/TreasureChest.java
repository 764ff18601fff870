package unnamed;

/**
 * A treasure chest on the map (entity state 8). It has no behaviour of its own beyond Element's.
 */
public final class TreasureChest extends Element {
}
