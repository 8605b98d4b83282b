package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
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
import com.news.quwen.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does in the browser, step by step: taps (after the debounce the app's click
 * listeners apply), menu items, typing into the search box, dialogs and popup menus.
 */
public final class BrowserSteps {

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

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the view once the debounce interval of the app's click listeners has passed. */
    public static void click(View view) {
        assertNotNull(view);
        idle(600);
        assertTrue("not clickable: " + view, view.performClick());
        idle(100);
    }

    /** The tool button in the browser's bottom bar at the given place. */
    public static View tool(BrowserActivity browser, int index) {
        LinearLayout bar = browser.findViewById(R.id.toolbar_button_bar);
        return bar.getChildAt(index < 0 ? bar.getChildCount() + index : index).findViewById(1002);
    }

    /** Opens the bottom menu with the current tab's "more" button and taps the item so labelled. */
    public static void menu(BrowserActivity browser, int label) {
        click(tool(browser, -1));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof BottomMenuDialog && menu.isShowing());
        click(menuItem(menu, browser.getString(label)));
    }

    public static View menuItem(Dialog menu, String label) {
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
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(100);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void ok(Dialog dialog) {
        click(dialog.findViewById(R.id.dialog_btn_ok));
    }

    /** Taps the item with the given label in the popup menu that is showing. */
    public static void popupItem(int label) {
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(withText(menu, RuntimeEnvironment.getApplication().getString(label)));
    }

    public static View withText(View root, String text) {
        for (View view : all(root)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The list's rows on screen, in order. */
    public static List<View> rows(RecyclerView list) {
        idle(100);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> list.getChildAdapterPosition(a) - list.getChildAdapterPosition(b));
        return rows;
    }

    /** The texts that the list's rows show in the view with the given id, where it is shown. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            if (view != null && view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    public static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            if (view != null && view.isShown() && text.equals(view.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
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
