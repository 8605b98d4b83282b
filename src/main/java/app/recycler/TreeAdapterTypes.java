/*
 * Shows a tree in a RecyclerView by keeping visibleNodes, a depth-first flat list of the nodes
 * currently shown, and patching it in place when a node is expanded, collapsed, inserted or
 * removed. Subclasses supply the tree through createRoot and TreeNode's child accessors, and
 * supply the rows through TreeItemHolder, which receives expand state and indent on each bind. The
 * list is built lazily on the first getItemCount call, or again by refresh; a root at depth 0
 * stays hidden, while depth 1 shows it. Each node caches its list position in index, -1 when not
 * listed, and the edits renumber the nodes after the change point before notifying the
 * RecyclerView.
 */
package app.recycler;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TreeAdapterTypes {

    public static abstract class TreeAdapter<VH extends TreeItemHolder> extends RecyclerView.Adapter<VH> {
        public Context context;
        /**
         * Invariant: visibleNodes.get(i).index is i, and a node's shown descendants follow it
         * directly with greater depth.
         */
        public List<TreeNode> visibleNodes = new ArrayList<>();
        /**
         * Recursion limit used by rebuild only; expansion and insertion do not check it.
         */
        public int maxDepth = 10;
        /**
         * False until the first rebuild, which getItemCount triggers.
         */
        public boolean dataLoaded;

        public TreeAdapter(Context context) {
            this.context = context;
        }

        // Flattens the visible part of the tree into buffer; returns the number of nodes added.
        private int addNodes(TreeNode node, List<TreeNode> buffer, int maxDepth) {
            if (node == null) {
                return 0;
            }
            int count = 0;
            final int depth = node.getDepth();
            // Depth 0 marks the hidden root: it gets index -1 and only its descendants are listed.
            if (depth > 0) {
                ++count;
                TreeNode.setIndex(node, buffer.size());
                buffer.add(node);
            } else {
                TreeNode.setIndex(node, -1);
            }
            // Children keep their own expanded flag here: a root with children A (expanded, with
            // child A1) and B yields [A, A1, B] with indices 0 to 2 and returns 3.
            if (node.isExpanded()) {
                // A node at the limit is still listed but its children are not; with maxDepth 10,
                // a depth-10 node shows no children.
                if (depth >= maxDepth) {
                    Logger.e("reach max recurse level: " + maxDepth);
                    return count;
                }
                for (int i = 0, total = node.getChildCount(); i < total; ++i) {
                    TreeNode child = node.getChild(i);
                    if (child != null) {
                        // Parent links are set here, during a full build; expandNode and
                        // insertChildren do not set them.
                        TreeNode.setParent(child, node);
                        child.setDepth(depth + 1);
                        count += addNodes(child, buffer, maxDepth);
                    }
                }
            }
            return count;
        }

        /**
         * Counts the entries after position that are deeper than that node, stopping at the first
         * one of equal or lower depth: depths [1, 2, 3, 2, 1] at position 0 give 3. Returns -1 for
         * a bad position or a null entry.
         */
        private int countDescendants(int position) {
            List<TreeNode> items = visibleNodes;
            final int total = items.size();
            if (position >= 0 && position < total) {
                int count = 0;
                final TreeNode parent = items.get(position);
                if (parent != null) {
                    for (int i = position + 1; i < total && items.get(i).getDepth() > parent.getDepth(); ++i) {
                        ++count;
                    }
                    return count;
                } else {
                    Logger.e("bad parent");
                }
            } else {
                Logger.e(String.format("bad parent position: %s/%s", position, total));
            }
            return -1;
        }

        /**
         * Inserts only direct children, each forced collapsed, so reopening a node shows one level
         * even if deeper nodes were open before.
         */
        private void expandNode(TreeNode item, int position) {
            try {
                if (item.isExpanded()) {
                    Logger.e("already expanded");
                    return;
                }
                item.expand();
                // expand() is supplied by the subclass; if it leaves the node collapsed, nothing
                // changes.
                if (!item.isExpanded()) {
                    Logger.e("expand failed");
                    return;
                }
                // Rebinds the row so its expand indicator updates.
                notifyItemChanged(position);
                final int total = item.getChildCount();
                if (total > 0) {
                    List<TreeNode> items = visibleNodes;
                    final int start = position + 1;
                    int added = 0;
                    for (int i = 0; i < total; ++i) {
                        final TreeNode child = item.getChild(i);
                        // Null children are skipped, so added can be less than total.
                        if (child == null) {
                            continue;
                        }
                        child.setDepth(item.getDepth() + 1);
                        child.setExpanded(false);
                        TreeNode.setIndex(child, start + added);
                        items.add(start + added, child);
                        ++added;
                    }
                    // Every later node moved down by the number added. For example, expanding
                    // position 2 with 3 children moves the old position 3 to 6.
                    for (int i = start + added, size = items.size(); i < size; ++i) {
                        TreeNode.setIndex(visibleNodes.get(i), i);
                    }
                    notifyItemRangeInserted(start, added);
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        /**
         * Removes every shown descendant, not just the direct children, by taking the contiguous
         * deeper run after position.
         */
        private void collapseNode(TreeNode item, int position) {
            if (!item.isExpanded()) {
                Logger.e("already collapsed");
                return;
            }
            item.collapse();
            if (item.isExpanded()) {
                Logger.e("collapse failed");
                return;
            }
            notifyItemChanged(position);
            final int count = countDescendants(position);
            // countDescendants returns -1 on a bad position, which this check turns into no
            // removal.
            if (count > 0) {
                Logger.d("*****ascendants: " + count);
                final int start = position + 1;
                final int end = start + count;
                Logger.d("*****before: " + visibleNodes.size());
                for (int i = start; i < end; ++i) {
                    // Removed nodes are marked as not listed before they leave the list.
                    TreeNode.setIndex(visibleNodes.get(i), -1);
                }
                // Collapsing position 1 with 3 descendants removes positions 2 to 4, and the old
                // position 5 becomes 2.
                visibleNodes.subList(start, end).clear();
                for (int i = start, size = visibleNodes.size(); i < size; ++i) {
                    TreeNode.setIndex(visibleNodes.get(i), i);
                }
                Logger.d("*****after: " + visibleNodes.size());
                notifyItemRangeRemoved(start, end - start);
            }
        }

        @Override
        public final int getItemCount() {
            if (!dataLoaded) {
                rebuild();
            }
            return visibleNodes.size();
        }

        private void rebuild() {
            try {
                // Set first, so even if the build throws, later getItemCount calls do not retry
                // it.
                dataLoaded = true;
                visibleNodes.clear();
                TreeNode node = createRoot();
                if (node != null) {
                    // The root is forced open so its children are listed; depth 1 lists the root
                    // itself as row 0 when isRootExpanded returns true, and depth 0 hides it.
                    node.expand();
                    node.setDepth(isRootExpanded() ? 1 : 0);
                }
                Logger.d("root: " + node);
                addNodes(node, visibleNodes, maxDepth);
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        public abstract TreeNode createRoot();

        public abstract boolean isRootExpanded();

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            try {
                if (position >= 0 && position < visibleNodes.size()) {
                    TreeNode item = visibleNodes.get(position);
                    if (item != null) {
                        holder.setExpandState(item.isExpandable(), item.isExpanded());
                        // Depth 1 rows get indent 0 and depth 3 rows get 2; a subclass that
                        // overrides this method should call it to keep the holder in sync.
                        holder.setIndentLevel(item.getDepth() > 0 ? item.getDepth() - 1 : 0);
                    } else {
                        Logger.e("bad item at " + position);
                    }
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }


        public void refresh() {
            try {
                Logger.d("refresh!");
                // createRoot is called again, so the subclass may return a new tree; nodes keep
                // their expanded flags through addNodes.
                rebuild();
                notifyDataSetChanged();
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        /**
         * Only expandable nodes toggle; invalid positions and null entries are logged and ignored.
         */
        public void toggleNode(int position) {
            try {
                if (position < 0 || position >= visibleNodes.size()) {
                    Logger.e(String.format("bad position: %s/%s", position, visibleNodes.size()));
                    return;
                }
                TreeNode item = visibleNodes.get(position);
                if (item == null) {
                    Logger.e("bad item at " + position);
                    return;
                }
                if (!item.isExpandable()) {
                    Logger.e("NOT expandable");
                    return;
                }
                if (item.isExpanded()) {
                    Logger.d("collapse!");
                    collapseNode(item, position);
                } else {
                    Logger.d("expand!");
                    expandNode(item, position);
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        public boolean isLastItemVisible(LinearLayoutManager lm) {
            int lastPos = lm.findLastVisibleItemPosition();
            List<TreeNode> items = visibleNodes;
            int total = items.size();
            // Position -1 means nothing is visible, so an empty list returns false.
            boolean ret = (lastPos != -1) && (lastPos == total - 1);
            Logger.d(String.format("ret: %s: %s/%s", ret, lastPos, total));
            return ret;
        }

        public Context getContext2() {
            return context;
        }

        public void setMaxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
        }

        public int getNodeCount() {
            return visibleNodes.size();
        }

        public TreeNode getNode(int position) {
            return getNodeAs(position, TreeNode.class);
        }


        /**
         * Returns null for a position out of range, a null cls, or a node of another type.
         */
        public <T extends TreeNode> T getNodeAs(int position, Class<T> cls) {
            try {
                if (position >= 0 && position < visibleNodes.size()) {
                    TreeNode item = visibleNodes.get(position);
                    return cls != null && cls.isInstance(item) ? (T) item : null;
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
            return null;
        }

        public int getMaxDepth() {
            return maxDepth;
        }

        /**
         * Removes only that one entry; its shown descendants stay in the list. With notify false,
         * the caller must notify the RecyclerView itself.
         */
        public void removeAt(int position, boolean notify) {
            List<TreeNode> items = visibleNodes;
            if (items == null) {
                Logger.e("bad items");
                return;
            }
            if (position < 0 || position >= items.size()) {
                Logger.e(String.format("bad position: %s/%s", position, items.size()));
                return;
            }
            TreeNode.setIndex(items.remove(position), -1);
            for (int i = position, size = items.size(); i < size; ++i) {
                TreeNode.setIndex(items.get(i), i);
            }
            if (notify) {
                notifyItemRemoved(position);
            }
        }

        /**
         * Finds the node by a linear indexOf; a node that is not listed is ignored.
         */
        public void notifyNodeChanged(TreeNode item) {
            if (item == null) {
                return;
            }
            try {
                int index = visibleNodes.indexOf(item);
                Logger.d("item changed at " + index);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        // Appends items after the last visible descendant of parent.
        public void insertChildren(TreeNode parent, Collection<? extends TreeNode> items) {
            if (parent == null) {
                Logger.e("bad parent");
                return;
            }
            if (!parent.isExpanded()) {
                Logger.e("parent is NOT expanded");
                return;
            }
            if (items == null || items.isEmpty()) {
                Logger.d("no items");
                return;
            }
            // New items are placed one level below parent and start collapsed.
            final int depth = parent.getDepth() + 1;
            final int position = TreeNode.getIndex(parent);
            // Only the hidden root, at depth 0, may have index -1 here.
            if (position < 0 && parent.getDepth() > 0) {
                Logger.e("parent is NOT visible");
                return;
            }
            // The hidden root has index -1 and every listed node is its descendant.
            final int count = position < 0 ? visibleNodes.size() : countDescendants(position);
            Logger.d("ascendants: " + count);
            // A parent at position 2 with 4 descendants gives start 7; for the hidden root with 5
            // listed nodes it is 5, the end of the list.
            final int start = position + count + 1;
            int index = start;
            Logger.d(String.format("inset begin: %s/%s", index, visibleNodes.size()));
            for (TreeNode item : items) {
                item.setDepth(depth);
                item.setExpanded(false);
                TreeNode.setIndex(item, index);
                visibleNodes.add(index, item);
                ++index;
            }
            // Renumbers the nodes pushed down by the insertion.
            for (int i = index, size = visibleNodes.size(); i < size; ++i) {
                TreeNode.setIndex(visibleNodes.get(i), i);
            }
            notifyItemRangeInserted(start, index - start);
        }
    }

    /**
     * Row holder that the adapter tells how deep to indent and which expand indicator to show.
     */
    public static abstract class TreeItemHolder extends RecyclerView.ViewHolder {

        public TreeItemHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void setIndentLevel(int level);

        public abstract void setExpandState(boolean expandable, boolean expanded);

    }

    /**
     * Node whose children come from the subclass; the adapter writes index, depth and parent, and
     * depth 0 is reserved for the hidden root.
     */
    public static abstract class TreeNode {
        public TreeNode parent = null;
        public boolean expanded = false;
        /**
         * -1 while the node is not in visibleNodes.
         */
        public int index = -1;
        public int depth;

        public static int getIndex(TreeNode item) {
            return item.index;
        }

        public static int setIndex(TreeNode item, int index) {
            return item.index = index;
        }

        public static TreeNode setParent(TreeNode child, TreeNode parent) {
            return child.parent = parent;
        }

        public abstract TreeNode getChild(int index);

        public abstract int getChildCount();

        public abstract boolean isExpandable();

        /**
         * Must leave isExpanded() true for the adapter to insert children, as expandNode checks it
         * afterwards.
         */
        public abstract void expand();

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /**
         * Only clears the flag; the adapter removes the shown descendants.
         */
        public void collapse() {
            setExpanded(false);
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        public int getDepth() {
            return depth;
        }
    }
}
