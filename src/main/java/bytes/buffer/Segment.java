/*
 * Holds a window into a byte array plus the links of a doubly linked circular list. Buffer owns
 * the list, and ByteString.write adds shared, non-owner segments over its own array.
 */
package bytes.buffer;

/**
 * One node of a Buffer's circular list: bytes data[pos, limit) belong to the buffer. A shared
 * segment's data is also referenced elsewhere, so it is never recycled; the owner may append.
 */
public final class Segment {
	public final byte[] data;
	public int pos;
	public int limit;
	public boolean shared;
	public boolean owner;
	public Segment next;
	public Segment prev;

	public Segment() {
		// A fresh segment has its own 8192-byte array with pos and limit at 0, so it holds no
		// bytes yet and may be written to.
		this.data = new byte[8192];
		this.owner = true;
		this.shared = false;
	}

	public Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
		this.data = data;
		this.pos = pos;
		this.limit = limit;
		this.shared = shared;
		this.owner = owner;
	}

	/** Links segment right after this one in the circular list and returns it. */
	public Segment push(Segment segment) {
		// this.next must already be set, as it is in any segment of a circle. In a one-node circle
		// next is this, and the two segments become each other's prev and next.
		segment.prev = this;
		segment.next = next;
		next.prev = segment;
		next = segment;
		return segment;
	}
}
