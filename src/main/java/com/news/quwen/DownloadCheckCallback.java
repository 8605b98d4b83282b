package com.news.quwen;

import app.Result;
import app.ResultCallback2;
import app.ui.dialog.CustomDialog;
import app.util.Logger;

public class DownloadCheckCallback implements ResultCallback2 {
    public final DownloadConfirmListener listener;
    public final CustomDialog dialog;

    public DownloadCheckCallback(DownloadConfirmListener listener, CustomDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    /**
     * Code 0 starts the download and dismisses; -1 (denied) dismisses without downloading; any other code
     * leaves the dialog open.
     */
    @Override
    public void onResult(Result result) {
        Logger.debug("check result: " + result);

        if (result.code == 0) {
            // permissions ok
            listener.activity.downloadFile(listener.download);
        } else if (result.code != -1) {
            return;
        }

        dialog.dismiss();
    }
}
