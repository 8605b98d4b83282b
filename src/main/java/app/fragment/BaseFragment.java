/*
 * A screen unit hosted by FragmentManager, not by the Android fragment system: each instance draws
 * into its own FrameLayout, which the manager mounts while the fragment is on top of its stack.
 * The manager wires a new instance in the order attachManager, setArguments, createContainer, then
 * onCreate. So getContext, getWindow and getResources need the first step, and the content and
 * view lookup methods need the third. pause and resume flip running and call onPause or onResume
 * only on an actual change, adding up running time in between.
 */
package app.fragment;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import app.util.Logger;

public abstract class BaseFragment {
    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_FADE = 1;
    public static final int TRANSITION_SLIDE = 2;
    public static final int TRANSITION_SCALE = 3;
    public static final int TRANSITION_CUSTOM = 4;

    public boolean running;
    public FragmentManager manager;
    public FrameLayout container;
    public TypedMap arguments;
    /**
     * Uptime in milliseconds at the last resume; SystemClock.uptimeMillis does not advance while
     * the device is in deep sleep.
     */
    public long resumedAt;
    /**
     * Sum of all resume-to-pause spans: resumed at 1000, paused at 4000, resumed at 5000 and
     * paused at 5500 gives 3500.
     */
    public long elapsedMillis = 0;
    public int requestCode = 0;

    public void onResume() {

    }

    public void onPause() {

    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Default back handling removes this fragment; a subclass overrides it to keep the fragment on
     * screen.
     */
    public void onBackPressed() {
        pop();
    }

    public void pause() {
        if (!running) {
            Logger.d("NOT running, bye");
            return;
        }
        running = false;
        // Added before onPause so the hook already sees the updated total.
        elapsedMillis += SystemClock.uptimeMillis() - resumedAt;
        onPause();
    }

    public void resume() {
        if (running) {
            Logger.d("already running, bye");
            return;
        }
        running = true;
        resumedAt = SystemClock.uptimeMillis();
        onResume();
    }

    public void setContentLayout(int id) {
        container.removeAllViews();
        // No parent is passed to inflate, so the layout root's layout_ attributes are not applied.
        container.addView(LayoutInflater.from(getContext()).inflate(id, null));
    }

    public void setContentView(View contentView) {
        container.removeAllViews();
        // A null view leaves the container empty.
        if (contentView != null) {
            container.addView(contentView);
        }
    }

    public void startFragment(Class<? extends BaseFragment> clazz, TypedMap args, int flags) {
        manager.startFragment(clazz, args, flags);
    }

    public void pop() {
        // Removal goes through FragmentManager.finishFragment, which hands it to
        // AppUtils.runOnMainThread.
        manager.finishFragment(this);
    }

    /**
     * Closes this fragment at once, without the back handling a subclass may add to pop().
     */
    public void finish() {
        manager.finishFragment(this);
    }

    public
    @NonNull
    TypedMap getArguments() {
        // Created lazily so callers never receive null.
        if (arguments == null) {
            arguments = new TypedMap();
        }
        return arguments;
    }

    public Context getContext() {
        return manager.getContext();
    }

    public boolean isRunning() {
        return running;
    }

    public Window getWindow() {
        return manager.getWindow();
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public FragmentManager getManager() {
        return manager;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public <T extends View> T findViewById(int id) {
        return container.findViewById(id);
    }

    public void attachManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setArguments(TypedMap arguments) {
        this.arguments = arguments;
    }

    public void createContainer(Context context) {
        container = new FrameLayout(context);
    }

}
