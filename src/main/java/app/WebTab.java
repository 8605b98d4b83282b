/*
 * Hosts one browser tab built on a WebView. It routes search-box text to a page load or a web
 * search, shows progress and the bookmark star in the toolbar, and builds long-press menus for
 * links and images. Page events from ViewClient and ChromeClient drive history saving, title and
 * thumbnail refresh, request blocking and the warning indicator. The lifecycle overrides pause and
 * resume WebView timers, which are shared across the process, so tab activation and manager state
 * must be checked together. The constructor must run initWebView first, because every other method
 * reads the views it inflates.
 */
package app;

import androidx.annotation.Nullable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.ads.hosts.AdHostList;
import app.bookmarks.BookmarkDatabase;
import app.bookmarks.BookmarkNode;
import app.download.DownloadHelper;
import app.favicon.FaviconCache;
import app.history.HistoryDatabase;
import app.net.suggest.Searcher;
import app.net.suggest.SearcherManager;
import app.prefs.AppSettings;
import app.tabs.Tab;
import app.tabs.TabRecord;
import app.ui.popup.PopupMenu;
import app.util.AppUtils;
import app.util.StringUtils;
import app.util.TouchPoint;
import app.util.UiUtils;
import app.util.WebHelper;

import com.news.quwen.LocalWebView;
import com.news.quwen.MenuButton;
import com.news.quwen.R;
import com.news.quwen.download.Download;
import com.news.quwen.views.SearchBoxView;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static app.util.AppUtils.closeQuietly;
import static app.util.AppUtils.copyStream;
import static app.util.Logger.error;
import static app.util.Logger.info;
import static app.util.Logger.warn;
import static app.util.StringUtils.isNotEmpty;
import static app.util.StringUtils.looksLikeUrl;
import static app.util.StringUtils.normalize;
import static app.util.UiUtils.dpToPx;

public class WebTab extends Tab implements View.OnLongClickListener {
    /**
     * Schemes that loadUrl2 loads directly without a host lookup. The set is static and mutable,
     * so it is shared by every tab. It holds lowercase entries, matching the toLowerCase applied
     * before each lookup.
     */
    public static Set<String> allowedSchemes = new HashSet<String>();
    public View tabView;
    public SearchBoxView searchBox;
    public MenuButton sslIndicator;
    public MenuButton starButton;
    public MenuButton actionButton;
    public LocalWebView webView;
    public ProgressBar progressBar;
    /**
     * Returned by getTitle2 while the WebView reports no title. It is set only after initWebView
     * returns.
     */
    public String defaultTitle;

    static {
        allowedSchemes.add("http");
        allowedSchemes.add("https");
        allowedSchemes.add("content");
        allowedSchemes.add("file");
        allowedSchemes.add("data");
        allowedSchemes.add("about");
    }

    /**
     * initWebView runs before defaultTitle is assigned. It swallows its own exceptions, so a
     * failed inflate leaves the view fields null instead of stopping construction.
     */
    public WebTab(Host host, TabOptions options) {
        super(host, options);
        initWebView();
        defaultTitle = getContext().getString(R.string.untitled);
    }

    /**
     * A value of 100 or more hides the bar instead of showing a full bar. Any value below that
     * makes the bar visible and sets its level.
     */
    private void setProgress(int progress) {
        try {
            if (progress >= 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * Only an unsupported scheme gets handled here, by handing the URI to another app through
     * openExternalApp. Every other error code is just logged.
     */
    private void onLoadError(int errCode, Uri inUri) {
        try {
            info(String.format("in: %s %s", errCode, inUri));
            switch (errCode) {
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    info("try third party app for: " + inUri);
                    openExternalApp(inUri);
            }
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * The message's bundle is filled by requestFocusNodeHref with "url", "title" and "src". Link
     * items are added when url is non-empty. Image items are added only when src is non-empty and
     * the hit type is IMAGE_TYPE or SRC_IMAGE_ANCHOR_TYPE, so a plain SRC_ANCHOR_TYPE press gets
     * only link items.
     */
    private void handleContextMenu(final TouchPoint touchPoint, int type, Message msg) {
        try {
            info(String.format("%s %s: %s", touchPoint, type, msg != null ? msg.getData() : "bad msg"));
            if (msg == null || msg.getData() == null) {
                return;
            }
            PopupMenu popup = new PopupMenu(webView.getContext());
            final String src = msg.getData().getString("src");
            info("src: " + src);
            // Parsing src here only feeds the log. A parse failure is logged as a warning and the
            // menu is still built.
            if (src != null) {
                try {
                    Uri uri = Uri.parse(src);
                    info("src uri: " + uri);
                    info("src uri[scheme]" + uri.getScheme());
                    info("src uri[userinfo]" + uri.getEncodedUserInfo());
                } catch (Throwable e) {
                    warn(e, "parse src uri failed: " + e);
                }
            }
            final String url = msg.getData().getString("url");
            info("url: " + url);
            final String title = msg.getData().getString("title");
            info("title: " + title);
            if (isNotEmpty(url)) {
                popup.addItem(R.string.action_open_new).setClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(PopupMenu.MenuItem2 item) {
                        openUrlInTab(url, true);
                        return true;
                    }
                });
                popup.addItem(R.string.action_open_new_bg).setClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(PopupMenu.MenuItem2 item) {
                        openUrlInTab(url, false);
                        return true;
                    }
                });
                popup.addItem(R.string.action_copy_link).setClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(PopupMenu.MenuItem2 item) {
                        StringUtils.copyLink(title, url);
                        return true;
                    }
                });
                popup.addItem(R.string.action_share_link).setClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(PopupMenu.MenuItem2 item) {
                        shareLink(title, url);
                        return true;
                    }
                });
            }
            if (StringUtils.isNotEmpty(src)) {
                switch (type) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        popup.addItem(R.string.action_view_image).setClickListener(new PopupMenu.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(PopupMenu.MenuItem2 item) {
                                webView.loadUrl(src);
                                return true;
                            }
                        });
                        popup.addItem(R.string.action_share_image).setClickListener(new PopupMenu.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(PopupMenu.MenuItem2 item) {
                                shareImage(src);
                                return true;
                            }
                        });
                        break;
                }
            }
            // An empty menu happens when neither url nor src qualified. Showing the popup is
            // skipped in that case.
            if (popup.isEmpty()) {
                error("no menu item");
                return;
            }
            // The popup is anchored at the touch point that LocalWebView recorded for this long
            // press, not at the view's origin.
            popup.showAtOffset(webView, touchPoint.getX(), touchPoint.getY());
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * foreground decides whether the new tab takes focus ("open new") or opens behind the current
     * one ("open in background").
     */
    private void openUrlInTab(String url, boolean foreground) {
        try {
            TabOptions options = new TabOptions();
            options.setForeground(foreground);
            openUrl(url, options);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * A focused search box shows the raw URL, left aligned and selected for editing. An unfocused
     * one shows the page title centred and refreshes the stop/reload icon and the star.
     * Progress-only updates leave a focused box untouched, so typing is not overwritten while a
     * page loads.
     */
    private void updateToolbar(boolean progressChangeOnly) {
        try {
            if (searchBox.hasInputFocus()) {
                if (!progressChangeOnly) {
                    actionButton.setVisibility(View.GONE);
                    searchBox.setText(getDisplayUrl());
                    searchBox.setInputGravity(Gravity.START);
                    searchBox.selectInputText();
                }
            } else {
                actionButton.setVisibility(View.VISIBLE);
                searchBox.setText(getTitleText());
                searchBox.setInputGravity(Gravity.CENTER_HORIZONTAL);
                updateStopButtonIcon();
                updateBookmarkState();
            }
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * Fires an ACTION_VIEW intent from the application context. That context is not an Activity,
     * so FLAG_ACTIVITY_NEW_TASK is required. It returns false on a null uri or when startActivity
     * throws, for example when no app handles the scheme.
     */
    private boolean openExternalApp(Uri uri) {
        try {
            if (uri == null) {
                error("no uri");
                return false;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            Context context = AppUtils.getAppContext();
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            error(e);
            return false;
        }
    }

    /**
     * Sends the link as plain text with the page title as subject, through a system chooser.
     */
    private void shareLink(String title, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setType("text/plain");
            String title2 = getContext().getString(R.string.action_choose_app_to_share);
            Intent chooser = Intent.createChooser(intent, title2);
            getContext().startActivity(chooser);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * Loads the string as given. Routing between URL and search is decided in loadUrl2.
     */
    private void loadUrl3(String uri) {
        try {
            info("[WEB]start.load: " + uri);
            webView.loadUrl(uri);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * The keywords are normalized and turned into a URL by the current searcher. The result is
     * loaded in this tab.
     */
    private void search(String keywords) {
        try {
            String searchUrl = SearcherManager.getInstance().buildSearchUrl(normalize(keywords));
            info("[WEB]start.search: " + searchUrl);
            webView.loadUrl(searchUrl);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a content URI in src. NEW_TASK is
     * set because the target app runs outside this tab's task.
     */
    private void shareImage(String src) {
        try {
            Uri uri = Uri.parse(src);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String title = getContext().getString(R.string.action_choose_app_to_share);
            Intent chooser = Intent.createChooser(intent, title);
            getContext().startActivity(chooser);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * Reads the bundled asset home.html and fills ${TITLE}, ${IMAGE} and ${BASE_URL} from the
     * current searcher. The result is written to the file given by getHomeFile, replacing any old
     * copy. The return inside finally overrides the early returns, so each failure path yields
     * result, which is still false at that point. Both streams are closed on every path.
     */
    private boolean saveHomePage() {
        boolean result = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            Context context = webView.getContext();
            Searcher searcher = SearcherManager.getInstance().getCurrentSearcher();
            if (searcher == null) {
                error("no searcher");
                return false;
            }
            in = context.getAssets().open("home.html");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // copyStream reports failure with a negative count. An asset that copies zero bytes
            // still counts as success.
            long inSize = copyStream(in, bout);
            if (inSize < 0) {
                error("copy failed");
                return false;
            }
            in.close();
            String htmlData = bout.toString();
            String title = normalize(context.getString(R.string.title_home));
            htmlData = htmlData.replace("${TITLE}", title);
            htmlData = htmlData.replace("${IMAGE}", searcher.getIconUrl());
            htmlData = htmlData.replace("${BASE_URL}", searcher.getSearchUrl());
            ByteArrayInputStream bin = new ByteArrayInputStream(htmlData.getBytes());
            in = bin;
            File htmlFile = getHomeFile();
            if (htmlFile.isFile()) {
                htmlFile.delete();
            }
            htmlFile.createNewFile();
            out = new FileOutputStream(htmlFile);
            long outSize = copyStream(in, out);
            if (outSize < 0) {
                error("copy file failed");
                return false;
            }
            info("done");
            result = true;
        } catch (Throwable e) {
            error(e);
            result = false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            return result;
        }
    }

    /**
     * Draws the visible part of the WebView into a half-size RGB_565 bitmap. For a 1080x1920 view
     * scrolled to y=500, the bitmap is 540x960. The matrix first shifts by (0,-500) so the visible
     * area starts at the origin, then scales by 0.5 so it fits. Returns null when drawing or
     * allocation throws.
     */
    private Bitmap captureScreenshot() {
        try {
            WebView view = webView;
            float x = view.getScrollX();
            float y = view.getScrollY();
            float sw = view.getWidth() * 0.5f;
            float sh = view.getHeight() * 0.5f;
            Bitmap screenshot = Bitmap.createBitmap((int) sw, (int) sh, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(screenshot);
            Matrix m = new Matrix();
            m.reset();
            m.setTranslate(-x, -y);
            m.postScale(0.5f, 0.5f);
            canvas.setMatrix(m);
            view.draw(canvas);
            return screenshot;
        } catch (Throwable e) {
            error(e);
            return null;
        }
    }

    private File getHomeFile() {
        File filesRoot = AppUtils.getAppContext().getFilesDir();
        return new File(filesRoot, "home.html");
    }

    private String getHomeUrl() {
        String path = getHomeFile().getAbsolutePath();
        return "file://" + path;
    }

    /**
     * The layout must be inflated first, because initSearchBox and initWebSettings both look up
     * views inside tabView.
     */
    private void initWebView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            tabView = inflater.inflate(R.layout.web_tab, null);
            webView = (LocalWebView) tabView.findViewById(R.id.web_web);
            progressBar = (ProgressBar) tabView.findViewById(R.id.web_progress);
            initSearchBox();
            initWebSettings();
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * The second end button is hidden. A small red warning icon is inserted before the start
     * button and begins invisible, and the page callbacks later toggle it. The action button acts
     * as stop while the progress is below 100 and as reload once it has reached 100.
     */
    private void initSearchBox() {
        try {
            searchBox = (SearchBoxView) tabView.findViewById(R.id.web_search);
            starButton = searchBox.getStartButton();
            actionButton = searchBox.getEndButton1();
            MenuButton searcherButton = searchBox.getEndButton2();
            searcherButton.setVisibility(View.GONE);
            searchBox.setOnSearchEventListener(new SearchEventHandler());
            sslIndicator = new MenuButton(getContext());
            sslIndicator.setColorResource(R.color.red);
            sslIndicator.setIcon(R.drawable.ic_warning);
            sslIndicator.setIconSize(dpToPx(12), dpToPx(12));
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dpToPx(12), dpToPx(24));
            searchBox.addStartButton(sslIndicator, indicatorParams);
            sslIndicator.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (getLoadProgress() < 100) {
                        stopPage();
                    } else {
                        reloadPage();
                    }
                }
            });
            // On the home page the star does nothing. Elsewhere it toggles the bookmark for the
            // current URL: it deletes an existing row or inserts one with the page title. It then
            // redraws the star from the database state, not from what it just did.
            starButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    try {
                        if (!isNotHome()) {
                            return;
                        }
                        String url = getCurrentUrl();
                        BookmarkNode bookmark = BookmarkDatabase.getInstance().findByUrl(url);
                        if (bookmark != null) {
                            info("in bookmark");
                            BookmarkDatabase.getInstance().deleteRow(bookmark);
                        } else {
                            info("NOT in bookmark");
                            String title = getTitle2();
                            if (BookmarkDatabase.getInstance().insertBookmark(title, url, null)) {
                                info("add bookmark success");
                            } else {
                                error("add bookmark failed");
                            }
                        }
                        updateBookmarkState();
                    } catch (Throwable e) {
                        error(e);
                    }
                }
            });
            searchBox.adjustInputPadding();
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * When isHostShowing() is true, DOM storage, app cache and database are disabled and caching
     * is off. Otherwise they are enabled with default caching. Saved passwords and form data are
     * turned off only when that setting is disabled in the second branch. The mixed-content call
     * is guarded because that API exists only from Lollipop.
     */
    private void initWebSettings() {
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(AppSettings.getInstance().isBlockImg());
        if (!isHostShowing()) {
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            if (!AppSettings.getInstance().isSavePasswordsOn()) {
                settings.setSavePassword(false);
                settings.setSaveFormData(false);
            }
        } else {
            settings.setDomStorageEnabled(false);
            settings.setAppCacheEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        webView.setDrawingCacheEnabled(true);
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setOnLongClickListener(this);
        // Copies the request details into a Download and asks DownloadHelper for a file name. An
        // empty name or "/" is ignored, so the download keeps whatever name it gets by default.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                info(String.format("[DOWNLOAD]url(%s), ua(%s), cd(%s), mt(%s), cl(%s)",
                        url, userAgent, contentDisposition, mimeType, contentLength));
                Download download = new Download();
                download.setUrl(url);
                download.setUserAgent(userAgent);
                download.setDisposition(contentDisposition);
                download.setMimeType(mimeType);
                download.setSize(contentLength);

                String filename = DownloadHelper.getInstance().getFileName(download);
                if (StringUtils.isNotEmpty(filename)) {
                    if (!filename.equals("/")) {
                        info("setting filename: " + filename);
                        download.setFilename(filename);
                    }
                }
                startDownload(download);
            }
        });
        UiUtils.measureAndLayoutContent(getContext(), webView);
    }

    /**
     * Returns false for an empty URL without querying the database. It also returns false on any
     * error, so the star then shows as not bookmarked.
     */
    private boolean isBookmarked() {
        try {
            String url = getCurrentUrl();
            if (!isNotEmpty(url)) {
                return false;
            }
            BookmarkNode node = BookmarkDatabase.getInstance().findByUrl(url);
            if (node != null) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            error(e);
            return false;
        }
    }

    /**
     * Nothing is recorded while isHostShowing() is true (the log calls this incognito), for an
     * empty URL, or for the generated home page. Otherwise the WebView's current title and URL go
     * to HistoryDatabase.
     */
    private void saveHistory() {
        try {
            if (isHostShowing()) {
                info("incognito mode, do NOT save history");
                return;
            }
            String url = webView.getUrl();
            if (!isNotEmpty(url)) {
                error("bad url");
                return;
            }
            if (url.equals(getHomeUrl())) {
                return;
            }
            String title = webView.getTitle();
            info(String.format("saving history: title(%s), url(%s)", title, url));
            if (HistoryDatabase.getInstance().saveHistory(title, url)) {
                info("saved!");
            } else {
                error("save failed");
            }
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * On the home page the star is hidden. Elsewhere its icon and selected state both follow
     * isBookmarked.
     */
    private void updateBookmarkState() {
        if (isNotHome()) {
            boolean bookmarked;
            starButton.setVisibility(View.VISIBLE);
            if (isBookmarked()) {
                bookmarked = true;
                starButton.setIcon(R.drawable.ic_star_full);
            } else {
                bookmarked = false;
                starButton.setIcon(R.drawable.ic_star_outline);
            }
            starButton.setSelected(bookmarked);
        } else {
            starButton.setVisibility(View.GONE);
        }
    }


    /**
     * The half-size screenshot becomes the icon on the inherited info object, and is skipped when
     * capture failed.
     */
    private void saveThumbnail() {
        Bitmap thumbnail = captureScreenshot();
        if (thumbnail != null) {
            info.setIcon(thumbnail);
        } else {
            error("capture failed");
        }
    }

    /**
     * Uses the same threshold of 100 as the action button's click handler, so the icon always
     * matches what a click will do.
     */
    private void updateStopButtonIcon() {
        if (getLoadProgress() < 100) {
            actionButton.setIcon(R.drawable.ic_cancel);
        } else {
            actionButton.setIcon(R.drawable.ic_refresh);
        }
    }

    private void updateTabTitle() {
        String title = getTitle2();
        info.setTitle(title);
    }

    /**
     * Timers resume only while the tab manager is resumed, so activating a tab in a paused manager
     * leaves the WebView paused.
     */
    @Override
    public void onActivated() {
        if (isManagerResumed()) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * pauseTimers is process-wide, so it stops timers for all WebViews. The view's own onPause is
     * skipped while the manager is resumed, which keeps a background tab's page alive.
     */
    @Override
    public void onDeactivated() {
        webView.pauseTimers();
        if (!isManagerResumed()) {
            webView.onPause();
        }
    }

    /**
     * The page is swapped for about:blank before destroy so that scripts and media stop before the
     * view is torn down.
     */
    @Override
    public void onDestroyed() {
        try {
            info("in");
            webView.loadUrl("about:blank");
            webView.destroy();
        } catch (Throwable e) {
            error(e);
        }
    }

    @Override
    public void onPause() {
        webView.pauseTimers();
        webView.onPause();
    }

    /**
     * Timers are process-wide, so only the current tab restarts them. A background tab resuming
     * alone does not wake every page.
     */
    @Override
    public void onResume() {
        webView.onResume();
        if (isCurrent()) {
            webView.resumeTimers();
        }
    }

    /**
     * Re-applies foreground-and-reuse options, the same options goHome passes to setOptions.
     */
    @Override
    public void onStop() {
        TabOptions options = new TabOptions();
        options.setForeground(true).setReuse(true);
        applyOptions(options);
    }

    /**
     * Saves only the current URL under "url", which restoreFrom reads back. Returns null when
     * there is no URL, for example before the first load.
     */
    @Override
    public TabRecord getRecord() {
        try {
            String url = getCurrentUrl();
            if (!isNotEmpty(url)) {
                error("bad url");
                return null;
            }
            TabRecord record = new TabRecord(2);
            record.put("url", url);
            return record;
        } catch (Throwable e) {
            error(e);
            return null;
        }
    }

    /**
     * Refreshes the tab's title and thumbnail only and does not reload the page (reloadPage does
     * that). It is called both from onPageFinished and when progress reaches 100, so it can run
     * twice for one load.
     */
    @Override
    public void reload() {
        try {
            updateTabTitle();
            saveThumbnail();
        } catch (Throwable e) {
            error(e);
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Ranges over 0 to 100 as reported by the WebView. The stop/reload decisions treat anything
     * below 100 as still loading.
     */
    public int getLoadProgress() {
        return webView.getProgress();
    }

    public String getTitleText() {
        try {
            String title = webView.getTitle();
            if (isNotEmpty(title)) {
                return title;
            }
            String url = webView.getUrl();
            if (!isNotEmpty(url)) {
                info("no url");
                return "";
            }
            if (url.equals(getHomeUrl())) {
                return AppUtils.getString(R.string.title_home);
            }
            URL u = new URL(url);
            return u.getHost();
        } catch (Throwable e) {
            error(e);
            return "";
        }
    }

    /**
     * Also true when the tab is set to close on back, so the back key still reaches goBack when
     * there is no history.
     */
    @Override
    public boolean canGoBack() {
        return webView.canGoBack() || isCloseOnBack();
    }

    /**
     * The saved URL goes through loadUrl2, so it is classified again as URL or search text just
     * like typed input.
     */
    @Override
    public boolean restoreFrom(TabRecord record) {
        try {
            if (record == null) {
                error("bad record");
                return false;
            }
            String url = record.getString("url", (String) null);
            if (!isNotEmpty(url)) {
                error("bad url");
                return false;
            }
            info("go: " + url);
            loadUrl2(url);
            return true;
        } catch (Throwable e) {
            error(e);
            return false;
        }
    }

    /**
     * The home page shows as an empty box rather than its file path. A null URL passes through
     * normalize before the comparison.
     */
    public String getDisplayUrl() {
        String url = normalize(webView.getUrl());
        if (url.equals(getHomeUrl())) {
            return "";
        }
        return url;
    }

    @Override
    public void loadUrl2(final String keywords) {
        try {
            String scheme = Uri.parse(keywords).getScheme();
            info("scheme: " + scheme);
            if (isNotEmpty(scheme)) {
                if (allowedSchemes.contains(scheme.toLowerCase())) {
                    info("supported url");
                    loadUrl3(keywords);
                    return;
                } else if (!looksLikeUrl(scheme)) {
                    info("unknown intent, just search it");
                    search(keywords);
                    return;
                } else {
                    info("scheme maybe host: " + scheme);
                }
            }
            final String url = keywords;
            if (!looksLikeUrl(url)) {
                info("not like a url, just search it");
                search(keywords);
                return;
            }
            String host = Uri.parse("http://" + url).getHost();
            info("host: " + host);
            if (!isNotEmpty(host)) {
                info("no host");
                search(keywords);
                return;
            }
            info("checking host: " + host);
            // The result arrives later through the callback, so this method returns before
            // deciding. The final 300L argument is passed to WebHelper along with the host.
            WebHelper.lookupHost(host, new WebHelper.LookupCallback() {
                @Override
                public void onResult(int err, InetAddress address) {
                    info(String.format("in: %s %s", err, address));
                    if (err == 0) {
                        info("known host, treat it as url");
                        loadUrl3("http://" + url);
                    } else {
                        info("unknown host, treat it as keyword");
                        search(keywords);
                    }
                }
            }, 300L);
        } catch (Throwable e) {
            error(e);
            search(keywords);
        }
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    /**
     * Compares the WebView's URL with the home file URL.
     */
    public boolean isNotHome() {
        return !webView.getUrl().equals(getHomeUrl());
    }

    public void reloadPage() {
        webView.reload();
    }

    public void stopPage() {
        webView.stopLoading();
    }

    @Override
    public View getView() {
        return tabView;
    }

    /**
     * A null WebView title falls back to defaultTitle. An empty string is returned as it is.
     */
    @Override
    public String getTitle2() {
        String title = webView.getTitle();
        if (title == null) {
            return defaultTitle;
        }
        return title;
    }

    /**
     * Buttons are added in a fixed order: back, forward, home, host, more. A failure stops the
     * list at the button that failed, and the buttons before it are still returned.
     */
    @Override
    public List<ToolButton> getToolButtons() {
        List<ToolButton> result = new ArrayList<ToolButton>();
        try {
            result.add(createBackButton());
            result.add(createForwardButton());
            result.add(createHomeButton());
            result.add(getHostButton());
            result.add(createMoreButton());
        } catch (Throwable e) {
            error(e);
        }
        return result;
    }

    /**
     * With no history and close-on-back set, notifyShown is called instead of navigating.
     */
    @Override
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (isCloseOnBack()) {
            notifyShown();
        }
    }

    /**
     * Only image, link and image-link hits get a menu. Returning false lets the WebView's default
     * long-press handling continue.
     */
    @Override
    public boolean onLongClick(View v) {
        try {
            LocalWebView view = webView;
            final TouchPoint touchPoint = view.getTouchPoint();
            WebView.HitTestResult hitResult = view.getHitTestResult();
            final int type = hitResult.getType();
            if (type != WebView.HitTestResult.IMAGE_TYPE
                    && type != WebView.HitTestResult.SRC_ANCHOR_TYPE
                    && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                info(String.format("unknown type: %s %s", type, hitResult.getExtra()));
            } else {
                // the link and image details arrive asynchronously through this handler
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        handleContextMenu(touchPoint, type, message);
                    }
                };
                // The target is set on the message so that requestFocusNodeHref's reply is
                // delivered to this handler.
                Message msg = handler.obtainMessage();
                msg.setTarget(handler);
                view.requestFocusNodeHref(msg);
            }
            return false;
        } catch (Throwable e) {
            error(e);
            return false;
        }
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    @Override
    public void goHome() {
        try {
            info("go home!");
            TabOptions options = new TabOptions();
            options.setForeground(true).setReuse(true);
            setOptions(options);
        } catch (Throwable e) {
            error(e);
        }
    }

    /**
     * Bridges search box events into the tab. Submitted text goes through loadUrl2, and any focus
     * change triggers a full toolbar refresh.
     */
    public class SearchEventHandler implements SearchBoxView.SearchEventListener {
        @Override
        public void onSearch(String text) {
            loadUrl2(text);
        }

        @Override
        public void onFocusChange2(SearchBoxView view, boolean hasFocus) {
            updateToolbar(false);
        }
    }

    /**
     * Turns WebView navigation and request events into tab actions: blocking, error routing, the
     * warning indicator, and history and title refresh.
     */
    public class ViewClient extends WebViewClient {
        /**
         * A request is blocked only when this is not a new tab, ad blocking is on, and AdHostList
         * matches the URL. All three must hold.
         */
        private boolean isBlocked(String url) {
            if (!isNewTab()
                    && AppSettings.getInstance().isAdblockOn()
                    && AdHostList.getInstance().isAdHost(url)) {
                info("[BLOCK]" + url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                info("[WEB][onPageStarted]" + url);
                super.onPageStarted(view, url, favicon);
                // The warning icon is shown when WebHelper.isAllowedHost accepts the page URL.
                // onReceivedSslError records SSL-failing URLs through WebHelper.addHost, so a page
                // that failed before shows the icon again when reloaded.
                if (WebHelper.isAllowedHost(url)) {
                    sslIndicator.setVisibility(View.VISIBLE);
                } else {
                    sslIndicator.setVisibility(View.INVISIBLE);
                }
                info.setTitle(getTitle2());
                refreshAsync();
            } catch (Throwable e) {
                error(e);
            }
        }

        /**
         * Refreshes the title and thumbnail, then saves history, before handing the event to the
         * superclass.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            info("[WEB][onPageFinished]" + url);
            WebTab.this.reload();
            saveHistory();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            info(String.format("[WEB][onReceivedError][%s %s]%s", errorCode, description, failingUrl));
            try {
                onLoadError(errorCode, Uri.parse(failingUrl));
            } catch (Throwable e) {
                error(e);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * The failing URL is recorded and the warning icon shown. The handler is then cancelled,
         * so the load with the bad certificate does not proceed.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            try {
                info(String.format("[WEB][onReceivedSslError][%s]%s", error.getUrl(), error));
                WebHelper.addHost(error.getUrl());
                sslIndicator.setVisibility(View.VISIBLE);
                handler.cancel();
                super.onReceivedSslError(view, handler, error);
            } catch (Throwable e) {
                error(e);
            }
        }

        /**
         * A blocked request gets an empty text/plain body instead of going to the network, so the
         * page sees an empty resource. This overload serves the older string-based callback, and
         * the next one serves the request-based callback.
         */
        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (isBlocked(url)) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @Nullable
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (isBlocked(request.getUrl().toString())) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * The error getters on WebResourceError need API 23, so on older versions this callback
         * only reaches the superclass.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    info(String.format("[WEB][onReceivedError][%s %s]%s", error.getErrorCode(), error.getDescription(), request.getUrl()));
                    onLoadError(error.getErrorCode(), request.getUrl());
                }
            } catch (Throwable e) {
                error(e);
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * Returning true cancels navigation for URIs whose scheme starts with the prefix below. A
         * URI without a scheme throws on getScheme, the exception is logged, and the default
         * handling applies.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                info("[WEB][shouldOverrideUrlLoading.new]" + request.getUrl());
                Uri uri = request.getUrl();
                if (uri.getScheme().startsWith("baidu")) {
                    return true;
                }
            } catch (Throwable e) {
                error("check scheme error: " + e);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * This string overload checks the prefix against the start of the whole URL rather than
         * against a parsed scheme.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            info("[WEB][shouldOverrideUrlLoading]" + url);
            if (url.startsWith("baidu")) {
                // 拦截，处理baidu开头的scheme
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Drives progress display, history saving, favicon caching and file choosing from the
     * WebView's chrome events.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            info("[WEB][onProgressChanged]: " + progress);
            if (progress >= 100) {
                saveHistory();
                WebTab.this.reload();
            }
            updateToolbar(true);
            setProgress(progress);
            notifyFocused();
            super.onProgressChanged(view, progress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            info("[WEB][onReceivedIcon]" + icon);
            if (icon != null) {
                try {
                    FaviconCache.getInstance().cacheIcon(view.getUrl(), icon);
                } catch (Throwable e) {
                    error(e);
                }
            }
            super.onReceivedIcon(view, icon);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            try {
                info("[WEB][showFileChooser]");
                if (onShowFileChooser2(callback, fileChooserParams)) {
                    return true;
                }
            } catch (Throwable e) {
                // fall back to the default chooser
            }
            return super.onShowFileChooser(webView, callback, fileChooserParams);
        }
    }
}
