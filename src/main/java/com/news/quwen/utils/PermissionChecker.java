/*
 * Asks for the permission to install packages and reports the outcome to a listener through a
 * broadcast round trip. requestInstallPermission answers at once when the platform is older than
 * Android O or the permission is already held. Otherwise it registers an InstallPermissionTask as
 * a receiver, starts RequirePermissionsActivity with CMD_INSTALL and the task's random UUID, and
 * waits. That activity broadcasts the result action with the same UUID and a success flag, and the
 * matching task unregisters itself and calls the listener on the main thread. The static get and
 * put helpers define the intent extras both sides share.
 */
package com.news.quwen.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.AppException;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.IncognitoActivity;

import java.util.UUID;

public class PermissionChecker {
    public static final String KEY_CMD = "cmd";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_RESULT_CODE = "result_code";
    public static final String KEY_SUCCESS = "success";

    public static final int CMD_INSTALL = 1;
    public static final Object LOCK = new Object();
    public static PermissionChecker instance = null;

    /**
     * Represents one pending request: a receiver that keeps a random UUID and accepts only a
     * result broadcast carrying that UUID.
     */
    public static abstract class Task extends BroadcastReceiver {
        public String uuid;

        public Task() {
            this.uuid = UUID.randomUUID().toString();
        }

        /**
         * Returns false when registration throws. The action listened for is the one
         * getResultAction builds from the package name.
         */
        public boolean register(Context context) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(getResultAction(context));
                context.registerReceiver(this, filter);
                return true;
            } catch (Throwable tr) {
                Logger.error(tr);
                return false;
            }
        }

        /**
         * Exceptions are swallowed, so calling this on a receiver that was never registered or was
         * already removed has no effect, and error paths can call it freely.
         */
        public void unregister(Context context) {
            try {
                context.unregisterReceiver(this);
            } catch (Throwable ignored) {
            }
        }

        public abstract void onResult(Intent intent);

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Every pending task receives each result broadcast for this action, so the UUID
                // checks below pick out the one request it answers.
                if (!getResultAction(context).equals(action)) {
                    Logger.info("unknown action, ignore it: " + action);
                    return;
                }

                String uuidFromIntent = getUuid(intent);
                if (!StringUtils.isNotEmpty(uuidFromIntent)) {
                    Logger.info("no uuid, ignore it");
                    return;
                }
                if (!uuidFromIntent.equals(this.uuid)) {
                    Logger.info(String.format("uuid mismatch, ignore it: %s/%s",
                            uuidFromIntent, uuid));
                    return;
                }
                Logger.info("hit");
                // Unregistering before onResult means each task delivers at most one result.
                unregister(context);
                onResult(intent);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }
    }

    /**
     * A null intent or a missing extra gives 0, which matches no command.
     */
    public static int getCmd(Intent intent) {
        if (null == intent)
            return 0;
        return intent.getIntExtra(KEY_CMD, 0);
    }
    public static String getResultAction(Context context) {
        return context.getPackageName() + ".permission.check.result";
    }

    public static String getUuid(Intent intent) {
        if (null == intent)
            return null;
        return intent.getStringExtra(KEY_UUID);
    }

    public static int getResultCode(Intent intent, int defaultValue) {
        if (null == intent)
            return defaultValue;
        return intent.getIntExtra(KEY_RESULT_CODE, defaultValue);
    }

    public static boolean getSuccess(Intent intent) {
        if (null == intent)
            return false;
        return intent.getBooleanExtra(KEY_SUCCESS, false);
    }

    /**
     * Each put helper creates an intent when given null and returns the intent it wrote to, so
     * calls can be chained.
     */
    public static Intent putUuid(Intent intent, String uuid) {
        if (null == intent)
            intent = new Intent();
        intent.putExtra(KEY_UUID, uuid);
        return intent;
    }

    public static Intent putResultCode(Intent intent, int resultCode) {
        if (null == intent)
            intent = new Intent();
        intent.putExtra(KEY_RESULT_CODE, resultCode);
        return intent;
    }

    public static Intent putSuccess(Intent intent, boolean success) {
        if (null == intent)
            intent = new Intent();
        intent.putExtra(KEY_SUCCESS, success);
        return intent;
    }

    /**
     * The null check sits inside the lock, so concurrent first calls still create only one
     * instance.
     */
    public static PermissionChecker getInstance() {
        synchronized (LOCK) {
            if (null == instance)
                instance = new PermissionChecker();
        }
        return instance;
    }

    /**
     * Unwraps at most one ContextWrapper level to reach an Activity; anything else returns null.
     * The incognito extra is 1 only for an IncognitoActivity, and the target activity uses it to
     * choose a dark theme.
     */
    private Intent buildRequestIntent(Context context, int cmd, String uuid) {
        try {
            if (!(context instanceof Activity)) {
                if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (!(context instanceof Activity)) {
                    Logger.error("context is NOT activity: " + context);
                    return null;
                }
            }
            Intent intent = new Intent(context, RequirePermissionsActivity.class);
            intent.putExtra("incognito", context instanceof IncognitoActivity ? 1 : 0);
            intent.putExtra(KEY_CMD, cmd);
            intent.putExtra(KEY_UUID, uuid);
            return intent;
        } catch (Throwable tr) {
            Logger.error(tr);
            return null;
        }
    }

    private boolean launchRequest(Context context, String uuid) {
        try {
            Intent intent = buildRequestIntent(context, CMD_INSTALL, uuid);
            if (null == intent) {
                Logger.error("get activity intent failed");
                return false;
            }

            context.startActivity(intent);
            Logger.info("invoked");
            return true;
        } catch (Throwable tr) {
            Logger.error(tr);
            return false;
        }
    }

    public interface InstallResultListener {
        void onGranted();
        void onDenied();
    }

    public static class InstallPermissionTask extends Task {
        public InstallResultListener callback;

        public InstallPermissionTask(InstallResultListener callback) {
            this.callback = callback;
        }

        /**
         * A null intent is turned into an exception so that it ends as a denied result through the
         * same catch.
         */
        @Override
        public void onResult(Intent intent) {
            try {
                if (null == intent) {
                    throw new AppException("no intent");
                }
                boolean success = getSuccess(intent);
                Logger.info("success: " + success);
                notifyResult(success);
            } catch (Throwable tr) {
                Logger.info(tr);
                notifyResult(false);
            }
        }

        /**
         * Does nothing without a callback. Otherwise the callback runs through
         * AppUtils.runOnMainThread, and exceptions it throws are logged rather than propagated.
         */
        public void notifyResult(final boolean success) {
            try {
                if (null == callback)
                    return;

                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (success) {
                                callback.onGranted();
                            } else {
                                callback.onDenied();
                            }
                        } catch (Throwable tr) {
                            Logger.error(tr);
                        }
                    }
                });
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }
    }

    public void requestInstallPermission(Context context, InstallResultListener callback) {
        final InstallPermissionTask task = new InstallPermissionTask(callback);
        try {
            // Before Android O there is no per-app install permission to request, so the result is
            // granted at once. For example, on API 24 onGranted is called and no activity starts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                task.notifyResult(true);
                return;
            }
            if (context.getPackageManager().canRequestPackageInstalls()) {
                task.notifyResult(true);
                return;
            }
            // The receiver is registered before the activity starts, so a result broadcast cannot
            // arrive before the task listens for it.
            task.register(context);
            if (!launchRequest(context, task.uuid)) {
                Logger.error("start activity failed");
                // When the activity cannot start, the receiver is removed and the listener
                // receives a denial.
                task.unregister(context);
                task.notifyResult(false);
                return;
            }
            Logger.info("invoked");
        } catch (Throwable tr) {
            Logger.error(tr);
            task.unregister(context);
            task.notifyResult(false);
        }
    }
}
