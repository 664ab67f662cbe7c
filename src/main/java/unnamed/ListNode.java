/*
 * Doubly linked list node with next and prev links.
 */
package unnamed;

class ListNode {
    ListNode next = null;
    ListNode prev = null;

    protected ListNode() {
    }

    /**
     * Splices this node out and clears its links; with neither link set it throws as not in a
     * list.
     */
    final void unlink() {
        if (this.prev == null && this.next == null) {
            throw new IllegalArgumentException("remove item not in a list");
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        this.next.prev = this.prev;
        this.prev = null;
        this.next = null;
    }
}
