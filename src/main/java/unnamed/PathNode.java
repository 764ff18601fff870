package unnamed;

/**
 * Search node with coordinates, cost fields and a parent link for rebuilding the route.
 */
public final class PathNode {
    public int posX;
    public int posY;
    public int costF;
    public int costG;
    public int costH;
    public PathNode parent;

    /**
     * Equality compares coordinates only. Costs and parent are ignored, and an argument that is
     * not a PathNode throws.
     */
    public final boolean equals(final Object node) {
        if(((PathNode) node).posX ==this.posX && ((PathNode) node).posY ==this.posY){
            return true;
        }
        return false;
    }

    public PathNode(final int _x, final int _y) {
        this.posX = _x;
        this.posY = _y;
        this.parent = null;
    }

    public PathNode(final Vec2 _v2) {
        this.posX = _v2.x.get();
        this.posY = _v2.y.get();
    }

    public final String toString() {
        return "x=" + this.posX + " y=" + this.posY + " G=" + this.costG + " H=" + this.costH + " F=" + this.costF;
    }
}
