/*
 * Puts the same margin around each item of a RecyclerView.
 */
package app.recycler;

import androidx.annotation.NonNull;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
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
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Offsets of neighbours add up, so margin 8 leaves 16 pixels between two items and 8 at
        // the list edges.
        outRect.set(left, top, right, bottom);
    }
}
