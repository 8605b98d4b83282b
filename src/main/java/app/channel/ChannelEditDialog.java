/*
 * Shows a full-screen dialog where the user reorders, adds and removes channels and picks the
 * active one, all in one four-column RecyclerView grid. The selected and unselected lists are laid
 * out back to back, each after a header row, and the index helpers translate adapter positions to
 * list indexes and back. The editing flag gates dragging, delete badges and tap-to-remove; outside
 * edit mode a tap makes a channel active and closes the dialog. setData fills the lists, and each
 * dismiss reports the selected list and active index to the listener.
 */
package app.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 频道编辑对话框
 */
public class ChannelEditDialog extends Dialog {

    /**
     * View type codes returned by getViewType; TYPE_EMPTY covers positions past the last
     * unselected channel and gets a blank placeholder view.
     */
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_HEADER_SELECTED = 1;
    public static final int TYPE_SELECTED = 2;
    public static final int TYPE_HEADER_UNSELECTED = 3;
    public static final int TYPE_UNSELECTED = 4;

    // 已选上频道
    public List<Channel> selected = new ArrayList<>();
    // 未选中频道
    public List<Channel> unselected = new ArrayList<>();
    // 当前激活频道
    public Channel active = null;
    // 已选中频道id集
    public Set<Integer> selectedIds = new HashSet<>();
    // 当前是否处于编辑模式
    public boolean editing = false;
    // 视图
    public RecyclerView recyclerView;
    /**
     * Four columns; SpanSizeLookup makes each header fill a whole row.
     */
    public GridLayoutManager layoutManager;
    public ChannelAdapter adapter;
    // 关闭监听器
    public ChangeListener listener;

    /**
     * Every constructor runs initViews, so the views, adapter and drag helper exist before setData
     * or show is called.
     */
    public ChannelEditDialog(@NonNull Context context) {
        super(context);
        initViews();
    }

    public ChannelEditDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    public ChannelEditDialog(@NonNull Context context, boolean cancelable,
                             @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    /**
     * 获取总视图个数
     */
    private int getTotalCount() {
        // The rows are header, selected channels, header, unselected channels; with 3 selected and
        // 2 unselected the count is 3 + 2 + 2 = 7.
        int headers = 2;
        return selected.size() + unselected.size() + headers;
    }

    /**
     * 获取视图类型
     */
    private int getViewType(int position) {

        // 首位是已选标题
        if (position < getTopHeaderPos() + 1) {
            // With 3 selected and 2 unselected: position 0 is the selected header, 1 to 3 are
            // selected channels (getUnselectedHeaderPos is 4), 4 is the unselected header, 5 and 6
            // are unselected channels (getUnselectedStart 5 plus 2), and anything from 7 up is
            // TYPE_EMPTY.
            return TYPE_HEADER_SELECTED;
        }

        // 其次是已选频道
        if (position < getUnselectedHeaderPos()) {
            return TYPE_SELECTED;
        }

        // 再次是未选标题
        if (position < getUnselectedHeaderPos() + 1) {
            return TYPE_HEADER_UNSELECTED;
        }

        // 最后是未选频道
        if (position < getUnselectedStart() + unselected.size()) {
            return TYPE_UNSELECTED;
        }

        return TYPE_EMPTY;
    }

    /**
     * 列表第一项是已选标题位置
     */
    private int getTopHeaderPos() {
        return 0;
    }

    /**
     * 已选频道之前的标题个数
     */
    private int getPlaceholderCount() {
        return 1;
    }

    /**
     * 列表未选标题位置
     */
    private int getUnselectedHeaderPos() {
        // Gives the same value as getSelectedEnd: the position just after the last selected
        // channel.
        return selected.size() + getPlaceholderCount();
    }

    /**
     * 列表已选结束位置
     */
    private int getSelectedEnd() {
        return 1 + selected.size();
    }

    /**
     * 列表未选开始位置
     */
    private int getUnselectedStart() {
        // Skips the unselected header that sits at getSelectedEnd.
        return getSelectedEnd() + 1;
    }

    /**
     * 列表按位置获取已选频道信息
     */
    private Channel getSelectedItem(int index) {
        // Header and unselected positions translate to an index outside selected, so they give
        // null.
        int selectedIndex = toSelectedIndex(index);
        if (selectedIndex >= 0 && selectedIndex < selected.size()) {
            return selected.get(selectedIndex);
        }
        return null;
    }

    /**
     * 列表按位置获取未选频道信息
     */
    private Channel unselectedItemAt(int index) {
        // Positions before getUnselectedStart give a negative index and therefore null.
        int unselectedIndex = toUnselectedIndex(index);
        if (unselectedIndex >= 0 && unselectedIndex < unselected.size()) {
            return unselected.get(unselectedIndex);
        }
        return null;
    }


    /**
     * 初始化视图
     */
    private void initViews() {

        // 加载视图
        setContentView(R.layout.mychannels_setup);

        // 调整大小
        UiUtils.setDialogSize(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 查找id
        recyclerView = findViewById(R.id.mcs_recycler);
        // Closing goes through dismiss, so the close button also reports the result to the
        // listener.
        findViewById(R.id.mcs_btn_close).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        // 添加拖曳
        ItemTouchHelper helper = new ItemTouchHelper(new DragCallback());
        // The callback only permits dragging selected, movable channels while in edit mode; see
        // getMovementFlags.
        helper.attachToRecyclerView(recyclerView);

        // 设置行列管理器
        int span = 4;
        // A header spans all four columns; each channel takes one cell.
        layoutManager = new GridLayoutManager(getContext(), span);
        layoutManager.setSpanSizeLookup(new SpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);

        // 装饰间距
        RecyclerView.ItemDecoration decoration = new SpacingDecoration(UiUtils.dpToPx(5.0F));
        // Each item gets 5dp on every side, so neighbouring items end up 10dp apart and outer
        // items 5dp from the edge.
        recyclerView.addItemDecoration(decoration);

    }

    /**
     * 自定义行列管理器
     */
    public class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Both headers return the full span of 4, so each starts its own row; channels and
            // placeholders take one column.
            switch (getViewType(position)) {
                case TYPE_HEADER_SELECTED:
                case TYPE_HEADER_UNSELECTED:
                    return 4;
                default:
                    return 1;
            }
        }
    }

    /**
     * 自定义装饰间距
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        public int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                      @NonNull RecyclerView.State state) {
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * 自定义拖曳功能
     */
    public class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Dragging needs three things at once: a selected-channel holder, edit mode on, and a
            // movable channel. Headers, unselected channels and the ID_HOME channel therefore
            // never move.
            int itemViewType = viewHolder.getItemViewType();
            if (itemViewType == TYPE_SELECTED && isEditing()) {
                // 编辑模式，已选频道可拖曳
                int position = viewHolder.getAdapterPosition();
                Channel item = getSelectedItem(position);
                if (item != null && item.isMovable()) {
                    // 上下左右四个方向
                    int dragFlags = 15;
                    int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }
            }

            // 不拖曳
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder srcHolder,
                         @NonNull RecyclerView.ViewHolder targetHolder) {
            // Moves across view types are refused so a dragged selected channel cannot land on a
            // header or an unselected slot. Both indexes are then checked again against selected.
            try {
                // 相同类型，已选项可交换
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }

                // 计算交换位置
                int srcPos = srcHolder.getAdapterPosition();
                // Adapter position minus the one header gives the index in selected; for example,
                // position 3 is selected.get(2).
                int srcIndex = toSelectedIndex(srcPos);
                if (srcIndex < 0 || srcIndex >= selected.size()) {
                    Logger.error("bad src index: " + srcIndex);
                    return false;
                }
                int dstPos = targetHolder.getAdapterPosition();
                int dstIndex = toSelectedIndex(dstPos);
                if (dstIndex < 0 || dstIndex >= selected.size()) {
                    Logger.error("bad dst index: " + dstIndex);
                    return false;
                }
                if (srcIndex == dstIndex) {
                    // 未发生交换
                    Logger.debug("no change: " + dstIndex);
                    return false;
                }

                // 过滤不可移动项
                Channel srcItem = selected.get(srcIndex);
                // Both ends are checked, so an unmovable channel neither leaves nor loses its
                // place.
                if (!srcItem.isMovable()) {
                    Logger.debug("not movable: " + srcIndex);
                    return false;
                }
                Channel dstItem = selected.get(dstIndex);
                if (!dstItem.isMovable()) {
                    Logger.debug("not movable: " + dstIndex);
                    return false;
                }

                // 调整顺序
                Logger.debug(String.format("swap %s <--> %s", srcIndex, dstIndex));
                // Remove-then-insert shifts every channel between the two indexes by one, which
                // matches what notifyItemMoved tells the RecyclerView. For example, moving index 1
                // to 3 in [A, B, C, D] gives [A, C, D, B].
                selected.remove(srcIndex);
                selected.add(dstIndex, srcItem);
                for (Channel item : selected) {
                    Logger.debug("[item]" + item.getName2());
                }
                // Returning true tells ItemTouchHelper the move was applied; any exception falls
                // through to false, so the item stays put.
                adapter.notifyItemMoved(srcPos, dstPos);

                return true;
            } catch (Throwable ex) {
                Logger.error(ex);
            }
            return false;
        }

        /**
         * getMovementFlags always passes 0 swipe flags, so there is nothing to handle here.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // 忽略
        }
    }

    /**
     * 自定义视图适配器
     */
    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.BaseHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type and count come straight from the dialog's lists, so every change to
            // selected or unselected must be followed by a notify call.
            return getViewType(position);
        }

        @Override
        public int getItemCount() {
            return getTotalCount();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both headers share one layout, and both channel kinds share another; the holder
            // class decides how each is filled. TYPE_EMPTY and any other type get an empty
            // FrameLayout.
            switch (viewType) {
                case TYPE_HEADER_SELECTED:
                case TYPE_HEADER_UNSELECTED:
                    View headerView = LayoutInflater.from(getContext()).inflate(R.layout.mcs_header, parent, false);
                    return new HeaderHolder(headerView, viewType);

                case TYPE_SELECTED:
                    View selectedView = LayoutInflater.from(getContext()).inflate(R.layout.mcs_item, parent, false);
                    return new SelectedHolder(selectedView, viewType);

                case TYPE_UNSELECTED:
                    View unselectedView = LayoutInflater.from(getContext()).inflate(R.layout.mcs_item, parent, false);
                    return new UnselectedHolder(unselectedView, viewType);

                default:
                    View placeholderView = new FrameLayout(getContext());
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    placeholderView.setLayoutParams(layoutParams);
                    return new PlaceholderHolder(placeholderView);
            }
        }

        /**
         * 自定义基础视图持有者
         */
        public abstract class BaseHolder extends RecyclerView.ViewHolder {

            /**
             * Set once at creation; HeaderHolder reads it to choose which header to show.
             */
            public int viewType;

            public BaseHolder(@NonNull View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
            }

            public abstract void bind(int position);

            /**
             * 查找子视图
             */
            public <T extends View> T findView(int id) {
                return itemView.findViewById(id);
            }
        }

        public class PlaceholderHolder extends ChannelAdapter.BaseHolder {

            public PlaceholderHolder(@NonNull View itemView) {
                // 0 is TYPE_EMPTY.
                super(itemView, 0);
            }

            @Override
            public void bind(int position) {
                // 不需要
            }
        }

        /**
         * 自定义标题视图持有者
         */
        public class HeaderHolder extends BaseHolder {

            // 标题
            public TextView titleView;
            // 副标题
            public TextView subtitleView;
            // 按钮
            public TextView actionView;

            public HeaderHolder(@NonNull View itemView, int viewType) {
                super(itemView, viewType);
                bindViews();
            }

            /**
             * Looks up the three text views once per holder, so later binds reuse them.
             */
            private void bindViews() {
                titleView = findView(R.id.mcs_header_title);
                subtitleView = findView(R.id.mcs_header_subtitle);
                actionView = findView(R.id.mcs_header_button);
            }

            @Override
            public void bind(int position) {
                if (viewType == TYPE_HEADER_SELECTED) {
                    showSelectedHeader();
                    return;
                }
                showUnselectedHeader();
            }

            /**
             * 显示已选频道标题
             */
            private void showSelectedHeader() {
                // Only the selected header shows the action button, and a tap on it toggles edit
                // mode through flipEditing.
                titleView.setText(R.string.mcs_header_title_selected);
                subtitleView.setText(R.string.mcs_header_subtitle_selected);
                actionView.setVisibility(View.VISIBLE);
                // The label reflects editing only as of the last bind, which is why every change
                // to editing is followed by adapter.notifyDataSetChanged().
                actionView.setText(isEditing() ?
                        R.string.mcs_header_button_confirm : R.string.mcs_header_button_edit);
                // A fresh listener is set on every bind and replaces the previous one.
                actionView.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        flipEditing();
                    }
                });
            }

            /**
             * 显示未选频道标题
             */
            private void showUnselectedHeader() {
                titleView.setText(R.string.mcs_header_title_unselected);
                subtitleView.setText(R.string.mcs_header_subtitle_unselected);
                // The unselected header has no action.
                actionView.setVisibility(View.GONE);
            }
        }

        /**
         * 自定义条目视图持有者
         */
        public abstract class ItemHolder extends BaseHolder {

            public TextView nameView;
            /**
             * Both item kinds inflate mcs_item, which holds both buttons; each subclass shows only
             * the one it needs.
             */
            public MenuButton addButton, deleteButton;

            public ItemHolder(@NonNull View itemView, int viewType) {
                super(itemView, viewType);
                bindViews();
            }

            private void bindViews() {
                nameView = findView(R.id.mcs_item_name);
                addButton = findView(R.id.mcs_item_add);
                deleteButton = findView(R.id.mcs_item_delete);
            }
        }

        /**
         * 自定义已选条目视图持有者
         */
        public class SelectedHolder extends ItemHolder {

            public SelectedHolder(@NonNull View itemView, int viewType) {
                super(itemView, viewType);
                // ItemHolder's constructor has already run its own private bindViews to find the
                // child views. This private bindViews is a separate method, not an override, and
                // only attaches the click listeners.
                bindViews();
            }

            private void bindViews() {
                itemView.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        handleClick();
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        handleLongClick();
                        // Returning true consumes the long press, so no tap is delivered on
                        // release.
                        return true;
                    }
                });
            }

            @Override
            public void bind(int position) {
                try {
                    // A null here means the position no longer maps into selected, and the view is
                    // left as it was.
                    Channel channel = getSelectedItem(position);
                    if (channel == null) {
                        Logger.error("no selected info at " + position);
                        return;
                    }

                    addButton.setVisibility(View.GONE);
                    nameView.setText(channel.getName2());
                    // The active channel is highlighted; it is found by reference comparison.
                    nameView.setSelected(channel == active);

                    // The delete badge appears only in edit mode, and never on the ID_HOME channel
                    // or on the active one.
                    if (isEditing() && canDelete(channel)) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }

            private void handleClick() {
                try {
                    // The position is read at click time rather than taken from bind, because
                    // earlier moves may have shifted it.
                    int position = getAdapterPosition();
                    int selectedIndex = toSelectedIndex(position);
                    if (selectedIndex < 0 || selectedIndex >= selected.size()) {
                        Logger.error("bad selected index: " + selectedIndex);
                        return;
                    }
                    Channel channel = selected.get(selectedIndex);
                    if (isEditing()) {
                        // 编辑模式，可删除的移动到未选
                        if (canDelete(channel)) {
                            moveToUnselected(position, selectedIndex, channel);
                        }
                    } else {
                        // 非编辑模式，选中激活频道
                        active = channel;
                        dismiss();
                    }
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }

            private void handleLongClick() {
                if (!isEditing()) {
                    // A long press switches to edit mode, which turns on dragging and delete
                    // badges for the whole grid.
                    enterEditMode();
                }
            }

            private void moveToUnselected(int position, int selectedIndex, Channel channel) {
                // This guard works alongside canDelete: the active channel stays in selected, so
                // reportResult can find its index.
                if (active == channel) {
                    Logger.debug("activated channel, may NOT delete");
                    return;
                }
                // 从已选到未选
                selected.remove(selectedIndex);
                unselected.add(channel);
                // This is the new last unselected position after the removal. With 2 selected left
                // and 3 unselected, getUnselectedStart is 4, and 4 + 3 − 1 = 6.
                int utarget = getUnselectedStart() + unselected.size() - 1;
                adapter.notifyItemMoved(position, utarget);
                // Rebinding the moved row makes the adapter re-read its view type, so it shows as
                // an unselected channel with the add button.
                adapter.notifyItemChanged(utarget);
            }

            private boolean canDelete(Channel channel) {
                // Covers both rules: the id must allow deleting, and the active channel is kept.
                return channel.isDeletable() && active != channel;
            }
        }

        /**
         * 自定义未选条目视图持有者
         */
        public class UnselectedHolder extends ItemHolder {

            public UnselectedHolder(@NonNull View itemView, int viewType) {
                super(itemView, viewType);
                // As in SelectedHolder, this private bindViews only attaches the tap listener; the
                // child views were already found by ItemHolder.
                bindViews();
            }

            private void bindViews() {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToSelected();
                    }
                });
            }

            @Override
            public void bind(int position) {
                try {
                    // A null means the position no longer maps into unselected, and the view is
                    // left as it was.
                    Channel info = unselectedItemAt(position);
                    if (info == null) {
                        Logger.error("no unselected info at " + position);
                        return;
                    }

                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    nameView.setText(info.getName2());
                    // Unselected channels are never highlighted, even though active could not be
                    // among them anyway.
                    nameView.setSelected(false);
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }

            private void addToSelected() {
                try {
                    // The position is read at click time, because earlier moves may have shifted
                    // this row.
                    int position = getAdapterPosition();
                    int unselectedIndex = toUnselectedIndex(position);
                    if (unselectedIndex < 0 || unselectedIndex >= unselected.size()) {
                        Logger.error("bad unselected index: " + unselectedIndex);
                        return;
                    }
                    Channel item = unselected.get(unselectedIndex);
                    if (item == null) {
                        Logger.error("no unselected info at " + position);
                        return;
                    }

                    // 移动到已选
                    unselected.remove(unselectedIndex);
                    // The channel is appended at the end of selected, and its id is recorded in
                    // selectedIds.
                    selected.add(item);
                    selectedIds.add(item.getId());
                    // After the add, getSelectedEnd minus one is the last selected position; with
                    // 3 selected it is 1 + 3 − 1 = 3.
                    int starget = getSelectedEnd() - 1;
                    adapter.notifyItemMoved(position, starget);
                    // Rebinding lets the adapter re-read the view type, so the row becomes a
                    // selected channel.
                    adapter.notifyItemChanged(starget);
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
        }
    }

    /**
     * Position 0 is the selected header, so position p maps to selected index p − 1. Headers and
     * later positions give −1 or an index ≥ size, and callers reject those.
     */
    private int toSelectedIndex(int pos) {
        return pos - getPlaceholderCount();
    }

    private int toUnselectedIndex(int pos) {
        // With 3 selected, getUnselectedStart is 5, so position 5 maps to unselected index 0.
        return pos - getUnselectedStart();
    }

    /**
     * 翻转编辑状态
     */
    private void flipEditing() {
        // Every change to editing is followed by adapter.notifyDataSetChanged(), because headers
        // and delete buttons read the flag only when bound.
        editing = !editing;
        adapter.notifyDataSetChanged();
    }

    /**
     * 是否处于编辑模式
     */
    private boolean isEditing() {
        return editing;
    }

    /**
     * 进入编辑模式
     */
    private void enterEditMode() {
        // Notifies the same way flipEditing does, so headers and delete badges redraw.
        editing = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * 退出编辑模式
     */
    private void exitEditMode() {
        editing = false;
        // This runs only from onBackPressed.
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置关闭监听器
     */
    public void setListener(ChangeListener listener) {
        // Only one listener is kept: a later call replaces it, and null stops reporting.
        this.listener = listener;
    }

    /**
     * 设置频道数据
     */
    public void setData(List<Channel> channels, List<Channel> selected, int activeIndex) {
        try {
            if (selected != null) {
                // Copying first keeps the source intact if the caller passes this dialog's own
                // selected list, which clear() below would otherwise empty.
                selected = new ArrayList<>(selected);
            }
            this.selected.clear();
            this.unselected.clear();
            this.active = null;

            // This local id set is only used to filter channels below.
            Set<Integer> selectedIds = new HashSet<>();
            if (selected != null && !selected.isEmpty()) {
                this.selected.addAll(selected);
                // 激活频道
                if (activeIndex >= 0 && activeIndex < selected.size()) {
                    this.active = selected.get(activeIndex);
                } else {
                    this.active = selected.get(0);
                }
                // 设置已选id集
                for (Channel item : selected) {
                    selectedIds.add(item.getId());
                }
            } else {
                Logger.error("no selected");
            }

            if (channels != null && !channels.isEmpty()) {
                for (Channel item : channels) {
                    // 过滤已选频道
                    if (selectedIds.contains(item.getId())) {
                        continue;
                    }
                    this.unselected.add(item);
                }
            } else {
                Logger.error("bad all");
            }

            // A full refresh is needed, because both lists and the header positions may all have
            // changed.
            adapter.notifyDataSetChanged();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * 向监听器提交已选频道和激活位置
     */
    private void reportResult() {
        try {
            if (listener == null) {
                return;
            }
            // 默认第一个频道
            int activeIndex = 0;
            if (active != null) {
                // 已选中激活频道
                activeIndex = selected.indexOf(active);
            }
            Logger.debug(String.format("result: selected: %s, active index: %s", selected.size(), activeIndex));
            // The listener receives the dialog's live selected list, not a copy.
            listener.onChanged(selected, activeIndex);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void dismiss() {
        // Reporting comes before super.dismiss, so the listener hears about every close that goes
        // through dismiss, such as the close button or a tap on a channel.
        reportResult();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode and keeps the dialog open.
        if (isEditing()) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 自定义关闭监听器
     */
    public interface ChangeListener {
        /**
         * activeIndex is the position of the active channel in selected, or 0 when no channel is
         * active.
         */
        void onChanged(List<Channel> selected, int activeIndex);
    }
}
