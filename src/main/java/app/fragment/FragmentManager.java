/*
 * Keeps a stack of BaseFragment instances whose last element is the one shown, and swaps fragment
 * containers inside one FrameLayout as the stack changes. startFragment and finishFragment only
 * hand work to AppUtils' thread helpers. The private methods make the stack edits, pause the
 * outgoing fragment, mount and resume the incoming one, and then report the change to the Host.
 * The manager's own pause and resume forward to the top fragment and decide whether a newly shown
 * fragment is resumed at once. Stack reads and writes in push, pop and peek are guarded by
 * synchronized on this manager.
 */
package app.fragment;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.widget.FrameLayout;

import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    /**
     * Bit in the flags of startFragment: when set, the new fragment replaces the current top
     * instead of covering it.
     */
    public static final int FLAG_POP = 1;
    public List<BaseFragment> stack = new ArrayList<>();
    public FrameLayout container;
    public Context context;
    /**
     * True between resume and pause; a fragment brought to the top is resumed only while this is
     * set.
     */
    public boolean running;
    public FragmentManager.Host host;

    public FragmentManager(Context context, FrameLayout container, Host host) {
        this.context = context;
        this.container = container;
        this.host = host;
    }

    /**
     * Uses the class's public no-argument constructor; any failure is logged and null is returned.
     */
    private BaseFragment instantiate(Class<? extends BaseFragment> clazz) {
        BaseFragment fragment = null;
        try {
            fragment = clazz.newInstance();
        } catch (Throwable e) {
            Logger.e(e);
        }
        return fragment;
    }

    /**
     * Pauses the outgoing fragment, shows the incoming one's container as the only child, then
     * informs the host; either side may be null.
     */
    private void transition(final BaseFragment from, final BaseFragment to) {
        if (from != null) {
            from.pause();
        }
        container.removeAllViews();
        if (to != null) {
            // -1 is MATCH_PARENT, so the fragment's container fills the manager's container.
            container.addView(to.getContainer(), new FrameLayout.LayoutParams(-1, -1));
            // While the manager is paused, the new top stays paused until resume() reaches it.
            if (isRunning()) {
                to.resume();
            }
        }
        // dispatch fragment change event
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the host callback are logged here instead of propagating.
                try {
                    if (host != null) {
                        host.onFragmentChanged(from, to);
                    }
                } catch (Throwable e) {
                    Logger.e(e);
                }
            }
        });
    }

    /**
     * For example flags 1 gives true for FLAG_POP, and flags 0 gives false.
     */
    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    private void addToStack(BaseFragment fragment) {
        AppUtils.checkMainThread();
        if (fragment == null) {
            Logger.e("bad fragment");
            return;
        }
        synchronized (this) {
            stack.add(fragment);
        }
    }

    public BaseFragment getCurrentFragment() {
        return peekTop();
    }

    /**
     * Returns the host's own map when the host supplies one, otherwise a new empty map.
     */
    private
    @NonNull
    TypedMap getHostArguments() {
        TypedMap args = null;
        if (host != null) {
            args = host.getArguments();
        }
        return args != null ? args : new TypedMap();
    }

    private void dispatchBackPressed() {
        try {
            BaseFragment fragment = peekTop();
            if (fragment != null) {
                // Only the top fragment sees the back press; BaseFragment's default reaction pops
                // it.
                fragment.onBackPressed();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    private void startFragmentInternal(Class<? extends BaseFragment> clazz, TypedMap args, int flags) {
        try {
            if (clazz == null) {
                Logger.e("bad class");
                return;
            }
            BaseFragment next = instantiate(clazz);
            if (next == null) {
                Logger.e("create fragment failed");
                return;
            }

            // Caller arguments override host ones with the same key: host {a=1, b=2} and args
            // {b=3} give {a=1, b=3}.
            TypedMap mergedArgs = getHostArguments();
            if (args != null) {
                mergedArgs.putAll(args);
            }

            Context context = getContext();
            // The manager and arguments are set and the container created before onCreate, so
            // onCreate can call getContext, getArguments and setContentView.
            next.attachManager(this);
            next.setArguments(mergedArgs);
            next.createContainer(context);
            next.onCreate();

            BaseFragment current;
            // With stack [A, B] and new fragment C, FLAG_POP gives [A, C] and B is destroyed;
            // without it the stack becomes [A, B, C] and B is only paused.
            boolean needRemoveCurrent = hasFlag(flags, FLAG_POP);
            if (needRemoveCurrent) {
                current = popTop();
            } else {
                current = peekTop();
            }

            addToStack(next);
            transition(current, next);

            // destroy old fragment
            if (needRemoveCurrent && current != null) {
                current.onDestroy();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Returns null on an empty stack.
     */
    private BaseFragment popTop() {
        AppUtils.checkMainThread();
        synchronized (this) {
            BaseFragment fragment = null;
            if (!stack.isEmpty()) {
                fragment = stack.remove(stack.size() - 1);
            }
            return fragment;
        }
    }

    private BaseFragment peekTop() {
        synchronized (this) {
            BaseFragment fragment = null;
            if (!stack.isEmpty()) {
                fragment = stack.get(stack.size() - 1);
            }
            return fragment;
        }
    }

    private void removeFragmentNow(BaseFragment fragment) {
        try {
            Logger.d("in");
            if (fragment == null) {
                Logger.e("bad fragment");
                return;
            }
            // A fragment below the top is dropped and destroyed without any pause or view change,
            // since its view is not mounted.
            if (peekTop() != fragment) {
                Logger.d("NOT top fragment, just remove and destroy it");
                if (stack.remove(fragment)) {
                    Logger.d("removed from stack");
                    fragment.onDestroy();
                } else {
                    Logger.d("NOT in stack, do nothing");
                }
                return;
            }
            popTop();

            BaseFragment next = peekTop();
            Logger.d("transform");
            // If the stack is now empty, next is null and the container is left empty; the host
            // then gets onFragmentChanged(fragment, null).
            transition(fragment, next);

            Logger.d("destroy");
            fragment.onDestroy();
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Empties the stack from the top down, destroying each fragment; the container's views are not
     * removed and the host gets no change event.
     */
    public void clearStack() {
        try {
            boolean first = true;
            while (true) {
                final BaseFragment top = popTop();
                if (top == null) {
                    break;
                }
                // only the visible fragment is paused before destruction
                if (first) {
                    top.pause();
                    first = false;
                }
                top.onDestroy();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public void finishFragment(final BaseFragment fragment) {
        Logger.d("in");
        // The removal runs in a Runnable given to AppUtils.runOnMainThread, and any exception from
        // it is dropped.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("finishFragment.run");
                    removeFragmentNow(fragment);
                } catch (Throwable e) {

                }
            }
        });
    }

    public void startFragment(Class<? extends BaseFragment> clazz, TypedMap args, int flags) {
        final Class finalClazz = clazz;
        final TypedMap finalArgs = args;
        final int finalFlags = flags;
        // Construction and stack changes run in a Runnable given to AppUtils.runOnUiThread.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startFragmentInternal(finalClazz, finalArgs, finalFlags);
                } catch (Throwable e) {

                }
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /**
     * Prefers the host's window, falls back to the context's when it is an Activity, and otherwise
     * returns null.
     */
    public Window getWindow() {
        Window window = null;
        if (host != null) {
            window = host.getWindow();
        }
        if (window == null && context instanceof Activity) {
            window = ((Activity) context).getWindow();
        }
        return window;
    }

    public boolean isRunning() {
        return running;
    }

    public void pause() {
        try {
            if (!running) {
                Logger.d("NOT running, bye");
                return;
            }
            running = false;
            // Fragments below the top were already paused by transition, so only the top needs
            // pausing.
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.pause();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public void resume() {
        try {
            if (running) {
                Logger.d("already running, bye");
                return;
            }
            running = true;
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.resume();
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public void onBackPressed() {
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchBackPressed();
            }
        });
    }

    /**
     * Receives each change of the top fragment, supplies default arguments for each started
     * fragment, and may supply the window.
     */
    public interface Host {
        void onFragmentChanged(BaseFragment from, BaseFragment to);

        TypedMap getArguments();

        Window getWindow();
    }
}
