/*
 * Keeps a tree of notice counters keyed by slash-separated paths, saves it as JSON in the app's
 * files directory, and shows or hides bound views depending on whether a node or any of its
 * descendants has a pending count. The singleton's constructor maps broadcast actions to paths,
 * registers a receiver for those actions and loads the saved tree. Each matching broadcast
 * increments the node at its path and rewrites the file. Views attached with bindView are tracked
 * both in viewNodes and in their node's view set. clearNode zeroes one node's count and saves, and
 * every count change refreshes views from the changed node up to the root.
 */
package app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import app.util.AppUtils;
import app.util.Logger;
import app.util.TextUtil;

import com.news.quwen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NoticeManager {
    public static final String MORE_PATH = "/more";
    /**
     * This resolves to "/more/download", so the download node is a child of the "more" node, and a
     * count on it also makes views bound to "/more" visible.
     */
    public static final String DOWNLOAD_PATH = "/more" + "/download";
    /**
     * Guards only the creation of instance in getInstance; the tree and the view maps are not
     * locked.
     */
    public static final Object LOCK = new Object();
    public static NoticeManager instance;
    /**
     * Filled once in init, and its keys at that moment are the only actions the receiver is
     * registered for, so a mapping added later is never received.
     */
    public Map<String, String> actionToPath;
    public NoticeNode rootNode;
    /**
     * Maps each bound view to the single node it shows, which lets unbindView find the node to
     * detach from without searching the tree.
     */
    public Map<View, NoticeNode> viewNodes;

    public NoticeManager() {
        actionToPath = new HashMap<>();
        rootNode = new NoticeNode(null);
        viewNodes = new HashMap<>();
        // init runs last because it reads actionToPath and may replace rootNode, so both must
        // already exist.
        init();
    }

    /**
     * Builds a node from an object shaped like {"count": n, "children": {segment: {...}}} and
     * recurses into each child with the new node as its parent. A missing count reads as 0. A
     * child value that is not a JSON object gives a null child, which is skipped, so one malformed
     * branch is dropped without losing its siblings.
     */
    private NoticeNode parseNode(JSONObject object, NoticeNode parent) {
        if (object == null) {
            return null;
        }
        NoticeNode node = new NoticeNode(parent);
        // setCount does not refresh views, which is enough here because parsing happens in the
        // constructor, before any view can be bound.
        NoticeNode.setCount(node, object.optInt("count", 0));
        JSONObject childrenObject = object.optJSONObject("children");
        if (childrenObject == null) {
            return node;
        }
        Iterator keys = childrenObject.keys();
        if (keys == null) {
            return node;
        }
        while (keys.hasNext()) {
            String segment = (String) keys.next();
            JSONObject childObject = childrenObject.optJSONObject(segment);
            NoticeNode child = parseNode(childObject, node);
            if (child == null) {
                continue;
            }
            Map children = NoticeNode.getChildren(node);
            children.put(segment, child);
        }
        return node;
    }

    /**
     * The first call builds the manager, which registers the receiver and reads the file, so the
     * app context must already be available.
     */
    public static NoticeManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new NoticeManager();
            }
        }
        return instance;
    }

    private static void onReceiveAction(NoticeManager instance, String action) {
        instance.handleAction(action);
    }

    /**
     * Walks from rootNode one segment at a time and skips empty segments, so "/more/download"
     * splits into "", "more", "download" and reaches root, then more, then download. getChild
     * creates missing children, so a path never seen before yields a new zero-count node rather
     * than null.
     */
    private NoticeNode findNode(String path) {
        try {
            if (!TextUtil.isNotEmpty(path)) {
                Logger.error("bad path");
                return null;
            }
            List<String> segments = splitPath(path);
            if (segments == null) {
                Logger.error("split path failed");
                return null;
            }
            NoticeNode node = rootNode;
            for (String segment : segments) {
                if (!TextUtil.isNotEmpty(segment)) {
                    continue;
                }
                node = NoticeNode.getChild(node, segment);
                if (node == null) {
                    Logger.error("get child failed: " + segment);
                    return null;
                }
            }
            return node;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Loading and saving share this one file, so the tree read at startup is the one last written
     * by saveNodes.
     */
    private File getStorageFile() {
        File appFilesDir = AppUtils.getAppContext().getFilesDir();
        return new File(appFilesDir, "notice_nodes.json");
    }

    private void init() {
        Context context = AppUtils.getAppContext();
        // The download broadcast action, read from a string resource, is mapped to DOWNLOAD_PATH.
        actionToPath.put(context.getString(R.string.broadcast_download_event), DOWNLOAD_PATH);
        IntentFilter filter = new IntentFilter();
        for (String action : actionToPath.keySet()) {
            filter.addAction(action);
        }
        context.registerReceiver(new ActionReceiver(), filter);
        // When a saved tree exists, it replaces the empty root made in the constructor; with no
        // file, or a file that fails to parse, the tree starts empty.
        loadNodes();
    }

    private void handleAction(String action) {
        try {
            if (!TextUtil.isNotEmpty(action)) {
                Logger.error("bad action");
                return;
            }
            // Only actions mapped in init have a path; any other action is logged and ignored.
            String path = actionToPath.get(action);
            if (path == null) {
                Logger.error("unknown action: " + action);
                return;
            }
            incrementNode(path);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The bytes are decoded with the platform default charset, the same one saveNodes encodes
     * with, so the round trip matches. Read or parse errors are caught and logged.
     */
    private void loadNodes() {
        try {
            File file = getStorageFile();
            byte[] bytes = AppUtils.readFileBytes(file);
            if (bytes == null) {
                return;
            }
            String json = new String(bytes);
            Logger.info("json: " + json);
            JSONObject rootObject = new JSONObject(json);
            NoticeNode rootNode = parseNode(rootObject, null);
            if (rootNode == null) {
                Logger.error("parse json object failed");
                return;
            }
            // rootNode is assigned only after a complete parse, so a failure leaves the existing
            // root in place.
            this.rootNode = rootNode;
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Every increment rewrites the whole tree to disk, so the saved counts keep up with each
     * broadcast.
     */
    private void incrementNode(String path) {
        try {
            Logger.info("in: " + path);
            NoticeNode node = findNode(path);
            if (node == null) {
                Logger.error("get node failed: " + path);
                return;
            }
            NoticeNode.increment(node);
            saveNodes();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private List<String> splitPath(String path) {
        try {
            if (!TextUtil.isNotEmpty(path)) {
                Logger.error("bad path");
                return null;
            }
            // String.split drops trailing empty strings, so "/more/download/" gives the same
            // segments as "/more/download", while the leading slash gives a leading empty string
            // that findNode skips.
            String[] segments = path.split("/");
            return new ArrayList<String>(Arrays.asList(segments));
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Serializes the tree from rootNode down. A negative byte count from the write is logged as a
     * failure, but the in-memory counts stay as they are.
     */
    private void saveNodes() {
        try {
            JSONObject rootObject = NoticeNode.toJson(rootNode);
            if (rootObject == null) {
                Logger.error("to json object failed");
                return;
            }
            String json = rootObject.toString();
            Logger.info("json: " + json);
            File file = getStorageFile();
            long written = AppUtils.writeBytesToFile(file, json.getBytes());
            if (written >= 0) {
                Logger.info("written: " + written);
            } else {
                Logger.error("write failed");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Removes the view from both viewNodes and its node's set but leaves its current visibility
     * unchanged; a view that was never bound is a no-op.
     */
    public void unbindView(View view) {
        if (view == null) {
            return;
        }
        try {
            NoticeNode node = viewNodes.remove(view);
            if (node == null) {
                return;
            }
            NoticeNode.detachView(node, view);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Unbinding first keeps each view on at most one node. Because findNode creates nodes, binding
     * to a new path adds a zero-count node, and the view is hidden at once unless a descendant
     * already has a count.
     */
    public void bindView(View view, String path) {
        try {
            if (view == null) {
                Logger.error("bad view");
                return;
            }
            unbindView(view);
            NoticeNode node = findNode(path);
            if (node == null) {
                Logger.error("node NOT found: " + path);
                return;
            }
            viewNodes.put(view, node);
            NoticeNode.attachView(node, view);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Zeroes only this node's own count and leaves its descendants untouched. For example, with
     * "/more" at 0 and "/more/download" at 2, clearing "/more" keeps views on "/more" visible.
     * Clearing "/more/download" instead hides the views on both nodes, provided nothing else under
     * "/more" has a count.
     */
    public void clearNode(String path) {
        try {
            Logger.info("in: " + path);
            NoticeNode node = findNode(path);
            if (node == null) {
                Logger.error("get node failed: " + path);
                return;
            }
            NoticeNode.reset(node);
            saveNodes();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * An inner class, so each receiver is tied to the manager that registered it on the
     * application context in init.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counted at once, on the main thread the receiver runs on, so that a page that
            // clears its notice for the same broadcast clears this count too.
            onReceiveAction(NoticeManager.this, intent.getAction());
        }
    }

    /**
     * One counter in the tree. Child keys are path segments, the parent link lets a refresh climb
     * to the root, and views holds the views currently bound to this node.
     */
    public static class NoticeNode {
        public int count;
        public NoticeNode parent;
        public Map<String, NoticeNode> children;
        public Set<View> views;

        /**
         * The parent is null only for the root, which is what stops refreshViews from climbing
         * further.
         */
        public NoticeNode(NoticeNode parent) {
            children = new HashMap<>();
            views = new HashSet<>();
            this.parent = parent;
        }

        private static int setCount(NoticeNode instance, int count) {
            instance.count = count;
            return count;
        }

        private static void increment(NoticeNode instance) {
            instance.increaseCount();
        }

        private static NoticeNode getChild(NoticeNode instance, String segment) {
            return instance.getOrCreateChild(segment);
        }

        /**
         * Returns null only for an empty segment; otherwise it creates and stores any missing
         * child, so every lookup can grow the tree.
         */
        private NoticeNode getOrCreateChild(String segment) {
            if (!TextUtil.isNotEmpty(segment)) {
                Logger.error("bad segment");
                return null;
            }
            NoticeNode child = children.get(segment);
            if (child == null) {
                child = new NoticeNode(this);
                children.put(segment, child);
            }
            return child;
        }

        private static Map getChildren(NoticeNode instance) {
            return instance.children;
        }

        private void resetCount() {
            count = 0;
            refreshViews(true);
        }

        private void addView(View view) {
            try {
                if (view == null) {
                    Logger.error("bad view");
                    return;
                }
                // views is a set, so binding the same view twice keeps one entry; updateView then
                // sets its visibility from the current counts.
                views.add(view);
                updateView(view);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        private void setViewVisibility(View view, boolean visible) {
            if (view == null) {
                return;
            }
            try {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        private static void attachView(NoticeNode instance, View view) {
            instance.addView(view);
        }

        /**
         * Sets each view to VISIBLE or GONE from isVisible, then, when ascend is true, repeats the
         * same step on each ancestor up to the root, since an ancestor's visibility depends on its
         * descendants. For example, incrementing "/more/download" from 0 to 1 shows the views on
         * download, on more and on the root.
         */
        private void refreshViews(boolean ascend) {
            boolean reachable = isVisible();
            for (View v : views) {
                setViewVisibility(v, reachable);
            }
            if (ascend) {
                NoticeNode parent = this.parent;
                if (parent != null) {
                    parent.refreshViews(true);
                }
            }
        }

        private void removeView(View view) {
            if (view == null) {
                return;
            }
            views.remove(view);
        }

        private static void detachView(NoticeNode instance, View view) {
            instance.removeView(view);
        }

        // A node is shown while it or any of its descendants has a pending count.
        private boolean isVisible() {
            if (count > 0) {
                return true;
            }
            // The search goes depth-first and stops at the first positive count, so its cost grows
            // with the size of the subtree and is paid again for each ancestor during a refresh.
            for (NoticeNode child : children.values()) {
                if (child == null) {
                    continue;
                }
                if (child.isVisible()) {
                    return true;
                }
            }
            return false;
        }

        private void increaseCount() {
            count++;
            refreshViews(true);
        }

        private void updateView(View view) {
            setViewVisibility(view, isVisible());
        }

        private static void reset(NoticeNode instance) {
            instance.resetCount();
        }

        /**
         * Mirrors the format that parseNode reads: count is always written, and "children" only
         * when the node has children. Entries with an empty key, a null child or a failed
         * conversion are skipped. The method returns null only if building the object throws.
         */
        private JSONObject nodeToJson() {
            try {
                JSONObject object = new JSONObject();
                object.putOpt("count", count);
                if (!children.isEmpty()) {
                    JSONObject childrenObject = new JSONObject();
                    object.putOpt("children", childrenObject);
                    for (Map.Entry<String, NoticeNode> entry : children.entrySet()) {
                        String segment = entry.getKey();
                        if (!TextUtil.isNotEmpty(segment)) {
                            continue;
                        }
                        NoticeNode child = entry.getValue();
                        if (child == null) {
                            continue;
                        }
                        JSONObject childObject = child.nodeToJson();
                        if (childObject == null) {
                            continue;
                        }
                        childrenObject.putOpt(segment, childObject);
                    }
                }
                return object;
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        private static JSONObject toJson(NoticeNode instance) {
            return instance.nodeToJson();
        }
    }
}
