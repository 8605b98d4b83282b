/*
 * Builds a Buffer of three segments by hand, the last one reading its array from offset 2, and
 * checks that a SegmentedByteString over it matches a flat ByteString in equality from either
 * side, hash, indexing across segment edges, substrings, range comparison and conversions. It also
 * checks that write hands the segments to another buffer as shared segments, and SegmentPool's
 * rules for taking and recycling.
 */
package bytes.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.Test;

public class SegmentedByteStringTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** A buffer of three segments: "hello", " segmented" and " world". */
    private static Buffer buffer() {
        Buffer buffer = new Buffer();
        new ByteString("hello".getBytes(UTF8)).write(buffer);
        new ByteString(" segmented".getBytes(UTF8)).write(buffer);
        // The last segment starts inside its array.
        byte[] tail = "xx world".getBytes(UTF8);
        // The segment starts reading at index 2, so the xx prefix is never part of the buffer.
        Segment s = new Segment(tail, 2, tail.length, false, true);
        // head.prev is the last segment, so the new one goes at the end.
        buffer.head.prev.push(s);
        // The buffer's size is raised by hand; 8 array bytes minus the 2 skipped adds 6.
        buffer.size += tail.length - 2;
        return buffer;
    }

    @Test
    public void equalsHashesAndSlicesLikeThePlainByteString() {
        ByteString plain = new ByteString("hello segmented world".getBytes(UTF8));
        // 21 bytes: 5 + 10 + 6.
        SegmentedByteString segmented = new SegmentedByteString(buffer(), 21);
        assertEquals(plain, segmented);
        assertEquals(segmented, plain);
        assertEquals(plain.hashCode(), segmented.hashCode());
        assertEquals(21, segmented.size());
        // Index 6 lies in the second segment (indexes 5 to 14) and 16 in the third (15 onward),
        // the second of its bytes after the skipped offset.
        assertEquals('s', segmented.getByte(6));
        assertEquals('w', segmented.getByte(16));
        // Bytes 3 to 8 cross the edge between the first and second segments.
        assertEquals(new ByteString("lo seg".getBytes(UTF8)), segmented.substring(3, 9));
        assertTrue(segmented.rangeEquals(4, "o segmented w".getBytes(UTF8), 0, 13));
        assertEquals("hello segmented world", segmented.utf8());
        assertArrayEquals(plain.toByteArray(), segmented.toByteArray());
        assertEquals(plain.hex(), segmented.hex());

        // A view of fewer bytes than the buffer holds stops at byteCount.
        assertEquals(new ByteString("hello segm".getBytes(UTF8)), new SegmentedByteString(buffer(), 10));
        // Twenty bytes drop the final d, so the view differs.
        assertNotEquals(plain, new SegmentedByteString(buffer(), 20));
    }

    @Test
    public void writesItsSegmentsSharedIntoAnotherBuffer() {
        SegmentedByteString segmented = new SegmentedByteString(buffer(), 21);
        Buffer copy = new Buffer();
        segmented.write(copy);
        assertEquals(21, copy.size);
        assertEquals(segmented, new SegmentedByteString(copy, 21));
        // The copy points at the same arrays, flagged shared, rather than holding copies.
        assertTrue(copy.head.shared);
    }

    @Test
    public void poolTakesAndRecyclesSegments() {
        Segment segment = SegmentPool.take();
        // Pooled segments hold 8192 bytes.
        assertEquals(8192, segment.data.length);
        segment.limit = 10;
        SegmentPool.recycle(segment);
        Segment again = SegmentPool.take();
        assertSame(segment, again);
        // A recycled segment comes back reset, limit 0.
        assertEquals(0, again.limit);

        // A shared segment never enters the pool, and a full pool takes no more.
        Segment shared = new Segment(new byte[8192], 0, 0, true, false);
        SegmentPool.recycle(shared);
        assertNotSame(shared, SegmentPool.take());
        // Nine more recycles are enough to fill the pool, so byteCount stops at the cap.
        for (int i = 0; i < 9; i++) SegmentPool.recycle(new Segment());
        assertEquals(SegmentPool.MAX_POOL_SIZE, SegmentPool.byteCount);
    }
}
