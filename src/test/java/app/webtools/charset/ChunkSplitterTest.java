/*
 * Checks the ChunkSplitter implementations that cut a byte stream into one encoded character per
 * unit for UTF-8, UTF-16LE, UTF-16BE and a mixed single and double byte charset, here GBK. split
 * calls readUnit until it stops returning a positive count and decodes each unit on its own, so a
 * unit cut inside a character would decode to a replacement character and fail the comparison. The
 * other tests check newlineKind's codes, copyTail's counting by characters, and the -2 that
 * readUnit returns for a malformed unit.
 */
package app.webtools.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChunkSplitterTest {

    /** Reads units until the end and decodes each on its own. */
    private static List<String> split(ChunkSplitter splitter, String text, String charset) {
        Charset cs = Charset.forName(charset);
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(cs));
        List<String> units = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A positive return means a unit was written; 0 or a negative code ends the loop. out is
        // reset after each unit so it holds exactly one.
        while (splitter.readUnit(in, out) > 0) {
            units.add(new String(out.toByteArray(), cs));
            out.reset();
        }
        return units;
    }

    @Test
    public void splitsIntoWholeCharacters() {
        // UTF-8 units differ in length: a is 1 byte, é is 2, 中 is 3.
        assertEquals(List.of("a", "é", "中", "\n"), split(new Utf8Splitter(), "aé中\n", "UTF-8"));
        assertEquals(List.of("a", "中", "\n"), split(new Utf16LeSplitter(), "a中\n", "UTF-16LE"));
        assertEquals(List.of("a", "中", "\n"), split(new Utf16BeSplitter(), "a中\n", "UTF-16BE"));
        // In GBK an ASCII character takes one byte and each CJK character two.
        assertEquals(List.of("a", "中", "文", "\n"), split(new MixedByteSplitter(), "a中文\n", "GBK"));
    }

    @Test
    public void findsLineEndsAndTails() {
        // As asserted: 2 for the LF pair in the charset's byte order, 1 for CR, and 0 for a pair
        // in the wrong order.
        assertEquals(2, new Utf16LeSplitter().newlineKind(new byte[]{'\n', 0}));
        assertEquals(0, new Utf16LeSplitter().newlineKind(new byte[]{0, '\n'}));
        assertEquals(1, new Utf16BeSplitter().newlineKind(new byte[]{0, '\r'}));
        byte[] utf8 = "ab中".getBytes(Charset.forName("UTF-8"));
        // The last argument counts characters, not bytes: 2 keeps b and 中, the last 4 bytes of
        // "ab中".
        assertArrayEquals("b中".getBytes(Charset.forName("UTF-8")), new Utf8Splitter().copyTail(utf8, 0, utf8.length, 2));
        byte[] gbk = "a中".getBytes(Charset.forName("GBK"));
        // Here 1 keeps just 中, the last two GBK bytes.
        assertArrayEquals("中".getBytes(Charset.forName("GBK")), new MixedByteSplitter().copyTail(gbk, 0, gbk.length, 1));
    }

    @Test
    public void rejectsBrokenUnits() {
        // A continuation byte where a character should start.
        assertEquals(-2, new Utf8Splitter().readUnit(new ByteArrayInputStream(new byte[]{(byte) 0x80}), null));
        // A GBK pair whose trail byte is 0x7F outside the double-byte range.
        assertEquals(-2, new MixedByteSplitter().readUnit(
                new ByteArrayInputStream(new byte[]{(byte) 0x80, 0x7f}), null));
    }
}
