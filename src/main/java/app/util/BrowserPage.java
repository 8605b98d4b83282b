/*
 * Base for a file-picking page: subclasses supply the view, the listing and the selection, while
 * this class holds the context, the root folder and the listener. Pages pass each candidate file
 * through acceptFile, which defers to the listener. They report changes through notifyChanged,
 * which delivers them on the main thread.
 */
package app.util;

import androidx.annotation.NonNull;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.List;

public abstract class BrowserPage {
	private Context context;
	private File rootDir;
	private PageListener listener;
	
	public BrowserPage(@NonNull Context context, PageListener listener) {
		this(context, listener, null);
	}
	
	/**
	 * A null rootDir falls back to the external storage directory, so getRootDir returns a folder
	 * even when none is given.
	 */
	public BrowserPage(@NonNull Context context, PageListener listener, File rootDir) {
		this.context = context;
		this.listener = listener;
		this.rootDir = rootDir;
		if (this.rootDir == null) {
			this.rootDir = Environment.getExternalStorageDirectory();
		}
	}

	public abstract View getView();
	public abstract int getCount();
	public abstract boolean hasFiles();
	public abstract boolean isAllSelected();
	public abstract List<File> getSelectedFiles();
	public abstract void pruneMissing();
	public abstract void selectAll();
	public abstract void clearSelection();
	
	/**
	 * The listener is checked inside the posted runnable, so this can be called from any thread; a
	 * failure while posting is logged, not thrown.
	 */
	public void notifyChanged() {
		try {
			AppUtils.runOnMainThread(new Runnable(){
					@Override
					public void run() {
						if (listener != null) {
							listener.onPageChanged(BrowserPage.this);
						}
					}
				});
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	public Context getContext() {
		return context;
	}

	@NonNull
	public File getRootDir() {
		return rootDir;
	}

	/**
	 * Null is always rejected; with no listener every other file is accepted.
	 */
	public boolean acceptFile(File file) {
		if (file == null) {
			return false;
		}
		if (listener != null) {
			return listener.acceptFile(file);}
		return true;
	}
	
	public static interface PageListener {
		public boolean acceptFile(File file);

		public void onPageChanged(BrowserPage page);

	}
	
}
