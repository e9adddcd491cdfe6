/*
 * Writes bitmaps as PNG files under the app cache directory on a background HandlerThread, then
 * hands them back on request. backup records each bitmap in an in-memory map keyed by name and
 * posts runBackup. runBackup writes the file, then recycles the bitmap and drops its map entry
 * unless restore has already claimed it, and quits the thread once the map is empty. restore first
 * returns a bitmap still held in the map, and otherwise decodes the backup file and deletes it.
 * The map and handler are shared between caller and worker threads and are touched only under the
 * instance lock.
 */
package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves and restores bitmaps.
 *
 */
public class BitmapBackupManager {
    private static BitmapBackupManager instance;
    private Context context;
    private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * Created by initHandler on the first pending backup and set back to null by stopHandler, so
     * each run of backups after an idle period gets a fresh HandlerThread.
     */
    private Handler handler;

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    /**
     * Only the Context from the first call is stored; later calls return the existing instance
     * whatever Context they pass.
     */
    static public synchronized BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null) {
                    instance = new BitmapBackupManager(context);
                }
            }
        }

        return instance;
    }

    private void initHandler() {
        if (handler == null) {
            AppLog.info("BitmapBackupManager", "initHandler: creating thread handler");

            HandlerThread handlerThread = new HandlerThread("BitmapBackupManager thread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    /**
     * Runs on the handler thread; the finally block releases the bitmap and may stop the thread
     * even when writing failed.
     */
    private void runBackup(String name, Bitmap bmp) {
        try {
            writeBackupFile(name, bmp);
        } catch (IOException e) {
            AppLog.info("BitmapBackupManager", "backup: error occured " + e);
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // If restore already took the bitmap from the map, the entry is gone (or holds a
                // later backup's bitmap) and this bitmap now belongs to the caller, so it must not
                // be recycled here.
                if (cache.get(name) == bmp) {
                    cache.remove(name);
                    AppLog.info("BitmapBackupManager", "backup: recycling %s %s ", name, bmp);
                    bmp.recycle();
                }

                // This and initHandler both run under the same lock, so a concurrent backup either
                // keeps the map non-empty or creates a new thread after this one is quit.
                if (cache.isEmpty()) {
                    stopHandler();
                }
            }
        }
    }

    private void writeBackupFile(String name, Bitmap bmp) throws IOException {
        AppLog.info("BitmapBackupManager", "onBackup: name=%s, bmp=%s", name, bmp);
        File parent = new File(context.getCacheDir(), "photo_backup");
        // Each early return skips the write without throwing, so runBackup still recycles the
        // bitmap and no file is left for restore.
        if (!parent.exists() && !parent.mkdirs()) {
            AppLog.info("BitmapBackupManager", "onBackup: can't create backup dir");
            return;
        }

        File file = new File(parent, name + ".bak");
        if (file.exists() && !file.delete()) {
            AppLog.info("BitmapBackupManager", "onBackup: can't remove previous file");
            return;
        }

        AppLog.info("BitmapBackupManager", "onBackup: compressing ...");

        if (bmp.isRecycled()) {
            AppLog.info("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }

        try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
            boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            AppLog.info("BitmapBackupManager", "onBackup: compressed=%b", ok);
        }
    }

    /**
     * Returns null when the directory or file is missing or decoding fails; the finally block
     * deletes the file, so each backup can be read from disk at most once.
     */
    private Bitmap readBackupFile(String name) {
        AppLog.info("BitmapBackupManager", "onRestore: name=%s", name);

        File parent = new File(context.getCacheDir(), "photo_backup");
        if (!parent.exists()) {
            AppLog.info("BitmapBackupManager", "onRestore: backup dir does NOT exist");
            return null;
        }

        File file = new File(parent, name + ".bak");
        if (!file.exists()) {
            AppLog.info("BitmapBackupManager", "onRestore: backup file does NOT exist!");
            return null;
        }

        AppLog.info("BitmapBackupManager", "onRestore: decoding ...");

        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } finally {
            AppLog.info("BitmapBackupManager", "onRestore: removing backup file");

            file.delete();
        }
    }

    private void stopHandler() {
        AppLog.info("BitmapBackupManager", "recycleHandler: no tasks to do");

        if (handler != null) {
            Looper looper = handler.getLooper();
            looper.quit();

            handler = null;
        }
    }

    public synchronized void backup(final String name, final Bitmap bmp) {
        AppLog.info("BitmapBackupManager", "backup: name=%s, bmp=%s", name, bmp);

        // A second backup for a name still pending is ignored, so its bitmap stays with the caller
        // and is neither written nor recycled.
        if (cache.containsKey(name)) {
            AppLog.info("BitmapBackupManager", "backup: bitmap with this name is already being processed");
            return;
        }

        cache.put(name, bmp);
        initHandler();
        handler.post(() -> runBackup(name, bmp));
    }

    public synchronized Bitmap restore(String name) {
        AppLog.info("BitmapBackupManager", "restore: name=%s", name);

        Bitmap bmp = cache.get(name);
        // Removing the entry here is what stops runBackup from recycling the returned bitmap; the
        // queued task still writes its file.
        if (bmp != null) {
            AppLog.info("BitmapBackupManager", "restore: cache hit", name);
            cache.remove(name);
            return bmp;
        }

        bmp = readBackupFile(name);

        AppLog.info("BitmapBackupManager", "restore: finished ok=%b", bmp != null);

        return bmp;
    }
}
