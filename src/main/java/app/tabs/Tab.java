/*
 * Defines the base of a browser-style tab. Subclasses supply the view, the navigation and the
 * lifecycle hooks, while the shared code passes UI requests to a Host and tracks the TabManager
 * that owns the tab. Almost every helper checks for a null host and then passes itself along, so
 * the host decides how downloads, URLs, file choosers, child tabs and menus are handled. A tab
 * joins a manager through attachTo, which runs onAttached and routes view attach and detach events
 * to onViewAttached and onViewDetached; detachFrom undoes the link. The create*Button helpers
 * build ToolButtons whose debounced clicks drive this tab's navigation or menu.
 */
package app.tabs;

import androidx.annotation.NonNull;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import app.BottomMenuItem;
import app.DebouncedViewClickListener;
import app.theme.ReaderTab;
import app.util.AppUtils;
import app.util.Logger;

import com.news.quwen.R;
import com.news.quwen.download.Download;
import com.news.quwen.views.tool_buttons.ToolButton;

import java.util.List;

public abstract class Tab {

  public Host getHost() {
    return host;
  }

  /**
   * Callbacks the tab uses to reach its container. Methods that take a Tab receive the calling
   * tab, so one host can serve many tabs.
   */
  public interface Host {

    /**
     * Receives title changes; it is registered on the host through Tab.addTitleListener.
     */
    interface TitleListener {
      void onTitleChanged(String title);
    }

    void refresh();

    boolean isHostShowing();

    void onTabHidden(Tab tab);

    void onTabShown(Tab tab);

    void onTabFocused(Tab tab);

    RelativeLayout getRootLayout();

    @NonNull Context getContext();

    void notifyStatus(int status, boolean visible);

    ToolButton getHostButton();

    Window getWindow();

    void showMenu(List<BottomMenuItem> items);

    List<BottomMenuItem> getItems();

    void startDownload(Tab tab, Download download);

    void openUrl(Tab tab, String url, TabOptions options);

    boolean onShowFileChooser(Tab tab, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void openChildTab(Tab parent, Tab child);

    void addTitleListener(TitleListener listener);

    void setOptions(Tab tab, TabOptions options);

    void applyOptions(Tab tab, TabOptions options);

  }

  /**
   * Returns null while no host is set, and createButton hands that value straight to the
   * ToolButton constructor.
   */
  public Context getContext() {
    if (host == null) {
      return null;
    }
    return host.getContext();
  }

  public abstract View getView();

  /**
   * Owning manager, set by attachTo and cleared by detachFrom; it is null while the tab is in no
   * manager.
   */
  public TabManager manager;
  public Host host;
  /**
   * Title and icon shown for the tab; the object is created once per tab and getInfo returns it as
   * it is.
   */
  public TabInfo info = new TabInfo();

  /**
   * May be null, in which case isCloseOnBack and isNewTab both read as false.
   */
  public TabOptions options;

  public RelativeLayout getRootLayout() {
    if (host != null) {
      return host.getRootLayout();
    }
    return null;
  }

  public Tab(Host host, TabOptions options) {
    this.host = host;
    this.options = options;
  }

  public abstract boolean canGoBack();

  public abstract boolean canGoForward();

  public abstract void reload();

  public abstract boolean isLoading();

  public abstract void goBack();

  public abstract void goForward();

  public abstract void goHome();

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onDeactivated();

  public abstract void onActivated();

  /**
   * Hook that attachTo runs right after the manager is set and before the view listener is added;
   * empty by default.
   */
  public void onAttached() {

  }

  public void onViewAttached() {

  }

  public void onViewDetached() {

  }

  /**
   * Hook that runs at the start of detachFrom, before the manager link is cleared.
   */
  public void onDetached() {

  }

  public abstract void onStop();

  public abstract void onDestroyed();

  /**
   * Lets the host know this tab took focus; without a host nothing happens.
   */
  public void notifyFocused() {
    if (host != null) {
      host.onTabFocused(this);
    }
  }

  /**
   * False when the tab has no manager; otherwise the manager's current tab is compared by
   * identity.
   */
  public boolean isCurrent() {
    if (manager == null) {
      return false;
    }
    return manager.isCurrent(this);
  }

  /**
   * Whether the tab was current is read before removeTab runs, because removeTab moves the
   * selection to a neighbour; only then is the host told the tab is hidden. Without a manager the
   * call just logs.
   */
  public void close() {
    try {
      if (manager == null) {
        Logger.e("no manager");
        return;
      }
      boolean needNotifyHidden = isCurrent();
      manager.removeTab(this);
      if (needNotifyHidden) {
        notifyHidden();
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  /**
   * Saves every tab of the owning manager, not only this one; a tab with no manager does nothing.
   */
  public void save() {
    try {
      TabManager mgr = getManager();
      if (mgr != null) {
        mgr.save();
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  public void refresh() {
    try {
      if (host != null) {
        host.refresh();
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  /**
   * Wraps refresh() in a Runnable for AppUtils.runOnMainThread. Errors from scheduling and from
   * the later run are both logged, so neither reaches the caller.
   */
  public void refreshAsync() {
    try {
      AppUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          try {
            refresh();
          }
          catch (Throwable e) {
            Logger.e(e);
          }
        }
      });
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  public void notifyHidden() {
    if (host != null) {
      host.onTabHidden(this);
    }
  }

  /**
   * Returns null when there is no host or when the host throws; the error is logged.
   */
  public ToolButton getHostButton() {
    try {
      if (host != null) {
        return host.getHostButton();
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
    return null;
  }

  public void notifyShown() {
    if (host != null) {
      host.onTabShown(this);
    }
  }

  public Window getWindow() {
    if (host != null) {
      return host.getWindow();
    }
    return null;
  }

  /**
   * Items come from getItems, so a subclass override changes the menu. A null or empty list is
   * logged and no menu is shown.
   */
  public void showMenu() {
    try {
      List<BottomMenuItem> items = getItems();
      if (items == null || items.isEmpty()) {
        Logger.e("empty items");
        return;
      }
      if (host != null) {
        host.showMenu(items);
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }

  }

  /**
   * Base tabs return null, and TabManager.save skips tabs that have no record, so only subclasses
   * that override this are stored.
   */
  public TabRecord getRecord() {
    return null;
  }

  public void startDownload(Download download) {
    if (host != null) {
      host.startDownload(this, download);
    }
  }

  public void openUrl(String url, TabOptions options) {
    if (host != null) {
      host.openUrl(this, url, options);
    }
  }

  /**
   * FileChooserParams exists only from API level 21 (Lollipop), so older devices get false without
   * the host being called.
   */
  public boolean onShowFileChooser2(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Logger.e("too old android api level");
      return false;
    }
    if (host != null) {
      return host.onShowFileChooser(this, valueCallback, fileChooserParams);
    }
    return false;
  }

  public void addTitleListener(Host.TitleListener listener) {
    if (host != null) {
      host.addTitleListener(listener);
    }
  }

  public void openChildTab(Tab child) {
    if (host != null) {
      host.openChildTab(this, child);
    }
  }

  /**
   * Base tabs cannot restore from a record and report false; subclasses override this to rebuild
   * their state.
   */
  public boolean restoreFrom(TabRecord record) {
    return false;
  }

  /**
   * Links this tab to mgr. Passing the manager it already has returns true without running
   * onAttached again or adding another view listener. A tab held by a different manager is refused
   * with false. Otherwise the manager is set, onAttached runs, and the view, if there is one, gets
   * a listener that forwards window attach and detach to onViewAttached and onViewDetached.
   */
  public boolean attachTo(TabManager mgr) {
    if (mgr == null) {
      return false;
    }
    if (mgr == manager) {
      return true;
    }
    if (manager != null) {
      Logger.e("already attached to another manager: " + mgr);
      return false;
    }
    manager = mgr;
    onAttached();
    View view = getView();
    if (view != null) {
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          onViewAttached();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          onViewDetached();
        }
      });
    }
    return true;
  }

  /**
   * True only for a non-null mgr that is the current owner; TabManager.activateTab uses this to
   * reject tabs it does not hold.
   */
  public boolean isAttachedTo(TabManager mgr) {
    synchronized (this) {
      return mgr != null && manager == mgr;
    }
  }

  /**
   * onDetached always runs, but the link is cleared only when mgr is the current owner, so
   * detaching from another manager leaves the link in place.
   */
  public void detachFrom(TabManager mgr) {
    onDetached();
    if (mgr == manager) {
      manager = null;
    }
  }

  public TabInfo getInfo() {
    return info;
  }

  public abstract List<ToolButton> getToolButtons();

  /**
   * Defaults to the host's menu items; showMenu reads this, so a subclass can override it to
   * supply its own menu.
   */
  public List<BottomMenuItem> getItems() {
    return getHostItems();
  }

  public boolean isCloseOnBack() {
    if (options != null) {
      return options.closeOnBack;
    }
    return false;
  }

  public abstract void loadUrl2(String url);

  public boolean isHostShowing() {
    if (host == null) {
      return false;
    }
    return host.isHostShowing();
  }

  public boolean isNewTab() {
    if (options != null) {
      return options.newTab;
    }
    return false;
  }

  public TabManager getManager() {
    return manager;
  }

  public boolean isManagerResumed() {
    if (manager != null) {
      return manager.isResumed();
    }
    return false;
  }

  public TabOptions getOptions() {
    return options;
  }

  public abstract String getTitle2();

  /**
   * Flags that describe how a tab is opened; each setter returns this so calls chain, as in new
   * TabOptions().setForeground(true).
   */
  public static class TabOptions {
    public TabOptions setForeground(boolean foreground) {
      this.foreground = foreground;
      return this;
    }

    public TabOptions setCloseOnBack(boolean closeOnBack) {
      this.closeOnBack = closeOnBack;
      return this;
    }

    public TabOptions setNewTab(boolean newTab) {
      this.newTab = newTab;
      return this;
    }

    public TabOptions setReuse(boolean reuse) {
      this.reuse = reuse;
      return this;
    }

    public boolean foreground;
    public boolean closeOnBack;
    public boolean newTab;
    public boolean reuse;

    @Override
    public @NonNull String toString() {
      // Short keys: a is foreground, r is reuse, n is newTab and cob is closeOnBack, for example
      // {a: true, r: false, n: false, cob: false}.
      return String.format("{a: %s, r: %s, n: %s, cob: %s}", foreground, reuse, newTab, closeOnBack);
    }
  }

  /**
   * Returns the host's items, or null when there is no host or the host throws; the error is
   * logged.
   */
  public List<BottomMenuItem> getHostItems() {
    try {
      if (host != null) {
        return host.getItems();
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
    return null;
  }

  public ToolButton createHomeButton() {
    return createButton(R.drawable.ic_home, null, new DebouncedViewClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        try {
          goHome();
        }
        catch (Throwable e) {
          Logger.e(e);
        }
      }
    });
  }

  public ToolButton createBookButton() {
    return createButton(R.drawable.ic_book3, null, new DebouncedViewClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        try {
          // Opens a ReaderTab that shares this tab's host, as a child of this tab and with the
          // foreground flag set.
          ReaderTab tab = new ReaderTab(getHost(), new TabOptions().setForeground(true));
          openChildTab(tab);
        }
        catch (Throwable t) {
          Logger.e(t);
        }
      }
    });
  }

  public ToolButton createMoreButton() {
    try {
      // "/more" is the button's notice path, which createButton passes to setNoticePath.
      return createButton(R.drawable.ic_more, "/more", new DebouncedViewClickListener() {
        @Override
        public void onDebouncedClick(View v) {
          showMenu();
        }
      });
    }
    catch (Throwable e) {
      Logger.e(e);
    }
    return null;
  }

  public ToolButton createBackButton() {
    try {
      // After the base click handling runs, the button reads canGoBack again so its enabled state
      // follows the tab's history after every click.
      ToolButton backButton = new ToolButton(getContext()) {
        @Override
        public void notifyClick() {
          try {
            super.notifyClick();
            setEnabled(canGoBack());
          }
          catch (Throwable t) {
            Logger.e(t);
          }
        }
      };
      backButton.setIcon(R.drawable.ic_backward);
      backButton.setOnClickListener(new DebouncedViewClickListener() {
        @Override
        public void onDebouncedClick(View v) {
          try {
            goBack();
          }
          catch (Throwable e) {
            Logger.e(e);
          }
        }
      });
      return backButton;
    }
    catch (Throwable e) {
    }
    return null;
  }

  public ToolButton createForwardButton() {
    try {
      // Same pattern as the back button, with the enabled state kept in step with canGoForward.
      ToolButton forwardButton = new ToolButton(getContext()) {
        @Override
        public void notifyClick() {
          try {
            super.notifyClick();
            setEnabled(canGoForward());
          }
          catch (Throwable t) {
            Logger.e(t);
          }
        }
      };
      forwardButton.setIcon(R.drawable.ic_forward);
      forwardButton.setOnClickListener(new DebouncedViewClickListener() {
        @Override
        public void onDebouncedClick(View v) {
          try {
            goForward();
          }
          catch (Throwable e) {
            Logger.e(e);
          }
        }
      });
      return forwardButton;
    }
    catch (Throwable e) {
    }
    return null;
  }

  /**
   * Neither this method nor applyOptions touches the options field; both only hand the tab and the
   * options to the host.
   */
  public void setOptions(TabOptions options) {
    if (host != null) {
      host.setOptions(this, options);
    }
  }

  public void applyOptions(TabOptions options) {
    if (host != null) {
      host.applyOptions(this, options);
    }
  }

  public void notifyStatus(int status, boolean visible) {
    try {
      if (host != null) {
        host.notifyStatus(status, visible);
      }
    }
    catch (Throwable th) {
      Logger.e(th);
    }
  }

  public void notifyDefaultStatus() {
    notifyStatus(0, true);
  }

  /**
   * Builds a ToolButton from an icon, a notice path (may be null) and a click listener. If any
   * step throws, it logs and returns null, so callers must allow for a null button.
   */
  public ToolButton createButton(int resId, String path, View.OnClickListener listener) {
    try {
      ToolButton button = new ToolButton(getContext());
      button.setIcon(resId);
      button.setNoticePath(path);
      button.setOnClickListener(listener);
      return button;
    }
    catch (Throwable tr) {
      Logger.e(tr);
    }
    return null;
  }
}
