/*
 * Confirm handler for the download warning dialog: confirming requests storage permission, and
 * DownloadCheckCallback then starts the download and dismisses the dialog.
 */
package com.news.quwen;

import app.download.DownloadHelper;
import app.ui.dialog.CustomDialog;
import app.util.Logger;

import com.news.quwen.download.Download;

public class DownloadConfirmListener implements CustomDialog.OnConfirmListener {

    public final BrowserActivity activity;
    public final Download download;

    public DownloadConfirmListener(BrowserActivity activity, Download download) {
        this.activity = activity;
        this.download = download;
    }

    @Override
    public boolean onConfirm(CustomDialog dialog) {
        Logger.debug("confirmed!");
        DownloadHelper.getInstance().requestStoragePermission(activity, new DownloadCheckCallback(this, dialog));
        // Returns false; DownloadCheckCallback dismisses the dialog later.
        return false;
    }

}
