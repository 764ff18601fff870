/*
 * Base for a doubly linked list whose nodes link each other through prev and next.
 */
package unnamed;

public abstract class ListNode {
    public ListNode prev = null;
    public ListNode next = null;

    protected final void insertAfter(ListNode node) {
        node.prev = this;
        node.next = this.next;
        if (this.next != null) {
            ((ListNode)this.next).prev = node;
        }

        this.next = node;
    }
}
