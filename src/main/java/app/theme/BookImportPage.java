/*
 * Book-import screen: two file sources, a scan page and a directory browser, are shown as pages of
 * a ViewPager with a matching row of index tabs above them. The files selected on the visible page
 * can be imported onto the shelf through BookManager. The list importSources, the pager positions
 * and the children of indexBar share one index, so a source and its tab must always be added
 * together. Page changes and selection changes both lead to updateButtons, which rewrites the
 * select-all and import buttons from the visible page, and ImportFilter decides which files either
 * source lists.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.DebouncedViewClickListener;
import app.util.AppUtils;
import app.util.BrowserPage;
import app.util.FileBrowser;
import app.util.Logger;
import app.util.ScanPage;

import com.news.quwen.R;
import com.news.quwen.views.IndexView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookImportPage extends TabScreen {
    public LinearLayout indexBar;
    public TextView selectButton;
    public TextView importButton;
    public ViewPager pager;

    /**
     * Ordered sources, where position i is pager page i and index-bar child i.
     */
    public List<BrowserPage> importSources = new ArrayList<>();
    public ImportPagerAdapter pagerAdapter;
    public ImportPageListener pageListener;

    public BookImportPage() {
    }

    public static void refreshButtons(BookImportPage instance) {
        instance.updateButtons();
    }

    /**
     * Appends a source and its tab in one step so that list position and tab position stay equal;
     * indexBar must already be assigned.
     */
    private void addSource(BrowserPage filter, String label) {
        importSources.add(filter);
        addIndexTab(label);
    }

    private void addIndexTab(String label) {
        IndexView indexTab = new IndexView(getContext());
        indexTab.setText(label);
        RelativeLayout indexContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        indexContainer.addView(indexTab, p);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.weight = 1;
        indexBar.addView(indexContainer, containerParams);

        indexContainer.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    // The listener is set on the container, which is a direct child of indexBar,
                    // so indexOfChild gives its tab position; for example, the second tab yields 1
                    // and shows pager page 1.
                    int index = getIndexBar(BookImportPage.this).indexOfChild(v);
                    // A view that is not found gives -1, and a tab beyond the source count would
                    // run past importSources; both cases are logged and ignored.
                    if (index < 0 || index >= getSources(BookImportPage.this).size()) {
                        Logger.error("bad position: " + index);
                        return;
                    }
                    getPager(BookImportPage.this).setCurrentItem(index);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Reads the source at the pager's current position, so it fails if that position has no
     * matching entry in importSources.
     */
    private BrowserPage getCurrentSourceItem() {
        return importSources.get(pager.getCurrentItem());
    }

    /**
     * Imports every selected file of the visible page and then calls pruneMissing on that page; a
     * failure midway through the loop is logged and stops the remaining imports.
     */
    private void importFiles() {
        try {
            List<File> files = getCurrentSourceItem().getSelectedFiles();
            for (File file : files) {
                BookManager.getInstance().importFile(file);
            }
            getCurrentSourceItem().pruneMissing();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Toggles between selecting all and clearing all on the visible page, doing nothing when it
     * lists no files, then refreshes the buttons to show the new state.
     */
    private void toggleSelection() {
        BrowserPage fileItem = getCurrentSourceItem();
        if (fileItem.hasFiles() == false) return;

        if (fileItem.isAllSelected()) {
            fileItem.clearSelection();
        } else {
            fileItem.selectAll();
        }
        updateButtons();
    }

    private void updateButtons() {
        Logger.info("in");
        BrowserPage fileItem = getCurrentSourceItem();
        // Hides the selection toggle when the page has no files; otherwise labels it with the
        // action a click would take, which is unselect when everything is selected and select
        // otherwise.
        if (fileItem.hasFiles()==false) {
            selectButton.setVisibility(View.INVISIBLE);
        } else {
            selectButton.setText(fileItem.isAllSelected() ? R.string.action_unselect_all : R.string.action_select_all);
            selectButton.setVisibility(View.VISIBLE);
        }

        // A count of zero or below disables import; a count of 3 keeps it enabled and shows the
        // import label followed by "(3)".
        int count = fileItem.getCount();
        if (count <= 0) {
            importButton.setText(R.string.action_import_to_shelf);
            importButton.setEnabled(false);
        } else {
            importButton.setEnabled(true);
            importButton.setText(getContext().getString(R.string.action_import_to_shelf) + String.format("(%s)", count));
        }
    }

    private void highlightCurrentIndex() {
        // Marks only the tab whose position equals the pager's current item as selected.
        for (int i = 0; i < indexBar.getChildCount(); ++i) {
            indexBar.getChildAt(i).setSelected(i == pager.getCurrentItem());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before setupViews, which looks up its views by id.
        setContentLayout(R.layout.book_import);
        setupViews();
    }

    private void setupViews() {
        pager = (ViewPager) findViewById(R.id.chooser_pager);
        pageListener = new ImportPageListener();
        pager.addOnPageChangeListener(pageListener);

        pagerAdapter = new ImportPagerAdapter();
        pager.setAdapter(pagerAdapter);
        indexBar = (LinearLayout) findViewById(R.id.index_container);

        // One ImportFilter instance serves both sources as their PageListener: it filters their
        // entries and handles their page-change reports.
        BrowserPage.PageListener pageListener = new ImportFilter();
        addSource(new ScanPage(getContext(), pageListener), getContext().getString(R.string.action_import_book_scan));
        addSource(new FileBrowser(getContext(), pageListener), getContext().getString(R.string.action_import_book_dir));

        // Tells the adapter that the two sources now exist, so the pager creates their pages.
        pagerAdapter.notifyDataSetChanged();
        // Bring the first page's index and buttons up to date once the pager is laid out
        pager.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays this call until after setupViews returns, by which time
                // importButton and selectButton below have been assigned. A direct call here would
                // reach updateButtons while both are still null.
                getPageListener(BookImportPage.this).onPageSelected(0);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                pop();
            }
        });

        importButton = (TextView) findViewById(R.id.import_button);
        importButton.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onImportClicked(BookImportPage.this);
            }
        });
        selectButton = (TextView) findViewById(R.id.selection_button);
        selectButton.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onSelectionClicked(BookImportPage.this);
            }
        });
    }

    /**
     * Static accessors and delegates through which the listeners and the adapter below reach this
     * screen's state and private methods.
     */
    public static BrowserPage getCurrentSource(BookImportPage instance) {
        return instance.getCurrentSourceItem();
    }

    public static LinearLayout getIndexBar(BookImportPage instance) {
        return instance.indexBar;
    }

    public static List getSources(BookImportPage instance) {
        return instance.importSources;
    }

    public static ViewPager getPager(BookImportPage instance) {
        return instance.pager;
    }

    public static ImportPageListener getPageListener(BookImportPage instance) {
        return instance.pageListener;
    }

    public static void onImportClicked(BookImportPage instance) {
        instance.importFiles();
    }

    public static void onSelectionClicked(BookImportPage instance) {
        instance.toggleSelection();
    }

    public static void syncIndex(BookImportPage instance) {
        instance.highlightCurrentIndex();
    }

    /**
     * The page keys are the BrowserPage objects themselves. instantiateItem attaches the page's
     * view and returns the page, isViewFromObject matches by view identity, and destroyItem
     * detaches that same view.
     */
    public class ImportPagerAdapter extends PagerAdapter {
        public ImportPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return getSources(BookImportPage.this).size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BrowserPage page = importSources.get(position);
            container.addView(page.getView());

            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                BrowserPage page = (BrowserPage) object;
                container.removeView(page.getView());
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object instanceof BrowserPage && ((BrowserPage) object).getView() == view;
        }
    }

    public class ImportPageListener implements ViewPager.OnPageChangeListener {
        public ImportPageListener() {
            super();
        }

        @Override
        public void onPageSelected(int position) {
            // On each page selection this updates the tab highlight, then the buttons, then prunes
            // missing entries from the newly shown source; an error is logged and skips any steps
            // after it.
            try {
                syncIndex(BookImportPage.this);
                refreshButtons(BookImportPage.this);
                getCurrentSource(BookImportPage.this).pruneMissing();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    }

    public class ImportFilter implements BrowserPage.PageListener {
        public ImportFilter() {
            super();
        }

        // Accepts non-empty directories and .txt files that are not hidden and not yet imported
        @Override
        public boolean acceptFile(File file) {
            if (file.exists() == false) return false;

            if (AppUtils.isHiddenFile(file)) return false;
            // A directory is accepted only if listing it succeeds and yields at least one entry,
            // since list() returns null when the directory cannot be read.
            if (file.isDirectory()) {
                String[] files = file.list();
                return files != null && files.length > 0;
            } else {
                String ext=AppUtils.getFileExtension(file);
                // The comparison includes the dot and ignores case.
                if(ext.equalsIgnoreCase(".txt")==false) return false;
                return BookManager.getInstance().isBookFileOnShelf(file)==false;
            }
        }

        @Override
        public void onPageChanged(BrowserPage page) {
            // Any change a source reports refreshes the buttons for the visible page.
            refreshButtons(BookImportPage.this);
        }
    }
}
