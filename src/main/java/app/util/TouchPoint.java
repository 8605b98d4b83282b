/*
 * Mutable float coordinates. getX and getY cast to int, which truncates toward zero, e.g. 12.9
 * becomes 12.
 */
package app.util;

/**
 * 最近一次按下的位置
 */
public class TouchPoint
{
    public float x;
    public float y;

    public TouchPoint() {
    }

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return (int) x;
    }

    public int getY() {
        return (int) y;
    }
}
