/*
 * Detects UTF-16LE newlines: the second byte must be zero and the first CR (1) or LF (2).
 */
package app.webtools.charset;

public class Utf16LeSplitter extends Utf16Splitter
{
    @Override
    public int newlineKind(byte[] b)
    {
        if(b != null && b.length >= 2)
        {
            if(b[1] != 0)
                return 0;
            if(b[0] == '\r')
                return 1;
            if(b[0] == '\n')
                return 2;
        }
        return 0;
    }
}
