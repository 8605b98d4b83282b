/*
 * Keeps the ordered list of tabs, the single current tab and the resumed flag, and persists the
 * list as a JSON array through a TabStore. A tab passes through Tab.attachTo before it enters the
 * list, and selection goes through activateTab, which deactivates the old tab before activating
 * the new one. Most changes end with save, which writes only after setEnabled(true) and only while
 * the start-with-last-tabs setting is on. restore replays stored records through the store's
 * factory and does not save as it goes.
 */
package app.tabs;

import androidx.annotation.NonNull;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.prefs.AppSettings;

public class TabManager {

  public TabManager(@NonNull TabStore store) {
    this.store = store;
  }

  /**
   * Backing storage. read and write carry the whole serialized list at once, and createTab turns
   * one saved record back into a tab, or returns null to skip it.
   */
  public interface TabStore {

    byte[] read();

    void write(byte[] bytes);

    Tab createTab(TabRecord record);
  }

  /**
   * List order is both the index order and the save order.
   */
  public List<Tab> tabs = new ArrayList<>();
  public Tab current = null;
  public boolean resumed = false;
  /**
   * Gate for save; it stays false until setEnabled(true), so changes made before then write
   * nothing to the store.
   */
  public boolean enabled = false;

  public TabStore store;

  /**
   * current is cleared first, so no tab gets onDeactivated. Each tab is then taken from the front,
   * paused, detached and destroyed until the list is empty, and the empty list is saved. A failure
   * on one tab is logged and the loop continues.
   */
  public void clear() {
    synchronized (this) {
      current = null;
      while (!tabs.isEmpty()) {
        try {
          Tab tab = tabs.remove(0);
          if (tab == null) continue;
          tab.onPause();
          tab.detachFrom(this);
          tab.onDestroyed();
        }
        catch (Throwable e) {
          Logger.e(e);
        }
      }
      save();
    }
  }

  public void selectIndex(int index) {
    selectIndex(index, false);
  }

  /**
   * An out-of-range index does nothing, because getTab returns null for it.
   */
  private void selectIndex(int index, boolean ignoreSave) {
    synchronized (this) {
      Tab tab = getTab(index);
      if (tab != null) {
        activateTab(tab, ignoreSave);
      }
    }
  }

  public Tab getTab(int index) {
    try {
      synchronized (this) {
        if (index >= 0 && index < tabs.size()) {
          return tabs.get(index);
        }
        return null;
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
    return null;
  }

  public void selectTab(Tab tab) {
    activateTab(tab, false);
  }

  public void addTab(Tab tab, boolean select) {
    addTabInternal(tab, select, false);
  }

  /**
   * Inserts right after the given tab: if after sits at index 2, the new tab goes to 3. A missing
   * or null after puts the tab at the front. A tab already in the list keeps its place but can
   * still be selected.
   */
  public void addTabAfter(Tab after, Tab tab, boolean select) {
    if (tab == null) return;
    synchronized (this) {
      if (!tab.attachTo(this)) {
        Logger.e("attach tab failed");
        return;
      }
      if (!tabs.contains(tab)) {
        int i = indexOf(after);
        if (i < 0) {
          i = 0;
        }
        else {
          i++;
        }
        tabs.add(i, tab);
      }
      if (select) {
        selectTab(tab);
      }
      save();
    }
  }

  /**
   * Inserts at the index of before, which pushes before one step back; a missing before puts the
   * tab at the front.
   */
  public void addTabBefore(Tab before, Tab tab, boolean select) {
    if (tab == null) return;
    synchronized (this) {
      if (!tab.attachTo(this)) {
        Logger.e("attach tab failed");
        return;
      }
      if (!tabs.contains(tab)) {
        int i = indexOf(before);
        if (i < 0) {
          i = 0;
        }
        tabs.add(i, tab);
      }
      if (select) {
        selectTab(tab);
      }
    }
  }

  public void removeTab(Tab tab) {
    if (tab == null) return;
    synchronized (this) {
      Logger.d("in");
      // The tab is detached before the index check, so a tab that is not in the list is still cut
      // loose from this manager.
      tab.detachFrom(this);
      int index = indexOf(tab);
      if (index < 0) return;

      tabs.remove(tab);
      if (current == tab) {
        // select the neighbouring tab, preferring the one before
        Tab newTab = null;
        // With [A, B, C], removing B (index 1) selects A, and removing A (index 0) selects the new
        // first tab B. Removing the only tab selects null, which leaves no current tab.
        if (index > 0) {
          newTab = tabs.get(index - 1);
        }
        else if (index < tabs.size()) {
          newTab = tabs.get(index);
        }
        selectTab(newTab);
      }

      tab.detachFrom(this);
      tab.onDestroyed();
      save();
    }
  }

  public int indexOf(Tab tab) {
    synchronized (this) {
      if (tab == null) return -1;
      return tabs.indexOf(tab);
    }
  }

  public int getCurrentIndex() {
    synchronized (this) {
      return indexOf(current);
    }
  }

  public int getTabCount() {
    synchronized (this) {
      return tabs.size();
    }
  }


  /**
   * ignoreSave lets restore add many tabs without writing after each one.
   */
  private void addTabInternal(Tab tab, boolean select, boolean ignoreSave) {
    synchronized (this) {
      if (tab == null) return;
      if (!tab.attachTo(this)) {
        Logger.e("attach tab failed");
        return;
      }
      if (!tabs.contains(tab)) {
        tabs.add(tab);
      }
      if (select) {
        activateTab(tab, ignoreSave);
      }
      if (!ignoreSave) {
        save();
      }
    }
  }

  /**
   * A null tab is allowed and clears the selection; a non-null tab must be attached to this
   * manager. Selecting the current tab again returns before any callback or save. current is
   * swapped before the callbacks, so onDeactivated and onActivated already see the new selection.
   */
  private void activateTab(Tab tab, boolean ignoreSave) {
    synchronized (this) {
      if (tab != null && !tab.isAttachedTo(this)) {
        Logger.e("NOT my tab");
        return;
      }
      if (tab == current) return;
      Tab old = current;
      current = tab;
      if (old != null) {
        old.onDeactivated();
      }
      if (current != null) {
        current.onActivated();
      }
      if (!ignoreSave) {
        save();
      }
    }
  }

  public boolean isCurrent(Tab tab) {
    synchronized (this) {
      return tab != null && tab == current;
    }
  }

  public Tab getCurrent() {
    return current;
  }

  /**
   * Also clears resumed, which Tab.isManagerResumed reports to tabs.
   */
  public void pause() {
    synchronized (this) {
      resumed = false;
      for (Tab tab : tabs) {
        if (tab == null) continue;
        tab.onPause();
      }
    }
  }

  public boolean isEmpty() {
    return getTabCount() <= 0;
  }

  public void resume() {
    synchronized (this) {
      resumed = true;
      for (Tab tab : tabs) {
        if (tab == null) continue;
        tab.onResume();
      }
    }
  }

  public boolean isResumed() {
    return resumed;
  }

  public void restore() {
    try {
      // Nothing is read while the start-with-last-tabs setting is off.
      if (!AppSettings.getInstance().isStartWithLastTabs()) {
        Logger.d("disabled, bye");
        return;
      }
      byte[] data = store.read();
      if (data == null || data.length <= 0) {
        Logger.d("no data");
        return;
      }
      synchronized (this) {
        JSONArray array = new JSONArray(new String(data));
        for (int i = 0; i < array.length(); i++) {
          JSONObject json = array.optJSONObject(i);
          if (json == null) continue;
          TabRecord record = new TabRecord(json);
          Tab tab = store.createTab(record);
          if (tab != null) {
            // Each active record selects its tab as the tab is added, so when several records are
            // marked active the last one wins.
            boolean select = record.isActive();
            Logger.d("[tab]" + select);
            addTabInternal(tab, select, true);
          }
        }
        // If no record was active, the last tab in the list becomes current.
        if (current == null && !tabs.isEmpty()) {
          selectIndex(tabs.size() - 1, true);
        }
      }
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  public void save() {
    try {
      if (!enabled) {
        Logger.d("not enabled, bye");
        return;
      }
      Logger.d("in: " + tabs.size());
      String str;
      if (AppSettings.getInstance().isStartWithLastTabs()) {
        JSONArray array = new JSONArray();
        for (Tab tab : tabs) {
          // Tabs whose getRecord returns null are left out of the stored array.
          TabRecord record = tab.getRecord();
          if (record == null) continue;
          record.setActive(isCurrent(tab));
          Logger.d("[tab]" + record);
          array.put(record.getJson());
        }
        str = array.toString();
        store.write(str.getBytes());
        str = "done: " + str;
      }
      else {
        // With the setting off, an empty byte array replaces any earlier record, so a later
        // restore finds no data.
        store.write(new byte[0]);
        str = "disabled, clean record";
      }
      Logger.d(str);
    }
    catch (Throwable e) {
      Logger.e(e);
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
