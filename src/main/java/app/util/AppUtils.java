/*
 * Collects static helpers used across the app: file and stream I/O that signals failure with
 * negative counts or null instead of throwing, date truncation in the default time zone, launching
 * intents for files and URLs, main-thread scheduling, and device, process and locale queries. Many
 * helpers catch Throwable and return a fallback value, so callers must check return values rather
 * than catch exceptions. Helpers that take no Context reach the application object through
 * getAppContext. The extension-to-MIME table in mimeTypes is filled lazily from the mime.types
 * asset on the first getMimeType call and is then shared by all callers.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.DialogRuntimeException;
import app.prefs.DeviceIds;

import com.news.quwen.MainApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils
{
    /**
     * Binary size units: MB is 1,048,576 and GB is 1,073,741,824. They are long, so further
     * products such as 4 * GB do not overflow int.
     */
    public static final long KB = 1024;
    public static final long MB = 1024 * KB;
    public static final long GB = 1024 * MB;

    /**
     * Fixed millisecond durations built by chaining: MILLIS_PER_DAY is 86,400,000 and
     * MILLIS_PER_WEEK is 604,800,000. They ignore daylight-saving shifts, unlike the
     * Calendar-based helpers.
     */
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    public static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;

    /**
     * Extension keys are stored exactly as they appear in the mime.types asset. getMimeType uses
     * an empty map as the signal to call loadMimeTypes.
     */
    public static final Map<String, String> mimeTypes = new HashMap<>();


    /**
     * Returns the start of the day containing ms in the default time zone, so a time of
     * 14:30:15.250 becomes 00:00:00.000 on the same date.
     */
    public static long truncateToDay(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Copies the whole stream into file, creating missing parent directories, and returns the byte
     * count. It returns -1 if either argument is null, the copy fails, or opening the file throws;
     * a failed mkdirs surfaces that way. The input stream is left open for the caller, while
     * closeQuietly in finally closes the output on every early return and exception path.
     */
    public static long writeStreamToFile(File file, InputStream inputStream) {
        OutputStream outputStream = null;
        try {
            if (inputStream == null) {
                Logger.error("bad input stream");
                return -1;
            }

            if (file == null) {
                Logger.error("bad file");
                return -1;
            }

            File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            outputStream = new FileOutputStream(file);
            long nbytes = copyStream(inputStream, outputStream);
            if (nbytes < 0) {
                Logger.error("write file failed: " + file.getAbsolutePath());
                return -1;
            }
            // Flushing and closing here lets a write error raised on close become -1 instead of
            // being swallowed by closeQuietly.
            outputStream.flush();
            outputStream.close();
            return nbytes;
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return -1;
        }
        finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * Wraps data in an in-memory stream and delegates, so the return convention is the same. Null
     * data is rejected before any file is touched.
     */
    public static long writeBytesToFile(File file, byte[] data) {
        try {
            if (data == null) {
                Logger.error("bad bytes");
                return -1;
            }
            return writeStreamToFile(file, new ByteArrayInputStream(data));
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return -1;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns zero or less and returns the total. The result
     * is -2 for a null argument and -1 for an exception mid-copy, by which point part of the data
     * may already be written. For 10,000 bytes the reads yield 4096, 4096 and 1808, returning
     * 10,000. Neither stream is flushed or closed here.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) {
        if (inputStream == null || outputStream == null) {
            return -2;
        }

        try {
            long nbytes = 0;
            byte[] buffer = new byte[4096];
            int numRead;
            while ((numRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, numRead);
                nbytes += numRead;
            }
            return nbytes;
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return -1;
        }
    }


    /**
     * Returns context itself if it is an Activity; otherwise it unwraps one ContextWrapper layer
     * and checks the base. A context wrapped twice, or an application context, yields null.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        }

        try {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            if (context instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper)context).getBaseContext();
                if (baseContext instanceof Activity) {
                    return (Activity)baseContext;
                }
            }
            return null;
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return null;
        }
    }

    public static String getString(int id) {
        return getAppContext().getString(id);
    }

    /**
     * Loads the table under the map's lock on first use, then lowercases the extension and looks
     * it up. It returns null when TextUtil.getExtension gives an empty value or the extension is
     * unknown, and only lowercase entries in the asset can match. If loading left the map empty,
     * the next call tries again.
     */
    public static String getMimeType(String fileName) {
        synchronized (mimeTypes) {
            if (mimeTypes.isEmpty()) {
                loadMimeTypes();
            }
        }

        String ext = TextUtil.getExtension(fileName);
        Logger.debug("filename extension: " + ext);
        if (!TextUtil.isNotEmpty(ext)) {
            return null;
        }

        return mimeTypes.get(ext.toLowerCase());
    }

    /**
     * Guard for code that must run on the main looper; any other thread gets a
     * DialogRuntimeException.
     */
    public static void checkMainThread() {
        if (!isMainThread()) {
            throw new DialogRuntimeException();
        }
    }

    /**
     * Starts an ACTION_VIEW activity for file, using the application context when cx is null. Any
     * failure, such as no app handling the type or a null file, is logged and ignored, so the
     * caller receives no signal.
     */
    public static void openFile(final Context cx, final File file) {
        try {
            Context c = cx;
            if (c == null) {
                c = getAppContext();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = getMimeType(file.getName());
            Logger.debug("mime type: " + mimeType);

            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.fromFile(file);
            }
            // mimeType is null when the extension is unknown, which leaves the receiving app to
            // infer the type.
            intent.setDataAndType(data, mimeType);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it startActivity throws.
            if (!(c instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(intent);
            Logger.debug("invoked");
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data;
            if((url.contains("https:")||url.contains("http"))){
                data=Uri.parse(url);
            } else {
                data = Uri.parse("https://" + url + "/");
            }
            intent.setData(data);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null and discards every exception, so it can be used in finally blocks on resources
     * that were never opened or are already closed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (Throwable ex) {
                // ignore
            }
        }
    }

    public static void deleteFile(File file) {
        deleteRecursively(file, true);
    }

    /**
     * Deletes every descendant depth-first, then deletes file itself only when del is true, so
     * passing false empties a directory but keeps it. Results of delete are not checked, so a
     * child that cannot be deleted leaves its parent non-empty and the parent stays.
     */
    public static void deleteRecursively(File file, boolean del) {
        if (file == null) {
            return;
        }

        try {
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error, and then only the final delete of file
                // is attempted.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        deleteRecursively(f, true);
                    }
                }
            }
            if (del && file.exists()) {
                file.delete();
            }
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
    }

    /**
     * Always posts, even on the main thread, so r runs after the current message; runOnUiThread
     * runs it inline instead.
     */
    public static void runOnMainThread(Runnable r) {
        runOnMainThreadDelayed(r, 0);
    }

    /**
     * Creates a Handler on the main looper for each call. A delay of zero or less posts r for the
     * next loop pass, while a positive delay schedules it after that many milliseconds. A null r
     * is ignored.
     */
    public static void runOnMainThreadDelayed(Runnable r, long delay) {
        if (r == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        if (delay > 0) {
            handler.postDelayed(r, delay);
        }
        else {
            handler.post(r);
        }
    }


    /**
     * Returns the ConnectivityManager type constant of the active network. It returns -1 when
     * there is no active network and -2 if the lookup throws.
     */
    public static int getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager)getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return -1;
            }
            else {
                return networkInfo.getType();
            }
        }
        catch (Throwable unused) {
            return -2;
        }
    }

    /**
     * Moves ms back to 00:00:00.000 on day 1 of its month in the default time zone, so the 15th at
     * 14:30 becomes the 1st at midnight.
     */
    public static long firstDayOfMonth(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Finds this process's name by matching its pid against the running app processes. It returns
     * null when the manager is missing, no entry matches, or the query throws.
     */
    public static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager)context.getSystemService(Context
                .ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }

            List<ActivityManager.RunningAppProcessInfo> procInfos = manager
                .getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo info : procInfos) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
        return null;
    }

    /**
     * Returns element 1 of StringUtils.splitFileName for the file's name, or an empty string if
     * that call throws or file is null.
     */
    public static String getFileExtension(File file) {
        try {
            return StringUtils.splitFileName(file.getName())[1];
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return "";
        }
    }


    /**
     * Any exception, for example from a thread without a looper, is dropped without logging.
     */
    public static void showToast(Context context, String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Runs r immediately on the main thread and otherwise posts it there; a null r does nothing.
     */
    public static void runOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }

        if (isMainThread()) {
            r.run();
        }
        else {
            runOnMainThread(r);
        }
    }

    /**
     * Returns "0.1" if the package lookup throws.
     */
    public static String getAppVersionName() {
        try {
            Context context = getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            return info.versionName;
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return "0.1";
        }
    }

    /**
     * Returns true when the process name ends with ":download", the form Android gives a component
     * process declared as ":download". It returns false when the name cannot be obtained.
     */
    public static boolean isDownloadProcess(Context context) {
        try {
            String processName = getCurrentProcessName(context);
            if (!TextUtil.isNotEmpty(processName)) {
                Logger.error("get process name failed");
                return false;
            }

            Logger.debug("process name: " + processName);
            return processName.endsWith(":download");
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return false;
        }
    }

    /**
     * A name starting with a dot counts as hidden; a null file throws into the catch and yields
     * false.
     */
    public static boolean isHiddenFile(File file) {
        try {
            String name = file.getName();
            return name.startsWith(".");
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return false;
        }
    }

    /**
     * Used by every helper that takes no Context. loadMimeTypes treats a null result as no context
     * and skips loading.
     */
    public static Context getAppContext() {
        return MainApplication.getInstance();
    }

    /**
     * Makes dir a directory: it returns at once if dir already is one, deletes a plain file
     * sitting at the path, then creates dir with any missing parents. Failures of delete or mkdirs
     * are not reported.
     */
    public static void ensureDirectory(File dir) {
        if (dir == null) {
            return;
        }

        try {
            if (dir.isDirectory()) {
                return;
            }

            if (dir.exists()) {
                dir.delete();
            }

            dir.mkdirs();
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
    }

    /**
     * Returns true only when the manufacturer check passes and a named Settings.Global integer
     * equals 1. A missing setting defaults to 0, and any exception gives false.
     */
    public static boolean hasForceNavBar(Context context) {
        try {
            if (!isXiaomi()) {
                return false;
            }

            int value = Settings.Global.getInt(
                context.getContentResolver(), "force_fsg_nav_bar", 0);
            return (value == 1);
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return false;
        }
    }

    /**
     * Builds the same URI that openFile builds, but through the application context and without a
     * catch, so FileProvider errors reach the caller.
     */
    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context c = getAppContext();
            return FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Creates the cache folder under getAppRootDir on demand. The result of mkdirs is ignored, so
     * callers cannot assume the folder exists.
     */
    public static File getCacheDir() {
        File dir = new File(AppUtils.getAppRootDir(), "cache");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the id held by DeviceIds when it is non-empty. Otherwise, on Android O and later, it
     * reads the id from TelephonyManager and passes a non-empty result to DeviceIds.setImei. Below
     * O it returns the empty stored value. A SecurityException or any other failure yields null.
     */
    @SuppressLint("MissingPermission")
    public static String getImei() {
        try {
            Context context = getAppContext();
            String devIdText = DeviceIds.getImei(context);
            if (TextUtil.isNotEmpty(devIdText)) {
                Logger.debug("loaded: " + devIdText);
                return devIdText;
            }

            TelephonyManager manager = (TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE);
            String imei = devIdText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = manager.getImei();
            }
            if (TextUtil.isNotEmpty(imei)) {
                DeviceIds.setImei(null, imei);
            }
            Logger.debug("got: " + imei);
            return imei;
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return null;
        }
    }


    /**
     * Reads a regular file fully into memory. It returns null for a null or non-regular file, a
     * copy error or an exception, and the input stream is closed in finally on every path.
     */
    public static byte[] readFileBytes(File file) {
        if (file == null) {
            return null;
        }

        FileInputStream inputStream = null;
        try {
            if (!file.isFile()) {
                return null;
            }

            inputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            long nbytes = copyStream(inputStream, outputStream);
            if (nbytes < 0) {
                Logger.error("read file failed: " + file.getAbsolutePath());
                return null;
            }

            return outputStream.toByteArray();
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return null;
        }
        finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * A line such as "text/html html htm;" maps both html and htm to text/html. Lines without the
     * trailing semicolon are logged and skipped, and a later line overwrites an earlier mapping
     * for the same extension. An exception stops loading but keeps the entries parsed so far.
     */
    public static void loadMimeTypes() {
        try {
            Context context = getAppContext();
            if (context == null) {
                Logger.debug("no context");
                return;
            }

            // Each line: "<mime type> <ext> <ext> ...;"
            Pattern pattern = Pattern.compile("^(\\S+)\\s+(.+);$");
            InputStream inStream = context.getAssets().open("mime.types");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (!m.matches()) {
                    Logger.error("[line][unknown]" + line);
                    continue;
                }

                String mimeType = m.group(1);
                // Splitting on single spaces yields empty strings between repeated spaces; the
                // trim and empty check drop them.
                String[] extsArray = Pattern.compile(" ").split(m.group(2));
                for (String implStr : extsArray) {
                    String ext = implStr.trim();
                    if (TextUtil.isNotEmpty(ext)) {
                        mimeTypes.put(ext, mimeType);
                    }
                }
            }
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }
    }

    /**
     * On Android N and later it takes the language of the first locale in the configuration's
     * list. Earlier versions, or a failure there, fall back to the single locale field. The result
     * is a code such as "en", or an empty string if both attempts fail.
     */
    public static String getLanguage2() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Configuration con = getAppContext().getResources().getConfiguration();
                return con.getLocales().get(0).getLanguage();
            }
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
        }

        try {
            return getAppContext().getResources().getConfiguration().locale.getLanguage();
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return "";
        }
    }

    /**
     * Delegates to openFile with a null context, so the view intent starts from the application
     * context in a new task.
     */
    public static void clearFile(File file) {
        openFile(null, file);
    }

    /**
     * Returns a fixed-named folder at the root of shared external storage without creating it;
     * getCacheDir and getTmpDir create their subfolders.
     */
    public static File getAppRootDir() {
        return new File(Environment.getExternalStorageDirectory(), "quickbr");
    }

    /**
     * Creates the tmp folder on demand in the same way as getCacheDir.
     */
    public static File getTmpDir() {
        File dir = new File(getAppRootDir(), "tmp");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Compares the calling thread's looper with the main looper. A thread without a looper has a
     * null myLooper and gets false.
     */
    public static boolean isMainThread() {
        try {
            Looper l = Looper.myLooper();
            Looper main = Looper.getMainLooper();
            return (l == main);
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return false;
        }
    }

    /**
     * Compares against a literal with equalsIgnoreCase, which also tolerates a null
     * Build.MANUFACTURER.
     */
    public static boolean isXiaomi() {
        try {
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }
        catch (Throwable ex) {
            Logger.errorException(ex);
            return false;
        }
    }
}
