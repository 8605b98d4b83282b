/*
 * Shows the bookmark hierarchy as an expandable tree inside a dialog and records which folder or
 * bookmark the user picks. The dialog owns the root node, the expandedIds set, selectedId and
 * selectedNode, and its inner node and adapter classes read and write them directly.
 * setParentBookmark has to run before the dialog is shown. It queues the ids of the bookmark's
 * ancestors and remembers the bookmark's own id. As rows are built, getChild uses those values to
 * expand each queued ancestor and to select the matching node. A row click toggles that node and
 * moves the selection; getSelectedNodeId then gives 0 for the root and -1 when nothing is
 * selected.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.bookmarks.BookmarkDatabase;
import app.recycler.TreeAdapterTypes.TreeAdapter;
import app.recycler.TreeAdapterTypes.TreeItemHolder;
import app.recycler.TreeAdapterTypes.TreeNode;
import app.ui.dialog.CustomDialog;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkTreeDialog extends CustomDialog
{
 /**
  * Optional. When set, loadChildren keeps only the children it accepts, in every folder including
  * the root.
  */
 public BookmarkFilter filter;
 public RecyclerView treeView;
 public BookmarkTreeAdapter adapter;
 public LinearLayoutManager layoutManager;
 /**
  * Root node wrapping a null bookmark. Its constructor marks it expanded, and createRoot hands
  * this same instance to the adapter.
  */
 public BookmarkNode rootNode = new BookmarkNode(null);
 /**
  * Node drawn as selected. It is set by setParentBookmark for a null parent, by getChild when
  * selectedId matches, and by row clicks.
  */
 public BookmarkNode selectedNode;
 /**
  * Ancestor ids still waiting to be expanded. getChild removes each id the first time it builds
  * the matching node.
  */
 public Set<Long> expandedIds = new HashSet<>();
 /**
  * Id to select once its node is built. The default -1 matches nothing, because getChild only
  * compares ids above 0.
  */
 public long selectedId = -1;

 public BookmarkTreeDialog(@NonNull Context context)
 {
  super(context);
 }

 public BookmarkTreeDialog(@NonNull Context context, int themeResId)
 {
  super(context, themeResId);
 }

 public BookmarkTreeDialog(@NonNull Context context,
   boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener)
 {
  super(context, cancelable, cancelListener);
 }

 /**
  * Ignored once the dialog is showing. A null bookmark selects the root at once. Otherwise each
  * ancestor from getParentNode is queued until it yields null, so every folder above the bookmark
  * opens; the bookmark itself is only selected, not expanded.
  */
 public void setParentBookmark(app.bookmarks.BookmarkNode bookmark)
 {
  try {
   if (isShowing()){
    Logger.warn("already shown");
    return;
   }

   Logger.debug("parent: " + bookmark);

   if (bookmark == null){
    selectedNode = rootNode;
    return;
   }

   // ancestors get expanded when their nodes are created
   app.bookmarks.BookmarkNode parent = bookmark.getParentNode();

   while (parent != null){
    expandedIds.add(parent.getId());
    parent = parent.getParentNode();
   }

   selectedId = bookmark.getId();
  } catch (Throwable e) {Logger.error(e); }
 }

 public void setFilter(BookmarkFilter listener)
 {
  this.filter = listener;
 }

 @Override
 public int getContentWidth()
 {
  // Integer math multiplies first, so a 1080 px wide screen gives 1080 * 7 / 10 = 756 px.
  int screenW = UiUtils.getScreenWidth(getContext());

  return screenW * 7/10;
 }

 public long getSelectedNodeId()
 {
  // The root wraps a null bookmark, so it reports 0, while having no selection gives -1.
  return selectedNode == null ? -1 : selectedNode.getBookmarkId();
 }

 @Override
 public void onCreateContent()
 {
  super.onCreateContent();

  treeView = (RecyclerView) LayoutInflater.from(getContext())
    .inflate(R.layout.bookmark_tree, null);
  // The tree has a fixed height of half the screen, e.g. 1170 px on a 2340 px screen, and scrolls
  // inside that.
  int screenH = UiUtils.getScreenHeight(getContext());
  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT, screenH * 5/10);

  getContentFrame().addView(treeView, params);
  layoutManager = new LinearLayoutManager(getContext(),
    LinearLayoutManager.VERTICAL, false);
  treeView.setLayoutManager(layoutManager);
  DividerItemDecoration dd =
    new DividerItemDecoration(treeView.getContext(), layoutManager.getOrientation());
  // A result of 0 means the theme defines no divider drawable, and the decoration keeps its
  // default.
  int resId = UiUtils.resolveThemeResourceId(getContext().getTheme(), R.attr.dividerDrawable, 0);

  if (resId != 0)
   dd.setDrawable(getContext().getResources().getDrawable(resId));

  treeView.addItemDecoration(dd);
  
  adapter = new BookmarkTreeAdapter(getContext());

  Logger.debug("set adapter -s");
  treeView.setAdapter(adapter);
  Logger.debug("set adapter -e");

  // Change animations are turned off so that notifying a row after a click rebinds it in place
  // without a cross-fade. If the animator is not a SimpleItemAnimator, the cast throws and the
  // exception is ignored.
  try{
   ((SimpleItemAnimator) treeView.getItemAnimator()).setSupportsChangeAnimations(false);
  }catch (Throwable e) {}
 }

 public interface BookmarkFilter
 {
  boolean accept(app.bookmarks.BookmarkNode bookmark);
 }

 /**
  * Tree node wrapping one bookmark, or the root when the bookmark is null. Children are stored as
  * bookmarks and turned into nodes only when getChild asks for them.
  */
 public class BookmarkNode extends TreeNode
 {
  public app.bookmarks.BookmarkNode bookmark;
  public List<app.bookmarks.BookmarkNode> children = new ArrayList<>();

  public BookmarkNode(app.bookmarks.BookmarkNode bookmark)
  {
   this.bookmark = bookmark;

   // a null bookmark is the root folder
   if (bookmark == null)
    setExpanded(true);
  }

  private long getBookmarkId()
  {
   return bookmark == null ? 0 : bookmark.getId();
  }

  private Drawable getIconDrawable()
  {
   if (bookmark == null)
    return getContext().getResources().getDrawable(R.drawable.ic_folder);

   return bookmark.getIcon();
  }

  private String getDisplayTitle()
  {
   if (bookmark == null)
    return getContext().getString(R.string.root_folder);

   return bookmark.getName();
  }

  /**
   * Refills children from the database. A non-folder gets none, and the root passes null to
   * listChildren. If a filter is set, each child must pass it.
   */
  private void loadChildren()
  {
   children.clear();

   if (bookmark != null && !bookmark.isFolder()) return;

   BookmarkDatabase db = BookmarkDatabase.getInstance();
   List<app.bookmarks.BookmarkNode> bookmarks = db.listChildren(bookmark);
   
   if (filter != null){
    for (app.bookmarks.BookmarkNode child : bookmarks)
     if (filter.accept(child)) children.add(child);
   } else {
    children.addAll(bookmarks);
   }
  }

  /**
   * getChild builds a new node on every call, so two nodes for the same row are different objects.
   * This method therefore compares the wrapped bookmarks and then their ids. Two roots match
   * because both wrap null.
   */
  private boolean isSameBookmark(BookmarkNode bookmark)
  {
   if (bookmark == null) return false;
   if (this == bookmark) return true;
   if (this.bookmark == bookmark.bookmark) return true;

   return this.bookmark != null && bookmark.bookmark != null &&
     this.bookmark.getId() == bookmark.bookmark.getId();
  }

  @Override
  public int getChildCount()
  {
   return children.size();
  }

  @Override
  public boolean isExpandable()
  {
   return bookmark == null || bookmark.isFolder();
  }

  /**
   * Children are loaded only here, so a folder node reports zero children until it is expanded.
   */
  @Override
  public void expand()
  {
   if (isExpandable()){
    loadChildren();
    setExpanded(true);
   }
  }

  /**
   * Returns null outside 0..size-1, and otherwise wraps the bookmark in a fresh node. An id queued
   * by setParentBookmark is removed before the node expands, so that folder auto-expands only the
   * first time a node is built for it. The first node whose id equals selectedId becomes
   * selectedNode. Ids of 0 or less are never expanded or selected this way.
   */
  @Override
  public TreeNode getChild(int position)
  {
   if (position < 0 || position >= children.size())
    return null;

   app.bookmarks.BookmarkNode item = children.get(position);
   BookmarkNode child = new BookmarkNode(item);

   long id = item != null ? item.getId() : 0;

   if (id > 0){
    if (expandedIds.contains(id)){
     expandedIds.remove(id);
     if (child.isExpandable()) child.expand();
    }

    if (selectedNode == null && selectedId == id)
     selectedNode = child;
   }

   return child;
  }

  @NonNull
  @Override
  public String toString()
  {
   return bookmark != null ? bookmark.toString() : "null";
  }
 }

 /**
  * Connects the dialog's node tree to the generic tree adapter. Nodes are looked up by position
  * through getNodeAs. This subclass binds the icon, title and selection highlight and handles row
  * clicks.
  */
 public class BookmarkTreeAdapter
   extends TreeAdapter<BookmarkTreeAdapter.BookmarkViewHolder>
 {
  public BookmarkTreeAdapter(Context context)
  {
   super(context);
  }

  /**
   * Handles a row click. It toggles the node's expansion and makes the node the selected one. It
   * then notifies both that node and the previously selected node, so the highlight moves from the
   * old row to the new one. Errors are logged, not thrown.
   */
  private void countDescendants(int position)
  {
   try{
    toggleNode(position);

    BookmarkNode node = getNodeAs(position, BookmarkNode.class);
    BookmarkNode lastSelected;

    if (node == null){
     Logger.warn("bad item at " + position);
    }

    lastSelected = selectedNode;
    selectedNode = node;
    notifyNodeChanged(node);

    if (lastSelected != null && lastSelected != node)
     notifyNodeChanged(lastSelected);
   } catch (Throwable e) {Logger.error(e);}
  }

  @Override
  public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position)
  {
   try{
    super.onBindViewHolder(holder, position);

    BookmarkNode item = getNodeAs(position, BookmarkNode.class);

    if (item == null){
     Logger.warn("bad item at " + position);
     return;
    }

    holder.bookmarkIconView.setIcon(item.getIconDrawable());
    holder.titleView.setText(item.getDisplayTitle());

    // The selected state is set in both directions because holders are recycled and may still
    // carry the highlight from another row.
    if (item.isSameBookmark(selectedNode))
     holder.itemView.setSelected(true);
    else
     holder.itemView.setSelected(false);
   } catch (Throwable e) {Logger.error(e);}
  }

  /**
   * Returns the dialog's shared root, so expansion and selection state stays on the dialog.
   */
  @Override
  public TreeNode createRoot()
  {
   return rootNode;
  }

  @NonNull
  @Override
  public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
   ViewGroup itemView = (ViewGroup) LayoutInflater.from(getContext2())
     .inflate(R.layout.bookmark_tree_item, null);

   return new BookmarkViewHolder(itemView);
  }

  @Override
  public boolean isRootExpanded()
  {
   return true;
  }

  /**
   * Row views for one node. Clicking the row passes its current adapter position to
   * countDescendants. The per-row menu button is hidden and its listener does nothing.
   */
  public class BookmarkViewHolder extends TreeItemHolder
  {
   public View indentView;
   public MenuButton expandIcon;
   public MenuButton bookmarkIconView;
   public MenuButton menuButton;
   public TextView titleView;

   public BookmarkViewHolder(@NonNull View itemView)
   {
    super(itemView);
    indentView = findView(R.id.tree_item_indent);
    expandIcon = findView(R.id.tree_item_icon);
    bookmarkIconView = findView(R.id.bookmark_icon);
    menuButton = findView(R.id.btn_bookmark_menu);
    titleView = findView(R.id.bookmark_title);
    itemView.setOnClickListener(new View.OnClickListener()
    {
     @Override
     public void onClick(View view)
     {
      countDescendants(getAdapterPosition());
     }
    });
    menuButton.setVisibility(View.GONE);
    menuButton.setOnClickListener(new View.OnClickListener()
    {
     @Override
     public void onClick(View view)
     {
     }
    });
   }

   private <T extends View> T findView(int resId)
   {
    return ((ViewGroup)itemView).findViewById(resId);
   }

   @Override
   public void setExpandState(boolean expandable, boolean expanded)
   {
    // Rows that cannot expand make the arrow invisible rather than gone, so the slot still takes
    // space and titles stay aligned.
    if (expandable){
     expandIcon.setVisibility(View.VISIBLE);
     expandIcon.setIcon(expanded ? R.drawable.ic_tree_drop : R.drawable.ic_tree_next);
    } else {
     expandIcon.setVisibility(View.INVISIBLE);
    }
   }

   @Override
   public void setIndentLevel(int level)
   {
    // The indent grows by 5 dp per level, so level 3 gives 15 dp; level 0 or below gets no indent.
    int indentWidth = level > 0 ? UiUtils.dpToPx(5) * level : 0;
    ViewGroup.LayoutParams params = indentView.getLayoutParams();

    params.width = indentWidth;
    indentView.setLayoutParams(params);
   }
  }
 }
}
