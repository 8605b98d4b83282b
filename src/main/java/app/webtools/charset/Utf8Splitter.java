/*
 * Splits UTF-8 bytes into whole characters by their bit patterns, without decoding. readUnit
 * validates lead and continuation bytes, newlineKind spots CR and LF, and copyTail takes the last
 * few characters of a buffer by walking back to lead bytes.
 */
package app.webtools.charset;

import app.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Utf8Splitter extends ChunkSplitter
{

    @Override
    public int readUnit(InputStream input, OutputStream output)
    {
        try
        {
            byte[] buf = new byte[6];
            int n = 0;
            int len = 0;
            while(len == 0 || n < len)
            {
                int c = input.read();
                // End of input in the middle of a sequence returns 0 and drops the partial bytes.
                if(c < 0)
                    return 0;
                buf[n] = (byte)(c & 0xff);
                // A continuation byte (10xxxxxx) is valid only after a lead byte; as the first
                // byte it returns -2.
                if((c & 0xc0) == 0x80)
                {
                    if(n <= 0)
                        return -2;
                }
                else
                {
                    if(n != 0)
                        return -3;

                    // The lead byte's high bits fix the length, 5- and 6-byte forms included: 0xE4
                    // matches 1110xxxx, so 0xE4 0xB8 0xAD is one 3-byte unit, while 0xFE and 0xFF
                    // return -3.
                    if(c < 0x80) len = 1;
                    else if((c & 0xe0) == 0xc0) len = 2;
                    else if((c & 0xf0) == 0xe0) len = 3;
                    else if((c & 0xf8) == 0xf0) len = 4;
                    else if((c & 0xfc) == 0xf8) len = 5;
                    else if((c & 0xfe) == 0xfc) len = 6;
                    else return -3;
                }
                n++;
            }
            if(output != null)
                output.write(buf, 0, len);
            return len;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return -1;
    }


    @Override
    public int newlineKind(byte[] b)
    {
        if(b != null && b.length >= 1)
        {
            // Multi-byte characters start at 0xC0 or above, so only single-byte CR and LF can
            // match.
            if(b[0] == '\r')
                return 1;
            if(b[0] == '\n')
                return 2;
        }
        return 0;
    }

    @Override
    public byte[] copyTail(byte[] text, int off, int size, int count)
    {
        try
        {
            if(text == null)
            {
                Logger.error("bad in");
                return null;
            }
            if(text.length < off + size)
            {
                Logger.error("empty in");
                return new byte[0];
            }
            if(count <= 0)
            {
                Logger.error("bad size");
                return new byte[0];
            }


            // start记录最后一个计数字符的起始位置
            int n = off + size, start = n, ncount = 0;
            while(n > off && ncount < count)
            {
                // Continuation bytes are skipped uncounted, and each lead or ASCII byte counts one
                // character. For 'a' 0xE4 0xB8 0xAD with count 1, 0xAD and 0xB8 are skipped, 0xE4
                // counts, and the three bytes from index 1 are returned.
                int n0 = text[n - 1] & 0xff;
                n--;
                if(n0 >= 0x80)
                {
                    if((n0 & 0xc0) == 0x80)
                        continue;
                }
                ncount++;
                start = n;
            }
            // A range holding only continuation bytes counts nothing and yields an empty array.
            if(start >= off + size)
            {
                Logger.error("ERROR.1");
                return new byte[0];
            }
            return Arrays.copyOfRange(text, start, off + size);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return null;
    }

    @Override
    public int maxUnitSize()
    {
        return 6;
    }

    @Override
    public int minUnitSize()
    {
        return 1;
    }
}
