/*
 * Reads a file line by line in the charset its FileSource reports, decoding only once a whole line
 * is collected. The constructor skips any byte-order mark. readText() then pulls one encoded
 * character at a time through the source's ChunkSplitter and stops at the first CR or LF. It peeks
 * at one more character to swallow the second half of a CR LF or LF CR pair. A peeked character
 * that belongs to the next line goes into pushedBack and is returned first by the next read.
 */
package app.util;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class LineReader implements Closeable
{

    public FileSource source;
    public BufferedInput input;
    /**
     * readCount counts characters consumed and byteCount their bytes, newlines included; both are
     * rolled back when a character is pushed back.
     */
    public long readCount, byteCount;
    public byte[] pushedBack;

    /**
     * 构建
     * @param source 源数据
     * @throws IOException IO异常
     */
    public LineReader(@NonNull FileSource source) throws IOException
    {
        this.source = source;
        if(!source.isAvailable())
            throw new IOException("unavailable: " + source.getFile().getAbsolutePath());
        this.input = new BufferedInput(new FileInputStream(source.getFile()), 64 * 1024);
        int skip = this.source.getBomLength();
        if(skip > 0)
        {
            byte[] dummy = new byte[skip];
            // Any read returning fewer bytes than the mark length makes the constructor throw.
            if(input.read(dummy) != skip)
                throw new IOException("skip bom error");
        }
        Logger.log("encoding: " + this.source.getEncodingName());
    }

    public LineReader(@NonNull File f) throws IOException
    {
        this(new FileSource(f));
    }

    /**
     * 读取一次
     * @param out 接收
     * @return 读取了多少字节
     * @throws IOException IO异常
     */
    private int readChunk(OutputStream out) throws IOException
    {
        byte[] b = pushedBack;
        pushedBack = null;
        if(b != null && b.length > 0)
        {
            readCount++;
            byteCount += b.length;
            out.write(b);
            return b.length;
        }

        // 0 means end of input; a negative value marks a malformed character and becomes an
        // IOException.
        int n = source.getSplitter().readUnit(input, out);
        if(n == 0)
            return 0;
        if(n < 0)
            throw new IOException("read char failed");
        readCount++;
        byteCount += n;
        return n;
    }

    private void unread(byte[] b) throws IOException
    {
        // Only one character can be held back; readText unreads at most once per call, and the
        // next readChunk empties the slot.
        if(pushedBack != null)
            throw new IOException("occupied");
        pushedBack = b;
        byteCount -= b.length;
        readCount--;
    }

    @Override
    public void close()
    {
        try
        {
            AppUtils.closeQuietly(input);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    public long getByteCount()
    {
        return byteCount;
    }

    public long getReadCount()
    {
        return readCount;
    }

    /**
     * 读取一行
     * @return 读取到的文本，null表示已经结束
     * @throws IOException IO异常
     */

    public String readText() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n1 = 0;
        while(true)
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int n = readChunk(buf);
            if(n == 0)
            {
                if(out.size() > 0)
                    break;
                return null;
            }
            byte[] b = buf.toByteArray();
            int n2 = source.getSplitter().newlineKind(b);
            if(n1 == 0)
            {
                if(n2 == 0)
                    out.write(b);
                n1 = n2;
                continue;
            }
            // After a newline, a different newline kind completes the pair, so CR then LF is one
            // line end. A plain character, or the same kind again as in two LFs around an empty
            // line, is pushed back for the next call.
            if(n2 == 0 || n2 == n1)
                unread(b);
            break;
        }
        byte[] b = out.toByteArray();
        // A line with nothing between its line ends yields an empty string, not null.
        if(b.length <= 0)
            return "";
        CharBuffer s = source.getCharset().decode(ByteBuffer.wrap(b));
        return s.toString();
    }
}
