/*
 * Wraps a byte array with search, slicing, encoding and bitwise operations, each of which returns
 * a new ByteString or String and leaves the wrapped array unchanged. The constructor keeps the
 * given array without copying, so the caller must not change it afterwards, and toByteArray2 hands
 * that same array back out. write(Buffer) links the class to Buffer and Segment by lending the
 * array as a shared segment.
 */
package bytes.buffer;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An immutable sequence of bytes. SegmentedByteString gives the same view over a Buffer's
 * segments without copying them.
 */
public class ByteString {
	/**
	 * Lowercase digits, so hex() of the bytes 0x0A and 0xFF is "0aff".
	 */
	static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	final byte[] data;
	/** Cached hashCode, 0 until computed. */
	transient int hash;

	public ByteString(byte[] data) {
		this.data = data;
	}

	public byte getByte(int pos) {
		return data[pos];
	}

	public int size() {
		return data.length;
	}

	public int indexOf(byte[] other, int fromIndex) {
		// limit is negative when other is longer than this string, so the loop never runs and the
		// result is -1. An empty other matches at the clamped fromIndex, e.g. fromIndex -3 gives
		// 0.
		for (int i = Math.max(fromIndex, 0), limit = data.length - other.length; i <= limit; i++) {
			if (Util.arrayRangeEquals(data, i, other, 0, other.length)) return i;
		}
		return -1;
	}

	public int lastIndexOf(byte[] other, int fromIndex) {
		// Starts at the last position where other still fits, or at fromIndex if that is lower,
		// e.g. size 10, other length 3 and fromIndex 50 start at 7.
		for (int i = Math.min(fromIndex, data.length - other.length); i >= 0; i--) {
			if (Util.arrayRangeEquals(data, i, other, 0, other.length)) return i;
		}
		return -1;
	}

	public ByteString substring(int beginIndex) {
		return substring(beginIndex, data.length);
	}

	public ByteString substring(int beginIndex, int endIndex) {
		if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
			throw new IllegalArgumentException(
					String.format("begin=%s end=%s size=%s", beginIndex, endIndex, data.length));
		}
		// No copy is made for the full range; any other range is copied, so a slice does not hold
		// on to the rest of the array.
		if (beginIndex == 0 && endIndex == data.length) return this;
		return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
	}

	public String string(Charset charset) {
		return new String(data, charset);
	}

	public String utf8() {
		return string(Charset.forName("UTF-8"));
	}

	public String base64() {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String base64Url() {
		// URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the result on one
		// line.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public String hex() {
		char[] result = new char[data.length * 2];
		int c = 0;
		for (byte b : data) {
			// The & 0xf after the shift drops the sign bits of a negative byte, e.g. byte -1 gives
			// index 15 twice, which is "ff".
			result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
			result[c++] = HEX_DIGITS[b & 0xf];
		}
		return new String(result);
	}

	public ByteBuffer asByteBuffer() {
		// A read-only view over the same array, so the bytes cannot be changed through it; its
		// position and limit are its own.
		return ByteBuffer.wrap(data).asReadOnlyBuffer();
	}

	/** Appends these bytes to buffer as one shared segment, without copying them. */
	public void write(Buffer buffer) {
		// An empty string adds no segment, so a buffer never gets a zero-length segment from here.
		if (data.length == 0) return;
		// shared is true and owner false because this ByteString still holds the array, so the
		// buffer must neither write into it nor recycle it.
		Segment segment = new Segment(data, 0, data.length, true, false);
		if (buffer.head == null) {
			// An empty buffer gets a one-node circle whose prev and next are the segment itself.
			buffer.head = segment.prev = segment.next = segment;
		} else {
			// head.prev is the last segment, so pushing after it appends at the tail.
			buffer.head.prev.push(segment);
		}
		buffer.size += data.length;
	}

	public void write(OutputStream out) throws IOException {
		if (out == null) throw new IllegalArgumentException("out == null");
		out.write(data);
	}

	public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
		// Swaps the roles so the bounds checks run against other's size, with this string's bytes
		// as the array.
		return other.rangeEquals(otherOffset, this.data, offset, byteCount);
	}

	public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
		// Out-of-range offsets, or a count that runs past either end, return false instead of
		// throwing; a count of 0 at valid offsets returns true.
		return offset >= 0 && offset <= data.length - byteCount
				&& otherOffset >= 0 && otherOffset <= other.length - byteCount
				&& Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
	}

	/** Bitwise AND of the bytes both strings have; the result is as long as the shorter one. */
	public ByteString and(ByteString other) {
		byte[] result = new byte[Math.min(size(), other.size())];
		for (int i = 0; i < result.length; i++) result[i] = (byte) (data[i] & other.getByte(i));
		return new ByteString(result);
	}

	/** Bitwise OR of the bytes both strings have; the result is as long as the shorter one. */
	public ByteString or(ByteString other) {
		byte[] result = new byte[Math.min(size(), other.size())];
		for (int i = 0; i < result.length; i++) result[i] = (byte) (data[i] | other.getByte(i));
		return new ByteString(result);
	}

	public ByteString not() {
		byte[] result = new byte[data.length];
		// ~ flips all eight bits, e.g. 0x0f becomes 0xf0.
		for (int i = 0; i < result.length; i++) result[i] = (byte) ~data[i];
		return new ByteString(result);
	}

	public ByteString reverse() {
		byte[] result = new byte[data.length];
		for (int i = 0; i < result.length; i++) result[i] = data[data.length - 1 - i];
		return new ByteString(result);
	}

	public ByteString toAsciiLowercase() {
		byte[] result = data.clone();
		for (int i = 0; i < result.length; i++) {
			// Only ASCII A to Z change. Other bytes stay as they are, including the negative bytes
			// of multibyte UTF-8.
			if (result[i] >= 'A' && result[i] <= 'Z') result[i] += 'a' - 'A';
		}
		return new ByteString(result);
	}

	public ByteString toAsciiUppercase() {
		byte[] result = data.clone();
		for (int i = 0; i < result.length; i++) {
			if (result[i] >= 'a' && result[i] <= 'z') result[i] -= 'a' - 'A';
		}
		return new ByteString(result);
	}

	/** A copy of the bytes, which the caller may change. */
	public byte[] toByteArray() {
		return data.clone();
	}

	/** A plain ByteString over a copy of these bytes. */
	public ByteString toByteStringCopy2() {
		return new ByteString(toByteArray());
	}

	/** The bytes without a copy; callers must not change them. */
	public byte[] toByteArray2() {
		return data;
	}

	@Override public boolean equals(Object o) {
		if (o == this) return true;
		// Sizes are compared first, so rangeEquals only runs for equal lengths. It runs on o, so a
		// subclass's own comparison is the one used.
		return o instanceof ByteString
				&& ((ByteString) o).size() == data.length
				&& ((ByteString) o).rangeEquals(0, data, 0, data.length);
	}

	@Override public int hashCode() {
		int result = hash;
		// A hash that works out to 0 is not cached and is computed again on each call. The value
		// equals Arrays.hashCode of the bytes, so equal contents give equal hashes.
		return result != 0 ? result : (hash = Arrays.hashCode(data));
	}

	@Override public String toString() {
		// The hex of every byte is included, so a large string gives long text.
		return String.format("[size=%s hex=%s]", data.length, hex());
	}
}
