/*
 * Two-level cache of favicon bitmaps: a size-limited in-memory LruCache in front of PNG files in a
 * "favicon" directory under the app's files directory. fetchIcon and cacheIcon reduce a page URL
 * to its host and use that as the key, while loadIcon and saveIcon take the key as given, so
 * passing a host to them reaches the same entries. A read checks memory first, then decodes the
 * file named by the MD5 hex of the key and copies the result into memory; a write stores to memory
 * and then overwrites the file. One process-wide instance is obtained through getInstance, and the
 * cache methods guard the LruCache by synchronizing on that instance.
 */
package app.favicon;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.util.AppUtils;
import app.util.Hashing;
import app.util.Logger;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public class FaviconCache {

    /**
     * Class-level monitor used only to guard lazy creation of sInstance, separate from the
     * instance monitor that the cache methods lock.
     */
    public static final Object LOCK = new Object();

    public static FaviconCache sInstance;

    /**
     * The limit is 4 * 1024 * 1024 = 4,194,304 and, because sizeOf returns byte counts, it is
     * measured in bytes; a 64x64 bitmap at 4 bytes per pixel takes 16,384 bytes, so about 256 such
     * icons fit before the least recently used ones are evicted.
     */
    public LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {

        @Override
        public int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            try {
                return value.getByteCount();
            } catch (Throwable e) {
                // A bitmap whose size cannot be read counts as 0 bytes, so it stays cached without
                // using any of the limit.
                return 0;
            }
        }
    };

    /**
     * Creates the instance under LOCK on first use so concurrent first callers share one cache,
     * then returns it.
     */
    public static FaviconCache getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new FaviconCache();
            }
        }
        return sInstance;
    }

    /**
     * Passes a non-empty URL through unchanged and returns null for an empty one or on any error.
     */
    private String checkUrl(String url) {
        try {
            if (!StringUtils.isNotEmpty(url)) {
                Logger.error("bad url");
                return null;
            }
            return url;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    private String getHost3(String url) {
        try {
            if (!StringUtils.isNotEmpty(url)) {
                Logger.error("bad url");
                return null;
            }
            // The key is only the host part, so every page on one host maps to one icon; a string
            // without a host yields null, which callers treat as a failed key.
            String host = Uri.parse(url).getHost();
            return host;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Directory is created on demand, so a cache that was cleared or never written still resolves
     * to a usable path.
     */
    private File getCacheDir() {
        File cache = new File(AppUtils.getAppContext().getFilesDir(), "favicon");
        if (!cache.isDirectory()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Locking on this makes the LruCache access consistent with the larger synchronized blocks in
     * fetchIcon and cacheIcon; the lock is reentrant, so calling this from inside them does not
     * block.
     */
    private Bitmap getFromMemory(String memoryKey) {
        synchronized (this) {
            Bitmap favicon = memoryCache.get(memoryKey);
            return favicon;
        }
    }

    private void putToMemory(String memoryKey, Bitmap favicon) {
        synchronized (this) {
            memoryCache.put(memoryKey, favicon);
        }
    }

    private String toFileName(String memoryKey) {
        try {
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("bad memory key");
                return null;
            }
            // Hashing turns any key, including characters not allowed in file names, into
            // fixed-length bytes; a null or empty digest means hashing failed and no file name is
            // produced.
            byte[] md5 = Hashing.digest2("MD5", memoryKey.getBytes());
            if (md5 == null || md5.length <= 0) {
                Logger.error("md failed");
                return null;
            }
            // The same key always gives the same name, which is what lets a later load find a file
            // written by an earlier save.
            String fname = StringUtils.toHex(md5) + ".png";
            return fname;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Returns where the icon for a key would live without checking that the file exists; callers
     * test isFile before decoding.
     */
    private File getCacheFile(String memoryKey) {
        try {
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("bad key");
                return null;
            }
            String fname = toFileName(memoryKey);
            if (!StringUtils.isNotEmpty(fname)) {
                Logger.error("make filename failed");
                return null;
            }
            File cacheFile = new File(getCacheDir(), fname);
            return cacheFile;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Looks up by the URL's host; null is returned when the key cannot be derived, no file exists,
     * decoding fails or anything throws, so callers cannot tell a miss from an error.
     */
    public Bitmap fetchIcon(String url) {
        try {
            String memoryKey = getHost3(url);
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("get key failed: " + url);
                return null;
            }
            Bitmap favicon;
            // The memory check and file decode happen under one lock, so two threads missing the
            // same key do not both read and decode the file at once, at the cost of blocking other
            // cache users during the disk read.
            synchronized (this) {
                favicon = getFromMemory(memoryKey);
                if (favicon != null) {
                    Logger.error("got from cache: " + memoryKey);
                    return favicon;
                }
                File cacheFile = getCacheFile(memoryKey);
                if (cacheFile == null) {
                    Logger.error("get file failed: " + memoryKey);
                    return null;
                }
                // A missing file is an ordinary miss and is returned without logging.
                if (!cacheFile.isFile()) {
                    return null;
                }
                favicon = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (favicon == null) {
                    Logger.error("decode file failed: " + cacheFile.getAbsolutePath());
                    return null;
                }
            }
            // Promoting the decoded bitmap to memory means the next fetch for this host skips the
            // disk.
            putToMemory(memoryKey, favicon);
            Logger.info("got from file: " + memoryKey);
            return favicon;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Stores under the URL's host, so icons from different pages of one host replace each other in
     * both memory and the file.
     */
    public void cacheIcon(String url, Bitmap favicon) {
        try {
            if (!StringUtils.isNotEmpty(url)) {
                Logger.error("bad url");
                return;
            }
            if (favicon == null) {
                Logger.error("bad icon");
                return;
            }
            String memoryKey = getHost3(url);
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("get memory key failed");
                return;
            }
            // save to cache
            synchronized (this) {
                putToMemory(memoryKey, favicon);
                File cacheFile = getCacheFile(memoryKey);
                if (cacheFile == null) {
                    Logger.error("get cache file failed");
                    return;
                }

                // Opening the stream truncates an existing file, so the new icon fully replaces
                // the old one; try-with-resources closes it even if compress throws.
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    // PNG is lossless, so the quality value 100 has no effect on the bytes
                    // written.
                    favicon.compress(Bitmap.CompressFormat.PNG, 100, fos); // save as PNG
                }
            }

            Logger.info("done: " + memoryKey);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Same two-step lookup as fetchIcon but keyed by the string given and without the outer lock,
     * so two threads may both decode the file for one key.
     */
    public Bitmap loadIcon(String memoryKey) {
        try {
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("bad key");
                return null;
            }
            Bitmap favicon;
            { // retrieve from memory first
                favicon = getFromMemory(memoryKey);
                if (favicon != null) {
                    Logger.info("got from cache: " + memoryKey);
                    return favicon;
                }
            }
            // load from file cache
            File cacheFile = getCacheFile(memoryKey);
            if (cacheFile == null) {
                Logger.error("get file failed: " + memoryKey);
                return null;
            }
            if (!cacheFile.isFile()) {
                return null;
            }
            // decodeFile returns null for an unreadable or corrupt file, which is handled as a
            // miss.
            favicon = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (favicon == null) {
                Logger.error("decode file failed: " + cacheFile.getAbsolutePath());
                return null;
            }
            // Stores the decoded copy so repeated loads of one key read the file only once while
            // it stays in memory.
            putToMemory(memoryKey, favicon);
            Logger.info("got from file: " + memoryKey);
            return favicon;
        } catch (Throwable e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Writes to memory before disk, so the icon is available from memory even if creating or
     * writing the file fails afterwards.
     */
    public void saveIcon(String memoryKey, Bitmap favicon) {
        try {
            if (!StringUtils.isNotEmpty(memoryKey)) {
                Logger.error("bad key");
                return;
            }
            if (favicon == null) {
                Logger.error("bad icon");
                return;
            }
            // save to memory
            putToMemory(memoryKey, favicon);

            // save to cache
            File cacheFile = getCacheFile(memoryKey);
            if (cacheFile == null) {
                Logger.error("get cache file failed");
                return;
            }
            // The file write is not under the instance lock, so concurrent saves of one key can
            // interleave; the last to close determines the file contents.
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                favicon.compress(Bitmap.CompressFormat.PNG, 100, fos); // save as PNG
            }

            Logger.info("done: " + memoryKey);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
