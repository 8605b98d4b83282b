/*
 * Shows the tab manager's tabs as a vertical list of thumbnail cards in a bottom-anchored,
 * full-width dialog, and lets the user switch, add, swipe away or clear tabs. The constructor
 * builds everything in setup: the RecyclerView with TabsAdapter, SpacingDecoration and an
 * ItemTouchHelper driven by SwipeCallback, plus the back, new and clean buttons. TabsAdapter reads
 * counts and tabs straight from TabManager on every bind, so each change made to the manager here
 * is followed by the matching notify call. Each card view carries its AlbumViewHolder as its tag,
 * which is how activateTab finds the tapped position.
 */
package app.tabs;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.util.Logger;
import app.util.Size;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;
import com.news.quwen.tab.TabsButton;

public class TabsDialog extends Dialog {

    /**
     * Supplies the Tab that the new-tab button adds; returning null, or leaving tabFactory null,
     * makes createTab log an error and add nothing.
     */
    public interface TabFactory{

        Tab create(TabsDialog dialog);
    }

    /**
     * Source of the list data: the adapter's item count, each bound tab and the highlighted row
     * are all read from it at bind time.
     */
    public TabManager tabManager;
    public TabFactory tabFactory;
    /**
     * Width and height of each card, set in setup to half of cellSize or, when cellSize is null,
     * half of the screen; a 1080 by 1920 screen gives 540 by 960 pixel cards.
     */
    public Size dialogSize;
    public RecyclerView list;
    public TabsDialog.TabsAdapter adapter;

    public TabsDialog(@NonNull Context context, TabManager tabManager
        , Size cellSize, TabFactory tabFactory) {

        super(context);
        this.tabManager = tabManager;
        this.tabFactory
                = tabFactory;
        // setup runs here in the constructor rather than in onCreate, so the views exist as soon
        // as the dialog is built; any failure inside it is logged and leaves later fields such as
        // dialogSize unset.
        setup(context, cellSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setup(Context context, Size cellSize) {

        try {
            // 布局绑定
            this.setContentView(R.layout.tabs);
            // 设置列表视图
            list = this.findViewById(R.id.tabs_recycler);

            list.setLayoutManager(new LinearLayoutManager(context
                    , LinearLayout.VERTICAL, false));
            adapter = new TabsAdapter();
            list.setAdapter(adapter);

            // 设置列表项间距
            list.addItemDecoration(new SpacingDecoration());

            // 滑动删除
            ItemTouchHelper helper = new ItemTouchHelper(
                    new SwipeCallback());
            // SwipeCallback removes the swiped tab from the manager and tells the adapter.
            helper.attachToRecyclerView(list);


            // 设置列表项大小
            if (cellSize != null) {
                this.dialogSize = new Size(cellSize.width / 2, cellSize.height / 2);
            } else {
                this.dialogSize = new Size(UiUtils.getScreenWidth(context) / 2
                        , UiUtils.getScreenHeight(context) / 2);
            }

            this.findViewById(R.id.tabs_btn_back).setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {

                    TabsDialog.this.dismiss();
                }
            });
            this.findViewById(R.id.tabs_btn_new).setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {

                    createTab();
                }
            });
            this.findViewById(R.id.tabs_btn_clean).setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {

                    clearTabs();
                }
            });

            // 滚动到当前标签页
            int currentIndex = this.tabManager.getCurrentIndex();
            // Row 0 is already at the top, so scrolling is only done for later tabs; a negative
            // index skips it as well.
            if (currentIndex > 0) {
                list.scrollToPosition(currentIndex);
            }

            // 设置对话框属性
            Window window = this.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The transparent window background plus full width lets the list's own layout show as
            // a bottom sheet.
            UiUtils.setDialogFullWidth(this);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // 点选切换标签页
    private void activateTab(View v) {

        try {
            // 获取点击项目的视图持有者
            TabsDialog.AlbumViewHolder holder = (TabsDialog.AlbumViewHolder) v.getTag();
            if (holder == null) {
                // 未知项目
                return;
            }
            // 更新选择项目
            int oldIndex = this.tabManager.getCurrentIndex();
            // Uses the holder's live adapter position rather than a stored index, so the right tab
            // is picked even after swipes have shifted rows.
            int newIndex = holder.getAdapterPosition();
            if (oldIndex != newIndex) {
                Logger.debug("activated: " + newIndex);
                this.tabManager.selectIndex(newIndex);

                // Both rows are rebound so the old card loses its highlight and the new one gains
                // it, since onBindViewHolder takes the highlight from tab.isCurrent().
                this.adapter.notifyItemChanged(oldIndex);
                this.adapter.notifyItemChanged(newIndex);
            }
            // 隐藏对话框
            this.dismiss();

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // 生成新标签页
    private void createTab() {

        try {
            Tab tab = null;
            if (this.tabFactory != null) {
                tab = this.tabFactory.create(this);
            }

            if (tab != null) {
                // 直接添加到列表
                this.tabManager.addTabAfter(this.tabManager.getCurrent(), tab, true);
            } else {
                Logger.error("new tab failed");
            }

            // The dialog closes whether or not a tab was made.
            this.dismiss();

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // 向网格布局添加按钮
    private void addGridButton(int gridId, int buttonType, View.OnClickListener listener) {

        try {
            // Inflates a TabsButton, gives it the icon resource passed as buttonType, and appends
            // it to the GridLayout with the given id; a missing grid is logged and nothing is
            // added.
            ViewGroup grid = (GridLayout) this.findViewById(gridId);
            if (grid == null) {
                Logger.error("can NOT find grid layout: " + gridId);
                return;
            }
            TabsButton button = (TabsButton) LayoutInflater.from(this.getContext()).inflate(R.layout.tabs_button, null);
            button.setIconRes(buttonType);
            if (listener != null) {
                button.setOnClickListener(listener);
            }
            // 行列均不指定位置, 权重为1
            ViewGroup.MarginLayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(Integer.MIN_VALUE, 1.0F), GridLayout.spec(Integer.MIN_VALUE, 1.0F));
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            grid.addView(button, params);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // 关闭所有标签页
    private void clearTabs() {

        try {
            // 关闭所有标签
            int removed = this.tabManager.getTabCount();
            this.tabManager.clear();
            if (removed > 0) {
                // 更新列表
                this.adapter.notifyItemRangeRemoved(0, removed);
            }

            this.dismiss();

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public class SwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            // Returning false rejects any move; getMovementFlags allows no drag directions anyway.
            return false;
        }

        // 当拖动超过一定距离才会删除
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            // The position is taken before removal because it is the row that must be reported as
            // removed.
            int position = viewHolder.getAdapterPosition();
            Tab tab = tabManager.getTab(position);
            if (tab != null) {
                // 移除目标标签
                tabManager.removeTab(tab);
                // 更新列表
                adapter.notifyItemRemoved(position);
                // With no tabs left there is nothing to show, so the dialog closes instead of
                // refreshing rows.
                if (TabsDialog.this.tabManager.isEmpty()) {
                    TabsDialog.this.dismiss();
                } else {
                    // 刷新当前选中项
                    int currentIndex = TabsDialog.this.tabManager.getCurrentIndex();
                    if (currentIndex >= 0) {
                        adapter.notifyItemChanged(currentIndex);
                    }
                }

            }
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {

            // 不允许拖动, 允许向左或向右滑动
            return ItemTouchHelper.Callback.makeMovementFlags(0
                    , 12);
        }
    }

    // 设置列表项间距
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect
                , @NonNull View view
                , @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // 20 dp of spacing; on a 3x density screen that is 60 pixels below every card, and the
            // first card also gets 60 above it, so gaps between cards stay one spacing wide.
            int spacing = UiUtils.dpToPx(20.0F);
            int position = parent.getChildAdapterPosition(view);
            // 设置上下边距
            if (position == 0) {
                // 首个项目须于顶部多加一份边距
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    // 设置列表适配器
    public class TabsAdapter extends  RecyclerView.Adapter<TabsDialog.AlbumViewHolder> {

        @Override
        public int getItemCount() {

            // The count is read live from the manager, so any change to it must be paired with a
            // notify call or the list falls out of step.
            return tabManager.getTabCount();
        }

        @NonNull
        @Override
        public TabsDialog.AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            Context context = TabsDialog.this.getContext();

            // 容纳根布局
            RelativeLayout container = new RelativeLayout(context);
            // 设置容纳布局
            container.setBackgroundColor(Color.TRANSPARENT);
            // The full-width wrapper lets the fixed-size card be centred horizontally within the
            // row.
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // 引入视图项目
            ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.album, null);
            // 设置项目布局
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    TabsDialog.this.dialogSize.width, TabsDialog.this.dialogSize.height
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            container.addView(view, params);

            // 申请项目实例
            TabsDialog.AlbumViewHolder holder = new TabsDialog.AlbumViewHolder(container, view);
            // 记录项目实例
            view.setTag(holder);
            // 设置项目监听
            view.setOnClickListener(new DebouncedViewClickListener() {

                @Override
                public void onDebouncedClick(View v) {

                    activateTab(v);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TabsDialog.AlbumViewHolder holder,
                                     int position) {
            try {
                // Resetting first means a recycled holder never keeps an old title, cover or
                // highlight when the tab or its info is missing.
                holder.clear();

                // 获取目标标签
                Tab tab = tabManager.getTab(position);
                if (tab == null) {
                    Logger.debug("getSearcher tab failed: " + position);
                    return;
                }
                // 获取目标集合
                TabInfo info = tab.getInfo();
                if (info == null) {
                    Logger.debug("getSearcher album failed: " + position);
                    return;
                }

                // 设置选中状态
                holder.setActive(tab.isCurrent());
                // 设置标题
                holder.setTitle(info.getTitle());
                // 设置封面
                holder.setCover(info.getIcon());

            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    // 设置项目样式
    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public TextView titleView;
        public ImageView coverView;

        /**
         * The title and cover views are looked up inside the container argument, not itemView.
         */
        public AlbumViewHolder(@NonNull View itemView, @NonNull ViewGroup container) {
            super(itemView);

            this.container = container;
            this.titleView = container.findViewById(R.id.album_title);
            this.coverView = container.findViewById(R.id.album_cover);
        }

        private void clear() {

            try {
                this.setActive(false);
                this.setTitle("");
                this.setCover((Bitmap) null);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        private void setActive(boolean active)
        {
            if (this.container != null) {
                Resources resources = TabsDialog.this.getContext().getResources();
                this.container.setBackgroundColor(active
                        ? resources.getColor(R.color.album_bg_active)
                        : resources.getColor(R.color.album_bg));
            }
        }

        private void setTitle(String title) {

            if (this.titleView != null) {
                // StringUtils.orEmpty turns a null title into text the view can show.
                this.titleView.setText(StringUtils.orEmpty(title));
            }
        }

        private void setCover(Bitmap cover) {

            if (this.coverView != null) {
                if (cover != null) {
                    this.coverView.setImageBitmap(cover);
                } else {
                    // 设置待命画面背景为白色
                    this.coverView.setImageDrawable(new ColorDrawable(Color.WHITE));
                }
            }
        }
    }
}
