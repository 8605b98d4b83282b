/*
 * Detects a text file's encoding once, in the constructor, from at most the first 64 KiB. It keeps
 * the charset, the BOM length and the matching ChunkSplitter for code that reads the file. The BOM
 * checks come first, so a UTF-8 BOM is decided before any content test. The getters only report
 * what the constructor chose, except isAvailable, which checks the file again.
 */
package app.util;

import app.webtools.charset.ChunkSplitter;
import app.webtools.charset.MixedByteSplitter;
import app.webtools.charset.Utf16BeSplitter;
import app.webtools.charset.Utf16LeSplitter;
import app.webtools.charset.Utf8Splitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A local text file with its encoding: a BOM names UTF-8, UTF-16LE or UTF-16BE; without one the
 * head of the file is checked as UTF-8, and anything else is read as GBK. The splitter of that
 * encoding cuts the bytes into whole characters.
 */
public class FileSource
{
    private final File file;
    private Charset charset;
    private int bomLength;
    private ChunkSplitter splitter;

    public FileSource(File file)
    {
        this.file = file;
        // If the file cannot be opened or read, head is empty. An empty head has no BOM and
        // decodes as UTF-8, so such a file is taken as UTF-8.
        byte[] head = readHead(64 * 1024);
        if(startsWith(head, 0xef, 0xbb, 0xbf))
            use("UTF-8", 3, new Utf8Splitter());
        else if(startsWith(head, 0xff, 0xfe))
            use("UTF-16LE", 2, new Utf16LeSplitter());
        else if(startsWith(head, 0xfe, 0xff))
            use("UTF-16BE", 2, new Utf16BeSplitter());
        else if(isUtf8(head, head.length < 64 * 1024))
            use("UTF-8", 0, new Utf8Splitter());
        else
            use("GBK", 0, new MixedByteSplitter());
    }

    private void use(String name, int bom, ChunkSplitter s)
    {
        charset = Charset.forName(name);
        bomLength = bom;
        splitter = s;
    }

    private byte[] readHead(int max)
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            byte[] buf = new byte[max];
            int n = 0;
            int r;
            // One read may return fewer bytes than asked, so the loop runs until max bytes are in
            // or the stream ends.
            while(n < max && (r = in.read(buf, n, max - n)) > 0)
                n += r;
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        }
        catch(Throwable e)
        {
            Logger.error(e);
            return new byte[0];
        }
        finally
        {
            AppUtils.closeQuietly(in);
        }
    }

    private static boolean startsWith(byte[] b, int... bom)
    {
        if(b.length < bom.length)
            return false;
        for(int i = 0; i < bom.length; i++)
            if((b[i] & 0xff) != bom[i])
                return false;
        return true;
    }

    /**
     * A character cut off at the end of a partial head does not count against UTF-8.
     */
    private static boolean isUtf8(byte[] b, boolean whole)
    {
        CharsetDecoder d = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // One char per byte is always enough room, because UTF-8 never decodes to more UTF-16
        // chars than it has bytes.
        CharBuffer out = CharBuffer.allocate(b.length + 1);
        // With whole false, a trailing incomplete sequence ends as underflow rather than an error;
        // only malformed or unmappable bytes make the check fail.
        return !d.decode(ByteBuffer.wrap(b), out, whole).isError();
    }

    public boolean isAvailable()
    {
        // This is evaluated on each call, so it reflects the file as it is now, not as it was at
        // construction.
        return file != null && file.isFile() && file.canRead();
    }

    public File getFile()
    {
        return file;
    }

    public Charset getCharset()
    {
        return charset;
    }

    public String getEncodingName()
    {
        return charset.name();
    }

    /**
     * Bytes of the BOM at the head of the file; text offsets count from its end.
     */
    public int getBomLength()
    {
        return bomLength;
    }

    public ChunkSplitter getSplitter()
    {
        return splitter;
    }
}
