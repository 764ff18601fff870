/*
 * Holds PathNode entries in a Vector kept in ascending costF order for path search.
 */
package unnamed;

import java.util.Vector;

public final class NodeList extends Vector
{
    public final void insertSorted(final PathNode pathNode) {
        if (this.size() != 0) {
            for (int size = this.size(), i = 0; i < size; ++i) {
                // Inserts before the first entry with costF greater than or equal, so a new node
                // goes ahead of older nodes with the same cost; if there is none, it is appended.
                if (((PathNode)this.elementAt(i)).costF >= pathNode.costF) {
                    this.insertElementAt(pathNode, i);
                    return;
                }
            }
        }
        this.addElement(pathNode);
    }
    
    public final void bubbleSort() {
        if (this.size() == 0) {
            return;
        }
        // Makes only one adjacent-swap pass: costs 3,1,2 become 1,3,2 and then 1,2,3.
        for (int size = this.size() - 1, i = 0; i < size; ++i) {
            final PathNode pathNode = (PathNode)this.elementAt(i);
            final PathNode pathNode2 = (PathNode)this.elementAt(i + 1);
            if (pathNode.costF > pathNode2.costF) {
                this.setElementAt(pathNode2, i);
                this.setElementAt(pathNode, i + 1);
            }
        }
    }
}
