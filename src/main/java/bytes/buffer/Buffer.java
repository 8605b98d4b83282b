/*
 * head is null while the buffer is empty, and size counts the bytes in all segments, as
 * ByteString.write keeps them.
 */
package bytes.buffer;

/**
 * A byte queue held as a circular list of segments; head is the first one and head.prev the last.
 */
public final class Buffer {
	public Segment head;
	public long size;
}
