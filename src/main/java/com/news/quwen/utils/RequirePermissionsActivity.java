/*
 * Carries out one command received from PermissionChecker and broadcasts its outcome back.
 * onCreate chooses the theme, then processCommand runs the install flow for CMD_INSTALL: a warning
 * dialog, then the system screen for allowing installs from this app. When that flow ends by
 * confirmation, cancellation or an error, deliverResult sends the result action with the launching
 * intent's UUID and a success flag, then finishes. An unknown command or a failure while starting
 * finishes without any broadcast.
 */
package com.news.quwen.utils;

import androidx.annotation.Nullable;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.util.Logger;

import com.news.quwen.R;

public class RequirePermissionsActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_INSTALL = 1001;

    /**
     * A static entry point the dialog listeners use to send a result and close this activity.
     */
    public static void finishWithResult(RequirePermissionsActivity activity, int resultCode) {
        activity.deliverResult(resultCode);
    }

    /**
     * Success means resultCode equals RESULT_OK; RESULT_CANCELED, for instance, is sent as success
     * false and ends in onDenied. finish runs even when the broadcast fails, so the activity is
     * closed after every result attempt.
     */
    private void deliverResult(int resultCode) {
        Logger.info("in: " + resultCode);
        try {
            Intent result = buildResultIntent();
            PermissionChecker.putSuccess(result, resultCode == RESULT_OK);
            Logger.info("sending result broadcast: " + result);
            sendBroadcast(result);
        } catch (Throwable tr) {
            Logger.error(tr);
        }
        try {
            finish();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    private int getCmdFromIntent() {
        return PermissionChecker.getCmd(getIntent());
    }

    private String getUuidFromIntent() {
        return PermissionChecker.getUuid(getIntent());
    }

    /**
     * Copies the UUID from the launching intent, which lets the waiting task accept this
     * broadcast.
     */
    private Intent buildResultIntent() {
        Intent intent = new Intent();
        intent.setAction(PermissionChecker.getResultAction(this));
        PermissionChecker.putUuid(intent, getUuidFromIntent());
        return intent;
    }

    private boolean processCommand() {
        try {
            int cmd = getCmdFromIntent();
            switch(cmd) {
                case PermissionChecker.CMD_INSTALL:
                    return showInstallDialog();
                default:
                    Logger.error("unknown command: " + cmd);
                    return false;
            }
        } catch (Throwable tr) {
            Logger.error(tr);
            return false;
        }
    }

    private boolean showInstallDialog() {
        try {
            Logger.info("in");
            WarningDialog dialog = new WarningDialog(this);
            // Touches outside do not dismiss the dialog, so it ends through confirm or through a
            // cancel, and both of these paths deliver a result.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(R.string.warning_install_permission);
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    try {
                        // Opens the system screen for this package's install-from-unknown-sources
                        // setting; the answer comes back in onActivityResult under
                        // REQUEST_CODE_INSTALL. If the screen cannot be started, the request ends
                        // as canceled.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_INSTALL);
                    } catch (Throwable tr) {
                        Logger.error(tr);
                        finishWithResult(RequirePermissionsActivity.this, RESULT_CANCELED);
                    }
                    return true;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        Logger.info("canceled");
                        finishWithResult(RequirePermissionsActivity.this, RESULT_CANCELED);
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            });
            dialog.show();

            return true;
        } catch (Throwable tr) {
            Logger.error(tr);
            return false;
        }
    }

    @Override
    public void finish() {
        // Zero animations make the activity close without a transition.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only REQUEST_CODE_INSTALL leads to a result broadcast; other codes are just logged.
        switch (requestCode) {
            case REQUEST_CODE_INSTALL:
                deliverResult(resultCode);
                break;
            default:
                Logger.info("unknown request code: " + requestCode);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // The theme has to be set before super.onCreate to take effect; an incognito caller
            // gets the dark translucent theme.
            int useNight = getIntent().getIntExtra("incognito", 0);
            if (useNight == 1)
                setTheme(R.style.Theme_DarkTheme_Translucent);
        } catch (Throwable tr) {
            Logger.error(tr);
        }

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //设置透明状态栏,这样才能让 ContentView 向上

        Logger.info("in");
        if (!processCommand()) {
            Logger.error("process task failed");
            finish();
            return;
        }

        Logger.info("invoked");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("in");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("in");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("in");
    }
}
