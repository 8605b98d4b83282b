package app.webtools.charset;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Per-charset rules for cutting bytes into whole encoded characters without decoding them.
 * LineReader compares the newlineKind codes to merge CR LF and LF CR pairs, so CR must stay 1
 * and LF must stay 2.
 */
public abstract class ChunkSplitter
{
    /**
     * 从input读取一个字符数据，存到output中
     * @param input 输入数据
     * @param output 输出队列
     * @return 读到的字节数，0表示结束，<0表示遇到字符中断
     */
    public abstract int readUnit(InputStream input, OutputStream output);

    /**
     * 判断是否是行结束字符
     * @param b 输入字节
     * @return 0 非结束符，1 表示CR，2 表示LF
     */
    public abstract int newlineKind(byte[] b);

    /**
     * 合理的加入前面的字符，尽量不要出现不合法的unicode字符，虽然可能无效
     * @param text 原来的完整内容
     * @param off 起始位置
     * @param size 内容长度
     * @param count 字符个数
     * @return 读到的字节
     */
    public abstract byte[] copyTail(byte[] text, int off, int size, int count);

    /**
     * 单个编码单元最大的字节数
     * @return 字节数
     */
    public abstract int maxUnitSize();


    /**
     * 预期的单个编码单元最小的字节数
     * @return 字节数
     */

    public abstract int minUnitSize();
}
