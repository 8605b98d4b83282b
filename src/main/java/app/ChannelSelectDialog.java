/*
 * Shows downloads from an IDownloader as a two-level list in a RecyclerView, with a group of
 * active downloads and a group of finished ones whose rows are DownloadItem leaves. The tree is
 * RootGroup, then DownloadGroup, then DownloadItem, and DownloadAdapter renders it, each
 * DownloadViewHolder binding either a group header or a download row. Broadcast download events
 * come in through DownloadReceiver and make onDownloadEvent rebuild groups while keeping the
 * scroll position. Scrolling down to the bottom pages more finished records in, and swiping a row
 * deletes it after a confirmation. App icons for APK files load on the LooperThread in session and
 * are posted back to the main thread, using the holder's bind counter to drop stale results.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.IDownloader;
import app.favicon.FaviconCache;
import app.notice.NoticeManager;
import app.recycler.TreeAdapterTypes;
import app.tabs.Tab;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;
import app.worker.LooperThread;

import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.download.Download;
import com.news.quwen.utils.PermissionChecker;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A Tab whose view is inflated in setupViews, called from the constructor. A broadcast receiver is
 * registered in onAttached and released, together with the worker thread, in onDetached.
 */
public class ChannelSelectDialog extends Tab {
    /**
     * Inflated once in setupViews and returned by getView; findView searches only inside it.
     */
    public View view = null;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public DownloadAdapter adapter;
    public RootGroup rootGroup;
    /**
     * Worker thread for APK icon loading. It is started in setupViews and quit in onDetached.
     */
    public LooperThread session = new LooperThread();
    /**
     * Maps a download id to the one DownloadItem node kept for it, so refreshes reuse the same
     * node objects instead of creating new ones.
     */
    public LongSparseArray<DownloadItem> downloadItems = new LongSparseArray<>();
    /**
     * Non-null only while registered, which lets registerReceiver3 and unregisterReceiver3 be
     * called more than once safely.
     */
    public BroadcastReceiver receiver;
    /**
     * Supplies every download list, query, resume, cancel and delete. It must be assigned before
     * any group is constructed, since group constructors query it.
     */
    public IDownloader manager2;

    /**
     * Inner node in the tree, holding download rows in items. Subclasses decide how refresh fills
     * items and how loadMore appends to it.
     */
    public abstract class DownloadGroup extends TreeAdapterTypes.TreeNode {
        public List<TreeAdapterTypes.TreeNode> items = new ArrayList<>();
        public String title;

        public DownloadGroup(String title) {
            this.title = title;
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public int getChildCount() {
            Logger.debug(String.format("[%s]%s", getClass().getSimpleName(), items.size()));
            return items.size();
        }

        @Override
        public TreeAdapterTypes.TreeNode getChild(int index) {
            // Out-of-range indexes yield null rather than throwing. An empty group returns null
            // for every index.
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.get(index);
        }

        /**
         * Returns how many rows were appended. A result of 0 means nothing more was loaded.
         */
        public abstract int loadMore();

        public abstract void refresh();

        public abstract void onCollapse();
    }

    /**
     * Group of non-finished downloads, filled from getDownloadList. It is the first group
     * RootGroup creates, so reloadFirstGroup refreshes only this one.
     */
    public class ProgressiveGroup extends ChannelSelectDialog.DownloadGroup {
        public ProgressiveGroup() {
            super(getStringById(R.string.download_group_proggresive));
            // Expanding in the constructor runs refresh at once, so the group already has rows
            // when the root is built.
            expand();
        }

        @Override
        public void expand() {
            // Unlike FinishedGroup, this group reloads on every expand, so its rows always reflect
            // the downloader's current list.
            refresh();
            setExpanded(true);
        }

        @Override
        public void refresh() {
            try {
                // Clearing first means a null result or an exception leaves the group empty rather
                // than showing stale rows.
                items.clear();
                // At most 100 downloads are requested, and this group has no paging (loadMore
                // returns 0).
                List<Download> result = manager2.getDownloadList(100);
                if (result == null) {
                    Logger.error("got null");
                    return;
                }
                Logger.debug("downloads: " + result.size());
                for (Download download : result) {
                    DownloadItem item = toDownloadItem(download);
                    if (item != null) {
                        items.add(item);
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public int loadMore() {
            return 0;
        }

        @Override
        public void onCollapse() {

        }
    }

    /**
     * Group of downloads with status 10, loaded 100 at a time, with more pages appended by
     * loadMore as the list is scrolled to the bottom.
     */
    public class FinishedGroup extends ChannelSelectDialog.DownloadGroup {
        public FinishedGroup() {
            super(getStringById(R.string.download_group_finished));
            expand();
        }

        @Override
        public void expand() {
            // Loads only when empty, so rows already paged in by loadMore survive a collapse and
            // re-expand.
            if (items.isEmpty()) {
                refresh();
            }
            setExpanded(true);
        }

        private int getPageSize() {
            return 100;
        }

        @Override
        public void refresh() {
            try {
                int max = getPageSize();
                // Keeps everything already paged in, plus one, when the group is rebuilt. For
                // example, with 250 rows loaded the refresh asks for 251; with none loaded it asks
                // for the page size of 100.
                if (!items.isEmpty()) {
                    max = items.size() + 1;
                }
                items.clear();
                Logger.debug("max: " + max);
                // Selects the same status value 10 that the holder checks with getStatus to treat
                // a download as finished.
                int[] states = new int[]{10};
                List<Download> result = manager2.getDownloadsByIds(states, max);
                if (result == null) {
                    Logger.error("got null");
                    return;
                }
                for (Download download : result) {
                    DownloadItem item = toDownloadItem(download);
                    if (item != null) {
                        items.add(item);
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void onCollapse() {

        }

        @Override
        public int loadMore() {
            try {
                // The last row becomes the cursor, and the next page is queried after its
                // download.
                TreeAdapterTypes.TreeNode last = null;
                if (!items.isEmpty()) {
                    last = items.get(items.size() - 1);
                }
                Download precursor = null;
                if (last instanceof DownloadItem) {
                    precursor = ((DownloadItem) last).download;
                }
                Logger.debug("precursor: " + precursor);
                int[] states = new int[]{10};
                List<Download> result;
                // With no usable cursor, for example an empty group, this falls back to fetching
                // the first page.
                if (precursor != null) {
                    result = manager2.queryDownloads(precursor, states, getPageSize());
                } else {
                    result = manager2.getDownloadsByIds(states, getPageSize());
                }
                // An empty or null page ends paging for this scroll, and nothing is changed.
                if (result == null || result.isEmpty()) {
                    Logger.debug("no more");
                    return 0;
                }
                List<TreeAdapterTypes.TreeNode> newItems = new ArrayList<>();
                for (Download download : result) {
                    // Null entries are skipped. These rows are built directly with new
                    // DownloadItem and are not stored in downloadItems.
                    if (download == null) {
                        continue;
                    }
                    newItems.add(new DownloadItem(download));
                }
                Logger.debug("more: " + newItems.size());
                // The backing list and the adapter are updated together so the RecyclerView's
                // positions match getChild. Updating only one would leave them out of step.
                items.addAll(newItems);
                adapter.insertChildren(this, newItems);
                return newItems.size();
            } catch (Throwable e) {
                Logger.error(e);
                return 0;
            }
        }
    }

    /**
     * Invisible top node of the tree. Its children are the two groups, in the order they are
     * added.
     */
    public class RootGroup extends TreeAdapterTypes.TreeNode {
        public List<ChannelSelectDialog.DownloadGroup> groups = new ArrayList<>();

        public RootGroup() {
            // Order matters: index 0 must be ProgressiveGroup because refreshFirstGroup refreshes
            // groups.get(0) for non-finished events.
            groups.add(new ProgressiveGroup());
            groups.add(new FinishedGroup());
        }

        @Override
        public void expand() {
            setExpanded(true);
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public int getChildCount() {
            return groups.size();
        }

        @Override
        public TreeAdapterTypes.TreeNode getChild(int index) {
            if (index < 0 || index >= groups.size()) {
                return null;
            }
            return groups.get(index);
        }

        /**
         * Scans every group and keeps the last expanded one, so if both groups are expanded the
         * finished group is chosen for loading more.
         */
        private ChannelSelectDialog.DownloadGroup findExpandedGroup() {
            DownloadGroup result = null;
            for (ChannelSelectDialog.DownloadGroup group : groups) {
                if (group.isExpandable() && group.isExpanded()) {
                    result = group;
                }
            }
            return result;
        }

        // Rebuilds the downloads of every group.
        private void refreshGroups() {
            // Each group reloads itself. ProgressiveGroup refetches its 100, and FinishedGroup
            // refetches everything already paged in, plus one.
            for (ChannelSelectDialog.DownloadGroup group : groups) {
                group.refresh();
            }
        }

        /**
         * Used for events other than status 10, where only the active-download group needs to
         * change.
         */
        private void refreshFirstGroup() {
            if (groups.isEmpty()) {
                Logger.error("no groups");
                return;
            }
            groups.get(0).refresh();
        }
    }

    /**
     * Binds the tree to rows. Each row layout has both a group header part and a download part,
     * and the holder shows one of them.
     */
    public class DownloadAdapter extends TreeAdapterTypes.TreeAdapter<DownloadAdapter.DownloadViewHolder> {
        public DownloadAdapter(Context context) {
            super(context);
        }

        @Override
        public TreeAdapterTypes.TreeNode createRoot() {
            Logger.debug("in");
            // Reuses the existing rootGroup so that refreshDownloads, reloadFirstGroup and the
            // swipe callback all work on the same tree the adapter shows.
            if (rootGroup == null) {
                rootGroup = new RootGroup();
            }
            return rootGroup;
        }

        @Override
        public boolean isRootExpanded() {
            return false;
        }

        @NonNull
        @Override
        public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent. Every node type uses the same layout, so viewType is not
            // consulted.
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.download_item, null);
            return new DownloadViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
            // The base class binds its own state before this holder fills in the row.
            super.onBindViewHolder(holder, position);
            TreeAdapterTypes.TreeNode item = getNode(position);
            holder.bindItem(item);
        }

        /**
         * One recyclable row. position is not the adapter position: it counts how many times this
         * holder has been bound.
         */
        public class DownloadViewHolder extends TreeAdapterTypes.TreeItemHolder {
            /**
             * The node last bound here. onActionClick and SwipeCallback read it to find the
             * download behind the row.
             */
            public TreeAdapterTypes.TreeNode boundItem;
            public int position;
            public View groupView;
            public View contentView;
            public MenuButton treeIcon;
            public TextView groupTitle;
            public MenuButton icon;
            public TextView titleView;
            public TextView subtitleView;
            public ProgressBar progressBar;
            public Button actionButton;

            public DownloadViewHolder(@NonNull View rootView) {
                super(rootView);
                position = 0;
                groupView = findView(R.id.download_group);
                contentView = findView(R.id.download_content);
                treeIcon = findView(R.id.download_tree_icon);
                groupTitle = findView(R.id.download_group_title);
                icon = findView(R.id.download_icon);
                titleView = findView(R.id.download_title);
                subtitleView = findView(R.id.download_subtitle);
                progressBar = findView(R.id.download_progress);
                actionButton = findView(R.id.download_btn_op);
                // Both the row and the action button use debounced listeners, so a rapid double
                // tap acts only once.
                rootView.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onItemClick();
                    }
                });
                actionButton.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onActionClick();
                    }
                });
            }

            private void onItemClick() {
                // Uses the current adapter position so that a row moved by inserts or removals
                // still toggles the right node.
                final int position = getAdapterPosition();
                toggleNode(position);
            }
            /**
             * Acts on the bound download. Finished ones open their file, states 1 and 2 are
             * cancelled, and states 0, 3 and 4 are resumed. Other states are only logged. Group
             * headers are ignored.
             */
            private void onActionClick() {
                try {
                    if (!(boundItem instanceof DownloadItem)) {
                        Logger.debug("unsupported item: " + boundItem);
                        return;
                    }
                    Download info = ((DownloadItem) boundItem).download;
                    if (info == null) {
                        Logger.error("bad info");
                        return;
                    }
                    // Finished downloads open the downloaded file.
                    if (info.getStatus() == 10) {
                        openFile(info);
                        return;
                    }
                    final int state = info.getVolatileState();
                    // These cases match the button labels set in bindDownload: the states labelled
                    // op_pause cancel, and those labelled op_resume resume.
                    switch (state) {
                        case 4: {
                            Logger.debug("resume");
                            manager2.resume(info);
                            break;
                        }
                        case 2:
                        case 1: {
                            Logger.debug("pause!");
                            manager2.cancel(info);
                            break;
                        }
                        case 0:
                        case 3: {
                            Logger.debug("resume");
                            manager2.resume(info);
                            break;
                        }
                        default: {
                            Logger.error("bad state: " + info.getVolatileState());
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * Passes the downloaded file to AppUtils.clearFile after checking that its path is
             * non-empty and names an existing regular file. For APK files this runs only once the
             * install permission is granted.
             */
            private void openFile(Download info) {
                Logger.debug("in: " + info);
                if (info == null) {
                    Logger.debug("bad info");
                    return;
                }
                String downloadedPath = info.getDownloadedPath();
                // Double negative: this returns when the path is null or empty.
                if (!StringUtils.isNotEmpty(downloadedPath)) {
                    Logger.error("no downloaded path");
                    return;
                }
                File downloadedFile = new File(downloadedPath);
                if (!downloadedFile.isFile()) {
                    Logger.error("file does NOT exist");
                    return;
                }
                String filename = downloadedFile.getName();

                // The decision is made from the file name alone. The permission callback captures
                // downloadedFile, which is why it is used from the listener.
                if (StringUtils.isApk(filename)) {
                    Logger.debug("apk file, check permissions first");
                    PermissionChecker.getInstance().requestInstallPermission(getContext(), new PermissionChecker.InstallResultListener() {
                        @Override
                        public void onGranted() {
                            Logger.debug("permissions acquired");
                            AppUtils.clearFile(downloadedFile);
                        }

                        @Override
                        public void onDenied() {
                            Logger.error("permissions denied");
                        }
                    });
                } else {
                    Logger.debug("common file, just view it");
                    AppUtils.clearFile(downloadedFile);
                }
            }

            /**
             * Only the header part is made visible. bindItem has already hidden both parts.
             */
            private void bindGroup(ChannelSelectDialog.DownloadGroup group) {
                groupView.setVisibility(View.VISIBLE);
                groupTitle.setText(group.title);
            }

            /**
             * Shows a download row. Every optional view is reset to GONE first because holders are
             * recycled and may still show a previous row's progress bar, subtitle or button.
             */
            private void bindDownload(DownloadItem item) {
                try {
                    Download info = item.download;
                    if (info == null) {
                        Logger.error("bad info");
                        return;
                    }
                    contentView.setVisibility(View.VISIBLE);
                    subtitleView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);

                    // Finished downloads show the downloaded file.
                    if (info.getStatus() == 10) {
                        updateDownloadState(info);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        // Selected state is set on the action button for every non-finished row.
                        actionButton.setSelected(true);
                        switch (info.getVolatileState()) {
                            case 0: {
                                icon.setIcon(R.drawable.ic_stop);
                                actionButton.setText(R.string.op_resume);
                                break;
                            }
                            case 2: {
                                icon.setIcon(R.drawable.ic_waiting);
                                actionButton.setText(R.string.op_pause);
                                break;
                            }
                            // Only this state shows the progress bar, filled from getProgress.
                            case 1: {
                                icon.setIcon(R.drawable.ic_downloading);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(info.getProgress());
                                actionButton.setText(R.string.op_pause);
                                break;
                            }
                            case 3: {
                                icon.setIcon(R.drawable.ic_pause);
                                actionButton.setText(R.string.op_resume);
                                break;
                            }
                            case 4: {
                                icon.setIcon(R.drawable.ic_cancel);
                                actionButton.setText(R.string.op_resume);
                                break;
                            }
                            // Unknown states hide the action button again, matching onActionClick,
                            // which only logs them.
                            default: {
                                icon.setIcon(R.drawable.ic_question);
                                actionButton.setVisibility(View.GONE);
                                break;
                            }
                        }
                        // Size and time are shown unless the download is running.
                        if (info.getVolatileState() != 1) {
                            String subtitle = "";
                            long size = info.getSize();
                            // A size of 0 or less skips the downloaded/total part. The downloaded
                            // amount is the current size of the temp file, or zero when no temp
                            // path is set.
                            if (size > 0) {
                                String filePath = info.getTempPath();
                                String sizeDown;
                                if (StringUtils.isNotEmpty(filePath)) {
                                    sizeDown = StringUtils.formatFileSize(new File(filePath));
                                } else {
                                    sizeDown = StringUtils.formatSize(0);
                                }
                                subtitle += sizeDown + "/";
                                subtitle += StringUtils.formatSize(size);
                            }
                            subtitle += StringUtils.formatTime(info.getUpdatedAt());
                            subtitleView.setText(subtitle);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Set in every branch, finished or not, unless the download is null.
                    titleView.setText(info.getFilename());
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * Entry point from onBindViewHolder. Incrementing position before anything else
             * invalidates any IconLoader still working for the previous item bound here.
             */
            private void bindItem(TreeAdapterTypes.TreeNode item) {
                try {
                    if (item == null) {
                        Logger.error("bad item");
                        return;
                    }
                    ++position;
                    boundItem = item;
                    // Hides both parts so exactly one is shown afterwards. A node that is neither
                    // a group nor a DownloadItem leaves the row blank.
                    contentView.setVisibility(View.GONE);
                    groupView.setVisibility(View.GONE);
                    if (item instanceof ChannelSelectDialog.DownloadGroup) {
                        bindGroup((ChannelSelectDialog.DownloadGroup) item);
                    } else if (item instanceof DownloadItem) {
                        bindDownload((DownloadItem) item);
                    } else {
                        Logger.error("bad item: " + item);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * Lays out a finished row. A missing path or file shows the cancel icon with
             * op_download. An APK gets the Android icon and op_install while its real icon loads.
             * Any other file gets the disk icon and op_open.
             */
            private void updateDownloadState(Download info) {
                try {
                    String subtitle = "";
                    subtitleView.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);

                    // The tint stays on for the generic drawables. applyIcon switches it off when
                    // a real app icon replaces them.
                    icon.setColorFilterEnabled(true);
                    String downloadedPath = info.getDownloadedPath();
                    if (!StringUtils.isNotEmpty(downloadedPath)) {
                        Logger.error("no downloaded path");
                        icon.setIcon(R.drawable.ic_cancel);
                        actionButton.setText(R.string.op_download);
                    } else {
                        File downloadedFile = new File(downloadedPath);
                        if (downloadedFile.isFile()) {
                            subtitle += StringUtils.formatFileSize(downloadedFile);
                            String filename = downloadedFile.getName();
                            String[] unit = StringUtils.splitFileName(filename);
                            // Assumes splitFileName returns the extension, including its dot, at
                            // index 1, since it is compared with ".apk". Lowercasing makes ".APK"
                            // match too.
                            String suffix = unit[1].toLowerCase();
                            Logger.debug("suffix: " + suffix);
                            if (suffix.equals(".apk")) {
                                // The loader captures the bind count now. If this holder is
                                // rebound before the icon arrives, applyIcon discards it.
                                session.post(new IconLoader(position, downloadedFile));
                                actionButton.setText(R.string.op_install);
                                icon.setIcon(R.drawable.ic_android);
                            } else {
                                icon.setIcon(R.drawable.ic_disk);
                                actionButton.setText(R.string.op_open);
                            }
                        } else {
                            Logger.error("file missing: " + downloadedFile.getAbsolutePath());
                            icon.setIcon(R.drawable.ic_cancel);
                            actionButton.setText(R.string.op_download);
                        }
                    }
                    // The four-space gap is added only when a size was written, so a row with a
                    // missing file shows just the time.
                    if (subtitle.length() > 0) {
                        subtitle += "    ";
                    }
                    subtitle += StringUtils.formatTime(info.getUpdatedAt());
                    subtitleView.setText(subtitle);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            @Override
            public void setExpandState(boolean expanded, boolean isGroup) {
                if (expanded) {
                    // Groups get the drop icon and leaf rows the next icon, and only when expanded
                    // is true.
                    treeIcon.setIcon(isGroup ? R.drawable.ic_tree_drop : R.drawable.ic_tree_next);
                }
            }

            @Override
            public void setIndentLevel(int indentLevel) {

            }

            /**
             * Runs on the session thread to read an APK's icon without blocking the UI, then hands
             * the result to the main thread.
             */
            public class IconLoader implements Runnable {
                public int position;
                public File file;

                public IconLoader(int position, File file) {
                    this.position = position;
                    this.file = file;
                }

                @Override
                public void run() {
                    try {
                        Drawable drawable = null;
                        // The absolute path is the cache key, so two files at the same path share
                        // one cached icon.
                        String key = file.getAbsolutePath();
                        Bitmap bitmap = FaviconCache.getInstance().loadIcon(key);
                        if (bitmap != null) {
                            Logger.debug("got cached bitmap: " + key);
                            drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                        } else {
                            PackageManager manager = getContext().getPackageManager();
                            // Parses the archive file itself. A null result, for example for a
                            // damaged or non-APK file, leaves drawable null and nothing is
                            // applied.
                            PackageInfo packageInfo = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (packageInfo == null) {
                                Logger.error("get package archive info failed: " + file.getAbsolutePath());
                            } else {
                                // Pointing both source directories at the archive lets loadIcon
                                // read the icon from the uninstalled APK rather than from an
                                // installed package.
                                packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                                packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                                drawable = packageInfo.applicationInfo.loadIcon(manager);
                                // Only BitmapDrawable icons can be cached as bitmaps. Other
                                // drawable types are shown but fetched again next time.
                                if (drawable instanceof BitmapDrawable) {
                                    Logger.debug("saving bitmap drawable");
                                    FaviconCache.getInstance().saveIcon(key, ((BitmapDrawable) drawable).getBitmap());
                                }
                            }
                        }
                        if (drawable == null) {
                            Logger.debug("get drawable failed");
                            return;
                        }
                        final Drawable loaded = drawable;
                        // Views may only be touched on the main thread, so applying the icon is
                        // posted to the main Looper instead of done here.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                applyIcon(loaded);
                            }
                        });
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }

                // Skips the icon if the holder has been bound to another item since.
                private void applyIcon(Drawable drawable) {
                    // Compares the bind count captured at post time with the holder's current one.
                    // For example, loader 5 arriving after the holder reached bind 6 is dropped,
                    // so a recycled row never shows another file's icon.
                    if (position != DownloadViewHolder.this.position) {
                        Logger.debug(String.format("sn mismatch: %s/%s", position, DownloadViewHolder.this.position));
                        return;
                    }
                    icon.setIcon(drawable);
                    icon.setColorFilterEnabled(false);
                }
            }

            private <T extends View> T findView(int resId) {
                return itemView.findViewById(resId);
            }
        }
    }

    public class DownloadItem extends TreeAdapterTypes.TreeNode {
        public Download download;

        public DownloadItem(Download download) {
            this.download = download;
        }

        @Override
        public void expand() {

        }

        @Override
        public boolean isExpandable() {
            return false;
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public TreeAdapterTypes.TreeNode getChild(int index) {
            return null;
        }
    }

    /**
     * Forwards only intents whose action equals the broadcast_download_event string, rebuilding a
     * Download from the intent extras.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        public DownloadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("in: " + intent);
            String action = getStringById(R.string.broadcast_download_event);
            if (action.equals(intent.getAction())) {
                onDownloadEvent(new Download(intent.getExtras()));
            }
        }
    }

    /**
     * Turns a Download into its tree node, returning null for a null download, an id of 0 or less,
     * or any exception. A known id gets its existing node back with the new data, so the same node
     * stays bound across refreshes.
     */
    private DownloadItem toDownloadItem(Download download) {
        try {
            if (download == null) {
                Logger.error("bad info");
                return null;
            }
            long id = download.getId();
            if (id <= 0) {
                Logger.error("bad id: " + download);
                return null;
            }
            DownloadItem result = downloadItems.get(id);
            if (result == null) {
                result = new DownloadItem(download);
                downloadItems.put(id, result);
            } else {
                result.download = download;
            }
            return result;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * manager2 is set before setupViews because the groups query it as soon as the adapter builds
     * its root.
     */
    public ChannelSelectDialog(Host host, @NonNull IDownloader manager2, TabOptions options) {
        super(host, options);
        this.manager2 = manager2;
        setupViews();
    }

    private String getStringById(int resId) {
        return getContext().getString(resId);
    }

    private <T extends View> T findView(int resId) {
        return view.findViewById(resId);
    }

    /**
     * Synchronous form of the APK icon lookup: cache first, then the archive. It falls back to the
     * tinted Android icon when the archive cannot be read or an exception occurs. A null button
     * returns immediately.
     */
    private void loadApkIcon(MenuButton button, File file) {
        if (button == null) {
            return;
        }
        try {
            String key = file.getAbsolutePath();
            Bitmap bitmap = FaviconCache.getInstance().loadIcon(key);
            if (bitmap != null) {
                Logger.debug("got cached bitmap: " + key);
                button.setIcon(new BitmapDrawable(getContext().getResources(), bitmap));
                button.setColorFilterEnabled(false);
                return;
            }
            PackageManager manager = getContext().getPackageManager();
            PackageInfo packageInfo = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                Drawable drawable = packageInfo.applicationInfo.loadIcon(manager);
                if (drawable instanceof BitmapDrawable) {
                    Logger.debug("saving bitmap drawable");
                    FaviconCache.getInstance().saveIcon(key, ((BitmapDrawable) drawable).getBitmap());
                }
                button.setIcon(drawable);
                button.setColorFilterEnabled(false);
                return;
            }
            Logger.error("get package archive info failed: " + file.getAbsolutePath());
        } catch (Throwable e) {
            Logger.error(e);
        }
        button.setIcon(R.drawable.ic_android);
        button.setColorFilterEnabled(true);
    }

    /**
     * Rebuilds every group. The first visible position is captured before the data changes and
     * restored afterwards so the list does not jump to the top.
     */
    private void refreshDownloads() {
        int position = layoutManager.findFirstVisibleItemPosition();
        // A missing root is built fresh, and its group constructors load their data. Otherwise the
        // existing groups reload in place.
        if (rootGroup == null) {
            rootGroup = new RootGroup();
        } else {
            rootGroup.refreshGroups();
        }
        adapter.refresh();
        // Only a position above 0 is restored. A value of 0 is already the top, and a negative
        // value such as RecyclerView.NO_POSITION for an empty list is skipped.
        if (position > 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Lighter refresh for non-finished events: only the active-download group reloads, and the
     * scroll position is preserved the same way as in refreshDownloads.
     */
    private void reloadFirstGroup() {
        if (rootGroup == null) {
            return;
        }
        int position = layoutManager.findFirstVisibleItemPosition();
        rootGroup.refreshFirstGroup();
        adapter.refresh();
        if (position > 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Called when a scroll settles. It pages in more rows only when the last item is visible and
     * some group is expanded. Only FinishedGroup actually adds rows.
     */
    private void loadMoreIfAtBottom() {
        Logger.debug("in");
        if (!adapter.isLastItemVisible(layoutManager)) {
            Logger.debug("NOT reached bottom");
            return;
        }
        Logger.debug("reached bottom!!");
        ChannelSelectDialog.DownloadGroup group = rootGroup.findExpandedGroup();
        if (group == null) {
            Logger.debug("last expanded group NOT found");
            return;
        }
        Logger.debug("load more...");
        group.loadMore();
    }

    /**
     * Starts listening for download events while attached and clears the download notice node.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        Logger.debug("in");
        registerReceiver3();
        NoticeManager.getInstance().clearNode("/more/download");
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivated() {

    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void reload() {

    }

    /**
     * Back always closes this tab, as canGoBack always returns true.
     */
    @Override
    public void goBack() {
        close();
    }

    @Override
    public void goForward() {
    }

    @Override
    public void goHome() {

    }

    @Override
    public void loadUrl2(String arg0) {

    }

    /**
     * Order matters: the worker thread starts before any holder can post an IconLoader, and the
     * layout manager and adapter exist before the scroll listener can call loadMoreIfAtBottom.
     */
    private void setupViews() {
        session.start();
        view = LayoutInflater.from(getContext()).inflate(R.layout.downloads, null);
        recyclerView = findView(R.id.downloads_list);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Adds swipe-to-delete, whose rules are in SwipeCallback.
        ItemTouchHelper recycleTouchHelper = new ItemTouchHelper(new SwipeCallback());
        recycleTouchHelper.attachToRecyclerView(recyclerView);
        UiUtils.addDivider(getContext(), recyclerView, RecyclerView.VERTICAL);
        adapter = new DownloadAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new UiUtils.RecyclerScrollListener() {
            @Override
            public void onScrollSettled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                Logger.debug(String.format("in: %s, %s", dx, dy));
                // Upward scrolls (negative dy) never trigger loading. Only settling after a
                // downward or no scroll checks the bottom.
                if (dy < 0) {
                    return;
                }
                loadMoreIfAtBottom();
            }
        });
    }

    /**
     * Swipe-to-delete for download rows. Dragging is disabled, and group headers or rows in states
     * 1 and 2 cannot be swiped.
     */
    public class SwipeCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        /**
         * Returns the download behind a row, or null for foreign holders, group headers or any
         * error.
         */
        private Download getDownload(@NonNull RecyclerView.ViewHolder viewHolder) {
            try {
                if (!(viewHolder instanceof DownloadAdapter.DownloadViewHolder)) {
                    Logger.error("bad holder");
                    return null;
                }
                TreeAdapterTypes.TreeNode item = ((DownloadAdapter.DownloadViewHolder) viewHolder).boundItem;
                if (!(item instanceof DownloadItem)) {
                    return null;
                }
                return ((DownloadItem) item).download;
            } catch (Throwable e) {
                Logger.error(e);
                return null;
            }
        }

        private boolean isDeletable(RecyclerView.ViewHolder viewHolder) {
            Download download = getDownload(viewHolder);
            if (download == null) {
                return false;
            }
            int state = download.getVolatileState();
            // States 1 and 2 are the ones labelled op_pause in bindDownload. Every other state,
            // including unknown ones, is deletable.
            return (state != 1 && state != 2);
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The swipe flag 4 is ItemTouchHelper.LEFT, so only left swipes are allowed.
            // Non-deletable rows get no swipe flags at all.
            return makeMovementFlags(0, (isDeletable(viewHolder) ? 4 : 0));
        }

        @Override
        public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, int direction) {
            final Download download = getDownload(viewHolder);
            if (download == null) {
                // Redrawing the row moves it back into place after a swipe that will not delete
                // anything.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                return;
            }
            WarningDialog dialog = new WarningDialog(getContext());
            dialog.setMessage(R.string.warning_delete_record);
            // Cancelling the warning also redraws the row so it slides back instead of staying
            // swiped away.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                }
            });
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    try {
                        // A failing delete is only logged. The row is still removed locally below.
                        manager2.delete(download);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                    // The node is removed from every group's backing list before the adapter row
                    // is removed, so the tree and the displayed positions stay in step.
                    for (DownloadGroup group : rootGroup.groups) {
                        group.items.remove(((DownloadAdapter.DownloadViewHolder) viewHolder).boundItem);
                    }
                    adapter.removeAt(viewHolder.getAdapterPosition(), true);
                    return true;
                }
            });
            dialog.show();
        }
    }

    /**
     * Handles one broadcast. Event 10 reloads both groups, because a download may have moved into
     * the finished group. Any other event reloads only the active group. The notice is cleared
     * only while this tab is current.
     */
    private void onDownloadEvent(Download info) {
        try {
            if (isCurrent()) {
                NoticeManager.getInstance().clearNode("/more/download");
            }
            if (info == null) {
                Logger.error("bad info");
                return;
            }
            Logger.debug("in: " + info);
            final int event = info.getVolatileEvent();
            if (event == 10) {
                refreshDownloads();
            } else {
                reloadFirstGroup();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Idempotent: a second call while registered does nothing, so repeated attaches do not
     * register twice.
     */
    private void registerReceiver3() {
        if (receiver != null) {
            return;
        }
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getStringById(R.string.broadcast_download_event));
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * The field is cleared before unregistering, so the receiver is released at most once even if
     * this is called again.
     */
    private void unregisterReceiver3() {
        final BroadcastReceiver receiver2 = receiver;
        receiver = null;
        if (receiver2 != null) {
            getContext().unregisterReceiver(receiver2);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Stops event delivery and ends the icon thread. Any IconLoader still queued on it may not
        // run.
        unregisterReceiver3();
        session.quit();
    }

    @Override
    public void onDeactivated() {

    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public List<ToolButton> getToolButtons() {
        return null;
    }

    @Override
    public View getView() {
        return view;
    }
}
