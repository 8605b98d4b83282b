/*
 * Reads UTF-16 as fixed two-byte units in either byte order, so a surrogate pair comes out as two
 * units; subclasses decide only which byte carries a newline.
 */
package app.webtools.charset;

import app.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class Utf16Splitter extends ChunkSplitter
{
    @Override
    public int readUnit(InputStream input, OutputStream output)
    {
        try
        {
            byte[] buf = new byte[2];
            for(int n = 0; n < buf.length; n++)
            {
                int c = input.read();
                // An odd trailing byte at end of input is dropped, since 0 is returned.
                if(c < 0)
                    return 0;
                buf[n] = (byte)c;
            }
            if(output != null)
                output.write(buf);
            return 2;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return -1;
    }


    @Override
    public byte[] copyTail(byte[] text, int off, int size, int count)
    {
        // Count 5 with size 7 wants 10 bytes, so size is rounded down to even and the last 6 bytes
        // are copied.
        int n = 2 * count;
        if(n > size)
            n = size & 0xfffffffe;
        return Arrays.copyOfRange(text, off + size - n, off + size);
    }

    @Override
    public int maxUnitSize()
    {
        return 2;
    }

    @Override
    public int minUnitSize()
    {
        return 2;
    }
}
