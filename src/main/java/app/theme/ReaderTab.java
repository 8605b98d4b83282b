/*
 * Hosts the reading feature inside one browser-style tab by running a stack of screens in a
 * FrameLayout through a FragmentManager. When the view is attached, the tab opens the reading home
 * screen if the stack is empty. If a book was handed over with setBook, it then opens the reader
 * on top. getRecord saves which screen is on top, together with its channel or book id, and
 * restoreFrom reopens that screen from the record. Back presses, pause and resume are passed on to
 * the fragment stack, and the tab closes itself once that stack becomes empty.
 */
package app.theme;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import app.tabs.Tab;
import app.tabs.TabRecord;
import app.model.BookInfo;
import app.model.ReaderEngine;
import app.reader.page.ReaderActivity;
import app.util.Logger;
import app.util.StringUtils;
import app.fragment.BaseFragment;
import app.fragment.FragmentManager;
import app.fragment.TypedMap;

import com.news.quwen.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.List;

public class ReaderTab extends Tab {


    // fragment types stored in a tab record
    public static final int TAB_HOME = 1;
    public static final int TAB_BOOK = 2;
    public static final int TAB_INFO = 3;

    /**
     * The root view returned by getView and the container into which tabPager places each screen.
     */
    private FrameLayout frameLayout;
    /**
     * The back stack of screens inside this tab; every open, back, pause and resume in this class
     * goes through it.
     */
    private FragmentManager tabPager;
    /**
     * A book waiting to be opened in the reader. setBook stores it, and onViewAttached opens it
     * once and then clears it.
     */
    private BookInfo book;

    public ReaderTab(Host host, TabOptions options) {
        super(host, options);
        initTabs();
    }

    private void initTabs() {
        try {
            Context context = getContext();
            frameLayout = new FrameLayout(context);
            // ReaderHostCallbacks gives every screen this tab under "tab" and closes the tab when
            // the stack empties.
            tabPager = new FragmentManager(context, frameLayout, new ReaderHostCallbacks());
            // The listener is static on ReadingHomeFragment, so the most recently constructed
            // ReaderTab receives its clicks. The click type is ignored, and the result is opened
            // as a URL in a foreground, reusable tab.
            ReadingHomeFragment.setClickListener((type, result) -> {
                TabOptions options = new TabOptions().setForeground(true).setReuse(true);
                openUrl(result, options);
            });
            ReaderActivity.setClickHandler((type, result) -> {
                TabOptions options = new TabOptions().setForeground(true).setReuse(true);
                openUrl(result, options);
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void openFragment(Class<? extends TabScreen> clazz, TypedMap args, int requestCode) {
        tabPager.startFragment(clazz, args, requestCode);
    }

    /**
     * Resolves the book id stored under "book" through BookManager. It returns null, logging the
     * cause, for a null record, a blank id, an unknown id or any exception.
     */
    private BookInfo bookFromRecord(TabRecord record) {
        if (null == record) {
            return null;
        }
        BookInfo result = null;
        try {
            String id = record.getString("book", null);
            if (StringUtils.hasText(id)) {
                BookManager manager = BookManager.getInstance();
                BookInfo book = manager.findBookById(id);
                if (null != book) {
                    result = book;
                } else {
                    Logger.error("book NOT found: " + id);
                }
            } else {
                Logger.error("bad id");
            }

        } catch (Throwable e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    public void loadUrl2(String url) {

    }

    @Override
    public boolean canGoBack() {
        // Always true because goBack only pops the fragment stack. Popping the last screen closes
        // the tab through onFragmentChanged.
        return true;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public List<ToolButton> getToolButtons() {
        // The button order here is the order the host receives. If one button throws, the buttons
        // added before it are still returned.
        List<ToolButton> buttons = new ArrayList<>();
        try {
            buttons.add(createBookButton());
            buttons.add(createHomeButton());
            buttons.add(getHostButton());
            buttons.add(createMoreButton());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return buttons;
    }

    @Override
    public void reload() {

    }

    @Override
    public void goBack() {
        tabPager.onBackPressed();
    }

    @Override
    public void goForward() {

    }

    @Override
    public void goHome() {
        // Does not navigate inside the stack; it only applies foreground and reuse options to this
        // tab.
        setOptions(new TabOptions().setForeground(true).setReuse(true));
    }

    public void setBook(BookInfo book) {
        this.book = book;
    }

    /**
     * Pushes the reader with the BookInfo under "book". openReaderEngine uses the same key with a
     * ReaderEngine, which is why getRecord accepts either type there.
     */
    public void openReader(BookInfo book, int requestCode) {
        try {
            TypedMap arguments = new TypedMap();
            arguments.put("book", book);
            openFragment(ReaderActivity.class, arguments, requestCode);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void openInfo(BookInfo book) {
        try {
            TypedMap arguments = new TypedMap();
            arguments.put("book", book);
            openFragment(BookInfoPage.class, arguments, 0);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void openReaderEngine(ReaderEngine engine, int requestCode) {
        try {
            TypedMap arguments = new TypedMap();
            arguments.put("book", engine);
            openFragment(ReaderActivity.class, arguments, requestCode);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Record keys shared by getRecord and restoreFrom, next to the "book" key that holds a book
     * id.
     */
    private static final String KEY_FRAGMENT = "fragment";
    private static final String KEY_CHANNEL = "channel";

    @Override
    public TabRecord getRecord() {
        try {
            TabRecord record = new TabRecord(3);
            BaseFragment fragment = tabPager.getCurrentFragment();
            if (fragment instanceof ReadingHomeFragment) {
                int curChannel = ((ReadingHomeFragment) fragment).getCurrentIndex();
                record.put(KEY_FRAGMENT, TAB_HOME);
                record.put(KEY_CHANNEL, curChannel);
            } else if (fragment instanceof BookInfoPage) {
                BookInfo book = fragment.getArguments().getTyped("book", BookInfo.class);
                if (null == book) {
                    Logger.error("no book info");
                    return null;
                }
                record.put(KEY_FRAGMENT, TAB_BOOK);
                record.put("book", book.getId());
            } else if (fragment instanceof ReaderActivity) {
                Object obj = fragment.getArguments().get("book");
                BookInfo book = null;
                if (obj instanceof BookInfo) {
                    book = (BookInfo) obj;
                } else if (obj instanceof ReaderEngine) {
                    // The reader may have been opened with an engine, so the book is taken from it
                    // to keep a single id-based record format.
                    book = ((ReaderEngine) obj).getBook();
                }
                if (null == book) {
                    Logger.error("no book info");
                    return null;
                }
                record.put(KEY_FRAGMENT, TAB_INFO);
                record.put("book", book.getId());
            } else {
                Logger.error("unsupported fragment: " + fragment);
                return null;
            }


            return record;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    @Override
    public boolean restoreFrom(TabRecord record) {
        boolean result = true;
        try {
            if (null == record) {
                Logger.error("bad record");
                result = false;
            } else if (!BookManager.getInstance().isEnabled()) {
                Logger.error("reading disabled");
                result = false;
            } else {
                int fragType = record.getInt(KEY_FRAGMENT, 0);
                switch (fragType) {
                    case TAB_HOME: {
                        // A missing channel stays -1 and is passed on as is; ReadingHomeFragment
                        // replaces any value outside 0..1 with 1.
                        int channel = record.getInt(KEY_CHANNEL, -1);
                        TypedMap args = new TypedMap();
                        args.put(KEY_CHANNEL, channel);
                        Logger.info("starting home with channel: " + channel);
                        openFragment(ReadingHomeFragment.class, args, 0);
                        break;
                    }
                    case TAB_BOOK: {
                        BookInfo book = bookFromRecord(record);
                        if (null != book) {
                            Logger.info("open book info: " + book.getTitle());
                            openInfo(book);
                        } else {
                            result = false;
                            Logger.error("can NOT get book");
                        }
                        break;
                    }
                    case TAB_INFO: {
                        BookInfo book = bookFromRecord(record);
                        if (null != book) {
                            Logger.info("open book reader: " + book.getTitle());
                            openReader(book, 0);
                        } else {
                            result = false;
                            Logger.error("can NOT get book");
                        }
                        break;
                    }
                    default: {
                        Logger.error("unknown fragment: " + fragType);
                        result = false;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
            result = false;
        }
        return result;
    }

    /**
     * The bridge from the fragment stack back to this tab, giving screens their arguments and
     * window and reacting to stack changes.
     */
    private class ReaderHostCallbacks implements FragmentManager.Host {

        @Override
        public TypedMap getArguments() {
            // A new map is built on each call, so every screen receives the owning tab under
            // "tab".
            TypedMap typedMap = new TypedMap();
            typedMap.put("tab", ReaderTab.this);
            return typedMap;
        }

        @Override
        public Window getWindow() {
            return ReaderTab.this.getWindow();
        }

        @Override
        public void onFragmentChanged(BaseFragment before, BaseFragment current) {
            // When the stack becomes empty, the tab is closed.
            if (null == current) {
                ReaderTab.this.close();
            }
        }
    }


    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onStop() {
        // On stop, the tab re-applies the same foreground and reuse options that goHome sets.
        TabOptions options = new TabOptions().setForeground(true).setReuse(true);
        applyOptions(options);
    }

    @Override
    public void onViewAttached() {
        try {
            super.onViewAttached();
            // Home is pushed only into an empty stack, so reattaching keeps whatever screens were
            // already open.
            if (null == tabPager.getCurrentFragment()) {
                tabPager.startFragment(ReadingHomeFragment.class, null, 0);
            }
            // A book handed over by setBook opens in the reader above the home screen.
            if (null != book) {
                openReader(book, 0);
                // Cleared so that a later attach does not open the same book again.
                book = null;
            }

            refreshAsync();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public void onDetached() {
        Logger.info("in");
        // Empties the stack, so the next onViewAttached starts again from the home screen.
        tabPager.clearStack();
    }

    @Override
    public void onPause() {
        tabPager.pause();
    }

    @Override
    public void onResume() {
        // Resumes only the current tab. onActivated resumes only while the manager is resumed,
        // whereas pausing always happens.
        if (isCurrent()) {
            tabPager.resume();
        }
    }

    @Override
    public void onActivated() {
        if (isManagerResumed()) {
            tabPager.resume();
        }
    }

    @Override
    public void onDeactivated() {
        tabPager.pause();
    }
}
