/*
 * Counts how often a RecyclerView holder has been bound, so that results of image loads started
 * for an earlier bind are dropped once the holder is reused for another row. bind raises the count
 * and records the position before calling onBind. The two inner callback classes copy the count
 * when they are built and pass results on only while it still matches.
 */
package app.recycler;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BookInfo;
import app.theme.BookManager;
import app.util.ImageLoader;

public abstract class NodeViewHolder extends RecyclerView.ViewHolder {
    public int boundVersion = 0;
    public int boundPosition;

    public NodeViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(int position) {
        // Raised before onBind, so callbacks created inside onBind capture the new value.
        ++boundVersion;
        boundPosition = position;
        onBind(position);
    }

    public abstract void onBind(int position);

    public int getBoundPosition() {
        return boundPosition;
    }

    public boolean matchesVersion(int version) {
        return boundVersion == version;
    }

    public int getBoundVersion() {
        return boundVersion;
    }

    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }

    // Drops results that arrive after the holder was bound again.
    public abstract class ImageLoadListener implements BookManager.CoverListener {
        /**
         * Bind count at construction: a listener built during bind 3 whose result arrives after
         * bind 4 has its result dropped.
         */
        public int boundVersion;

        public ImageLoadListener() {
            this.boundVersion = getBoundVersion();
        }

        public abstract void onLoaded(BookInfo book, Bitmap bitmap);

        public abstract void onFailed(BookInfo book);

        @Override
        public void onCoverLoaded(BookInfo book, Bitmap bitmap) {
            if (getBoundVersion() == boundVersion) {
                onLoaded(book, bitmap);
            }
        }

        @Override
        public void onInfoLoaded(BookInfo book) {
            if (getBoundVersion() == boundVersion) {
                onFailed(book);
            }
        }
    }

    public abstract class BitmapTarget implements ImageLoader.BitmapCallback {
        public int boundVersion;

        public BitmapTarget() {
            this.boundVersion = getBoundVersion();
        }

        public abstract void onLoaded(Bitmap bitmap);

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            if (getBoundVersion() != boundVersion) {
                return;
            }
            onLoaded(bitmap);
        }
    }
}
