/*
 * Wraps a source stream with a fixed-size buffer. read and readUnsignedByte serve bytes between
 * pos and count, and call fill to refill the buffer once pos reaches count, which lets a parser
 * peek at one byte before consuming it. A source read that returns zero or less counts as end of
 * stream. close clears the reference before closing, so later closes do nothing.
 */
package app.util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInput extends InputStream
{
    public InputStream source;
    public byte[] buffer;
    public int count;
    public int pos;

    public BufferedInput(@NonNull InputStream source, int bufferSize) throws IOException {
        this.source = source;
        if (bufferSize <= 0) {
            throw new IOException("bad buffer size: " + bufferSize);
        }
        buffer = new byte[bufferSize];
    }

    private int fill() throws IOException {
        pos = 0;
        count = source.read(buffer);
        if (count <= 0) {
            return -1;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        InputStream source = this.source;
        this.source = null;
        AppUtils.closeQuietly(source);
        super.close();
    }

    // Returns the next byte without consuming it, or -1 at end of stream.
    public int readUnsignedByte() throws IOException {
        if (pos >= count && fill() < 0) {
            return -1;
        }
        return buffer[pos] & 0xFF;
    }

    @Override
    public int read() throws IOException {
        if (pos >= count && fill() < 0) {
            return -1;
        }
        // Masking keeps byte 0xFF as 255, so it is not confused with the -1 end marker.
        int c = ((int)buffer[pos]) & 0xFF;
        ++pos;
        return c;
    }
}
