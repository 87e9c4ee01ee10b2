/**
 * Node of a four-way split tree; unused children stay null.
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
