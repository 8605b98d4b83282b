/*
 * Hosts a tabbed browser screen. A TabManager holds the tabs, and updateTabView attaches the
 * manager's current tab to the home container and rebuilds the bottom toolbar from that tab's
 * buttons. Tabs reach the activity only through HostCallbacks, which opens child tabs, file
 * choosers, QR scans, downloads and the bottom menu. Pausing tabs is reference-counted by
 * pauseTabs and resumeTabs, which lifecycle callbacks and dialogs share, and permissionsPending
 * holds back the view refresh while the startup permission request runs. fileCallback and
 * pendingCallback are taken and cleared on delivery, so each pending request is answered at most
 * once.
 */
package com.news.quwen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.AppException;
import app.BookmarkPage;
import app.BottomMenuDialog;
import app.BottomMenuItem;
import app.DebouncedViewClickListener;
import app.ChannelSelectDialog;
import app.HistoryPage;
import app.Result;
import app.ResultCallback2;
import app.SuggestionAdapter;
import app.WebTab;
import app.bookmarks.BookmarkNode;
import app.channel.HomePage;
import app.download.DownloadHelper;
import app.download.IDownloader;
import app.prefs.AppSettings;
import app.prefs.DeviceIds;
import app.theme.EditModeListener;
import app.theme.ReaderTab;
import app.theme.ReadingHomeFragment;
import app.model.ReaderEngine;
import app.reader.page.ReaderActivity;
import app.tabs.Tab;
import app.tabs.TabManager;
import app.tabs.TabRecord;
import app.tabs.TabsDialog;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.ui.popup.PopupMenu;
import app.util.AppUtils;
import app.util.Logger;
import app.util.Size;
import app.util.StringUtils;
import app.util.UiUtils;
import app.util.WebHelper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.news.quwen.download.Download;
import com.news.quwen.settings.SettingsActivity;
import com.news.quwen.views.tool_buttons.ToolButton;
import com.news.quwen.views.tool_buttons.ToolButton_Tabs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base: subclasses supply isIncognito and openPrivateTab, and may override onInitExtra to
 * run setup before cookies and edit-mode listeners are configured.
 */
public abstract class BrowserActivity extends BaseActivity {

    // time of the last permission check on main entrance.
    public static final String MAIN_CHECK_TIME_KEY = "main_chk_perm_time";
    public static final String CSJ_CHECK_TIME_KEY = "csj_chk_perm_time";
    /**
     * Request code shared by the gallery/document picker and the camera capture, so both results
     * are read by handleFileResult.
     */
    public static final int REQUEST_FILE_CHOOSER = 12001;
    /**
     * Request code given to the QR scanner in HostCallbacks.addTitleListener; onActivityResult
     * routes it to handleScanResult.
     */
    public static final int REQUEST_SCAN_CODE = 12002;

    public HostCallbacks hostCallbacks = new HostCallbacks();
    /**
     * Uptime in ms of the last back press that showed the exit toast; onBackPressed compares
     * against it to detect a second press within 2000 ms.
     */
    public long lastBackPressTime = 0;
    public long startTime;
    public Handler mainHandler;

    /**
     * Set true when edit mode ends and false when it starts; while true, updateToolbar hides the
     * toolbar even when the current tab has buttons.
     */
    public boolean toolbarHidden;
    public SuggestionAdapter homeDelegate;
    /**
     * WebView file-chooser callback still waiting for an answer; sendFileResult takes it and sets
     * it to null.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Target file of the last camera capture, read by handleFileResult when the result intent is
     * null.
     */
    public File cameraOutputFile;
    /**
     * Listener waiting for a QR scan result; deliverUrl takes and clears it.
     */
    public Tab.Host.TitleListener pendingCallback;
    /**
     * Number of outstanding pause requests from onPause and from dialogs shown through showDialog;
     * tabs pause when it goes from 0 to 1 and resume when it returns to 0.
     */
    public int pauseCount = 0;
    /**
     * True while the startup permission request runs, during which resumeTabs skips updateTabView;
     * cleared by the Dexter callbacks or after 5 seconds.
     */
    public boolean permissionsPending = false;

    public TabManager tabManager;
    /**
     * Tab whose view is attached to the home container; it can differ from the TabManager's
     * current tab until updateTabView runs.
     */
    public Tab currentTab;

    /**
     * Runs the subclass hook first, then applies the cookie preference and registers the edit-mode
     * listeners.
     */
    public void initialize() {
        onInitExtra();
        applyCookieSetting();
        setupCallbacks();
    }

    public void onInitExtra() {
    }

    private void setupCallbacks() {
        // Both registered listeners act the same way: entering edit mode allows the toolbar and
        // rebuilds it, while leaving edit mode hides and empties it.
        ReadingHomeFragment.setAdListener(new EditModeListener() {
            @Override
            public void onEnterEditMode() {
                toolbarHidden = false;
                updateToolbar();
            }

            @Override
            public void onExitEditMode() {
                toolbarHidden = true;
                hideToolbar();
            }
        });

        ReaderActivity.setAdManager(new EditModeListener() {
            @Override
            public void onEnterEditMode() {
                toolbarHidden = false;
                updateToolbar();
            }

            @Override
            public void onExitEditMode() {
                toolbarHidden = true;
                hideToolbar();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("in");
        // Counts as one pause request, which resumeTabs in onResume releases.
        pauseTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("in: ");
        resumeTabs();
        // Persists the tab list on every resume, after the tabs have been resumed.
        getTabManager().save();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = SystemClock.uptimeMillis();
        // Handler bound to the main looper, so anything posted to it runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.browser);

        setFullscreenInit();
        DownloadHelper.connect(null);
        initialize();

        // restore state
        if (handleViewIntent(getIntent()) == false && isIncognito() == false) {
            // Saved tabs are restored only when the launch intent did not already open a URL and
            // the activity is not in private mode; in private mode the manager is also disabled
            // just below.
            getTabManager().restore();
        }

        getTabManager().setEnabled(!isIncognito());

        // 86400 * 1000 is one day in ms (86,400,000, within int range); the new time is stored
        // before checkPermissions runs, so a failure inside it still counts as a check.
        if (DeviceIds.checkInterval(this, MAIN_CHECK_TIME_KEY, 86400 * 1000)) {
            Logger.debug("check permissions");
            DeviceIds.putLong3(this, MAIN_CHECK_TIME_KEY, System.currentTimeMillis());

            checkPermissions();
        }
        else {
            Logger.debug("not check permissions now");
        }
    }

    @Override
    public void onDestroy() {
        // Clears on every destroy, so exitApp, which clears and then calls finish, reaches
        // clearBrowsingData twice.
        clearBrowsingData();
        super.onDestroy();
    }

    /**
     * Shows the tabs overview dialog.
     */
    public void openTabsOverview() {
        try {
            // The current tab is reloaded before the overview dialog opens.
            Tab current = getCurrentTab();

            if (current != null) {
                current.reload();
            }

            FrameLayout container = getHomeTabContainer();
            Size size = null;
            int width = container.getWidth();
            int height = container.getHeight();

            // A size is passed only once the container has been laid out; before layout its width
            // and height are 0 and the dialog gets null.
            if (width > 0 && height > 0) {
                size = new Size(width, height);
            }

            // Tabs created from the overview are home tabs with default options.
            Dialog dialog = new TabsDialog(this, getTabManager(), size, new TabsDialog.TabFactory() {
                @Override
                public Tab create(TabsDialog dialog) {
                    return createHomeTab(null);
                }
            });

            // showDialog pauses the tabs while the overview is up and resumes them on dismiss.
            showDialog(dialog);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Opens an ACTION_VIEW intent's data URL in a new web tab made current. It returns true only
     * in that case, which tells onCreate to skip restoring saved tabs; a null intent, another
     * action, a missing data string or an exception returns false.
     */
    public boolean handleViewIntent(Intent intent) {
        try {
            if (intent == null) {
                Logger.debug("no intent");
                return false;
            }

            String action = intent.getAction();
            if (StringUtils.hasText(action) == false) {
                Logger.debug("no action");
                return false;
            }

            if (action.equals(Intent.ACTION_VIEW) == false) {
                Logger.debug("unsupported action: " + action);
                return false;
            }

            String url = intent.getDataString();
            if (StringUtils.hasText(url) == false) {
                Logger.debug("no data string: " + intent);
                return false;
            }

            Logger.debug("url: " + url);
            Tab.TabOptions options = new Tab.TabOptions();

            Tab tab = createWebTab(url, options);
            getTabManager().addTab(tab, true);
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Null options become defaults, and a blank URL yields a web tab with nothing loaded.
     */
    public Tab createWebTab(String url, Tab.TabOptions options) {
        if (options == null) {
            options = new Tab.TabOptions();
        }

        WebTab tab = new WebTab(hostCallbacks, options);
        if (StringUtils.hasText(url)) {
            tab.loadUrl2(url);
        }

        return tab;
    }

    /**
     * Null options become defaults; used for empty-manager fallback, the tabs overview and
     * setOptions.
     */
    public Tab createHomeTab(Tab.TabOptions options) {
        if (options == null) {
            options = new Tab.TabOptions();
        }

        return new HomePage(hostCallbacks, options);
    }

    public void loadUrl(String url) {
        try {
            Tab tab = getCurrentTab();

            // Without a current tab the URL is dropped and only logged.
            if (tab == null) {
                Logger.error("no current tab");
                return;
            }

            tab.loadUrl2(url);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Makes the TabManager's current tab visible. It creates and adds a home tab when the manager
     * has none, swaps the container's content only when the current tab changed, and always
     * rebuilds the toolbar.
     */
    public void updateTabView() {
        try {
            Logger.debug("in");
            Tab current = getTabManager().getCurrent();
            if(current == null) {
                current = createHomeTab(null);
                getTabManager().addTab(current, true);
            }

            if (current != currentTab) {
                FrameLayout container = getHomeTabContainer();
                container.removeAllViews();

                currentTab = current;

                View rootView = currentTab.getView();
                // detach rootView from any previous parent.
                UiUtils.detachView(rootView);

                // -1 is MATCH_PARENT for both sides, so the tab view fills the container.
                container.addView(rootView, new FrameLayout.LayoutParams(-1, -1));
             }

            // update toolbar
            updateToolbar();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Reuses the current tab when it is already a ReaderTab; otherwise it adds a new foreground
     * ReaderTab as current. It then calls openReaderEngine(engine, 0) and refreshes the view, and
     * a null engine stops early.
     */
    public void openBook(ReaderEngine engine)  {
        try {
            Logger.debug(String.format("in: %s", engine));

            if (engine == null) {
                Logger.error("bad book");
                return;
            }

            Tab current = getTabManager().getCurrent();
            ReaderTab bookTab;

            if (current instanceof ReaderTab) {
                bookTab = (ReaderTab)current;
            }
            else {
                Tab.TabOptions options = new Tab.TabOptions()
                        .setForeground(true);

                bookTab = new ReaderTab(hostCallbacks, options);
                getTabManager().addTab(bookTab, true);
            }

            Logger.debug("starting book fragment");
            bookTab.openReaderEngine(engine, 0);
            updateTabView();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Whether this activity runs in private mode.
     *
     * @return True in private mode, false otherwise.
     */
    public abstract boolean isIncognito();

    /**
     * Clears the browsing data selected in the settings.
     */
    public void clearBrowsingData() {
        Logger.debug("in");

        // The tab manager is disabled before it is cleared; each of the four data kinds below is
        // then cleared only if its own exit setting is on.
        getTabManager().setEnabled(false);
        getTabManager().clear();

        if (AppSettings.getInstance().isCleanCookiesOnExit()) {
            Logger.debug("clean cookies");
            WebHelper.clearCookies(this);
        }

        if (AppSettings.getInstance().isCleanWebstorageOnExit()) {
            Logger.debug("clean web storage");
            WebHelper.clearWebStorage();
        }

        if (AppSettings.getInstance().isCleanHistoryOnExit()) {
            Logger.debug("clean histories");
            // The history setting clears WebView form data here.
            WebHelper.clearWebFormData(this);
        }

        if (AppSettings.getInstance().isCleanCacheOnExit()) {
            Logger.debug("clean cache");
            WebHelper.clearWebCache(this);
        }

        Logger.debug("out");
    }

    public void confirmExit() {
        // With the exit-confirm setting off this exits at once; otherwise exitApp runs only after
        // the warning dialog is confirmed.
        if (AppSettings.getInstance().isExitConfirm() == false) {
            exitApp();
            return;
        }

        WarningDialog dialog = new WarningDialog(this);
        dialog.setMessage(R.string.warning_exit);
        dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(CustomDialog dialog) {
                exitApp();
                return true;
            }
        });

        dialog.show();
    }

    private void exitApp() {
        clearBrowsingData();
        finish();
    }

    public RelativeLayout getWebToolbar() {
        return (RelativeLayout)findViewById(R.id.web_toolbar);
    }

    public LinearLayout getToolbarButtonBar() {
        return (LinearLayout)findViewById(R.id.toolbar_button_bar);
    }


    public FrameLayout getBottomBannerFrame() {
        return (FrameLayout)findViewById(R.id.web_bottom_banner_frame);
    }

    public FrameLayout getHomeTabContainer() {
        return (FrameLayout)findViewById(R.id.home_tab_container);
    }

    public void applyCookieSetting() {
        boolean acceptCookie = AppSettings.getInstance().isCookiesOn();
        Logger.debug("accept cookie: " + acceptCookie);
        // CookieManager is a process-wide singleton, so this setting affects every WebView in the
        // app.
        CookieManager.getInstance().setAcceptCookie(acceptCookie);
    }

    private void setBottomBannerHeight(int height) {
        UiUtils.setViewSizeIfSet(getBottomBannerFrame(), -200, height);
    }

    private void resetBottomBanner() {
        UiUtils.setViewSizeIfSet(getBottomBannerFrame(), -200, -2);
    }

    /**
     * Opens the bookmarks page as a foreground child of the current tab.
     */
    private void openLocalTab() {
        try {
            Tab tab = new BookmarkPage(hostCallbacks, new Tab.TabOptions().setForeground(true));
            hostCallbacks.openChildTab(getCurrentTab(), tab);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Opens the history page as a foreground child of the current tab.
     */
    private void openHistoryTab() {
        try {
            Tab tab = new HistoryPage(hostCallbacks, new Tab.TabOptions().setForeground(true));
            hostCallbacks.openChildTab(getCurrentTab(), tab);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Empties the button bar as well as hiding the toolbar, so the buttons are detached from their
     * frames whenever it is hidden.
     */
    private void hideToolbar() {
        Logger.debug("in");

        RelativeLayout toolbar = getWebToolbar();

        getToolbarButtonBar().removeAllViews();

        toolbar.setVisibility(View.GONE);
    }

    private void showToolbar() {
        Logger.debug("in");
        getWebToolbar().setVisibility(View.VISIBLE);
    }


    /**
     * Rebuilds the button bar from the current tab's buttons. No tab or an empty list hides the
     * toolbar; otherwise each non-null button is added and gets notifyClick, and the toolbar is
     * shown only if at least one was added and toolbarHidden is false. Example: buttons [a, null,
     * b] give n = 2, two frames and a shown toolbar.
     */
    public void updateToolbar() {
        Tab current = getCurrentTab();
        List<ToolButton> list = current != null ? current.getToolButtons() : null;
        if (list == null || list.isEmpty()) {
            Logger.debug("no button");
            hideToolbar();
            return;
        }

        clearToolbar();
        int n = 0;

        for (ToolButton btn: list) {
            if (btn == null)
                continue;

            n += 1;
            addToolButton(btn);
            btn.notifyClick();
        }

        if (n > 0 && toolbarHidden == false) {
            showToolbar();
        }
        else {
            hideToolbar();
        }
    }

    private void clearToolbar() {
        getToolbarButtonBar().removeAllViews();
    }

    @SuppressLint("ResourceType")
    private void addToolButton(ToolButton button) {
        try {
            if (button == null) {
                Logger.error("bad button");
                return;
            }

            // NOTE: detach view or it will crash
            UiUtils.detachView(button);

            LinearLayout parent = getToolbarButtonBar();

            RelativeLayout btnFrame = new RelativeLayout(this);
            // Width 0 with weight 1 gives every frame an equal share of the bar's width; -2 is
            // WRAP_CONTENT for the height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2);
            params.weight = 1;
            parent.addView(btnFrame, params);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-2, -2);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The fixed id 1002 lets getToolButton find the button inside its frame with
            // findViewById.
            button.setId(1002);
            btnFrame.addView(button, params2);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns the button in the i-th frame of the bar, or null for an out-of-range index, a
     * missing child or an error. Example: with 3 frames, i = 3 logs "bad index: 3/3" and returns
     * null.
     */
    private ToolButton getToolButton(int i) {
        try {
            LinearLayout parent = getToolbarButtonBar();
            int n = parent.getChildCount();

            if (i < 0 || i >= n) {
                Logger.error(String.format("bad index: %s/%s", i, n));
                return null;
            }

            View view = parent.getChildAt(i);
            if (view == null)
                return null;

            return (ToolButton) view.findViewById(1002);
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)  {
        Logger.debug("in: " + requestCode);
        // Results the zxing parser recognizes are only logged and return here, skipping the
        // dispatch below and super.onActivityResult.
        IntentResult integrator = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (integrator != null) {
            Logger.debug("integrator result: " + integrator.getContents());
            return ;
        }

        // Gallery and camera results both arrive with REQUEST_FILE_CHOOSER.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            handleFileResult(resultCode, data);
        }
        else if (requestCode == REQUEST_SCAN_CODE) {
            handleScanResult(resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Tab current = getCurrentTab();

        // Back first walks the tab's own history; only when the tab cannot go back does it lead
        // toward exit.
        if (current != null && current.canGoBack()) {
            current.goBack();
            return;
        }

        // With exit confirmation on, the dialog replaces the double-press rule.
        if (AppSettings.getInstance().isExitConfirm()) {
            confirmExit();
            return;
        }

        // exit only on a second press within 2 seconds
        long currentTime = SystemClock.uptimeMillis();

        // Example: a press at uptime 10000 ms stores 10000 and shows the toast; a press at 11500
        // is 1500 ms later and exits, while a press at 12500 would instead store 12500 and toast
        // again.
        if ((currentTime - lastBackPressTime) <= 2000) {
            exitApp();
            return;
        }

        lastBackPressTime = currentTime;

        Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText(R.string.exit_warning);
        toast.show();
    }

    /**
     * Picks the chosen URIs in this order: a null intent means a camera capture read from
     * cameraOutputFile, clip data with items gives every item's URI, and otherwise the single data
     * URI is used. A non-OK result or missing data throws and is answered with an empty result
     * through sendFileResult(null).
     */
    private void handleFileResult(int resultCode, Intent intent) {
        try {
            Logger.debug(String.format("%s %s", resultCode, intent));
            if (resultCode != RESULT_OK) {
                throw new AppException("failed");
            }

            if (intent == null) {
                Logger.debug("no intent, trying output file");
                    // try output file.
                File file = cameraOutputFile;
                // Cleared before the checks, so the same capture file is not delivered again by a
                // later null-intent result.
                cameraOutputFile = null;

                if (file == null) {
                    throw new AppException("no output file");
                }

                if (file.isFile() == false) {
                    throw new AppException("output file does NOT exist: " + file);
                }

                Logger.debug("got result from output file: " + file.getAbsolutePath());
                sendFileResult(new Uri[] { AppUtils.getFileUri(file) });
                return;
            }

            ClipData clip = intent.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                // The array has one slot per clip item, so a multi-select of 3 files delivers 3
                // URIs in clip order.
                Uri[] uris = new Uri[clip.getItemCount()];

                for (int i = 0; i < clip.getItemCount(); ++i) {
                    uris[i] = clip.getItemAt(i).getUri();
                    Logger.debug(String.format("[clip][%s]%s", i, uris[i]));
                }

                sendFileResult(uris);
                Logger.debug("got result from clip: " + uris.length);
                return;
            }

            Uri uri = intent.getData();
            if ( uri == null) {
                throw new AppException("no data");
            }

            Logger.debug("got result from data: " + uri);
            sendFileResult(new Uri[] { uri });
        }
        catch (Throwable e) {
            Logger.debug(e);
            sendFileResult((Uri[])null);
        }
    }

    /**
     * Reads the scanned text from the SCAN_RESULT extra and passes it to deliverUrl. A non-OK
     * result, a null intent or an error delivers null instead, so the waiting listener is still
     * answered.
     */
    private void handleScanResult(int resultCode, Intent intent) {
        try {
            Logger.debug(String.format("in: %s %s", resultCode, intent));
            if (resultCode != RESULT_OK) {
                throw new AppException("failed");
            }

            if (intent == null) {
                throw new AppException("bad intent");
            }

            String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
            Logger.debug("format: " + formatName);

            String url = intent.getStringExtra("SCAN_RESULT");
            Logger.debug("result: " + url);

            deliverUrl(url);
        } catch (Throwable e) {
            Logger.debug(e);
            deliverUrl((String) null);
        }
    }

    /**
     * Takes and clears fileCallback before calling it, so each chooser request is answered once,
     * and null becomes an empty array. With no pending callback the URIs are discarded.
     */
    private void sendFileResult(Uri[] uris) {
        try {
            ValueCallback<Uri[]> callback = fileCallback;
            fileCallback = null;

            if (callback != null) {
                if (uris == null) {
                    uris = new Uri[0];
                }

                Logger.debug("result: " + uris.length);
                callback.onReceiveValue(uris);
            }
        }
        catch (Throwable e) {
            Logger.debug("");
        }
    }

    /**
     * Stores the WebView callback first, then either opens the gallery directly or shows a popup
     * offering gallery or camera. Launch failures, errors and a cancelled popup answer the
     * callback with an empty result.
     */
    private void openFileChooser(final ValueCallback<Uri[]> callback,
                                 final String[] acceptTypes,
                                 boolean addCamera,
                                 final boolean isVideo,
                                 final boolean multiple)  {
        try {
            Logger.debug("in");
            fileCallback = callback;

            if (addCamera == false) {
                Logger.debug("no camera, just start activity");
                launchGallery(acceptTypes, multiple);
                return;
            }

            // show options
            final PopupMenu popup = new PopupMenu(this);
            popup.addItem(R.string.action_open_gallery).setClickListener(new PopupMenu.OnItemClickListener() {
                @Override
                public boolean onItemClick(PopupMenu.MenuItem2 item) {
                    try {
                        // A launch error here answers the callback with an empty result.
                        launchGallery(acceptTypes, multiple);
                    }
                    catch (Throwable e) {
                        Logger.error(e);
                        sendFileResult((Uri[])null);
                    }

                    return true;
                }
            });

            popup.addItem(R.string.action_open_camera).setClickListener(new PopupMenu.OnItemClickListener() {
                @Override
                public boolean onItemClick(PopupMenu.MenuItem2 item) {
                    try {
                        // The camera needs the CAMERA runtime permission; the popup is dismissed
                        // and the camera launched only in onPermissionGranted. This handler
                        // returns false, unlike the gallery item.
                        Dexter.withActivity(BrowserActivity.this)
                                .withPermission(Manifest.permission.CAMERA)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        Logger.error("denied!!");
                                    }

                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        try {
                                            Logger.debug("granted!!");

                                            // camera permission is granted.
                                            popup.dismiss();
                                            launchCamera(isVideo);
                                        } catch (Throwable e) {
                                            Logger.error(e);
                                            sendFileResult((Uri[])null);
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        try {
                                            // Continues straight to the system prompt without
                                            // showing a rationale.
                                            token.continuePermissionRequest();
                                        } catch (Throwable e) {
                                            Logger.error(e);
                                            popup.dismissDialog();
                                        }
                                    }
                                }).check();
                        return false;
                    }
                    catch (Throwable e) {
                        Logger.error(e);
                        sendFileResult((Uri[])null);
                        return true;
                    }
                }
            });

            popup.setCancelListener(new PopupMenu.OnCancelListener() {
                @Override
                public void onCancel() {
                    try {
                        Logger.debug("in");
                        // Cancelling the popup answers the WebView with an empty result.
                        sendFileResult((Uri[])null);
                    }
                    catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            popup.show();
        }
        catch (Throwable e) {
            Logger.debug(e);
            sendFileResult((Uri[]) null);
        }
    }

    private File createCaptureFileOf(boolean isVideo) {
        // The name is fixed per media kind: fccamout.mp4 for video and fccamout.jpg otherwise, in
        // the app's temp directory.
        File file = new File(AppUtils.getTmpDir(), "fccamout" + (isVideo ? ".mp4" : ".jpg"));
        return file;
    }

    private void launchGallery(String[] acceptTypes, boolean allowMultiple) {
        try {
            Intent intent = new Intent();

            if (acceptTypes.length > 1) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            }
            else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType(StringUtils.hasText(acceptTypes[0]) ? acceptTypes[0] : "*/*");
            }

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        }
        catch (Throwable e) {
            Logger.error(e);
            sendFileResult((Uri[])null);
        }
    }

    private void launchCamera(boolean isVideo) {
        try {
            File outputFile = createCaptureFileOf(isVideo);

            // Deletes a file left by an earlier capture so that it is not mistaken for this one by
            // handleFileResult's isFile check.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // Recorded before launching so handleFileResult can fall back to it when the result
            // intent is null.
            cameraOutputFile = outputFile;
            Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(outputFile));
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivityForResult(intent, REQUEST_FILE_CHOOSER);
         } catch (Throwable e) {
            Logger.error(e);
            sendFileResult((Uri[])null);
        }
    }

    /**
     * Binds to the download service and, once a non-null downloader is connected, opens a
     * ChannelSelectDialog for it as a foreground child of the current tab.
     */
    private void openDownloadTab() {
        DownloadHelper.connect(new DownloadHelper.ServiceCallback() {
            @Override
            public void onConnected(IDownloader downloader) {
                try {
                    Logger.debug("got downloader: " + downloader);
                    if (downloader == null) {
                        Logger.error("no downloader");
                        return;
                    }

                    ChannelSelectDialog downloadFragment = new ChannelSelectDialog(hostCallbacks,
                            downloader,
                            new Tab.TabOptions().setForeground(true));
                    hostCallbacks.openChildTab(getCurrentTab(), downloadFragment);
                }
                catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Requests storage, phone-state and both location permissions on API 23 and later, where
     * runtime permissions exist. permissionsPending is set before the request and cleared on
     * completion or error, and completion also refreshes the tab view.
     */
    private void checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                Logger.debug("low sdk version, no need to check: " + Build.VERSION.SDK_INT);
                return;
            }

            String[] perms = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            permissionsPending = true;

            Dexter.withActivity(this).withPermissions(perms).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    Logger.debug("in");
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    try {
                        for (PermissionGrantedResponse item: report.getGrantedPermissionResponses()) {
                            Logger.debug("[GRANTED]" + item.getPermissionName());
                        }

                        for (PermissionDeniedResponse item: report.getDeniedPermissionResponses()) {
                            Logger.debug("[DENIED]" + item.getPermissionName());
                        }

                        permissionsPending = false;
                        updateTabView();
                    }
                    catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }).withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Logger.debug("error: " + error);
                    permissionsPending = false;
                }
            }).check();
        }
        catch (Throwable e) {
            Logger.error(e);
        }

        // clear the pending flag after 5 seconds in any case
        AppUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the flag is cleared here; unlike onPermissionsChecked, this path does
                    // not call updateTabView.
                    permissionsPending = false;
                }
                catch (Throwable e) {
                }
            }
        }, 5000);
    }

    public abstract void openPrivateTab();

    /**
     * Null nodes and nodes without a URL are ignored. With no current tab the URL opens in a new
     * current web tab and the view is refreshed; otherwise it loads in the current tab.
     */
    private void openBookmark(BookmarkNode node) {
        if (node == null)
            return;

        try {
            String url = node.getUrl();
            if (StringUtils.hasText(url) == false) {
                Logger.error("bad url");
                return;
            }

            Tab currentTab = getCurrentTab();
            if (currentTab == null) {
                Tab.TabOptions options = new Tab.TabOptions();
                getTabManager().addTab(createWebTab(url, options), true);
                updateTabView();
            } else {
                currentTab.loadUrl2(url);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Takes and clears pendingCallback, then posts the call to the main thread; url is null when
     * the scan failed or was cancelled. With no waiting listener nothing happens.
     */
    private void deliverUrl(final String url) {
        try {
            final Tab.Host.TitleListener listener = pendingCallback;
            pendingCallback = null;

            if (listener != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onTitleChanged(url);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
            }
        }
        catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Registers the resume before showing and then adds one pause request, so each dialog shown
     * this way pairs one pauseTabs with one resumeTabs. Any dismiss listener already set on the
     * dialog is replaced.
     */
    private void showDialog(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resumeTabs();
            }
        });

        dialog.show();

        pauseTabs();
    }

    /**
     * Only the first outstanding request pauses the manager; later ones just count. Example:
     * onPause while a dialog is open raises the count from 1 to 2 without a second pause call.
     */
    private void pauseTabs() {
        pauseCount += 1;

        if (pauseCount == 1) {
            getTabManager().pause();
            Logger.debug("pause tabs");
        }
    }

    /**
     * Decrements without going below 0 and resumes only at 0. Example: count 2, onResume makes 1
     * (still paused), and dismissing the dialog makes 0 and resumes. A call at count 0 also
     * resumes, as on the first onResume after onCreate, and the view is refreshed only when no
     * permission request is pending.
     */
    private void resumeTabs() {
        pauseCount = pauseCount > 0 ? pauseCount - 1 : 0;

        Logger.debug(String.format("pauseCount: %s/%s", pauseCount, permissionsPending));

        if (pauseCount == 0) {
            Logger.debug("resume tabs");
            getTabManager().resume();

            if (permissionsPending == false) {
                Logger.debug("updateView tabs");
                updateTabView();
            }
        }
    }

    /**
     * Asks before downloading: the dialog ignores outside touches and shows the abbreviated file
     * name, and confirming goes through DownloadConfirmListener, which checks storage permission
     * before downloadFile runs.
     */
    private void confirmDownload(Download download) {
        try {
            if (download == null) {
                Logger.error("bad info");
                return;
            }

            WarningDialog dialog = new WarningDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(String.format(getString(R.string.warning_download), StringUtils.abbreviate(download.getFilename())));
            dialog.setConfirmListener(new DownloadConfirmListener(this, download));
            showDialog(dialog);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Null options become defaults; HostCallbacks.applyOptions uses this for reader child tabs.
     */
    public Tab createBookTab(Tab.TabOptions options) {
        if (options == null) {
            options = new Tab.TabOptions();
        }

        return new ReaderTab(hostCallbacks, options);
    }

    /**
     * Package-private entry used by DownloadCheckCallback once storage permission is granted; it
     * starts the download on the connected service and does nothing if no downloader is returned.
     */
    void downloadFile(final Download download) {
        try {
            DownloadHelper.connect(new DownloadHelper.ServiceCallback() {
                @Override
                public void onConnected(IDownloader downloader) {
                    try {
                        if (downloader == null) {
                            Logger.error("get downloader failed");
                            return;
                        }

                        downloader.start(download);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Lazily creates the single TabManager backed by FileTabStore, synchronized on the activity,
     * which is the same monitor FileTabStore uses for file access.
     */
    public TabManager getTabManager() {
        synchronized (this) {
            if (tabManager == null) {
                tabManager = new TabManager(new FileTabStore());
            }

            return tabManager;
        }
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    /**
     * Stores the tab records in a file; nothing is stored in private mode.
     */
    public class FileTabStore implements TabManager.TabStore {

        /**
         * Returns null in private mode instead of the tab.rec file under getFilesDir().
         */
        private File tabRecordFile() {
            if (isIncognito()) {
                return null;
            }

            File file = new File(getFilesDir(), "tab.rec");
            return file;
        }

        @Override
        public void write(byte[] data) {
            // Locks the activity so a write does not interleave with a read or with
            // getTabManager's lazy setup.
            synchronized (BrowserActivity.this) {
                AppUtils.writeBytesToFile(tabRecordFile(), data);
            }
        }

        @Override
        public byte[] read() {
            synchronized (BrowserActivity.this) {
                return AppUtils.readFileBytes(tabRecordFile());
            }
        }

        /**
         * Rebuilds a tab from a saved record: type 1 is a HomePage, 2 a WebTab and 3 a ReaderTab.
         * A null record, another type, a failed restoreFrom or an exception gives null, and tabs
         * are built with null options before restoreFrom is applied.
         */
        @Override
        public Tab createTab(TabRecord record) {
            if (record == null) {
                return null;
            }

            try {
                Tab tab;
                switch (record.getType()) {
                    case 1:
                        tab = new HomePage(hostCallbacks, null);
                        break;
                    case 2:
                        tab = new WebTab(hostCallbacks, null);
                        break;
                    case 3:
                        tab = new ReaderTab(hostCallbacks, null);
                        break;
                    default:
                        Logger.error("unknown type: " + record);
                        return null;
                }

                if (tab.restoreFrom(record) == false) {
                    Logger.error("load record failed");
                    return null;
                }

                return tab;
            } catch (Throwable e) {
                Logger.error(e);
                return null;
            }
        }
    }

    /**
     * Base for bottom-menu clicks: subclasses implement handleMenuItem and return true to have the
     * menu dismissed.
     */
    public abstract class MenuClickListener extends DebouncedViewClickListener {
        /**
         * Handles a click on a bottom menu item and dismisses its dialog when handled.
         *
         * @param view The view that was clicked.
         */
        @Override
        public void onDebouncedClick(View view) {
            BottomMenuDialog dialog = null;

            try {
                // The item is found from the clicked view and its dialog from getCallback, while
                // handleMenuItem receives the view's tag cast to BottomMenuItem. A missing item or
                // dialog stops without dismissing, whereas an exception dismisses.
                BottomMenuItem item = BottomMenuItem.fromView(view);
                if (item == null) {
                    Logger.error("can NOT get menu item from button");
                    return;
                }

                dialog = item.getCallback();
                if (dialog == null) {
                    Logger.error("bad dialog");
                    return;
                }

                if (handleMenuItem(dialog, (BottomMenuItem)view.getTag())) {
                    dismissMenu(dialog);
                }
            }
            catch (Throwable e) {
                Logger.error(e);
                dismissMenu(dialog);
            }
        }

        public abstract boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item);

        /**
         * Accepts null, and errors from dismiss are ignored.
         */
        public void dismissMenu(BottomMenuDialog dialog) {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                }
                catch (Throwable e) {
                }
            }
        }
    }


    /**
     * Processes various events in relation to the host.
     */
    public class HostCallbacks implements Tab.Host {
        @Override
        public RelativeLayout getRootLayout() {
            // Tabs get the home_float_layer view as their root layout.
            return (RelativeLayout)findViewById(R.id.home_float_layer);
        }

        @Override
        public void onTabFocused(Tab tab) {
            // A focus change only rebuilds the toolbar; the attached tab view stays as it is.
            BrowserActivity.this.updateToolbar();
        }

        @Override
        public void notifyStatus(int status, boolean show) {
            try {
                // Forwards the status and visibility to the base activity's setFullscreen, logging
                // any error.
                setFullscreen(status, show);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void addTitleListener(TitleListener callback) {
            try {
                Logger.debug("in");
                // Stores callback as the pending listener, then starts a portrait,
                // orientation-locked scan with REQUEST_SCAN_CODE; handleScanResult later hands the
                // result to it through deliverUrl. A launch failure answers it with null at once.
                pendingCallback = callback;
                IntentIntegrator integrator = new IntentIntegrator(BrowserActivity.this);
                integrator.setCaptureActivity(PortraitCaptureActivity.class);
                integrator.setRequestCode(REQUEST_SCAN_CODE);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            } catch (Throwable e) {
                Logger.error(e);
                deliverUrl((String)null);
            }
        }

        @Override
        public void startDownload(Tab tab, Download download) {
            confirmDownload(download);
        }

        @Override
        public void onTabShown(Tab tab) {
            // Removes the given tab from the manager, then refreshes the container from the
            // manager's current tab.
            getTabManager().removeTab(tab);
            updateTabView();
        }

        @Override
        public void onTabHidden(Tab tab) {
            // Only refreshes the view; the tab stays in the manager.
            updateTabView();
        }

        @Override
        public void openUrl(Tab tab, String url, Tab.TabOptions options) {
            try {
                Logger.debug("in: " + options);
                // Null options become defaults in createWebTab, and the new web tab is opened as a
                // child of tab.
                Tab child = createWebTab(url, options);
                if (child == null) {
                    Logger.error("new web tab failed");
                    return;
                }

                openChildTab(tab, child);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        @RequiresApi(api = 21)
        public boolean onShowFileChooser(Tab tab, final ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            try {
                Logger.debug("in");

                if (params == null) {
                    Logger.error("bad params");
                    return false;
                }

                final String[] acceptTypes = params.getAcceptTypes();

                if (acceptTypes == null || acceptTypes.length <= 0) {
                    Logger.error("no accept types");
                    return false;
                }

                // MODE_OPEN_MULTIPLE is tested as a bit in the mode value.
                final boolean multiple = ((params.getMode() & WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) != 0);

                boolean addCamera = false;
                boolean isVideo = false;

                for (String item: acceptTypes) {
                    if (StringUtils.hasText(item) == false)
                        continue;

                    Logger.debug("[type]" + item);

                    if (item.contains("video")) {
                        addCamera = true;
                        isVideo = true;
                    } else if (item.contains("image")) {
                        addCamera = true;
                    }
                }

                final boolean finalAddCamera = addCamera;
                final boolean finalIsVideo = isVideo;
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openFileChooser(callback, acceptTypes, finalAddCamera, finalIsVideo, multiple);
                    }
                });

                return true;
            }
            catch (Throwable e) {
                Logger.debug(e);
                return false;
            }
        }

        @Override
        public void openChildTab(Tab parent, Tab tab) {
            Tab.TabOptions options = tab.getOptions();
            if (options == null) {
                options = new Tab.TabOptions();
            }

            Tab currentTab = getCurrentTab();
            if (currentTab != null && currentTab != parent) {
                currentTab.reload();
            }

            getTabManager().addTabAfter(parent, tab, options.foreground);

            if (options.reuse) {
                getTabManager().removeTab(parent);
            } else {
                parent.reload();
            }

            updateTabView();
        }

        @Override
        public ToolButton getHostButton() {
            try {
                ToolButton tools = new ToolButton_Tabs(BrowserActivity.this, getTabManager());
                tools.setOnClickListener(new DebouncedViewClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        openTabsOverview();
                    }
                });

                return tools;
            }
            catch (Throwable e) {
                Logger.error(e);
                return null;
            }
        }

        @Override
        public boolean isHostShowing() {
            // Reports private mode; getItems uses it for the private-mode item's active state and
            // to pick the dark theme for settings and about.
            return isIncognito() ;
        }

        @Override
        @NonNull
        public Context getContext() {
            return BrowserActivity.this;
        }

        @Override
        public void applyOptions(Tab tab, Tab.TabOptions options) {
            try {
                Logger.debug("in");
                Tab child = createBookTab(options);
                if (child == null) {
                    Logger.error("new home tab failed");
                    return;
                }

                openChildTab(tab, child);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public List<BottomMenuItem> getItems() {
            List<BottomMenuItem> list = new ArrayList<BottomMenuItem>();

            try {
                BottomMenuItem item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_bookmark).setLabel(R.string.bookmarks).setOnClickListener(new MenuClickListener() {
                    @Override
                    public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {
                        openLocalTab();
                        return true;
                    }
                });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_download).setLabel(R.string.downloads)
                        .setNoticePath("/more/download")
                        .setOnClickListener(new MenuClickListener() {
                            @Override
                            public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {

                                DownloadHelper.getInstance().requestStoragePermission(BrowserActivity.this, new ResultCallback2() {
                                    @Override
                                    public void onResult(Result result) {
                                        try {
                                            // The download tab opens only when the
                                            // storage-permission result has code 0; any other code
                                            // is logged.
                                            if (result.code != 0) {
                                                Logger.error("check downloads permissions failed: " + result);
                                                return;
                                            }

                                            openDownloadTab();
                                        } catch (Throwable e) {
                                            Logger.error(e);
                                        }
                                    }
                                });

                                return true;
                            }
                        });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_history).setLabel(R.string.history)
                        .setOnClickListener(new MenuClickListener() {
                            @Override
                            public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {
                                openHistoryTab();
                                return true;
                            }
                        });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_mask).setActive(isHostShowing())
                        .setLabel(R.string.private_mode).setOnClickListener(new MenuClickListener() {
                    @Override
                    public boolean handleMenuItem(BottomMenuDialog  d, BottomMenuItem item) {
                        openPrivateTab();
                        return true;
                    }
                });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_settings).setLabel(R.string.settings)
                        .setOnClickListener(new MenuClickListener() {
                            @Override
                            public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {
                                Intent intent = new Intent(BrowserActivity.this, SettingsActivity.class);
                                // Light theme normally, dark theme in private mode.
                                intent.putExtra("theme", isHostShowing() == false ? R.style.Theme_LightTheme : R.style.Theme_DarkTheme);
                                startActivity(intent);
                                return true;
                            }
                        });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_about).setLabel(R.string.about)
                        .setOnClickListener(new MenuClickListener() {
                            @Override
                            public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {
                                Intent intent = new Intent(BrowserActivity.this, ProtocolActivity.class);
                                intent.putExtra("theme", isHostShowing() == false ? R.style.Theme_LightTheme : R.style.Theme_DarkTheme);
                                startActivity(intent);
                                return true;
                            }
                        });

                list.add(item);

                item = new BottomMenuItem(BrowserActivity.this).setIconRes(R.drawable.ic_exit).setLabel(R.string.exit)
                        .setOnClickListener(new MenuClickListener() {
                            @Override
                            public boolean handleMenuItem(BottomMenuDialog d, BottomMenuItem item) {
                                confirmExit();
                                return true;
                            }
                        });

                list.add(item);
            } catch (Throwable e) {
                Logger.error(e);
            }

            return list;
        }

        @Override
        public void setOptions(Tab tab, Tab.TabOptions options) {
            try {
                Logger.debug("in");
                Tab child = createHomeTab(options);
                if (child == null) {
                    Logger.error("new home tab failed");
                    return;
                }

                openChildTab(tab, child);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void showMenu(List<BottomMenuItem> items)  {
            try {
                if (items == null || items.isEmpty()) {
                    Logger.error("no item");
                    return;
                }

                int styleId = UiUtils.resolveThemeResourceId(getTheme(), R.attr.bottomMenuDialogStyle, 0);
                if (styleId == 0) {
                    Logger.error("getSearcher dialog theme id failed");
                    return;
                }

                BottomMenuDialog dialog = new BottomMenuDialog(BrowserActivity.this, styleId);

                int n = 0;
                for (BottomMenuItem item: items) {
                    if (item == null)
                        continue;

                    dialog.addItem(item);
                    n += 1;
                }

                if (n <= 0) {
                    Logger.error("no effective item");
                    return;
                }

                dialog.show();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void refresh() {
            try {
                // Re-applies the base activity's fullscreen layout, logging any error.
                enableFullscreenLayout();
            }
            catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public Window getWindow() {
            return BrowserActivity.this.getWindow();
        }
    }
}
