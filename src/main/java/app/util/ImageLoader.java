/*
 * Loads bitmaps by URL off the main thread and hands them back on it. loadAsync starts a new
 * thread per call, which goes through load to fetchBitmap. A hit in FaviconCache is delivered
 * directly; otherwise the URL is fetched with a blocking OkHttp GET, decoded with BitmapFactory,
 * saved to the cache and delivered. A failure anywhere in the fetch is answered with a null bitmap
 * rather than an exception. One shared instance is created lazily under LOCK.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.AppException;
import app.favicon.FaviconCache;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageLoader
{
    static public final Object LOCK = new Object();

    static public ImageLoader instance;

    /**
     * Creation is guarded by LOCK, so concurrent first calls build only one instance.
     */
    static public ImageLoader getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ImageLoader();
            }
        }
        return instance;
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Carries an index chosen by the caller, so one callback subclass can tell which of several
     * requests a bitmap belongs to. onBitmapLoaded is final and always forwards that index.
     */
    public static abstract class IndexedBitmapCallback implements BitmapCallback {
        public IndexedBitmapCallback(int index) {
            this.index = index;
        }

        @Override
        public final void onBitmapLoaded(Bitmap bitmap) {
            onIndexedBitmap(bitmap, index);
        }

        public abstract void onIndexedBitmap(Bitmap bitmap, int index);

        public int index = 0;
    }

    /**
     * Posts the callback to the main thread, where exceptions it throws are logged instead of
     * propagating out of the main loop. A null callback means the result is dropped.
     */
    private void deliver(final BitmapCallback callback, final Bitmap bitmap) {
        if (callback != null) {
            try {
                AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onBitmapLoaded(bitmap);
                            }
                            catch (Throwable ex) {
                                Logger.errorException(ex);
                            }
                        }
                    });
            }
            catch (Throwable ex) {
                Logger.errorException(ex);
            }
        }
    }

    /**
     * Runs on the calling thread and blocks on network I/O, so it must not be called on the main
     * thread, where Android forbids network access. A new OkHttpClient is built for each call, and
     * the response is closed in finally on every path.
     */
    private void fetchBitmap(String url, BitmapCallback callback) {
        Response httpResp = null;
        try {
            if (!TextUtil.isNotEmpty(url)) {
                throw new AppException("bad url");
            }

            Bitmap bitmap = FaviconCache.getInstance().loadIcon(url);
            if (bitmap != null) {
                Logger.debug("got from cache");
                deliver(callback, bitmap);
                return;
            }

            OkHttpClient httpClient = new OkHttpClient();
            Request httpReq = new Request.Builder()
                .get()
                .url(url)
                .build();
            Logger.debug("requesting " + url);
            httpResp = httpClient.newCall(httpReq).execute();
            Logger.debug("response: " + httpResp);
            // Non-2xx status codes count as failure and become a null delivery through the catch.
            if (!httpResp.isSuccessful()) {
                throw new AppException("request failed");
            }

            ResponseBody respBody = httpResp.body();
            if (respBody == null) {
                throw new AppException("no body");
            }
            byte[] bytes = respBody.bytes();
            if (bytes.length <= 0) {
                throw new AppException("empty body");
            }

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new AppException("decode failed");
            }

            FaviconCache.getInstance().saveIcon(url, bitmap);
            Logger.debug("requested");
            deliver(callback, bitmap);
        }
        catch (Throwable ex) {
            Logger.debugException(ex);
            deliver(callback, null);
        }
        finally {
            AppUtils.closeQuietly(httpResp);
        }
    }

    /**
     * Starts one unpooled thread per request and returns immediately; the callback later runs on
     * the main thread.
     */
    public void loadAsync(final String url, final BitmapCallback callback) {
        try {
            Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        load(ImageLoader.this, url, callback);
                    }
                });
            th.start();
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
    }

    /**
     * Fetches synchronously on the current thread using the given loader.
     */
    static public void load(final ImageLoader loader, final String url,
                                     final BitmapCallback callback) {
        loader.fetchBitmap(url, callback);
    }
}
