/*
 * A bookmark tree node stored as a Record, with its fields read and written through the inherited
 * put and get methods under the keys "name", "parent", "node_type" and "url". The node type
 * decides its role: 1 is global, 2 is a folder. The parent link is cached in parentNode and loaded
 * lazily from BookmarkDatabase by the stored parent id. setParentId and refreshParent keep that
 * cache and the stored id consistent.
 */
package app.bookmarks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.db.schema.Record;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkNode extends Record {
    public BookmarkNode parentNode;

    public BookmarkNode(long id) {
        super(id);
    }

    public BookmarkNode() {
        super();
    }

    /**
     * Compares ids only. A null argument gives false.
     */
    public boolean hasSameId(BookmarkNode other) {
        if (other == null) {
            return false;
        }
        return getId() == other.getId();
    }

    /**
     * An empty or null name is rejected with a log message, and the stored name stays as it was.
     */
    public void setName(String name) {
        if (!StringUtils.isNotEmpty(name)) {
            Logger.error("bad value");
            return;
        }
        put("name", name);
    }

    public void setParentNode(BookmarkNode node) {
        this.parentNode = node;
    }

    public void setParentId(long id) {
        // The id is narrowed to int for storage. A cached parent with a different id is dropped so
        // that getParentNode reloads it.
        put("parent", (int) id);
        if (parentNode != null && parentNode.getId() != id) {
            this.parentNode = null;
        }
    }

    /**
     * Picks the folder icon for type 2, the global icon for type 1, and the cancel icon for every
     * other type.
     */
    public Drawable getIcon() {
        Context context = AppUtils.getAppContext();
        Drawable drawable;
        if (isFolder()) {
            drawable = context.getResources().getDrawable(R.drawable.ic_folder);
        } else {
            if (isGlobal()) {
                drawable = context.getResources().getDrawable(R.drawable.ic_global);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.ic_cancel);
            }
        }
        return drawable;
    }

    public String getName() {
        String name = getString("name", null);
        return name;
    }

    public BookmarkNode getParentNode() {
        // 首次读取，后续使用缓存。
        if (parentNode == null) {
            // A parent id of 0 or less means no parent. A null result from findById is not cached,
            // so the lookup is tried again on the next call.
            int parentId = getParentId();
            if (parentId <= 0) {
                return null;
            }
            this.parentNode = BookmarkDatabase.getInstance().findById(parentId);
        }
        return this.parentNode;
    }

    /**
     * The folder names from the top folder down to this node.
     */
    public List<String> getPath() {
        // Recurses up through the parents and appends this node's name last. For a chain A > B >
        // C, C returns [A, B, C]. A missing name goes through StringUtils.orEmpty.
        BookmarkNode parent = getParentNode();
        List<String> names = parent != null ? parent.getPath() : new ArrayList<String>();
        names.add(StringUtils.orEmpty(getName()));
        return names;
    }

    public int getParentId() {
        return getInt("parent", 0);
    }

    public int getNodeType() {
        int nodeType = getInt("node_type", 0);
        return nodeType;
    }

    public String getUrl() {
        return getString("url", null);
    }

    public boolean hasParent() {
        // True for any positive type, so both global nodes and folders count.
        return getNodeType() > 0;
    }

    public boolean isGlobal() {
        return getNodeType() == 1;
    }

    public boolean isFolder() {
        return getNodeType() == 2;
    }

    public boolean isBookmark() {
        // True for type 1 and for any type above 2, and false for folders and for type 0.
        return hasParent() && !isFolder();
    }

    /**
     * Copies the cached parent's id into the stored record when that id is positive and differs
     * from the stored one. Without a cached parent it does nothing.
     */
    public void refreshParent() {
        if (parentNode != null) {
            // update the record
            long myParentId = getParentId();
            long nodeParentId = parentNode.getId();
            if (nodeParentId > 0 && nodeParentId != myParentId) {
                Logger.info(String.format("updateView parent id: %s -> %s", myParentId, nodeParentId));
                setParentId(nodeParentId);
            }
        }
    }
}
