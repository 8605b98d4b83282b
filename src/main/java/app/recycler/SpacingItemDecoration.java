package app.recycler;

import a.b.h0;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every item gets the same four values on outRect regardless of position. The public fields can be
 * changed per side after construction.
 */
public class SpacingItemDecoration extends RecyclerView.n {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public SpacingItemDecoration(int margin) {
        left = margin;
        top = margin;
        right = margin;
        bottom = margin;
    }

    @Override
    public void a(@h0 Rect outRect, @h0 View view, @h0 RecyclerView parent, @h0 RecyclerView.b0 state) {
        outRect.set(left, top, right, bottom);
    }
}
