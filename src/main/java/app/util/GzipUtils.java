/*
 * Decompresses gzip data from a stream or byte array into memory and recognises gzip content by
 * its two header bytes; failures are logged and reported as null or false instead of thrown.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtils
{
    /**
     * 解压缩一个Stream的数据，不要搞混了zip压缩和gzip
     * @param in 输入
     * @return 解压缩后的数据，null表示出错
     */
    public static byte[] gunzipStream(InputStream in)
    {
        try
        {
            GZIPInputStream gzipStream = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole decompressed output is buffered in memory before it is returned.
            AppUtils.copyStream(gzipStream, out);
            return out.toByteArray();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
        return null;
    }

    /**
     * 解压缩一个内存区域的数据，不要搞混了zip压缩和gzip
     * @param in 输入
     * @return 解压缩后的数据，null表示出错
     */
    public static byte[] gunzipBytes(byte[] in)
    {
        return gunzipStream(new ByteArrayInputStream(in));
    }

    /**
     * 判断一个内存内容是否是gzip文件
     * @param in 输入
     * @return 是否是
     */

    public static boolean isGzipData(byte[] in)
    {
        try
        {
            // Masking with 0xff turns the signed byte into 0..255; without it 0x8b would read as
            // -117 and never match.
            if(in != null && in.length >= 2)
                return ((in[0] & 0xff) == 0x1f && (in[1] & 0xff) == 0x8b);

        } catch(Throwable e)
        {
            Logger.error(e);
        }
        return false;
    }
}
