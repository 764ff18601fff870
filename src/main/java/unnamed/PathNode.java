/*
 * Grid point for pathing, carrying cost fields and a parent link that only toString shows here.
 */
package unnamed;

public final class PathNode {
    public int x;
    public int y;
    public int costF;
    public int costG;
    public int costH;
    public PathNode parent;

    /**
     * Nodes match on x and y alone; costs and parent are ignored, and the argument must be a
     * PathNode.
     */
    public final boolean equals(final Object node) {
        if(((PathNode) node).x ==this.x && ((PathNode) node).y ==this.y){
            return true;
        }
        return false;
    }

    public PathNode(final int _x, final int _y) {
        this.x = _x;
        this.y = _y;
        this.parent = null;
    }

    public PathNode(final Vec2 _v2) {
        this.x = _v2.x.get();
        this.y = _v2.y.get();
    }

    public final String toString() {
        return "x=" + this.x + " y=" + this.y + " G=" + this.costG + " H=" + this.costH + " F=" + this.costF;
    }
}
