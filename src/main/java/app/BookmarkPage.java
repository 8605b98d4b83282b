/*
 * Shows the bookmark tree as a browser tab: a RecyclerView lists the children of one folder, and a
 * stack of StackItem levels, one per opened folder with the root (a null folder) at the bottom,
 * records the path the user has walked into. Opening a folder pushes a level and going back pops
 * one. Each refresh reloads the top level's children from BookmarkDatabase, rebinds the list
 * through BookmarkAdapter and BookmarkViewHolder, and updates the top bar. Edit mode shares the
 * selectedIds set between row checkboxes, the select-all button and the delete and move tools.
 * Leaving edit mode clears the set. Single-item actions (delete, rename, move) start from a popup
 * menu placed at the last touch point on a row.
 */
package app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.BookmarkDatabase;
import app.bookmarks.BookmarkNode;
import app.db.schema.Record;
import app.favicon.FaviconCache;
import app.tabs.Tab;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.ui.popup.PopupMenu;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.TouchPoint;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkPage extends Tab {
    /**
     * Folder levels in the order they were opened. The root level, with a null folder, is pushed
     * by initViews, so in normal use the last entry is the folder on screen.
     */
    public final List<StackItem> stack = new ArrayList<>();
    /**
     * When true, rows show checkboxes instead of menu buttons, row clicks toggle selection, and
     * the edit tools and edit top bar are shown.
     */
    public boolean editMode = false;
    /**
     * Ids of the rows ticked in edit mode. enterEditMode and exitEditMode clear it, so a selection
     * never outlives one editing session.
     */
    public Set<Long> selectedIds = new HashSet<>();
    public BookmarkAdapter adapter;
    public RecyclerView recyclerView;
    public TextView titleView;
    public MenuButton menuButton;
    public View rootView;
    public LinearLayoutManager layoutManager;
    public Button editLeaveButton;
    public Button selectAllButton;
    public View normalTopBar;
    public View editTopBar;

    /**
     * Built once in initViews. getToolButtons and refreshTools pick one of these two lists by edit
     * mode.
     */
    public List<ToolButton> normalTools;
    public List<ToolButton> editTools;

    public BookmarkPage(Host host, TabOptions options) {
        super(host, options);
        initViews();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public boolean canGoBack() {
        // Always true because goBack goes through handleBack, which pops a folder level or closes
        // the tab at the root.
        return true;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public List<ToolButton> getToolButtons() {
        // Switches sets together with editMode, so callers asking after enterEditMode or
        // exitEditMode get the matching tools.
        return isEditMode() ? editTools : normalTools;
    }

    @Override
    public void goBack() {
        handleBack();
    }

    @Override
    public void goForward() {
        // nothing to do
    }

    @Override
    public void goHome() {
    }

    @Override
    public void reload() {
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void loadUrl2(String url) {

    }

    @Override
    public void onActivated() {

    }

    @Override
    public void onDeactivated() {

    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Row count for the adapter, taken from the top stack level. An empty stack or any error
     * yields 0 rows instead of an exception inside RecyclerView.
     */
    private int getStackCount() {
        try {
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad stack item");
                return 0;
            }
            return top.getItemCount();
        } catch (Throwable t) {
            Logger.error(t);
            return 0;
        }
    }

    /**
     * Looks the row up in the top level's loaded items; a missing level, an out-of-range position
     * or an error gives null, which bind tolerates.
     */
    private BookmarkNode getBookmarkAt(int position) {
        try {
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad stack item");
                return null;
            }
            return top.getItem(position);
        } catch (Throwable t) {
            Logger.error(t);
            return null;
        }
    }

    /**
     * First step of deleting one row from its popup menu. BookmarkDatabase.checkNode may refuse
     * the node, in which case its message is toasted and nothing is asked. Otherwise a warning
     * naming the truncated title is shown, and confirming hands off to onDeleteRequested.
     */
    private void confirmDelete(BookmarkViewHolder viewHolder) {
        try {
            if (viewHolder == null) {
                Logger.error("bad holder");
                return;
            }
            BookmarkNode bookmark = viewHolder.bookmark;
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            Result result = BookmarkDatabase.getInstance().checkNode(bookmark);
            if (result.code != 0) {
                UiUtils.showShortToast(getContext(), result.message);
                return;
            }
            WarningDialog dialog = new WarningDialog(getContext());
            dialog.setTitle(R.string.title_delete_bookmark);
            // The format string receives one argument, the title cut to at most 64 characters by
            // getTruncatedTitle.
            dialog.setMessage(String.format(getString2(R.string.warning_delete_bookmark), getTruncatedTitle(bookmark)));
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    onDeleteRequested(bookmark);
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Returns the folder of the top level, which is null both at the root and when the stack is
     * empty.
     */
    private BookmarkNode getCurrentBookmark() {
        StackItem current = peekStackItem();
        if (current == null) {
            return null;
        }
        return current.folder;
    }

    /**
     * Non-folders are deleted at once because confirmDelete already asked. Folders go through
     * confirmDeleteFolder, which may ask a second time.
     */
    private void onDeleteRequested(BookmarkNode bookmark) {
        try {
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            if (!bookmark.isFolder()) {
                deleteBookmark(bookmark);
                return;
            }
            confirmDeleteFolder(bookmark);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Counts what lies under the folder first. A count of zero or less deletes without another
     * dialog. Otherwise the warning reports the count, e.g. 7 descendants gives a message
     * formatted with 7, and deletion waits for confirmation.
     */
    private void confirmDeleteFolder(BookmarkNode folder) {
        try {
            if (folder == null) {
                Logger.error("bad bookmark");
                return;
            }
            int count = BookmarkDatabase.getInstance().countDescendants(folder);
            if (count <= 0) {
                deleteFolder(folder);
                return;
            }
            WarningDialog dialog = new WarningDialog(getContext());
            dialog.setTitle(R.string.title_delete_folder);
            dialog.setMessage(String.format(getString2(R.string.warning_delete_folder), count));
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    deleteFolder(folder);
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Folders get the folder icon. Other nodes get their cached favicon when FaviconCache has one,
     * otherwise a generic icon. A null node gets a cancel icon.
     */
    private void updateIcon(BookmarkNode bookmark, MenuButton iconView) {
        try {
            if (bookmark == null) {
                iconView.setIcon(R.drawable.ic_cancel);
            } else if (bookmark.isFolder()) {
                iconView.setIcon(R.drawable.ic_folder);
            } else {
                Bitmap bitmap = FaviconCache.getInstance().fetchIcon(bookmark.getUrl());
                if (bitmap != null) {
                    iconView.setIcon(new BitmapDrawable(getContext().getResources(), bitmap));
                    // A favicon keeps its own colours, so the tint is turned off and the method
                    // returns before the shared line below re-enables it.
                    iconView.setColorFilterEnabled(false);
                    return;
                }
                iconView.setIcon(R.drawable.ic_global);
            }
            // Reached by the null, folder and no-favicon branches, all of which use theme-tinted
            // drawables.
            iconView.setColorFilterEnabled(true);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * In edit mode a row click only toggles selection, and toggleSelection does its own null
     * checks. Otherwise nodes for which isGlobal holds open their URL in a tab, folders are
     * entered, and any other node is just logged.
     */
    private void onItemClicked(BookmarkViewHolder holder) {
        try {
            if (isEditMode()) {
                toggleSelection(holder);
                return;
            }
            if (holder == null) {
                Logger.error("bad holder");
                return;
            }
            BookmarkNode bookmark = holder.bookmark;
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            if (bookmark.isGlobal()) {
                Logger.info("bookmark clicked");
                try {
                    Logger.info("in: " + bookmark.getUrl());
                    // A stored URL that StringUtils.looksLikeUrl rejects is logged and not opened.
                    if (!StringUtils.looksLikeUrl(bookmark.getUrl())) {
                        Logger.error("bad url");
                        return;
                    }
                    // Opens in the foreground and lets the host reuse a tab, per the TabOptions
                    // flags.
                    openUrl(bookmark.getUrl(), new TabOptions()
                        .setForeground(true)
                        .setReuse(true));
                } catch (Throwable t) {
                    Logger.error(t);
                }
                return;
            }
            if (bookmark.isFolder()) { // open folder
                Logger.info("folder clicked");
                openFolder(bookmark);
                return;
            }
            Logger.error("bad bookmark type: " + bookmark);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * The current level's first visible row is saved before the push, so goBackFolder can scroll
     * the parent list back to where the user left it.
     */
    private void openFolder(BookmarkNode folder) {
        StackItem top = peekStackItem();
        if (top != null) {
            top.scrollPosition = layoutManager.findFirstVisibleItemPosition();
        }
        pushStackItem(new StackItem(folder));
        refreshList();
    }

    /**
     * Builds the per-row popup with delete, edit (rename) and move, and shows it at the given
     * point relative to recyclerView. A null point aborts before any menu is built.
     */
    private void showItemMenu(BookmarkViewHolder holder, TouchPoint point) {
        if (point == null) {
            Logger.error("bad point");
            return;
        }
        PopupMenu menu = new PopupMenu(getContext());
        menu.addItem(R.string.action_delete).setClickListener(new PopupMenu.OnItemClickListener() {
            @Override
            public boolean onItemClick(PopupMenu.MenuItem2 item) {
                confirmDelete(holder);
                return true;
            }
        });
        menu.addItem(R.string.action_edit).setClickListener(new PopupMenu.OnItemClickListener() {
            @Override
            public boolean onItemClick(PopupMenu.MenuItem2 item) {
                showNewFolderDialog(holder);
                return true;
            }
        });
        menu.addItem(R.string.action_move).setClickListener(new PopupMenu.OnItemClickListener() {
            @Override
            public boolean onItemClick(PopupMenu.MenuItem2 item) {
                showMoveDialog(holder);
                return true;
            }
        });
        // The point comes from the holder's touch listeners: x is the raw screen x and y is the
        // window top of the row or button plus the local y.
        menu.showAtOffset(recyclerView, point.getX(), point.getY());
    }

    /**
     * Moves one bookmark to a folder picked in a tree dialog that opens at the bookmark's current
     * parent.
     */
    private void showMoveDialog(BookmarkViewHolder holder) {
        try {
            BookmarkNode bookmark = holder.bookmark;
            if (bookmark == null) {
                Logger.error("no bookmark");
                return;
            }
            BookmarkTreeDialog dialog = new BookmarkTreeDialog(getContext());
            dialog.setTitle(R.string.title_move_bookmark);
            dialog.setParentBookmark(bookmark.getParentNode());
            dialog.setFilter(new BookmarkTreeDialog.BookmarkFilter() {
                @Override
                public boolean accept(BookmarkNode n) {
                    // A null node is accepted and non-folders are never offered. Folders for which
                    // hasSameId matches the moved bookmark, the moved folder itself, are hidden.
                    if (n == null) {
                        return true;
                    }
                    if (!n.isFolder()) {
                        return false;
                    }
                    if (!n.hasSameId(bookmark)) {
                        return true;
                    }
                    Logger.info("excluded bookmark: " + n);
                    return false;
                }
            });
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    // A negative id means nothing was picked; the toast is shown and false is
                    // returned so the confirmation is not accepted.
                    long folderId = ((BookmarkTreeDialog) dialog).getSelectedNodeId();
                    if (folderId < 0) {
                        UiUtils.showShortToast(getContext(), getString2(R.string.error_not_select_folder));
                        return false;
                    }
                    // A node carrying only the id and the new parent id is passed to updateNode,
                    // so that update is built from these two fields alone.
                    BookmarkNode node = new BookmarkNode();
                    node.setId(bookmark.getId());
                    node.setParentId(folderId);
                    if (!BookmarkDatabase.getInstance().updateNode(node)) {
                        UiUtils.showShortToast(getContext(), getString2(R.string.error_failed));
                    }
                    // The list is reloaded whether or not the update succeeded, so it reflects
                    // what the database now holds.
                    refreshCurrentFolder();
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable t) {
            Logger.error(t);
        }

    }

    /**
     * Folder removal goes through BookmarkDatabase.delete, while single bookmarks use deleteRow in
     * deleteBookmark. Both refresh the list afterwards and keep the scroll position.
     */
    private void deleteFolder(BookmarkNode bookmark) {
        try {
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            BookmarkDatabase.getInstance().delete(bookmark);
            refreshCurrentFolder();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    private void deleteBookmark(BookmarkNode bookmark) {
        try {
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            BookmarkDatabase.getInstance().deleteRow(bookmark);
            refreshCurrentFolder();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Used by bind to set each checkbox state in edit mode.
     */
    private boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        try {
            Context context = getContext();
            // Inflated without a parent. getView hands this root to the host.
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.bookmarks, null);
            menuButton = peekView(R.id.bookmarks_btn_back);
            menuButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    handleBack();
                }
            });
            normalTopBar = peekView(R.id.bookmarks_top_bar_normal);
            editTopBar = peekView(R.id.bookmarks_top_bar_edit_mode);
            editLeaveButton = peekView(R.id.bookmarks_btn_edit_leave);
            editLeaveButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    exitEditMode();
                }
            });
            selectAllButton = peekView(R.id.bookmarks_btn_edit_select_all);
            selectAllButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    selectAll();
                }
            });

            normalTools = createNormalTools();
            editTools = createEditTools();

            titleView = peekView(R.id.bookmarks_title);
            recyclerView = peekView(R.id.bookmarks_list);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration decor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            // Uses the theme's divider drawable when the attribute resolves to a non-zero resource
            // id. Otherwise the decoration keeps its default divider.
            int d = UiUtils.resolveThemeResourceId(getContext().getTheme(), R.attr.dividerDrawable, 0);
            if (d != 0) {
                decor.setDrawable(getContext().getResources().getDrawable(d));
            }
            recyclerView.addItemDecoration(decor);
            adapter = new BookmarkAdapter();
            recyclerView.setAdapter(adapter);
            // Pushes the root level, whose null folder makes loadItems list top-level bookmarks
            // and updateTopBar show the bookmarks title.
            openFolder((BookmarkNode) null);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Delete and move tools for edit mode. Each carries a listener that sets it enabled only while
     * selectedIds is non-empty, and refreshTools re-evaluates that after each selection change.
     */
    private List<ToolButton> createEditTools() {
        List<ToolButton> list = new ArrayList<>();
        try {
            // delete button
            list.add(createButton(R.drawable.ic_trash, null, new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    confirmDeleteSelected();
                }
            }).setListener(new ToolButton.ToolButtonListener() {
                @Override
                public void onToolClick(ToolButton holder) {
                    holder.setEnabled(!selectedIds.isEmpty());
                }
            }));
            // move button
            list.add(createButton(R.drawable.ic_move, null, new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    moveSelected();
                }
            }).setListener(new ToolButton.ToolButtonListener() {
                @Override
                public void onToolClick(ToolButton holder) {
                    holder.setEnabled(!selectedIds.isEmpty());
                }
            }));

            return list;
        } catch (Throwable t) {
            Logger.error(t);
        }
        return list;
    }

    /**
     * Normal-mode tools: one creates a folder inside the current level, the other enters edit
     * mode.
     */
    private List<ToolButton> createNormalTools() {
        List<ToolButton> list = new ArrayList<>();
        try {
            // add button
            list.add(createButton(R.drawable.ic_add_folder, null, new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    createFolder();
                }
            }));
            // edit button
            list.add(createButton(R.drawable.ic_edit, null, new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    enterEditMode();
                }
            }));
        } catch (Throwable t) {
            Logger.error(t);
        }
        return list;
    }

    /**
     * Calls notifyClick on each tool of the active set so the listeners attached in
     * createEditTools can update the enabled state.
     */
    private void refreshTools() {
        refreshToolButtons(isEditMode() ? editTools : normalTools);
    }

    /**
     * In edit mode only the edit bar is shown, and its button reads "unselect all" once every row
     * is ticked. Outside edit mode the title and back icon depend on whether top is the root. Only
     * this branch reads top, so top must be non-null here.
     */
    private void updateTopBar(StackItem top) {
        if (isEditMode()) {
            editTopBar.setVisibility(View.VISIBLE);
            normalTopBar.setVisibility(View.GONE);
            if (isAllSelected()) {
                selectAllButton.setText(R.string.action_unselect_all);
            } else {
                selectAllButton.setText(R.string.action_select_all);
            }
        } else {
            editTopBar.setVisibility(View.GONE);
            normalTopBar.setVisibility(View.VISIBLE);
            if (top.folder == null) {
                titleView.setText(R.string.bookmarks);
                menuButton.setIcon(R.drawable.ic_star_outline);
            } else {
                titleView.setText(StringUtils.orEmpty(top.folder.getName()));
                menuButton.setIcon(R.drawable.ic_backward);
            }
        }
    }

    /**
     * Starts a selection session with an empty set. The refresh rebinds every row so checkboxes
     * replace menu buttons, and notifyFocused follows the tool set change that getToolButtons now
     * reports.
     */
    private void enterEditMode() {
        try {
            if (isEditMode()) {
                Logger.error("already edit mode");
                return;
            }
            editMode = true;
            selectedIds.clear();
            refreshCurrentFolder();
            notifyFocused();
        } catch (Throwable t) {
            Logger.error(t);
        }

    }

    /**
     * Mirrors enterEditMode. The selection is dropped and the rows are rebound with menu buttons
     * again.
     */
    private void exitEditMode() {
        try {
            if (!isEditMode()) {
                Logger.error("NOT edit mode");
                return;
            }
            editMode = false;
            selectedIds.clear();
            refreshCurrentFolder();
            notifyFocused();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Adds the row's id if absent and removes it if present. Only that row is rebound, then the
     * select-all label and the tool enabled states are brought up to date.
     */
    private void toggleSelection(BookmarkViewHolder holder) {
        try {
            if (!isEditMode()) {
                Logger.error("NOT in edit mode");
                return;
            }
            if (holder == null) {
                Logger.error("bad holder");
                return;
            }
            Record bookmark = holder.bookmark;
            if (bookmark == null) {
                Logger.error("bad bookmark");
                return;
            }
            long id = bookmark.getId();
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
            } else {
                selectedIds.add(id);
            }
            adapter.notifyItemChanged(holder.getAdapterPosition());
            updateTopBar(peekStackItem());
            refreshTools();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * True only when at least one non-null row exists and every non-null row's id is in
     * selectedIds. An empty list or a list of nulls gives false, so the button offers "select
     * all".
     */
    private boolean isAllSelected() {
        try {
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad stack");
                return false;
            }
            if (top.items.isEmpty()) {
                return false;
            }
            boolean hasItem = false;
            for (BookmarkNode item : top.items) {
                if (item == null) {
                    continue;
                }
                hasItem = true;
                if (!selectedIds.contains(item.getId())) {
                    return false;
                }
            }
            return hasItem;
        } catch (Throwable t) {
            Logger.error(t);
        }
        return false;
    }

    /**
     * Acts as a toggle. If any row is unselected, every row is added, e.g. 2 of 5 ticked becomes 5
     * of 5. If all were already ticked, nothing is added and the set is cleared. The full refresh
     * then rebinds the checkboxes and relabels the button.
     */
    private void selectAll() {
        try {
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad stack");
                return;
            }
            if (top.items.isEmpty()) {
                return;
            }
            boolean selected = false;
            for (BookmarkNode item : top.items) {
                if (selectedIds.contains(item.getId())) {
                    continue;
                }
                selected = true;
                selectedIds.add(item.getId());
            }
            if (!selected) {
                selectedIds.clear();
            }
            refreshCurrentFolder();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Reloads the level on screen without changing the stack. The first visible row is saved first
     * so refreshList scrolls back to it.
     */
    private void refreshCurrentFolder() {
        try {
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad top item");
                return;
            }
            top.scrollPosition = layoutManager.findFirstVisibleItemPosition();
            refreshList();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Asks before deleting every ticked row. The message receives the number of ticked ids and the
     * sum of their descendant counts, e.g. 3 ticked with one folder holding 4 items gives
     * arguments 3 and 4.
     */
    private void confirmDeleteSelected() {
        try {
            if (!isEditMode()) {
                return;
            }
            // The dialog acts on this snapshot, so the ids deleted are the ones counted in the
            // message.
            Set<Long> copy = new HashSet<>(selectedIds);
            if (copy.isEmpty()) {
                Logger.error("no selected record");
                return;
            }
            int descendantCount = 0;
            for (long id : copy) {
                descendantCount += BookmarkDatabase.getInstance().countDescendantsById(id);
            }
            WarningDialog dialog = new WarningDialog(getContext());
            dialog.setTitle(R.string.title_delete);
            dialog.setMessage(String.format(
                getString2(R.string.warning_delete_bookmarks),
                copy.size(),
                descendantCount));
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    deleteBookmarks(copy);
                    // Leaving edit mode clears the selection and refreshes, which also removes the
                    // deleted rows from the list.
                    exitEditMode();
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Deletes each id in turn. An exception stops the loop, and the remaining ids are left in
     * place.
     */
    private void deleteBookmarks(Collection<Long> c) {
        try {
            if (c == null || c.isEmpty()) {
                return;
            }
            for (long id : c) {
                BookmarkDatabase.getInstance().deleteById(id);
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Moves every ticked row to a folder picked in a tree dialog that opens at the current folder.
     * Ticked folders are filtered out of the picker, so none of them can be chosen as the target.
     */
    private void moveSelected() {
        try {
            if (!isEditMode()) {
                return;
            }
            if (selectedIds.isEmpty()) {
                return;
            }
            StackItem top = peekStackItem();
            if (top == null) {
                Logger.error("bad stack");
                return;
            }
            Set<Long> copy = new HashSet<>(selectedIds);
            Set<Long> excludes = new HashSet<>(copy);
            // The root level has no folder object, so 0 stands for it here when comparing with the
            // picked id.
            long folderId = 0;
            if (top.folder != null) {
                folderId = top.folder.getId();
            }
            final long finalId = folderId;
            BookmarkTreeDialog dialog = new BookmarkTreeDialog(getContext());
            dialog.setTitle(R.string.title_move_bookmark);
            dialog.setParentBookmark(top.folder);
            dialog.setFilter(new BookmarkTreeDialog.BookmarkFilter() {
                @Override
                public boolean accept(BookmarkNode n) {
                    if (n == null) {
                        return true;
                    }
                    if (!n.isFolder()) {
                        return false;
                    }
                    return !excludes.contains(n.getId());
                }
            });
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    long folderId = ((BookmarkTreeDialog) dialog).getSelectedNodeId();
                    if (folderId < 0) {
                        UiUtils.showShortToast(getContext(), getString2(R.string.error_not_select_folder));
                        return false;
                    }
                    // Picking the folder already on screen skips the update but still leaves edit
                    // mode. For example, at the root (0) picking id 0 moves nothing.
                    if (finalId != folderId) {
                        moveBookmarks(copy, folderId);
                    }
                    exitEditMode();
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Re-parents each id with a node holding only the id and the new parent id. A negative parent
     * is refused up front, the same value the pickers use for no selection.
     */
    private void moveBookmarks(Collection<Long> c, long parentId) {
        try {
            if (c == null || c.isEmpty()) {
                Logger.error("bad ids: " + c);
                return;
            }
            if (parentId < 0) {
                Logger.error("bad parent id");
                return;
            }
            for (long id : c) {
                BookmarkNode node = new BookmarkNode(id);
                node.setParentId(parentId);
                BookmarkDatabase.getInstance().updateNode(node);
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Creates a folder under the folder on screen, captured when the dialog opens (null at the
     * root). A name rejected by checkNewName shows the reason, refocuses the input and returns
     * false. Once the name passes, true is returned even when the insert fails or throws, and the
     * list is refreshed only on success.
     */
    private void createFolder() {
        BookmarkNode parent = getCurrentBookmark();
        EditDialog dialog = new EditDialog(getContext());
        dialog.setTitle(R.string.title_new_folder);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(CustomDialog dialog) {
                try {
                    String text = ((EditDialog) dialog).getText();
                    Result result = BookmarkDatabase.getInstance().checkNewName(parent, text);
                    if (result.code != 0) {
                        UiUtils.showShortToast(getContext(), result.message);
                        ((EditDialog) dialog).focusEditText(true);
                        return false;
                    }
                    if (!BookmarkDatabase.getInstance().insertFolder(text, parent)) {
                        UiUtils.showShortToast(getContext(), AppUtils.getString(R.string.bookmark_add_folder_failed));
                    } else {
                        refreshCurrentFolder();
                    }
                } catch (Throwable t) {
                }
                return true;
            }
        });
        dialog.show();
    }

    // Renames the holder's bookmark.
    private void showNewFolderDialog(BookmarkViewHolder holder) {
        BookmarkNode bookmark = holder.bookmark;
        if (bookmark == null) {
            Logger.error("bad bookmark");
            return;
        }
        EditDialog dialog = new EditDialog(getContext());
        dialog.setTitle(R.string.title_new_folder);
        // Prefills the input with the bookmark's current name.
        dialog.setText(bookmark.getName(), true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(CustomDialog dialog) {
                try {
                    String text = ((EditDialog) dialog).getText();
                    Result result = BookmarkDatabase.getInstance().checkRename(holder.bookmark, text);
                    if (result.code != 0) {
                        UiUtils.showShortToast(getContext(), result.message);
                        ((EditDialog) dialog).focusEditText(true);
                        return false;
                    }
                    // Only the id and the new name are set, so this update is built from those two
                    // fields.
                    BookmarkNode node = new BookmarkNode();
                    node.setId(bookmark.getId());
                    node.setName(text);
                    if (!BookmarkDatabase.getInstance().updateNode(node)) {
                        UiUtils.showShortToast(getContext(), AppUtils.getString(R.string.bookmark_add_folder_failed));
                    } else {
                        refreshCurrentFolder();
                    }
                } catch (Throwable t) {
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Opens a bare tree dialog with no title, filter or confirm listener.
     */
    private void showFolderPicker() {
        BookmarkTreeDialog dialog = new BookmarkTreeDialog(getContext());
        dialog.show();
    }

    /**
     * The last entry is the folder on screen. An empty stack yields null, which callers check.
     */
    private StackItem peekStackItem() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private StackItem popStackItem() {
        return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
    }

    /**
     * Looks up views inside rootView, so initViews must inflate rootView first.
     */
    private <T extends View> T peekView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Back unwinds one step at a time: edit mode ends first, then folder levels pop down to the
     * root, and only at the root is the tab closed.
     */
    private void handleBack() {
        if (isEditMode()) {
            exitEditMode();
        } else if (stack.size() > 1) {
            goBackFolder();
        } else {
            close();
        }
    }

    /**
     * The popped level's items are dropped; refreshList reloads the parent's children and scrolls
     * to the position saved when the child was opened.
     */
    private void goBackFolder() {
        popStackItem();
        refreshList();
    }

    private void pushStackItem(StackItem item) {
        if (item == null) {
            Logger.error("bad item");
            return;
        }
        stack.add(item);
    }

    private void refreshToolButtons(List<ToolButton> list) {
        if (list == null) {
            return;
        }
        try {
            for (ToolButton d : list) {
                if (d == null) {
                    continue;
                }
                d.notifyClick();
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    private String getString2(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Single path that redraws the list: load the top level's children, notify the adapter, update
     * the top bar, then restore scrolling. The adapter is notified even with an empty stack, so it
     * redraws with zero rows before the error return.
     */
    private void refreshList() {
        try {
            StackItem top = peekStackItem();
            if (top != null) {
                top.loadItems();
            }
            adapter.notifyDataSetChanged();
            if (top == null) {
                Logger.error("bad stack");
                return;
            }
            updateTopBar(top);
            notifyFocused();
            // A saved position outside the reloaded list becomes 0. For example, 12 saved but 5
            // rows left scrolls to 0. This also covers the -1 that findFirstVisibleItemPosition
            // returns when no row is visible.
            int position = top.scrollPosition;
            if (position < 0 || position >= top.getItemCount()) {
                position = 0;
            }
            recyclerView.scrollToPosition(position);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Caps the title at 64 characters including the ellipsis. A 70-character name becomes its
     * first 61 characters plus "...", while names up to 64 characters pass unchanged.
     */
    private String getTruncatedTitle(BookmarkNode bookmark) {
        if (bookmark == null) {
            return "";
        }
        try {
            int maxLength = 64;
            String title = StringUtils.orEmpty(bookmark.getName());
            if (title.length() > maxLength) {
                return title.substring(0, maxLength - 3) + "...";
            }
            return title;
        } catch (Throwable t) {
            return "";
        }
    }

    // inner class

    public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {

        /**
         * Holds no data of its own; count and items are read from the top stack level on each
         * call, so loadItems plus notifyDataSetChanged is all a refresh needs.
         */
        public BookmarkAdapter() {
        }

        @Override
        public int getItemCount() {
            return getStackCount();
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
            try {
                holder.bind(getBookmarkAt(position));
            } catch (Throwable t) {
                Logger.error(t);
            }
        }

        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item layout's own root layout parameters are not
            // applied against the RecyclerView.
            ViewGroup g = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.bookmark_item, null);
            return new BookmarkViewHolder(g);
        }

    }

    /**
     * One row. It keeps the bound node so the click, long-click, menu and checkbox handlers act on
     * whatever node the row currently shows.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public BookmarkNode bookmark;
        public MenuButton menuButton;
        public MenuButton checkBox;
        public MenuButton iconView;
        public TextView titleView;
        public TextView urlView;

        /**
         * Last ACTION_DOWN points on the menu button and on the row, used to place the popup near
         * the finger.
         */
        public TouchPoint menuTouch = new TouchPoint();
        public TouchPoint itemTouch = new TouchPoint();

        @SuppressLint("ClickableViewAccessibility")
        public BookmarkViewHolder(@NonNull ViewGroup itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.bookmark_icon);
            menuButton = itemView.findViewById(R.id.bookmark_btn_menu);
            checkBox = itemView.findViewById(R.id.bookmark_checkbox);
            titleView = itemView.findViewById(R.id.bookmark_title);
            urlView = itemView.findViewById(R.id.bookmark_url);
            itemView.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    onItemClicked(BookmarkViewHolder.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press opens the same popup as the menu button, placed at the row's
                    // last touch point.
                    showItemMenu(BookmarkViewHolder.this, itemTouch);
                    return true;
                }
            });
            // Records where the finger went down on the row; returning false leaves the event
            // unconsumed so the click and long-click listeners still run.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] windowPos = new int[2];
                        v.getLocationInWindow(windowPos);
                        Logger.info(String.format("[item][touch][%s]" +
                                "(%s, %s) window: (%s, %s)",
                            e.getAction(), e.getRawX(), e.getY(),
                            windowPos[0], windowPos[1]));
                        // x is the raw screen x; y is the row's top in the window plus the touch y
                        // inside the row, giving a window y.
                        itemTouch.x = e.getRawX();
                        itemTouch.y = windowPos[1] + e.getY();
                    }
                    return false;
                }
            });
            // Same recording for the menu button, so the popup opens where the button was pressed.
            menuButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] windowPos = new int[2];
                        v.getLocationInWindow(windowPos);
                        Logger.info(String.format("[menu][touch][%s]" +
                                "(%s, %s) window: (%s, %s)",
                            e.getAction(), e.getRawX(), e.getY(),
                            windowPos[0], windowPos[1]));
                        menuTouch.x = e.getRawX();
                        menuTouch.y = windowPos[1] + e.getY();
                    }
                    return false;
                }
            });
            menuButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    showItemMenu(BookmarkViewHolder.this, menuTouch);
                }
            });
            checkBox.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    toggleSelection(BookmarkViewHolder.this);
                }
            });
        }

        /**
         * Stores the node before anything else so handlers see it. A null node stops here and
         * leaves the row's views unchanged. Folders show their formatted path in the second line,
         * other nodes their URL, and edit mode swaps the menu button for a checkbox reflecting
         * selectedIds.
         */
        private void bind(BookmarkNode bookmark) {
            this.bookmark = bookmark;
            if (bookmark == null) {
                return;
            }
            updateIcon(bookmark, iconView);
            titleView.setText(StringUtils.orEmpty(bookmark.getName()));
            if (bookmark.isFolder()) {
                urlView.setText(StringUtils.formatPath(bookmark.getPath()));
            } else {
                urlView.setText(StringUtils.orEmpty(bookmark.getUrl()));
            }
            if (isEditMode()) {
                menuButton.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setSelected(isSelected(bookmark.getId()));
            } else {
                menuButton.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                // Clears the checkbox state outside edit mode so a recycled row carries no stale
                // tick.
                checkBox.setSelected(false);
            }
        }
    }

    /**
     * One folder level: the folder (null for the root), its children as last loaded, and the first
     * visible row saved when the user left it.
     */
    public class StackItem {
        /**
         * Null until loadItems runs; the getters treat null as an empty list.
         */
        public List<BookmarkNode> items;
        public int scrollPosition = 0;
        public BookmarkNode folder;

        public StackItem(BookmarkNode folder) {
            this.folder = folder;
        }

        private int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Out-of-range positions and unloaded items give null instead of throwing, which bind
         * accepts.
         */
        private BookmarkNode getItem(int position) {
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        private void loadItems() {
            // Replaces the list with a fresh query each time, so every refresh reflects the
            // database. A null folder lists top-level children.
            items = BookmarkDatabase.getInstance().listChildren(folder);
        }
    }

}
