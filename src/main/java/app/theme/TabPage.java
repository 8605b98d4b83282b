/*
 * Base for content hosted in a tab. It owns a FrameLayout into which subclasses inflate their
 * layout, and it forwards navigation, book selection, refresh and Context lookups to the TabHost
 * it is given. The constructor stores the host before calling createContent, so subclass code can
 * already use getContext there, but that code runs before the subclass's own constructor body.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.model.BookInfo;
import app.util.Logger;
import app.fragment.BaseFragment;
import app.fragment.TypedMap;

public abstract class TabPage {
    public FrameLayout container;
    public TabHost host;
    public TabPage(@NonNull TabHost host) {
        this.host = host;
        initialize();
    }

    private void initialize() {
        try {
            container = new FrameLayout(getContext());
            // Exceptions from createContent are logged, which leaves the page with whatever
            // content was added before the failure.
            createContent();
        } catch(Throwable e) {
            Logger.error(e);
        }
    }

    public abstract String getTitle();
    public abstract void createContent();
    public abstract void onShow();
    public abstract void onHide();

    public View getView() {
        return container;
    }

    public <T extends View> T findView(int resId) {
        return container.findViewById(resId);
    }

    public void setContentLayout(int res) {
        // With a null root, the layout_ attributes on the inflated layout's root element are not
        // applied; the view is then added to container.
        View layout = LayoutInflater.from(getContext()).inflate(res, null);
        addView2(layout);
    }
    public void addView2(View view) {
        container.addView(view);
    }

    public void openBook(BookInfo book) {
        host.openBook(book);
    }

    public void openPage(Class<? extends BaseFragment> pageType, TypedMap params, int requestCode) {
        this.host.openPage(pageType, params, requestCode);
    }

    public Context getContext() {
        return this.host.getContext();
    }

    public void requestRefresh() {
        this.host.refresh();
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    public void selectBook(BookInfo book) {
        host.selectBook(book);
    }

    /**
     * By default the host handles back presses.
     */
    public boolean consumesBackPress() {
        return false;
    }

    public interface TabHost {
        Context getContext();

        void openPage(Class<? extends BaseFragment> pageType, TypedMap typedMap, int requestCode);
        void selectBook(BookInfo book);
        void refresh();
        void openBook(BookInfo book);
    }
}
