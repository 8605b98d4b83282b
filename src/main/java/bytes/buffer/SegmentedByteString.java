/*
 * Presents the readable bytes of a Buffer's segment chain as one immutable byte string without
 * copying them. The constructor walks the chain twice: first to count the segments that cover the
 * requested length, then to record each segment's array, cumulative end offset and start position
 * in directory, marking every visited segment as shared. Random access maps a logical position to
 * a segment by binary search over the cumulative offsets, and bulk reads walk the segments in
 * order using both halves of directory. Most transformations instead copy everything into a plain
 * ByteString and delegate to it.
 */
package bytes.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 一系列共享{@code byte []}支持此{@linkplain ByteString byte string}。
 * 这个类对于构建在{@linkplain Buffer}段之上的字节串特别有用
 */
public final class SegmentedByteString extends ByteString {

	//segment 的实际字节数组 data
	public final transient byte[][] segments;

	/**
	 * 每个段的目录，包含{@code（segments.length * 2）}个整数。
	 * 前半部分 {@code directory[s]} 是到第 s 段结束为止的累计偏移量，
	 * 后半部分 {@code directory[segments.length + s]} 是第 s 段数据在
	 * {@code segments[s]} 中的起始位置。
	 */
	public final transient int[] directory;

	public SegmentedByteString(Buffer buffer, int byteCount) {
		super(null);
		Util.checkOffsetAndCount(buffer.size, 0, byteCount);

		// Walk through the buffer to count how many segments we'll need.
		int offset = 0;
		int segmentCount = 0;
		//遍历 buffer，统计总共有多少个 segment
		for (Segment s = buffer.head; offset < byteCount; s = s.next) {
			// An empty segment in the chain is treated as a broken invariant rather than skipped.
			if (s.limit == s.pos) {
				throw new AssertionError("s.limit == s.pos"); // Empty segment.
			}
			//累加偏移量
			offset += s.limit - s.pos;
			segmentCount++;
		}

		// Walk through the buffer again to assign segments and build the directory.
		//遍历完成之后，可以得到一共有多少个 segment
		//知道了 segmentCount 之后，就可以知道 segments 的长度呢了
		this.segments = new byte[segmentCount][];
		//directory 前半部分存放累计偏移量，后半部分存放每个段的起始位置，所以长度是 segmentCount * 2
		this.directory = new int[segmentCount * 2];
		offset = 0;
		int segmentIndex = 0;
		for (Segment s = buffer.head; offset < byteCount; s = s.next) {
			//segments存放的原始数据 segment 的实际数据
			segments[segmentIndex] = s.data;
			//共享同一数据而不用进行复制，仅通过索引位置来实现访问，减少内存使用
			offset += s.limit - s.pos;
			// The last segment may hold more bytes than requested; clamping keeps the final
			// cumulative offset equal to byteCount, so for segments of 10 and 5 bytes and
			// byteCount 12 the first half of directory becomes [10, 12].
			if (offset > byteCount) {
				offset = byteCount; // Despite sharing more bytes, only report having up to byteCount.
			}
			//存放段的偏移量
			directory[segmentIndex] = offset;
			//存放每个段的首字节在该段数据中的索引位置
			directory[segments.length + segmentIndex] = s.pos;
			//s分片的数据被共享不再独占，需要设置shared为true，避免被回收到缓存池中复用
			s.shared = true;
			segmentIndex++;
		}
	}

	/**
	 * 返回包含指定字节的段的索引。
	 */
	private int segmentIndex(int pos) {
		// 二分查找累计偏移量为 pos + 1 的段，找不到时取插入位置
		int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
		// A hit means pos is the last byte of segment i; a miss returns the insertion point. With
		// cumulative offsets [10, 15], pos 9 searches 10 and gets 0, while pos 10 searches 11,
		// misses with -2 and yields segment 1.
		return i >= 0 ? i : ~i;
	}

	/**
	 * Each delegating method below allocates a contiguous copy of the whole string on every call,
	 * so its cost is linear in size however little of the result is used.
	 */
	private ByteString toByteStringCopy() {
		return new ByteString(toByteArray());
	}

	/** 序列化时替换为普通的 ByteString */
	private Object writeReplace() {
		// Because segments and directory are transient, serialization writes a plain ByteString
		// copy in place of this object.
		return toByteStringCopy();
	}

	//查询字节偏移量，返回对应的字节
	@Override public byte getByte(int pos) {
		// The bound is the last cumulative offset, which is the total size.
		Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
		//二分查找的结果可能是段偏移量相等，也可能在这两个段偏移量中间
		int segment = segmentIndex(pos);
		//先要知道 segment 具体的偏移量，如果是0，则返回0，否则取前一个段的累计偏移量
		int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
		int segmentPos = directory[segments.length + segment];
		// Example: with directory [10, 15, 10, 0], pos 12 falls in segment 1, whose offset is 10
		// and start is 0, so the byte read is segments[1][2].
		return segments[segment][(pos - segmentOffset) + segmentPos];
	}

	@Override public int indexOf(byte[] other, int fromIndex) {
		return toByteStringCopy().indexOf(other, fromIndex);
	}

	@Override public ByteString substring(int beginIndex, int endIndex) {
		return toByteStringCopy().substring(beginIndex, endIndex);
	}

	@Override public String string(Charset charset) {
		return toByteStringCopy().string(charset);
	}

	@Override public ByteBuffer asByteBuffer() {
		//wrap：封装现有的byte数组到ByteBuffer对象中
		//asReadOnlyBuffer：创建只读的缓冲对象
		return ByteBuffer.wrap(toByteArray()).asReadOnlyBuffer();
	}

	//把segment段的数据写入到 buffer 里面
	@Override public void write(Buffer buffer) {
		int offset = 0;
		//遍历segment段，将数据以共享方式加入 Buffer 中
		for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
			// Each segment's byte count is its cumulative end minus the previous end, which is
			// carried in offset.
			int pos = directory[segmentsLength + s];
			int limit = directory[s];
	
			// Wraps the existing array range from pos for that segment's byte count, without
			// copying the data.
			Segment segment = new Segment(segments[s], pos, pos + (limit - offset),true, false);

			// The buffer's segments form a circular list: an empty buffer gets this segment as
			// head linked to itself; otherwise it is handed to the current tail, head.prev,
			// through push.
			if (buffer.head == null) {
				buffer.head = segment.prev = segment.next = segment;
			} else {
				Segment tail = buffer.head.prev;
				tail.push(segment);
			}

			offset = limit;
		}
		//完成 segment 数据写入到 buffer 中，segment 大小加入 offset，buffer 大小 buffer.size
		buffer.size += offset;
	}

	@Override public void write(OutputStream out) throws IOException {
		if (out == null) throw new IllegalArgumentException("out == null");
		int offset = 0;
		for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
			int pos = directory[segmentsLength + s];
			int limit = directory[s];
			// Writes each segment's slice in order, so the stream receives exactly size() bytes.
			out.write(segments[s], pos, limit - offset);
			offset = limit;
		}
	}

	@Override
	public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
		// A negative offset or a range running past the end yields false instead of an exception.
		if (offset < 0 || offset > size() - byteCount) return false;

		int segment = segmentIndex(offset);
		while (byteCount > 0) {
			int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
			// The expression reduces to directory[segment] minus offset, the bytes left in the
			// current segment from offset, capped by what remains to compare; with ends [10, 15],
			// offset 8 and byteCount 5, the first pass compares 2 bytes and the next 3 from
			// segment 1.
			int segmentSize = Math.min(byteCount, directory[segment] - segmentOffset + segmentOffset - offset);
			// Translates the logical offset into an index within segments[segment] by adding that
			// segment's start position.
			int pos = directory[segments.length + segment] + offset - segmentOffset;
			if (!other.rangeEquals(otherOffset, segments[segment], pos, segmentSize)) {
				return false;
			}

			offset += segmentSize;
			otherOffset += segmentSize;
			byteCount -= segmentSize;
			segment++;
		}

		return true;
	}

	@Override
	public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
		// This overload also checks that the range fits inside the given array.
		if (offset < 0 || offset > size() - byteCount
				|| otherOffset < 0 || otherOffset > other.length - byteCount) {
			return false;
		}

		int segment = segmentIndex(offset);
		while (byteCount > 0) {
			int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
			int segmentSize = Math.min(byteCount, directory[segment] - segmentOffset + segmentOffset - offset);
			int pos = directory[segments.length + segment] + offset - segmentOffset;
			if (!Util.arrayRangeEquals(segments[segment], pos, other, otherOffset, segmentSize)) {
				return false;
			}

			offset += segmentSize;
			otherOffset += segmentSize;
			byteCount -= segmentSize;
			segment++;
		}

		return true;
	}

	@Override public int lastIndexOf(byte[] other, int fromIndex) {
		return toByteStringCopy().lastIndexOf(other, fromIndex);
	}

	@Override public ByteString substring(int beginIndex) {
		return toByteStringCopy().substring(beginIndex);
	}

	@Override public String base64() {
		return toByteStringCopy().base64();
	}

	@Override public ByteString and(ByteString other) {
		return toByteStringCopy().and(other);
	}

	@Override public String base64Url() {
		return toByteStringCopy().base64Url();
	}

	@Override public ByteString or(ByteString other) {
		return toByteStringCopy().or(other);
	}

	@Override public String hex() {
		return toByteStringCopy().hex();
	}

	@Override public byte[] toByteArray() {
		int[] directory = this.directory;
		byte[][] segments = this.segments;

		// The result is sized from the last cumulative offset, the total length.
		byte[] result = new byte[directory[segments.length - 1]];
		int segmentOffset = 0;
		for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
			int pos = directory[segmentsLength + s];
			int limit = directory[s];
			// Copies this segment's slice to the point where the previous segment ended.
			System.arraycopy(this.segments[s], pos, result, segmentOffset, limit - segmentOffset);
			segmentOffset = limit;
		}
		return result;
	}
	//重写Object的equals和hashCode
	@Override public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof ByteString) {
			ByteString that = (ByteString) o;
			//先比较大小，再逐段比较内容，无需为它创建副本
			return that.size() == size() && this.rangeEquals(0, that, 0, size());
		}
		return false;
	}

	@Override public ByteString not() {
		return toByteStringCopy().not();
	}

	@Override public ByteString toAsciiLowercase() {
		return toByteStringCopy().toAsciiLowercase();
	}

	@Override public ByteString toAsciiUppercase() {
		return toByteStringCopy().toAsciiUppercase();
	}

	@Override public int hashCode() {
		int result = hash;
		// A value of 0 in the cached field means the hash has not been computed yet.
		if (result != 0) return result;

		result = 1;
		int offset = 0;
		for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
			byte[] segment = segments[s];
			int pos = directory[segmentsLength + s];
			int limit = directory[s];

			// Only the segment's slice is visited, from its start position for limit minus offset
			// bytes, so the result is 31 times the running value plus each byte, in string order.
			for (int i = pos, end = limit - offset + pos; i < end; i++) {
				result = 31 * result + segment[i];
			}

			offset = limit;
		}
		hash = result;
		return result;
	}

	//directory 中最后一个段的累计偏移量即为总大小
	@Override public int size() {
		return directory[segments.length - 1];
	}

	@Override public ByteString reverse() {
		return toByteStringCopy().reverse();
	}

	@Override public ByteString toByteStringCopy2() {
		return toByteStringCopy().toByteStringCopy2();
	}

	@Override public byte[] toByteArray2() {
		return toByteArray();
	}

	@Override public String utf8() {
		return toByteStringCopy().utf8();
	}

	@Override public String toString() {
		return toByteStringCopy().toString();
	}

}
