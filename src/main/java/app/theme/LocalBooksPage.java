/*
 * Shows a file browser that lists only local text books. ScanPage is given a filter that accepts
 * existing, non-hidden files with a .txt extension in any letter case, and directories with at
 * least one entry.
 */
package app.theme;

import app.util.AppUtils;
import app.util.BrowserPage;
import app.util.ScanPage;

import java.io.File;

public class LocalBooksPage extends TabScreen {
    @Override
    public void onCreate() {
        super.onCreate();
        ScanPage page = new ScanPage(getContext(), new LocalFileFilter());
        setContentView(page.getView());
    }

    public class LocalFileFilter implements BrowserPage.PageListener {

        @Override
        public boolean acceptFile(File file) {
            if (!file.exists()) {
                return false;
            }
            if (AppUtils.isHiddenFile(file)) {
                return false;
            }
            if (file.isDirectory()) {
                // list returns null on an I/O error. A directory whose entries are all hidden is
                // still accepted, since only the number of entries is checked.
                String[] fileNames = file.list();
                return fileNames != null && fileNames.length > 0;
            } else {
                String ext = AppUtils.getFileExtension(file);
                return ext.equalsIgnoreCase(".txt");
            }
        }

        @Override
        public void onPageChanged(BrowserPage page) {
        }
    }
}
