/*
 * Splits a mixed single- and double-byte encoding. A byte below 0x80 is a one-byte character, and
 * any higher byte leads a two-byte character. LineReader uses readUnit and newlineKind to find
 * line ends, while copyTail walks backward to take whole characters from the end of a buffer.
 */
package app.webtools.charset;

import app.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 单字节与双字节混合的编码
 */
public class MixedByteSplitter extends ChunkSplitter
{

    @Override
    public int readUnit(InputStream input, OutputStream output)
    {
        try
        {
            byte[] buf = new byte[2];
            int n = 0;
            int len = 0;
            // The loop ends after one byte for ASCII or after two otherwise; end of input at
            // either byte returns 0, dropping a lone lead byte.
            while(len == 0 || n < len)
            {
                int c = input.read();
                if(c < 0)
                    return 0;
                buf[n] = (byte)c;
                if(n == 0)
                {
                    if(c < 0x80)
                    {
                        len = 1;
                        break;
                    }
                    len = 2;
                }
                n++;
            }
            int c = (buf[0] & 0xff);
            if(len > 1)
                c = (c << 8) + (buf[1] & 0xff);
            // Two-byte values must lie in 0x8140..0xfefd with a trail byte other than 0x7f: 0xB0
            // 0xA1 gives 0xB0A1 and is accepted, while 0x80 0x41 gives 0x8041 and returns -2.
            if(c >= 0x80 && (c < 0x8140 || c >= 0xfefe || (c & 0xff) == 0x7f))
                return -2;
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
                Logger.error("strange size: " + count);
                return new byte[0];
            }

            int n = off + size, ncount = 0;
            // Steps back one byte per character below 0x80 and two otherwise. For 0x41 0xB0 0xA1
            // with count 1, the last byte 0xA1 moves n from 3 to 1 and 0xB0 0xA1 is returned;
            // count 2 also takes 0x41.
            while(n > off && ncount < count)
            {
                if((text[n - 1] & 0xff) < 0x80)
                {
                    n--;
                    ncount++;
                    continue;
                }
                else
                {
                    // A high byte with no room for its partner stops the walk rather than
                    // splitting a character.
                    if(n < off + 2)
                        break;
                    if((text[n - 1] & 0xff) < 0x81)
                    {
                        Logger.error("ERROR.002");
                        return null;
                    }
                    n -= 2;
                    ncount++;
                }
            }

            // Collecting nothing gives null, unlike the empty array returned for bad arguments.
            if(n >= off + size)
            {
                Logger.error("ERROR.003");
                return null;
            }

            return Arrays.copyOfRange(text, n, off + size);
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
        return 2;
    }

    @Override
    public int minUnitSize()
    {
        return 1;
    }
}
