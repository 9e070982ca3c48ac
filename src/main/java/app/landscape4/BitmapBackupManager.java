/*
 * Keeps one shared instance that writes named bitmaps to PNG files in the cache's photo_backup
 * folder on a lazily started HandlerThread, and reads them back on demand. backup records the
 * bitmap as pending and posts doBackup, while restore returns a still-pending bitmap directly or
 * else decodes and deletes its file. doBackup recycles a bitmap only if its name is still pending,
 * so a bitmap that restore already took stays usable. When nothing is pending the worker looper
 * quits, and the next backup starts a new thread.
 */
package app.landscape4;

import app.common.Log2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves bitmaps as PNG files in the cache directory on a worker thread and restores them later.
 * A restored backup file is deleted.
 */
public class BitmapBackupManager {
    private static BitmapBackupManager instance;
    private Handler handler;
    private Context context;
    /**
     * Bitmaps posted for backup but not yet written or taken by restore, keyed by name; accessed
     * only while holding this instance's lock.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * The whole method is locked on the class, so the inner check already runs under that lock;
     * the first caller's context is kept and later ones are ignored.
     */
    public static synchronized BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null) {
                    instance = new BitmapBackupManager(context);
                }
            }
        }

        return instance;
    }

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    /**
     * Called from backup while holding the instance lock; builds a worker only when none exists,
     * such as at first use or after recycleHandler cleared it.
     */
    private void initHandler() {
        if (handler == null) {
            Log2.log("BitmapBackupManager", "initHandler: creating thread handler");
            HandlerThread thread = new HandlerThread("BitmapBackupManager thread");
            thread.start();
            // getLooper blocks until the started thread has prepared its looper, so the Handler
            // can be built at once.
            Looper looper = thread.getLooper();
            handler = new Handler(looper);
        }
    }

    /**
     * Runs on the worker thread; the finally block runs after an IOException and after any early
     * return inside writeBackupFile.
     */
    private void doBackup(String name, Bitmap bitmap) {
        try {
            writeBackupFile(name, bitmap);
        } catch (IOException e) {
            Log2.log("BitmapBackupManager", "backup: error occured " + e);
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // If restore already removed this name, the caller now owns the bitmap, so it is
                // not recycled here.
                if (bitmaps.containsKey(name)) {
                    bitmaps.remove(name);
                    Log2.log("BitmapBackupManager", String.format("backup: recycling %s %s ", name, bitmap));
                    bitmap.recycle();
                }

                // Example with no restores: two names are pending; after the first finishes one
                // remains and the thread lives on, and after the second the map is empty and the
                // looper quits.
                if (bitmaps.isEmpty()) {
                    recycleHandler();
                }
            }
        }
    }

    /**
     * Returns without writing if the folder cannot be made, an old file cannot be removed or the
     * bitmap is already recycled, and only logs each case.
     */
    private void writeBackupFile(String name, Bitmap bitmap) throws IOException {
        Log2.log("BitmapBackupManager", String.format("onBackup: name=%s, bmp=%s", name, bitmap));

        File backupDir = new File(context.getCacheDir(), "photo_backup");
        if (!backupDir.exists()) {
            boolean created = backupDir.mkdirs();
            if (!created) {
                Log2.log("BitmapBackupManager", "onBackup: can't create backup dir");
                return;
            }
        }

        // Each name has exactly one file, the name plus .bak, so a new backup replaces the older
        // one.
        File backupFile = new File(backupDir, name + ".bak");
        if (backupFile.exists()) {
            boolean deleted = backupFile.delete();
            if (!deleted) {
                Log2.log("BitmapBackupManager", "onBackup: can't remove previous file");
                return;
            }
        }

        Log2.log("BitmapBackupManager", "onBackup: compressing ...");
        if (bitmap.isRecycled()) {
            Log2.log("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }

        try (FileOutputStream out = new FileOutputStream(backupFile.getAbsolutePath())) {
            // PNG is lossless, so the quality value of 100 does not change the output; the stream
            // is closed by the try block.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log2.log("BitmapBackupManager", String.format("onBackup: compressed=%b", compressed));
        }
    }

    /**
     * Load a previously backed-up bitmap from the disk. Delete the backup file if
     * backup exists.
     */
    private Bitmap readBackupFile(String name) {
        Log2.log("BitmapBackupManager", String.format("onRestore: name=%s", name));

        File backupDir = new File(context.getCacheDir(), "photo_backup");
        if (!backupDir.exists()) {
            Log2.log("BitmapBackupManager", "onRestore: backup dir does NOT exist");
            return null;
        }

        File backupFile = new File(backupDir, name + ".bak");
        if (!backupFile.exists()) {
            Log2.log("BitmapBackupManager", "onRestore: backup file does NOT exist!");
            return null;
        }

        Log2.log("BitmapBackupManager", "onRestore: decoding ...");
        try {
            // decodeFile yields null for a file it cannot decode, and the finally still deletes
            // the file, so each backup file is read at most once.
            return BitmapFactory.decodeFile(backupFile.getAbsolutePath());
        } finally {
            Log2.log("BitmapBackupManager", "onRestore: removing backup file");
            backupFile.delete();
        }
    }

    /**
     * Quitting the looper ends the worker thread, and clearing the field lets initHandler create a
     * new one.
     */
    private void recycleHandler() {
        Log2.log("BitmapBackupManager", "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * A name that is already pending is ignored, so a second bitmap under that name is neither
     * stored nor written.
     */
    public synchronized void backup(String name, Bitmap bitmap) {
        Log2.log("BitmapBackupManager", String.format("backup: name=%s, bmp=%s", name, bitmap));
        if (bitmaps.containsKey(name)) {
            Log2.log("BitmapBackupManager", "backup: bitmap with this name is already being processed");
            return;
        }

        bitmaps.put(name, bitmap);

        initHandler();

        handler.post(() -> doBackup(name, bitmap));
    }

    public synchronized Bitmap restore(String name) {
        Log2.log("BitmapBackupManager", String.format("restore: name=%s", name));

        // A pending bitmap is handed back and removed from the map, which keeps doBackup from
        // recycling it.
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap != null) {
            Log2.log("BitmapBackupManager", String.format("restore: cache hit", name));
            bitmaps.remove(name);
            return bitmap;
        }

        // The file is read on the calling thread while the instance lock is held.
        bitmap = readBackupFile(name);
        Log2.log("BitmapBackupManager", String.format("restore: finished ok=%b", bitmap != null));
        return bitmap;
    }
}
