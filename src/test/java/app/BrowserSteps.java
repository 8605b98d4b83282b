/*
 * Wraps Robolectric's activity, dialog and view calls into user-level steps that the page tests
 * share. Most steps end by idling for a set time through Waits, so that what the app posts after a
 * tap or an intent has run before the test looks. Lookups such as row, menuItem and withText throw
 * AssertionError when nothing matches, so a missing view fails the test where it is looked for. A
 * test calls freshSingletons first and then startBrowser, which starts the servers, grants
 * permissions and walks from the launcher to MainActivity.
 */
package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.BookmarkDatabase;
import app.download.DownloadDatabase;
import app.history.HistoryDatabase;
import app.notice.NoticeManager;
import app.prefs.AppSettings;

import com.news.quwen.BrowserActivity;
import com.news.quwen.MainActivity;
import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServers;
import stub.Waits;

/**
 * What a user does with the browser, step by step: starting it from the launcher (on a new device:
 * the consent screen's Accept first), taps (after the debounce the app's click listeners apply),
 * menu items, typing into the search box, dialogs, popup menus and touch strokes.
 */
public final class BrowserSteps {

    /**
     * Holds only static steps and is never instantiated.
     */
    private BrowserSteps() {
    }

    /**
     * Drops the app's singletons that a previous test of the class left bound to its own
     * application, so that this test's application gets fresh ones (its databases, settings and
     * notice counters).
     */
    public static void freshSingletons() {
        BookmarkDatabase.instance = null;
        HistoryDatabase.instance = null;
        DownloadDatabase.instance = null;
        AppSettings.instance = null;
        NoticeManager.instance = null;
    }

    /** The user allows what the browser asks for: at its first start, and the storage and camera its jobs use. */
    public static void allowPermissions() {
        // Granted on the shadow application before any activity starts, so permission checks
        // report these as granted; a test can still deny one afterwards with denyPermissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, and its
        // component names the class that start loads.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names, as the system does, and lets it settle. */
    public static Activity start(Intent intent) {
        try {
            // The class is loaded by name because the intent carries only the component;
            // asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and visible,
            // as the system would show it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(1000);
            return activity;
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asks for next, once it has. */
    public static Activity follow(Activity from) {
        // Polls because the next activity may be started from posted work. peek leaves the intent
        // in place and get then takes it, so each follow consumes exactly one start.
        Waits.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Starts the browser the way a user does on a new device: the launcher, the consent screen's
     * Accept, then MainActivity, with the stand-in servers running and the permissions allowed.
     */
    public static MainActivity startBrowser() {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        allowPermissions();
        Activity consent = follow(launch());
        // performClick here skips click's wait and its clickable assertion.
        consent.findViewById(R.id.bt_accept).performClick();
        // Two more hops after Accept: the consent screen starts one activity and that one starts
        // MainActivity; the cast fails if the second hop lands anywhere else.
        return (MainActivity) follow(follow(consent));
    }

    /** The user, who has agreed already, starts the browser again from the launcher. */
    public static MainActivity restart() {
        // One hop only: with consent already given, the launcher activity is expected to start
        // MainActivity itself.
        return (MainActivity) follow(launch());
    }

    /** Taps the view once the debounce interval of the app's click listeners has passed. */
    public static void click(View view) {
        assertNotNull(view);
        idle(600);
        // performClick returns true only when an OnClickListener ran, so a view without one fails
        // here instead of doing nothing.
        assertTrue("not clickable: " + view, view.performClick());
        // Lets the work the listener posted run before the next step.
        idle(100);
    }

    /** The tool button in the browser's bottom bar at the given place. */
    public static View tool(BrowserActivity browser, int index) {
        LinearLayout bar = browser.findViewById(R.id.toolbar_button_bar);
        // A negative index counts from the end: with five buttons, -1 gives child 4, the last. The
        // view with id 1002 inside that child is what is returned.
        return bar.getChildAt(index < 0 ? bar.getChildCount() + index : index).findViewById(1002);
    }

    /** Opens the bottom menu with the current tab's "more" button and taps the item so labelled. */
    public static void menu(BrowserActivity browser, int label) {
        click(tool(browser, -1));
        Dialog menu = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the most recent dialog even after it was dismissed, so checking
        // that it is showing matters.
        assertTrue(menu instanceof BottomMenuDialog && menu.isShowing());
        click(menuItem(menu, browser.getString(label)));
    }

    public static View menuItem(Dialog menu, String label) {
        // Matches on the BottomMenuItem held in a view's tag rather than on shown text, so the
        // label is compared as the menu model holds it.
        for (View view : all(menu.getWindow().getDecorView())) {
            if (view.getTag() instanceof BottomMenuItem
                    && label.equals(((BottomMenuItem) view.getTag()).menuButton.getLabel())) {
                return view;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Types the text into the current tab's search box and presses the keyboard's action key. */
    public static void type(BrowserActivity browser, String text) {
        TextView input = browser.getCurrentTab().getView().findViewById(R.id.searchbox_input);
        input.setText(text);
        // Calls the editor action as the keyboard's Go key would, which reaches the field's
        // OnEditorActionListener.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(100);
    }

    public static Dialog dialog() {
        // The latest dialog created, whether showing or not; tests check isShowing themselves
        // where it matters.
        return ShadowDialog.getLatestDialog();
    }

    public static void ok(Dialog dialog) {
        // click asserts that the dialog has a dialog_btn_ok view and that tapping it ran a
        // listener.
        click(dialog.findViewById(R.id.dialog_btn_ok));
    }

    /** Taps the item with the given label in the popup menu that is showing. */
    public static void popupItem(int label) {
        // The popup is found through the shadow application, which records the popup windows the
        // app shows.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(withText(menu, RuntimeEnvironment.getApplication().getString(label)));
    }

    public static View withText(View root, String text) {
        for (View view : all(root)) {
            // Returns the first match in breadth-first order, so a shallower view wins over a
            // deeper one with the same text.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /**
     * A finger put down on the view at (x0, y0), held there for holdMillis (a long press lifts what
     * it holds), drawn in ten steps to (x1, y1) and lifted.
     */
    public static void stroke(View view, float x0, float y0, float x1, float y1, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        // All events share the same down time, which ties the moves and the lift to this one
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // With a long enough holdMillis a long press fires before the moves; with 0 the moves
        // start at once, as in a swipe.
        idle(holdMillis);
        for (int i = 1; i <= 10; i++) {
            // Step i puts the finger i tenths of the way: from x0 = 900 to x1 = 100, step 3 is at
            // 660 and step 10 at 100.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            idle(50);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A finger held on one row of the list until it lifts, then drawn onto another and let go. */
    public static void drag(RecyclerView list, View from, View to) {
        // getX and getY are relative to the parent, which is the list the stroke is sent to.
        float x = from.getX() + from.getWidth() / 2f;
        float y = from.getY() + from.getHeight() / 2f;
        // a little past the other row's middle, as a finger goes
        float dx = (to.getX() + to.getWidth() / 2f - x) * 1.2f;
        float dy = (to.getY() + to.getHeight() / 2f - y) * 1.2f;
        // Example: from a row centred at y = 50 to one centred at y = 150, dy is 120 and the
        // finger lifts at y = 170. The 1000 ms hold outlasts the platform's long-press timeout.
        stroke(list, x, y, x + dx, y + dy, 1000);
        // Leaves time for the drop and what it sets off to finish.
        idle(500);
    }

    /** The list's rows on screen, in order. */
    public static List<View> rows(RecyclerView list) {
        // Lets pending layout pass, so the children reflect the adapter's latest data.
        idle(100);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Child order need not follow adapter order, so rows are sorted by position; a child being
        // removed reports NO_POSITION (-1) and sorts first.
        rows.sort((a, b) -> list.getChildAdapterPosition(a) - list.getChildAdapterPosition(b));
        return rows;
    }

    /** The texts that the list's rows show in the view with the given id, where it is shown. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            // Skips rows without that view or where it is hidden, so rows lacking the field add
            // nothing; an empty list yields an empty result.
            if (view != null && view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    public static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            // Returns the first shown match in adapter order, or fails with AssertionError when
            // there is none.
            if (view != null && view.isShown() && text.equals(view.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // The index loop reads the list while it grows, so it walks the tree breadth first without
        // recursion, with the root included.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }
}
