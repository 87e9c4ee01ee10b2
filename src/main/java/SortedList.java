public final class SortedList {
    protected int       count;
    protected MapObject head = null;
    protected MapObject tail = null;

    public SortedList() {
        this.count = 0;
    }

    // Inserts a node at the front or back of the list depending on current size.
    public final void add(MapObject node) {
        // Only an empty list takes addFirst; every later node goes to the tail without regard to
        // order.
        if (this.count == 0) {
            addFirst(node);
        } else {
            addLast(node);
        }

        this.count++;
    }

    // Inserts a node at the head of the intrusive linked list.
    public final void addFirst(MapObject node) {
        // addFirst and addLast do not change count; callers must update it themselves.
        node.next   = this.head;
        node.prev = null;

        if (this.head != null) {
            this.head.prev = node;
        }

        this.head = node;

        if (this.tail == null) {
            this.tail = this.head;
        }
    }

    // Inserts a node at the tail of the intrusive linked list.
    public final void addLast(MapObject node) {
        node.prev = this.tail;
        node.next   = null;

        if (this.tail != null) {
            this.tail.next = node;
        }

        this.tail = node;

        if (this.head == null) {
            this.head = this.tail;
        }
    }

    // Removes the first node equal to the target node.
    public final MapObject remove(MapObject targetNode) {
        MapObject node;
        MapObject nodeResult;

        if (this.count == 0) {
            return null;
        }

        node       = this.head;
        nodeResult = null;

        // Matches by equals, so an equal node other than the one passed in may be unlinked; the
        // links cleared are those of the argument.
        while (node != null && !node.equals(targetNode)) {
            node = node.next;
        }

        if (node != null) {
            if (node.prev != null) {
                node.prev.next = node.next;
            } else {
                this.head = node.next;
            }

            if (node.next != null) {
                node.next.prev = node.prev;
            } else {
                this.tail = node.prev;
            }

            this.count--;

            nodeResult        = node;
            targetNode.next   = null;
            targetNode.prev = null;
        }

        return nodeResult;
    }

    public final int size() {
        return this.count;
    }

    // Repositions a node inside the list so Y ordering stays stable after movement.
    final void sortNode(MapObject node) {
        MapObject other;

        if (node == null || this.count <= 1) {
            return;
        }

        // Sort key is posY*2 + subY/2, e.g. posY 5 and subY 3 give 11; the node moves toward the
        // head while its key is smaller than its prev's.
        if (node.prev != null
            && (node.posY << 1) + (node.subY >> 1) < (node.prev.posY << 1) + (node.prev.subY >> 1)) {
            node.prev.next = node.next;

            if (node.next == null) {
                this.tail = node.prev;
            } else {
                node.next.prev = node.prev;
            }

            other = node.prev;

            while (other != null
                   && (node.posY << 1) + (node.subY >> 1) < (other.posY << 1) + (other.subY >> 1)) {
                other = other.prev;
            }

            if (other == null) {
                node.next   = null;
                node.prev = null;
                addFirst(node);
            } else {
                // other.next is never null here, because the node was originally after other.
                other.next.prev = node;
                node.next         = other.next;
                other.next        = node;
                node.prev       = other;
            }

            return;
        }

        // Equal keys also move toward the tail, so a node ends up after its equals.
        if (node.next != null
            && (node.posY << 1) + (node.subY >> 1) >= (node.next.posY << 1) + (node.next.subY >> 1)) {
            node.next.prev = node.prev;

            if (node.prev == null) {
                this.head = node.next;
            } else {
                node.prev.next = node.next;
            }

            other = node.next;

            while (other != null
                   && (node.posY << 1) + (node.subY >> 1) >= (other.posY << 1) + (other.subY >> 1)) {
                other = other.next;
            }

            if (other == null) {
                node.next   = null;
                node.prev = null;
                addLast(node);
            } else {
                other.prev.next = node;
                node.prev       = other.prev;
                other.prev      = node;
                node.next         = other;
            }
        }
    }

    // Moves a node from this list to the tail of another list.
    final boolean transfer(SortedList destination, MapObject node) {
        if (size() > 0 && remove(node) != null) {
            // Counted here because addLast leaves count unchanged.
            destination.addLast(node);
            destination.count++;
            return true;
        }

        return false;
    }
}
