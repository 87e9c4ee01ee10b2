public final class PathFinder
{
    //Open list
    QuadNode openList = null;
    //Closed list
    QuadNode closedList = null;
    //Number of expanded nodes
    int iterations;

    /**
     * Unlinks every node of both lists so none keeps the next one reachable.
     */
    public final void clearLists()
    {
	QuadNode curNode = null;
	QuadNode nextNode = null;
    
	// Process all open nodes: take each from the head and traverse the list
	while (openList != null)
	{
	    curNode = openList;
	    nextNode = curNode.parent;
	    curNode = null;
	    openList = nextNode;
	}
	// Process all closed nodes: same procedure
	while (closedList != null)
	{
	    curNode = closedList;
	    nextNode = curNode.parent;
	    curNode = null;
	    closedList = nextNode;
	}
	// Reset pointers
	curNode = null;
	nextNode = null;
    }

    /**
     * A short search over half-tile coordinates, at most 15 expansions; returns the goal node, the
     * last node taken, or null.
     */
    public final QuadNode findPath(byte sx, byte sy, byte tx, byte ty)
    {
	QuadNode curNode = null;
	iterations = 0;

	byte result;
	// The goal's half-tile bits become the 0/4 and 0/2 offsets; codes 3, 8 and 12 still count as
	// enterable.
	if (((result = GameEngine.instance.moveValidator.checkMoveMode((byte)(tx >> 1), (byte)(ty >> 1), (tx % 2) == 0 ? (byte)0 : (byte)4, (ty % 2) == 0 ? (byte)0 : (byte)2, (byte)1)) != 0) && (result != 3) && (result != 8) && (result != 12))
	{
    	    return null;
	}
	// Initialize the start node
	QuadNode startNode = new QuadNode();
	startNode.gCost = 0;
	// Squared distance, not real distance; example: from (0,0) to (3,4) gives 25.
	startNode.hCost = (tx - sx) * (tx - sx) + (ty - sy) * (ty - sy);
	startNode.fCost = startNode.hCost;
	startNode.x = sx;
	startNode.y = sy;
	// Add to open list
	openList = startNode;
	// Start the search
	while (iterations < 15)
	{
	    // If no nodes in open list, return the last node taken
	    if (openList == null)
	    {
		return curNode;
	    }
	    // Take the best node from open list and move to closed
	    curNode = openList;
	    openList = curNode.parent;
	    curNode.parent = closedList;
	    closedList = curNode;
	    // curNode was just taken from a non-empty list, so this is never true.
	    if (curNode == null)
	    {
		return null;
	    }
	    // If reached target, return the path
	    if ((curNode.x == tx) && (curNode.y == ty))
	    {
		return curNode;
	    }
	    // Expand neighbors; if no neighbors found and this is the first iteration, fail
	    if ((expandNeighbors(curNode, tx, ty) == false) && (iterations == 0))
	    {
		return null;
	    }
	    iterations++;
	}
	return null;
    }

    public final int getIterations()
    {
	return iterations;
    }

    /**
     * Tries the four diagonal neighbours in direction order 0-3, matching the offsets in
     * checkMove's tables.
     */
    public final boolean expandNeighbors(QuadNode node, int tx, int ty)
    {
	boolean result = false;
        // Walkable flags for the four diagonal directions
	boolean[] walkable = { false, false, false, false };

	byte x = node.x;
	byte y = node.y;

	walkable[0] = isWalkable(x, y, (byte)0);
	walkable[1] = isWalkable(x, y, (byte)1);
	walkable[2] = isWalkable(x, y, (byte)2);
	walkable[3] = isWalkable(x, y, (byte)3);
	// Expand each walkable direction
	if (walkable[0])
	{
	    relax(node, x - 1, y + 1, tx, ty, (byte)0);
	    result = true;
	}
	if (walkable[1])
	{
	    relax(node, x - 1, y - 1, tx, ty, (byte)1);
	    result = true;
	}
	if (walkable[2])
	{
	    relax(node, x + 1, y + 1, tx, ty, (byte)2);
	    result = true;
	}
	if (walkable[3])
	{
	    relax(node, x + 1, y - 1, tx, ty, (byte)3);
	    result = true;
	}
	return result;
    }

    public final boolean isWalkable(int x, int y, byte dir)
    {
	byte result;
	return !(((result = GameEngine.instance.moveValidator.checkMove((byte)1, (byte)(x >> 1), (byte)(y >> 1), (x % 2) == 0 ? (byte)0 : (byte)4, (y % 2) == 0 ? (byte)0 : (byte)2, dir)) != 0) && (result != 3) && (result != 8) && (result != 12));
    };

    public final void relax(QuadNode node, int nx, int ny, int tx, int ty, byte dir)
    {
	QuadNode foundNode = null;

	// New g(n) cost = parent's g(n) + 1 (unit distance)
	int g = node.gCost + 1;
	// A known node is linked and its cost lowered if this path is shorter, but it is not re-sorted
	// in the open list.
	if ((foundNode = findOpen(nx, ny)) != null)
	{
	    if (node.children[dir] == null)
	    {
		node.children[dir] = foundNode;
	    }
	    // If this path is better, update f(n) cost
	    if (g < foundNode.gCost)
	    {
		foundNode.gCost = g;	// Update g(n)
		foundNode.fCost = foundNode.hCost + foundNode.gCost;	// f(n) = h(n) + g(n)
		return; 
	    }
	    return;
	}
	// Check if node is already in closed list
	if ((foundNode = findClosed(nx, ny)) != null)
	{
	    // Link as child of current node
	    if (node.children[dir] == null)
	    {
		node.children[dir] = foundNode;
	    }
	    // If this path is better, update f(n) cost
	    if (g < foundNode.gCost)
	    {
		foundNode.gCost = g;	// Update g(n)
		foundNode.fCost = foundNode.hCost + foundNode.gCost;	// f(n) = h(n) + g(n)
		return;
	    }
	    return;
	}
	// Create new node for unexplored position
	QuadNode tmp = new QuadNode();
	tmp.gCost = g;	// Set g(n)
	// With squared distance, h can exceed the real cost, so the first path found is not always the
	// shortest.
	tmp.hCost = (nx - tx) * (nx - tx) + (ny - ty) * (ny - ty);	// h(n) = squared distance to goal
	tmp.fCost = tmp.hCost + tmp.gCost;	// Set f(n) = h(n) + g(n)
	tmp.x = (byte)nx;
	tmp.y = (byte)ny;
	// Add to open list
	insertSorted(tmp);
	  // Link as child of current node
	if (node.children[dir] == null)
	{
	    node.children[dir] = tmp;
	}
    }

    public final QuadNode findOpen(int x, int y)
    {
	QuadNode curNode = null;
	// Walk the open list: head -> next node -> next node -> ...
	for (curNode = openList; curNode != null; curNode = curNode.parent)
	{
	    if ((curNode.x == x) && (curNode.y == y))
	    {
		return curNode;
	    }
	}
	// Not found in open list
	return null;
    }

    public final QuadNode findClosed(int x, int y)
    {
	QuadNode curNode = null;
	// Walk the closed list: head -> next node -> next node -> ...
	for (curNode = closedList; curNode != null; curNode = curNode.parent)
	{
	    if ((curNode.x == x) && (curNode.y == y))
	    {
		return curNode;
	    }
	}
	// Not found in closed list
	return null;
    }

    /**
     * Keeps the open list in rising f order; a node goes after every node with a lower f and
     * before the first equal one.
     */
    public final void insertSorted(QuadNode node)
    {
	// Track previous node for linked list manipulation
	QuadNode left = null;
	QuadNode e = null;

	if (openList == null)
	{
	    // If list is empty, this becomes the first element
	    openList = node;
	    return;
	}
	e = openList;
	while ((e != null) && (e.fCost < node.fCost))
	{
	    left = e;
	    e = e.parent;
	}
	if (left != null)
	{
	    node.parent = e;
	    left.parent = node;
	    return;
	}
	node.parent = e;
	openList = node;
    }
}
