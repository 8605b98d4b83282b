/*
 * Detects UTF-16BE newlines: the first byte must be zero and the second CR (1) or LF (2).
 */
package app.webtools.charset;

public class Utf16BeSplitter extends Utf16Splitter
{
    @Override
    public int newlineKind(byte[] b)
    {
        if(b != null && b.length >= 2)
        {
            if(b[0] != 0)
                return 0;
            if(b[1] == '\r')
                return 1;
            if(b[1] == '\n')
                return 2;
        }
        return 0;
    }
}
