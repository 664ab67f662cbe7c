package unnamed;

/**
 * A circular list of ListNodes whose head node is the list itself, so that every linked node has
 * both neighbours and unlink() always works.
 */
final class LinkedList extends ListNode {

    LinkedList() {
        // An empty list is a head linked to itself on both sides.
        next = this;
        prev = this;
    }

    /** The node after this one, or null at the end of its list. */
    static ListNode next(ListNode node) {
        // The head is the only LinkedList in its ring, so reaching it marks the end.
        return node.next instanceof LinkedList ? null : node.next;
    }

    ListNode first() {
        return next(this);
    }

    boolean isEmpty() {
        return next == this;
    }

    /**
     * Appends at the tail, just before the head. The node must not sit in another list, since its
     * old neighbours keep pointing at it.
     */
    void add(ListNode node) {
        node.prev = prev;
        node.next = this;
        prev.next = node;
        prev = node;
    }
}
