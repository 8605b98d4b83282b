/*
 * Mutable pair of pixel width and height, with public fields and no validation.
 */
package app.util;

/**
 * 像素尺寸
 */
public class Size
{
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
