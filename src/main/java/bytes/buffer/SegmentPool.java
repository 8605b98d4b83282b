package bytes.buffer;

import androidx.annotation.Nullable;

/**
 * A collection of unused segments, necessary to avoid GC churn and zeroing of buffers.
 *
 * <p>This pool is a thread-safe static singleton.
 */
public final class SegmentPool {
	/** The maximum number of bytes to pool. */
	public static final long MAX_POOL_SIZE = 64 * 1024;

	/** Singly-linked list of segments. */
	//是一个单向链表
	@Nullable public static Segment head;

	/** Total bytes in this pool. */
	//缓存的字节数，byteCount，最大不能超过 MAX_POOL_SIZE ，64 KB
	public static long byteCount;

	/** 从缓存中移出一个节点，并返回这个节点 */
	public static Segment take() {
		// The whole check-and-unlink runs under the class lock, so two threads never take the same
		// segment.
		synchronized (SegmentPool.class) {
			if (head != null) {
				//移出头节点
				Segment result = head;
				head = result.next;
				// Detach the segment so it meets the recycle() precondition when it comes back.
				result.next = null;
				// Every pooled segment is counted as 8192 bytes, so the pool holds at most 64 *
				// 1024 / 8192 = 8 segments.
				byteCount -= 8192;
				return result;
			}
		}
		//我们还没有池化的段，所以请自己分配它
		return new Segment();
	}

	/** 放入一个链表节点 */
	public static void recycle(Segment segment) {
		// Only a segment already unlinked from every list may enter the pool.
		if (segment.next != null || segment.prev != null) throw new IllegalArgumentException();
		//如果是共享数据，则不加到缓存池中
		if (segment.shared) return; // This segment cannot be recycled.
		synchronized (SegmentPool.class) {
			//缓存池的大小不能超过最大值
			if (byteCount + 8192 > MAX_POOL_SIZE) return; // Pool is full.
			byteCount += 8192;
			//当前节点设置为头节点
			segment.next = head;
			// Reset so a segment handed out again by take() starts empty.
			segment.pos = segment.limit = 0;
			head = segment;
		}
	}
}
