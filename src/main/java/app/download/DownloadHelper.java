/*
 * Starts file downloads through the Android DownloadManager and opens the finished file. enqueue2
 * resolves a file name from the record's own name, its disposition text or its URL path, and
 * places the file in a downloads folder under the app root. It registers one completion receiver
 * on first use and then enqueues the request; the receiver later looks up the finished download
 * and launches a viewer for it. Separately, it asks for write-storage permission through Dexter
 * and binds the app's downloader service, handing the results back through callbacks.
 */
package app.download;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.Result;
import app.ResultCallback2;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.news.quwen.R;
import com.news.quwen.download.Download;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHelper {

	public final static Object lock = new Object();
	public static DownloadHelper instance;
	/**
	 * Created and registered by enqueue2 on first use and kept afterwards, so later downloads
	 * reuse it instead of registering again.
	 */
	public DownloadCompleteReceiver receiver;

	public DownloadHelper() {

	}

	/**
	 * Created once under the static lock, so the receiver field lives on this single shared
	 * instance.
	 */
	public static DownloadHelper getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new DownloadHelper();
			}
			return instance;
		}
	}

	public File getDownloadDir() {
		return new File(AppUtils.getAppRootDir(), "downloads");
	}

	/**
	 * Tries three sources in order and returns the first non-empty one: the stored filename, the
	 * name parsed from the disposition, then the last segment of the URL path. Returns null when
	 * none yields a name or when anything throws.
	 */
	public String getFileName(Download info) {
		try {
			if (info == null) {
				Logger.warn("bad info");
				return null;
			}
			String filename = info.getFilename();
			if (StringUtils.isNotEmpty(filename)) {
				Logger.info("got from filename: " + filename);
				return filename;
			}
			String disp = info.getDisposition();
			filename = getFileNameFromDisposition(disp);
			if (StringUtils.isNotEmpty(filename)) {
				Logger.info("got from disposition: " + filename);
				return filename;
			}
			String url = info.getUrl();
			filename = getFileNameFromUrl(url);
			if (StringUtils.isNotEmpty(filename)) {
				Logger.info("got from url: " + filename);
				return filename;
			}
			Logger.warn("found nothing");
			return null;
		} catch (Throwable th) {
			Logger.error(th);
		}
		return null;
	}

	public String getFileNameFromDisposition(String dispStr) {
		try {
			if (!StringUtils.isNotEmpty(dispStr)) {
				Logger.warn("bad disposition");
				return null;
			}
			// filename from an "attachment; filename=..." header value
			final Pattern pattern = Pattern.compile("\\battachment;\\s*filename\\s*=\\s*['\"]*([^\";']+)");
			// The pattern needs the word attachment, a semicolon and filename=, skips any leading
			// quotes and captures up to the next quote, apostrophe or semicolon; for attachment;
			// filename="a\b.apk" the capture is a\b.apk. A value such as inline; filename=x does
			// not match and gives null.
			Matcher matcher = pattern.matcher(dispStr);
			if (!matcher.find()) {
				Logger.warn("NOT found");
				return null;
			}
			String filepath = matcher.group(1);
			if (filepath != null) {
				filepath = filepath.trim();
			}
			if (!StringUtils.isNotEmpty(filepath)) {
				Logger.warn("empty path");
				return null;
			}
			Logger.info("path: " + filepath);
			// Backslashes become slashes so that File.getName keeps only the last segment, turning
			// a\b.apk into b.apk and dropping any directory part of the supplied name.
			filepath = filepath.replace("\\", "/");
			File file = new File(filepath);
			return file.getName();
		} catch (Throwable th) {
			Logger.error(th);
		}
		return null;
	}

	public String getFileNameFromUrl(String url) {
		try {
			if (!StringUtils.isNotEmpty(url)) {
				Logger.warn("bad url");
				return null;
			}
			Uri uri = Uri.parse(url);
			String filepath = uri.getPath();
			if (!StringUtils.isNotEmpty(filepath)) {
				Logger.warn("get path failed");
				return null;
			}
			// A bare root path has no file name, so it gives null here.
			if (filepath.trim().equals("/")) {
				Logger.warn("root");
				return null;
			}
			File file = new File(filepath);
			return file.getName();
		} catch (Throwable th) {
			Logger.error(th);
		}
		return null;
	}

	/**
	 * Reports through the callback with code 0 when granted, -1 when denied and -10 when Dexter
	 * reports an error; a null callback is allowed.
	 */
	public void requestStoragePermission(Activity activity, ResultCallback2 callback) {

		final ResultCallback2 callback2 = callback;

		Dexter.withActivity(activity)
			.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			.withListener(new PermissionListener() {
				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					try {
						if (callback2 != null) {
							Result result = new Result(0, "success");
							callback2.onResult(result);
						}
					} catch (Throwable th) {
						Logger.error(th);
					}
				}

				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					if (callback2 != null) {
						Result result = new Result(-1, "deniedd");
						callback2.onResult(result);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					try {
						// The request goes on without showing any rationale, so the system dialog
						// appears directly.
						token.continuePermissionRequest();
					} catch (Throwable th) {
						Logger.error(th);
					}

				}
			}).withErrorListener(new PermissionRequestErrorListener() {
				@Override
				public void onError(DexterError error) {
					try {
						if (callback2 != null) {
							Result result = new Result(-10, "error");
							callback2.onResult(result);
						}
					} catch (Throwable th) {
						Logger.error(th);
					}
				}
			})
			.check();
	}

	static public interface ServiceCallback {
		void onConnected(IDownloader downloader);
	}

	/**
	 * The Intent uses an action string from resources and is limited to this app's package.
	 * BIND_AUTO_CREATE starts the service when needed. The callback later receives the IDownloader
	 * proxy, or null at once when bindService returns false.
	 */
	public static void connect(final ServiceCallback callback) {
		try {
			Context context = AppUtils.getAppContext();
			final Intent intent = new Intent(context.getString(R.string.service_action_downloader));
			intent.setPackage(context.getPackageName());

			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					try {
						deliver(callback, IDownloader.Stub.asInterface(service));
					} catch (Throwable th) {
						Logger.error(th);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}
			};
			boolean invoked = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			if (!invoked) {
				Logger.warn("bind service failed");
				deliver(callback, null);
			} else {
				Logger.info("bind invoked");
			}
		} catch (Throwable th) {
			Logger.error(th);
		}
	}

	/**
	 * Posts to the main looper, so onConnected runs on the main thread even when called from a
	 * binder callback. A null callback is skipped, and exceptions thrown inside it are logged.
	 */
	public static void deliver(final ServiceCallback callback, final IDownloader downloader) {
		try {
			Logger.info("in: " + downloader);
			if (callback == null) {
				return;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						callback.onConnected(downloader);
					} catch (Throwable th) {
						Logger.error(th);
					}
				}
			});
		} catch (Throwable th) {
			Logger.error(th);
		}
	}

	/**
	 * A null record, an empty URL or a file name that cannot be resolved stops before anything is
	 * enqueued. The request allows mobile and Wi-Fi, metered and roaming networks, and its
	 * notification stays visible after completion.
	 */
	public void enqueue2(Download downloadInfo) {
		try {
			Context context = AppUtils.getAppContext();
			if (downloadInfo == null) {
				Logger.warn("bad info");
				return;
			}
			String downloadUrl = downloadInfo.getUrl();
			if (!StringUtils.isNotEmpty(downloadUrl)) {
				Logger.warn("bad url");
				return;
			}
			DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(downloadUrl));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setAllowedOverMetered(true);
			request.setVisibleInDownloadsUi(true);
			request.setAllowedOverRoaming(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

			String mimeType = downloadInfo.getMimeType();
			if (StringUtils.isNotEmpty(mimeType)) {
				request.setMimeType(mimeType);
			}

			String filename = getFileName(downloadInfo);
			if (!StringUtils.isNotEmpty(filename)) {
				Logger.warn("can NOT get filename");
				return;
			}
			File file = getDownloadDir();
			if (!file.isDirectory()) {
				file.mkdirs();
			}

			file = new File(file, filename);
			Uri destUri = Uri.fromFile(file);
			request.setDestinationUri(destUri);

			// The receiver is registered on the application context before enqueueing, so the
			// completion broadcast for this request can be caught; the null check keeps it to one
			// registration.
			if (receiver == null) {
				receiver = new DownloadCompleteReceiver();

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

				context.registerReceiver(receiver, intentFilter);
			}
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned id is only logged; the receiver reads the id of the finished download
			// from the broadcast extra.
			long enqueueId = downloadManager.enqueue(request);
			Logger.info("invoked: " + enqueueId);

		} catch (Throwable th) {
			Logger.error(th);
		}
	}

	/**
	 * Handles each completion broadcast delivered to it and opens the finished file in whatever
	 * app handles its MIME type.
	 */
	public class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Cursor cursor = null;
			try {
				Logger.info("in: " + intent);
				String action = intent.getAction();
				if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					return;
				}
				// 0 is the default when the extra is missing, so any value of 0 or below stops
				// here.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				if (downloadId <= 0) {
					Logger.warn("no downloadId");
					return;
				}
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

				Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
				Logger.info("downloaded uri: " + uri);

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);

				cursor = downloadManager.query(query);
				// The local URI column is only checked for emptiness; the viewer is opened with
				// the URI from getUriForDownloadedFile.
				cursor.moveToFirst();
				int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String localUri = cursor.getString(localUriIdx);
				Logger.info("local uri: " + localUri);
				if (!StringUtils.isNotEmpty(localUri)) {
					Logger.warn("bad local uri");
					return;
				}

				Intent intent2 = new Intent();
				// NEW_TASK is needed because the activity is started from a receiver's context
				// rather than from an activity.
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.setAction(android.content.Intent.ACTION_VIEW);
				intent2.setDataAndType(uri, mimeType);
				context.startActivity(intent2);

			} catch (Throwable th) {
				Logger.error(th);
			} finally {
				// Runs on every path, including the early returns, so the cursor is released
				// whenever it was opened.
				AppUtils.closeQuietly(cursor);
			}
		}
	}
}
