/*
 * Finds a route between two GameMap grid cells with a best-first search over an open and a closed
 * list. findPath takes the front open node each step and returns its parent chain once it equals
 * the goal. Otherwise it closes the node and offers its eight neighbours. addNeighbor admits only
 * in-bounds, unblocked cells and asks isCornerCut about diagonals. Both lists are created once in
 * the constructor and shared by every findPath call on the same instance.
 */
package unnamed;

import java.util.Vector;

public final class Pathfinder {
    private PathNode start;
    private PathNode goal;
    private NodeList openList;
    private NodeList closedList;
    /**
     * Cost of a horizontal or vertical step, and the factor applied to the Manhattan estimate.
     */
    private byte straightCost = 10;
    /**
     * Cost of a diagonal step, used only when both axes change by exactly one.
     */
    private byte diagonalCost = 14;
    /**
     * Upper bound on loop iterations; zero turns the limit off.
     */
    private int maxSteps = 10000;

    public Pathfinder(int size) {
        this.openList = new NodeList();
        this.closedList = new NodeList();
    }

    // Follows the parent links back to the start node.
    private static Vector buildPath(PathNode node) {
        // The goal goes in first and each parent is inserted at index 0, so the path runs from
        // start to goal inclusive; start→A→goal gives [start, A, goal].
        Vector path;
        (path = new Vector()).addElement(node);

        for (; node.parent != null; node = node.parent) {
            path.insertElementAt(node.parent, 0);
        }

        return path;
    }

    /**
     * Returns null when the goal cell is an obstacle, when the step limit is passed, or when the
     * open list runs empty.
     */
    public final Vector findPath(PathNode start, PathNode goal) {
        if (isObstacle(goal.x, goal.y)) {
            return null;
        } else {
            PathNode current = null;
            this.start = start;
            this.goal = goal;
            PathNode startNode;
            (startNode = new PathNode(this.start.x, this.start.y)).costG = 0;
            startNode.costH = this.heuristic(this.start, this.goal);
            startNode.costF = startNode.costH + startNode.costG;
            startNode.parent = null;
            this.openList.add(startNode);

            for (int step = 0; this.openList.size() > 0; ++step) {
                // With maxSteps 10000 the search gives up when step reaches 10001.
                if (step > this.maxSteps && this.maxSteps != 0) {
                    System.out.println(new StringBuffer()
                            .append("Find path stoped at step:").append(step).toString());
                    return null;
                }

                NodeList open;
                if ((open = this.openList) != null) {
                    // Element 0 is expanded next, so the order NodeList keeps decides the search
                    // order.
                    PathNode first = (PathNode) open.elementAt(0);
                    open.removeElement(first);
                    current = first;
                } else {
                    current = null;
                }

                // The goal test and the open and closed membership checks below all rely on
                // PathNode.equals.
                if (current.equals(this.goal)) {
                    return buildPath(current);
                }

                this.closedList.add(current);
                PathNode node = current;
                Pathfinder finder = this;
                Vector neighbors = new Vector();
                finder.addNeighbor(neighbors, node, -1, -1);
                finder.addNeighbor(neighbors, node, -1, 0);
                finder.addNeighbor(neighbors, node, -1, 1);
                finder.addNeighbor(neighbors, node, 0, -1);
                finder.addNeighbor(neighbors, node, 0, 1);
                finder.addNeighbor(neighbors, node, 1, -1);
                finder.addNeighbor(neighbors, node, 1, 0);
                finder.addNeighbor(neighbors, node, 1, 1);
                Vector candidates = neighbors;

                for (int index = 0; index < candidates.size(); ++index) {
                    PathNode neighbor = (PathNode) candidates.elementAt(index);
                    boolean inOpen = this.openList.contains(neighbor);
                    boolean inClosed;
                    // Nodes already closed are skipped and never reopened.
                    if (!(inClosed = this.closedList.contains(neighbor))) {
                        if (!inOpen) {
                            // Example: current costG 20 plus a diagonal 14 gives costG 34; with
                            // costH 30 the neighbour's costF is 64.
                            neighbor.costG = current.costG + this.movementCost(current, neighbor);
                            neighbor.costH = this.heuristic(neighbor, this.goal);
                            neighbor.costF = neighbor.costG + neighbor.costH;
                            neighbor.parent = current;
                            this.openList.add(neighbor);
                        } else {
                            // The queued node for this cell takes the cheaper route.
                            neighbor = (PathNode) this.openList.elementAt(this.openList.indexOf(neighbor));
                            // The cost is measured against the queued node, because the freshly
                            // built neighbour carries no costs.
                            int costG = current.costG + this.movementCost(current, neighbor);
                            if (costG < neighbor.costG) {
                                neighbor.costG = costG;
                                neighbor.parent = current;
                                neighbor.costH = this.heuristic(neighbor, this.goal);
                                neighbor.costF = neighbor.costG + neighbor.costH;
                                // Re-sorting after a cost drop keeps the list ordered by the
                                // changed costF.
                                this.openList.bubbleSort();
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Manhattan distance times straightCost; from (2,5) to (5,1) it is (3+4)*10 = 70.
     */
    private int heuristic(PathNode from, PathNode to) {
        return (Math.abs(from.x - to.x) + Math.abs(from.y - to.y))
                * this.straightCost;
    }

    private int movementCost(PathNode from, PathNode to) {
        int dx = Math.abs(from.x - to.x);
        int dy = Math.abs(from.y - to.y);
        return dx == 1 && dy == 1 ? this.diagonalCost : this.straightCost;
    }

    /**
     * Reports cells outside the map bounds; the getInstance result is discarded.
     */
    private static boolean isBlocked(int x, int y) {
        GameMap.getInstance();
        return !GameMap.inBounds(x, y) ? true : false;
    }

    /**
     * Reports cells GameMap marks as blocked; addNeighbor and isCornerCut test bounds with
     * isBlocked first.
     */
    private static boolean isObstacle(int x, int y) {
        GameMap.getInstance();
        return GameMap.isBlocked(x, y) ? true : false;
    }

    /**
     * Codes 1, 4, 6 and 8 name the diagonals (−1,−1), (−1,+1), (+1,−1) and (+1,+1); accepted cells
     * become new nodes that findPath fills in.
     */
    private void addNeighbor(Vector neighbors, PathNode node, int dx, int dy) {
        int x = node.x;
        int y = node.y;
        int nextX = x + dx;
        int nextY = y + dy;

        if (!isBlocked(nextX, nextY) && !isObstacle(nextX, nextY)) {
            if (dx != -1 || dy != -1 || !this.isCornerCut(1, nextX, nextY)) {
                if (dx != -1 || dy != 1 || !this.isCornerCut(4, nextX, nextY)) {
                    if (dx != 1 || dy != -1 || !this.isCornerCut(6, nextX, nextY)) {
                        if (dx != 1 || dy != 1 || !this.isCornerCut(8, nextX, nextY)) {
                            neighbors.addElement(new PathNode(nextX, nextY));
                        }
                    }
                }
            }
        }
    }

    // A diagonal step is refused when one of the two side cells is an obstacle.
    private boolean isCornerCut(int direction, int x, int y) {
        // Side cells are taken from the target (x, y); moving from (5,5) to (4,4) with code 1
        // checks (4,5) and (5,4).
        int firstX = 0;
        int firstY = 0;
        int secondX = 0;
        int secondY = 0;
        // Only codes 1, 4, 6 and 8 set side cells; any other code leaves both at (0,0).
        switch (direction) {
            case 1:
                firstX = x;
                firstY = y + 1;
                secondX = x + 1;
                secondY = y;
                break;
            case 2:
            case 3:
            case 5:
            case 7:
            default:
                break;
            case 4:
                firstX = x;
                firstY = y - 1;
                secondX = x + 1;
                secondY = y;
                break;
            case 6:
                firstX = x;
                firstY = y + 1;
                secondX = x - 1;
                secondY = y;
                break;
            case 8:
                firstX = x;
                firstY = y - 1;
                secondX = x - 1;
                secondY = y;
        }

        // A side cell outside the map does not refuse the diagonal; only an in-bounds obstacle on
        // either side does.
        if (!isBlocked(firstX, firstY) && !isBlocked(secondX, secondY)) {
            if (!isObstacle(firstX, firstY) && !isObstacle(secondX, secondY)) {
                return false;
            }

            return true;
        }

        return false;
    }
}
