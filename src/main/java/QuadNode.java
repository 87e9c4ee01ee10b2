/**
 * Node of the path search: a half-cell with its f, h and g costs; parent links the open and closed
 * lists, and children holds the neighbour reached in each direction (null where none).
 */
public final class QuadNode {

    byte x, y;

    int fCost, hCost, gCost;

    QuadNode parent;

    QuadNode[] children;

    QuadNode() {
        children = new QuadNode[4];
        for (int i = 0; i < 4; i++) {
            children[i] = null;
        }
    }
}
