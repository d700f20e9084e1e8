/**
 * Circular doubly linked node with a static sentinel head, ring: insert adds nodes right after the
 * head and poll takes them from before it, giving first-in, first-out order. insert(null) must run
 * first, because both methods dereference ring.
 */
public class ListNode {
	final String name;
	final int kind;
	ListNode next;
	ListNode prev;
	Object payload;
	byte[] data;
	private int state = 6;
	ChatScreen owner;
	final byte[] bytes;
	int index;
	static ListNode ring;

	ListNode(String name, int kind, ChatScreen owner, int state,
			byte[] bytes) {
		// A name without a leading underscore gets one; a null name becomes "_null".
		if ((name != null) && (name.startsWith("_")))
			this.name = name;
		else {
			this.name = ("_" + name);
		}
		this.kind = kind;
		this.owner = owner;
		setState(state, "CT7");
		this.bytes = bytes;
		// A new node points to itself, so unlinking it before insertion changes nothing.
		this.next = (this.prev = this);
	}

	int getState() {
		return this.state;
	}

	/**
	 * The context string is ignored; only the state is stored.
	 */
	void setState(int newState, String context) {
		this.state = newState;
	}

	// A null node creates the empty ring head; otherwise the node is linked in after it.
	static void insert(ListNode node) {
		if (node == null) {
			ring = new ListNode("", -1, null, 0, null);
		} else {
			node.next = ring.next;
			ring.next.prev = node;
			ring.next = node;
			node.prev = ring;
		}
	}

	static ListNode poll() {
		// ring.prev is the oldest node; when it is the head itself, the ring is empty.
		ListNode node = ring.prev;
		if (node == ring) {
			return null;
		}
		node.unlink();
		return node;
	}

	void unlink() {
		// The node's own next and prev are left unchanged.
		this.prev.next = this.next;
		this.next.prev = this.prev;
	}
}
