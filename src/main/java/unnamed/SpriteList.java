/*
 * Keeps ListNode objects in a doubly linked list with head and tail pointers. Each insert first
 * removes the node if contains reports it as linked, so inserting an existing node moves it
 * instead of duplicating it. remove clears the node's links, so contains returns false for it
 * afterwards.
 */
package unnamed;

public final class SpriteList
{
    private ListNode head;
    private ListNode tail;
    
    public SpriteList() {
        this.head = null;
        this.tail = null;
    }
    
    public final ListNode first() {
        return this.head;
    }
    
    public final boolean contains(final ListNode listNode) {
        // Membership is judged from links alone: any node with a prev or next link counts, even
        // one linked elsewhere, and an unlinked node counts only as head or tail.
        return this.head == listNode || this.tail == listNode || listNode.prev != null || listNode.next != null;
    }
    
    public final void remove(final ListNode listNode) {
        if (listNode == this.tail) {
            // Tail moves back before the node's links are cleared.
            this.tail = this.tail.prev;
        }
        ListNode next;
        if (this.head == listNode) {
            next = listNode.next;
            if (listNode.next != null) {
                listNode.next.prev = null;
            }
        }
        else {
            listNode.prev.next = listNode.next;
            next = this.head;
            if (listNode.next != null) {
                listNode.next.prev = listNode.prev;
            }
        }
        listNode.prev = null;
        listNode.next = null;
        // head changes only when the removed node was head; otherwise next holds the unchanged
        // head.
        this.head = next;
    }
    
    public final void append(final ListNode listNode) {
        if (this.contains(listNode)) {
            this.remove(listNode);
        }
        if (this.tail != null) {
            this.tail.insertAfter(listNode);
            this.tail = listNode;
            return;
        }
        this.head = (this.tail = listNode);
    }
    
    public final void insertBefore(final ListNode next, final ListNode copyFrom) {
        if (this.contains(copyFrom)) {
            this.remove(copyFrom);
        }
        copyFrom.prev = next.prev;
        copyFrom.next = next;
        if (next.prev != null) {
            next.prev.next = copyFrom;
        }
        next.prev = copyFrom;
        if (next == this.head) {
            this.head = copyFrom;
        }
    }
    
    public final void insertAfter(final ListNode listNode, final ListNode listNode2) {
        if (this.contains(listNode2)) {
            this.remove(listNode2);
        }
        // The anchor's insertAfter links the node, and tail follows only when the anchor was tail.
        listNode.insertAfter(listNode2);
        if (listNode == this.tail) {
            this.tail = listNode2;
        }
    }
    
    public final void prepend(final ListNode listNode) {
        if (this.contains(listNode)) {
            this.remove(listNode);
        }
        if (this.head != null) {
            this.insertBefore(this.head, listNode);
            return;
        }
        this.head = (this.tail = listNode);
    }
    
    public final void clear() {
        // Removes head until none is left, which clears every node's links.
        for (ListNode listNode = this.head; listNode != null; listNode = this.head) {
            this.remove(listNode);
        }
        this.tail = null;
    }
}
