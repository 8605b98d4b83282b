/*
 * Shows the user's shelf of books as a three-column grid that ends with an "add" cell, and runs an
 * edit mode for selecting, reordering and deleting books. Tabs are handled by onShow and onHide.
 * onShow loads the list from BookManager into books. A long press enters edit mode. In edit mode,
 * taps change selectedBooks, drags reorder books, and the delete button removes the selected books
 * after a confirmation dialog. Each reorder or delete writes the whole list back through
 * BookManager.replaceShelf. The editMode flag decides the adapter's item count, the bound cell
 * state, whether dragging is allowed and which edit buttons show.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.LifecycleCallback;
import app.model.BookInfo;
import app.model.BookShelfItem;
import app.recycler.NodeViewHolder;
import app.recycler.SpacingItemDecoration;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.ui.popup.PopupMenu;
import app.util.AppConfig;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.views.BookCoverView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookShelfFragment extends TabPage {
    /**
     * Only the book and add types come from getItemViewType. onCreateViewHolder turns any other
     * type into an empty frame.
     */
    public static final int VIEW_TYPE_BOOK = 1;
    public static final int VIEW_TYPE_ADD = 2;
    /**
     * Static, so every shelf instance shares it. It must be set before any book is long-pressed or
     * edit mode is left, because both call it without a null check.
     */
    public static LifecycleCallback editController;

    /**
     * Read through isEditMode by the adapter, the holders and the drag callback. enterEditMode and
     * exitEditMode are the only places that change it.
     */
    public boolean editMode = false;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public ShelfAdapter adapter;
    /**
     * Stays null until loadBooks first runs. getBookCount and bookAt treat null as an empty shelf.
     */
    public List<BookShelfItem> books;
    /**
     * A HashSet, so membership follows BookShelfItem's equals and hashCode. It is cleared whenever
     * edit mode is entered or left and after a delete.
     */
    public Set<BookShelfItem> selectedBooks = new HashSet<>();
    public View editButtons;
    public View deleteButton;

    public BookShelfFragment(@NonNull TabHost host) {
        super(host);
    }

    public static void setEditController(LifecycleCallback editController) {
        BookShelfFragment.editController = editController;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_book_shelf);
    }

    /**
     * In edit mode, back only leaves edit mode and reports the press as handled. Otherwise the
     * parent decides.
     */
    @Override
    public boolean consumesBackPress() {
        if (isEditMode()) {
            exitEditMode();
            return true;
        }
        return super.consumesBackPress();
    }

    @Override
    public void createContent() {
        // The layout has to be in place first, because initViews looks up its views through
        // findView.
        setContentLayout(R.layout.book_shelf);
        initViews();
    }

    @Override
    public void onShow() {
        // Showing the tab reloads the list from BookManager.
        loadBooks();
    }

    @Override
    public void onHide() {
        // Leaving the tab drops edit mode and any selection.
        exitEditMode();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.shelf_recycler);
        // Three columns. With the add cell, five books fill one full row and two cells of the
        // next.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(UiUtils.dpToPx(5)));
        // Dragging is enabled here, but getMovementFlags allows it only in edit mode.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ShelfItemTouchCallback());
        touchHelper.attachToRecyclerView(recyclerView);

        // loadBooks calls notifyDataSetChanged on this adapter, so it needs initViews to have run
        // first.
        adapter = new ShelfAdapter();
        recyclerView.setAdapter(adapter);

        editButtons = findView(R.id.shelf_edit_buttons);
        deleteButton = findView(R.id.shelf_btn_delete);
        deleteButton.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                showDeleteConfirm();
            }
        });
        findView(R.id.shelf_btn_finish).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                exitEditMode();
            }
        });
    }

    /**
     * Books are deleted only when the dialog is confirmed. Returning true from the listener lets
     * the dialog handle closing in its usual way.
     */
    private void showDeleteConfirm() {
        WarningDialog dlg = new WarningDialog(getContext());
        dlg.setMessage(R.string.warning_delete);
        dlg.setConfirmListener(new CustomDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(CustomDialog dlg) {
                deleteSelectedBooks();
                return true;
            }
        });
        dlg.show();
    }

    private void deleteSelectedBooks() {
        try {
            // The loop walks backwards so that removing an entry does not shift the indices still
            // to be visited. For example, with [A,B,C] and A and C selected, C is removed at 2, B
            // is kept, then A is removed at 0, and each notifyItemRemoved gets the index that was
            // current at the time.
            for (int i = books.size() - 1; i >= 0; --i) {
                BookShelfItem item = books.get(i);
                if (selectedBooks.contains(item)) {
                    books.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            }
            // Once the selection is empty, updateEditButtons disables the delete button if edit
            // mode is still on. The button bar does not animate.
            selectedBooks.clear();
            updateEditButtons(false);
            saveBooks();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The list object is replaced by the one BookManager returns, and every row is rebound. Later
     * edits change that same list object.
     */
    private void loadBooks() {
        books = BookManager.getInstance().getShelfItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * The whole current list, in its current order, is passed on. Reorders and deletes are
     * therefore kept by replacing the shelf, not by a per-item update.
     */
    private void saveBooks() {
        BookManager.getInstance().replaceShelf(books);
    }

    /**
     * Builds and shows the popup menu for the add cell. The menu has two fixed entries, plus a
     * search entry that depends on configuration. Errors while building the menu are logged and
     * not thrown.
     */
    private void initialize() {
        try {
            PopupMenu popupMenu = new PopupMenu(getContext());

            PopupMenu.MenuItem2 addMenu = popupMenu.addItem(R.string.action_goto_bookmall);
            addMenu.setClickListener(new PopupMenu.OnItemClickListener() {
                @Override
                public boolean onItemClick(PopupMenu.MenuItem2 item) {
                    requestRefresh();
                    return true;
                }
            });

            addMenu = popupMenu.addItem(R.string.action_import_book);
            addMenu.setClickListener(new PopupMenu.OnItemClickListener() {
                @Override
                public boolean onItemClick(PopupMenu.MenuItem2 item) {
                    // Casting to Activity requires the page's context to be an Activity. The
                    // import page opens only after the storage permission is granted.
                    Dexter.withActivity((Activity) getContext())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    try {
                                        openPage(BookImportPage.class, null, 0);
                                    } catch (Throwable e) {
                                        Logger.error(e);
                                    }
                                }

                                // On denial the menu item does nothing.
                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                }

                                // No rationale is shown. The request simply continues to the
                                // system prompt.
                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    try {
                                        token.continuePermissionRequest();
                                    } catch (Throwable e) {
                                        Logger.error(e);
                                    }
                                }
                            }).check();
                    return true;
                }
            });

            // The search entry is added only when the config value is exactly 1.
            if (AppConfig.getInt("ADS_ENABLE") == 1) {
                addMenu = popupMenu.addItem(R.string.action_search_book);
                addMenu.setClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(PopupMenu.MenuItem2 item) {
                        try {
                            openPage(SearchFragment.class, null, 0);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                        return true;
                    }
                });
            }
            // The menu is anchored at the bottom centre of this page's view. The Rect passed with
            // it has a bottom value of 30 dp.
            popupMenu.showAtAnchor(getView(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    new Rect(0, 0, 0, UiUtils.dpToPx(30)));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private boolean isEditMode() {
        return editMode;
    }

    private void enterEditMode() {
        editMode = true;
        selectedBooks.clear();
        // A full rebind is needed because getItemCount drops the add cell in edit mode and each
        // book cell shows its check frame. With 4 books the count goes from 5 to 4.
        adapter.notifyDataSetChanged();
        updateEditButtons(true);
    }

    private void exitEditMode() {
        // The controller is closed before the local edit state is reset, however edit mode ends.
        editController.onClose();
        editMode = false;
        selectedBooks.clear();
        // The count grows by one again, since the add cell comes back, and the check frames and
        // detail buttons are hidden. onHide calls this even outside edit mode. In that case
        // hideEditButtons returns early because the bar is already hidden.
        adapter.notifyDataSetChanged();
        updateEditButtons(true);
    }

    /**
     * While in edit mode, delete is enabled only with at least one selected book. Outside edit
     * mode, the bar is just hidden.
     */
    private void updateEditButtons(boolean animate) {
        if (isEditMode()) {
            showEditButtons(animate);
            deleteButton.setEnabled(!selectedBooks.isEmpty());
        } else {
            hideEditButtons(animate);
        }
    }

    /**
     * Calling this twice does nothing the second time, because a visible bar returns early.
     */
    private void showEditButtons(boolean animate) {
        if (editButtons.getVisibility() == View.VISIBLE) {
            Logger.info("already visible");
            return;
        }
        // The bar is made visible before the animation starts, so it can be drawn sliding up from
        // one full own-height below its resting place.
        editButtons.setVisibility(View.VISIBLE);
        if (animate) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editButtons.setVisibility(View.VISIBLE);
                }
            });
            editButtons.startAnimation(anim);
        }
    }

    /**
     * A bar that is already hidden returns early, so repeated exits are harmless.
     */
    private void hideEditButtons(boolean animate) {
        if (editButtons.getVisibility() != View.VISIBLE) {
            Logger.info("already invisible");
            return;
        }
        // Without animation, the bar is removed from layout at once.
        if (!animate) {
            editButtons.setVisibility(View.GONE);
            return;
        }
        // The bar slides down by its own height. It stays VISIBLE until the animation ends, so the
        // slide can be seen.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editButtons.setVisibility(View.GONE);
            }
        });
        editButtons.startAnimation(anim);
    }

    /**
     * A null item is never selected.
     */
    private boolean isBookSelected(BookShelfItem item) {
        return item != null && selectedBooks.contains(item);
    }

    /**
     * The buttons are refreshed even when the item is null, so the delete button always matches
     * the current selection.
     */
    private void addToSelection(BookShelfItem item) {
        try {
            if (item != null) {
                selectedBooks.add(item);
            }
            updateEditButtons(false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void removeFromSelection(BookShelfItem item) {
        try {
            if (item != null) {
                selectedBooks.remove(item);
            }
            updateEditButtons(false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private int getBookCount() {
        return books != null ? books.size() : 0;
    }

    /**
     * Returns null for any position without a book. This includes the add cell, which sits at
     * index books.size(), and RecyclerView.NO_POSITION (-1). Callers use null to ignore the tap or
     * hide the cell.
     */
    private BookShelfItem bookAt(int position) {
        try {
            if (books == null) {
                return null;
            }
            if (position >= 0 && position < books.size()) {
                return books.get(position);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Lets book cells be dragged into a new order while in edit mode. Each completed move changes
     * books and is saved at once.
     */
    public class ShelfItemTouchCallback extends ItemTouchHelper.Callback {
        /**
         * ItemTouchHelper calls this once for each cell the dragged item passes over. Each step is
         * checked, applied to books and saved. A step is refused if either holder is not a book
         * cell, so a book is never dropped onto the add cell.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView rv,
                              @NonNull RecyclerView.ViewHolder src,
                              @NonNull RecyclerView.ViewHolder dst) {
            try {
                if (!(src instanceof ShelfAdapter.BookViewHolder) || !(dst instanceof ShelfAdapter.BookViewHolder)) {
                    Logger.error(String.format("bad holder type: %s / %s", src, dst));
                    return false;
                }
                if (books == null) {
                    return false;
                }

                int srcPosition = src.getAdapterPosition();
                if (srcPosition < 0 || srcPosition >= books.size()) {
                    Logger.error(String.format("bad src position: %s/%s", srcPosition, books));
                    return false;
                }
                int dstPosition = dst.getAdapterPosition();
                if (dstPosition < 0 || dstPosition >= books.size()) {
                    Logger.error(String.format("bad dst position: %s/%s", dstPosition, books));
                    return false;
                }
                if (srcPosition == dstPosition) {
                    Logger.info("no change");
                    return false;
                }

                // Removing and then inserting shifts the items in between. With [A,B,C,D], moving
                // 0 to 2 gives [B,C,A,D], which matches notifyItemMoved(0, 2).
                BookShelfItem item = books.remove(srcPosition);
                books.add(dstPosition, item);
                Logger.info(String.format("%s -> %s", srcPosition, dstPosition));
                adapter.notifyItemMoved(srcPosition, dstPosition);
                // Saving after every step keeps BookManager's shelf order in sync, even if the
                // drag ends part way.
                saveBooks();
                return true;
            } catch (Throwable e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder src, int dst) {

        }

        /**
         * Book cells can be dragged in all four directions only while in edit mode. The add cell
         * and everything outside edit mode get no flags. Swipe flags are always 0.
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recycler, @NonNull RecyclerView.ViewHolder holder) {
            int flag = 0;
            if (isEditMode()) {
                if (holder instanceof ShelfAdapter.BookViewHolder) {
                    flag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
            }
            return ItemTouchHelper.Callback.makeMovementFlags(flag, 0);
        }
    }

    /**
     * Builds the grid. Positions 0 to books.size()-1 are books. Outside edit mode one more
     * position at the end holds the add cell.
     */
    public class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.ShelfViewHolder> {
        @Override
        public int getItemCount() {
            int size = getBookCount();
            // For example, with 5 books there are 6 items normally and 5 in edit mode.
            return isEditMode() ? size : size + 1 /* add button */;
        }

        @Override
        public void onBindViewHolder(@NonNull ShelfViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public ShelfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ShelfViewHolder holder;
            switch (viewType) {
                case VIEW_TYPE_BOOK:
                    holder = new BookViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.book_shelf_item, parent, false));
                    break;
                case VIEW_TYPE_ADD:
                    holder = new AddBookViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.book_shelf_item_add, parent, false));
                    break;
                default:
                    FrameLayout layout = new FrameLayout(getContext());
                    layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new EmptyViewHolder(layout);
                    break;
            }
            return holder;
        }

        /**
         * Any position at or past the book count is the add cell. For example, with 5 books,
         * position 5 is ADD.
         */
        @Override
        public int getItemViewType(int position) {
            int bookCount = getBookCount();
            if (position >= bookCount) {
                return VIEW_TYPE_ADD;
            }
            return VIEW_TYPE_BOOK;
        }

        public abstract class ShelfViewHolder extends NodeViewHolder {
            public ShelfViewHolder(@NonNull View v) {
                super(v);
            }
        }

        public class EmptyViewHolder extends ShelfViewHolder {
            public EmptyViewHolder(@NonNull View v) {
                super(v);
            }

            @Override
            public void onBind(int position) {

            }
        }

        /**
         * One book cell. A tap opens the book, or toggles selection in edit mode. A long press
         * starts edit mode. The detail button appears only in edit mode.
         */
        public class BookViewHolder extends ShelfViewHolder {
            public BookCoverView coverView;
            public TextView titleView;
            public View detailButton;
            public View checkIconFrame;
            public MenuButton checkIcon;
            /**
             * Remembers which item the holder last showed. Holders are recycled while scrolling,
             * and an async cover load must not land on a cell that now shows another book.
             */
            private BookShelfItem boundItem;


            public BookViewHolder(@NonNull View v) {
                super(v);
                // The cover width is a quarter of the screen width. A 1080 px screen gives 270 px.
                int width = UiUtils.getScreenWidth(getContext()) / 4;

                coverView = (BookCoverView) findViewById(R.id.item_cover);
                coverView.setWidth(width);

                detailButton = findViewById(R.id.item_btn_detail);
                UiUtils.setViewSizeIfSet(detailButton, width, -200);

                titleView = (TextView) findViewById(R.id.item_title);
                checkIconFrame = findViewById(R.id.item_check_icon_frame);
                checkIcon = (MenuButton) findViewById(R.id.item_check_icon);

                coverView.applyRandomBackground();
                setSelectorBackground();

                // The long press tells the shared editController on every press, even in edit
                // mode, but startEditMode enters edit mode only once.
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editController.onOpen();
                        startEditMode();
                        return true;
                    }
                });

                v.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        toggleSelection();
                    }
                });

                detailButton.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        openBook();
                    }
                });
            }

            /**
             * The detail button passes the book to selectBook. It does nothing when the position
             * or its BookInfo cannot be resolved.
             */
            private void openBook() {
                try {
                    int pos = getAdapterPosition();
                    BookShelfItem item = bookAt(pos);
                    if (item == null) {
                        Logger.error("bad item at: " + pos);
                        return;
                    }
                    BookInfo book = item.getBook();
                    if (book == null) {
                        Logger.error("bad info");
                        return;
                    }
                    selectBook(book);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * The behaviour depends on the mode. Outside edit mode a tap opens the book. In edit
             * mode it flips the book's membership in selectedBooks. A position without a book,
             * such as NO_POSITION during a layout pass, is ignored.
             */
            private void toggleSelection() {
                try {
                    int pos = getAdapterPosition();
                    BookShelfItem item = bookAt(pos);
                    if (item == null) {
                        return;
                    }

                    if (!isEditMode()) {
                        BookInfo book = item.getBook();
                        if (book == null) {
                            Logger.error("get info failed: " + item);
                            return;
                        }
                        // The qualifier is needed because this holder declares its own openBook(),
                        // which would otherwise shadow the fragment's openBook(BookInfo).
                        BookShelfFragment.this.openBook(book);
                    } else {
                        boolean selected = isBookSelected(item);
                        if (selected) {
                            removeFromSelection(item);
                        } else {
                            addToSelection(item);
                        }
                        // Rebinding this one cell updates its highlight and check icon after the
                        // selection changes.
                        adapter.notifyItemChanged(pos);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }


            private void startEditMode() {
                if (!isEditMode()) {
                    enterEditMode();
                }
            }

            /**
             * Reset every part of the cell on each bind, since holders are reused. A position
             * without an item hides the cell and returns.
             */
            @Override
            public void onBind(int position) {
                try {
                    BookShelfItem item = bookAt(position);
                    boundItem = item;
                    if (item == null) {
                        Logger.error("bad item at " + position);
                        itemView.setVisibility(View.GONE);
                        return;
                    }

                    // A transparent placeholder clears the cover left from the holder's previous
                    // book until the new image loads.
                    coverView.setCover(new ColorDrawable(0));
                    coverView.setTitle(item.getDisplayName());
                    titleView.setText(item.getDisplayName());

                    BookInfo book = item.getBook();
                    if (book != null) {
                        String cover = book.getCover();
                        if (StringUtils.isNotEmpty(cover)) {
                            ImageLoader.getInstance().loadAsync(cover, new BitmapTarget() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    // The bitmap is used only if the holder is still bound to the
                                    // same item that started the load.
                                    if (bitmap != null && boundItem == item) {
                                        try {
                                            coverView.setCover(new BitmapDrawable(getContext().getResources(), bitmap));
                                        } catch (Throwable e) {
                                            Logger.error(e);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    if (!isEditMode()) {
                        itemView.setSelected(false);
                        checkIconFrame.setVisibility(View.GONE);
                        detailButton.setVisibility(View.GONE);
                    } else {
                        itemView.setSelected(isBookSelected(item));
                        checkIconFrame.setVisibility(View.VISIBLE);
                        // The detail button shows only for a book that has info and that
                        // BookManager reports as on the shelf by its id.
                        if (book == null || !BookManager.getInstance().isOnShelf(book.getId())) {
                            detailButton.setVisibility(View.GONE);
                        } else {
                            detailButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the cell's selected state. Outside edit mode that state is
                    // false, so the icon is the empty circle, while its frame is hidden.
                    if (itemView.isSelected()) {
                        checkIcon.setIcon(R.drawable.ic_circle_checked_full);
                    } else {
                        checkIcon.setIcon(R.drawable.ic_circle);
                    }

                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * Draws a 2 dp accent-coloured outline around the cover only when the cell is both
             * enabled and selected. Every other state is transparent.
             */
            private void setSelectorBackground() {
                GradientDrawable edit = new GradientDrawable();
                edit.setColor(0x00);
                edit.setStroke(UiUtils.dpToPx(2), UiUtils.getThemeColor(getContext(),
                        getContext().getTheme(), R.attr.colorAccent, 0));
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, edit);
                // StateListDrawable uses the first state set that matches. This empty catch-all
                // must be added last, or it would match every state and hide the outline.
                drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                View view = findViewById(R.id.item_cover_frame);
                view.setBackground(drawable);
            }
        }

        /**
         * The add cell. A tap opens the popup menu built by initialize. It has no data to bind.
         */
        public class AddBookViewHolder extends ShelfViewHolder {
            public AddBookViewHolder(@NonNull View v) {
                super(v);
                int width = UiUtils.getScreenWidth(getContext()) / 4;
                // The height keeps the 320:228 ratio using integer division. A width of 270 gives
                // 270*320/228 = 378.
                int height = width * 320 / 228;
                UiUtils.setViewSizeIfSet(findViewById(R.id.frame), width, height);
                v.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        initialize();
                    }
                });
            }

            @Override
            public void onBind(int position) {

            }
        }
    }
}
