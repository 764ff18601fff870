package unnamed;

/**
 * Implemented by whatever watches a data source (Scene, Element, EquipmentManager, Inventory,
 * SocketClient). The source passes itself to onData when it changes.
 */
public abstract interface EquipListener {

    /**
     * Called with the changed source itself; implementers tell sources apart with instanceof.
     */
    public abstract void onData(Object source);
}
