/*
 * Serves the alarm clock's SQLite store, plus one bundled sound, through content URIs under
 * AUTHORITY. The UriMatcher sorts each URI into one of three kinds: a whole table (alarms,
 * instances), one row of a table (table/#), or the ringtones sound. table() and isItem() read that
 * match, and itemSelection and itemArgs turn a row URI into an _id condition before query, update
 * and delete reach the database. Writes notify observers of the URI they changed, and query
 * registers its cursor for those notifications. The helper is made in onCreate, which must run
 * before any operation.
 */
package alarms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The alarm clock's store: the alarms the user set (time, week days, on/off, vibration, label,
 * ringtone) and their scheduled instances (date, time and state of one ringing).
 */
public class AlarmsProvider extends ContentProvider {
    public static final String AUTHORITY = "yo.app.deskclock.provider";

    public static final class Alarms {
        public static final String TABLE = "alarms";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    public static final class Instances {
        public static final String TABLE = "instances";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /**
     * These are the match codes for the patterns registered below. An unmatched URI gets NO_MATCH
     * and ends in table()'s exception.
     */
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCE_ID = 4;
    private static final int RINGTONES = 5;
    /** The app's own alarm sound ("ringtones", the alarm list's default): a rooster, of the morning sounds AnimalSoundPlayer plays. */
    private static final String RINGTONE_ASSET = "sound/yolib/rooster-1.mp3";
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, Alarms.TABLE, ALARMS);
        // # matches only a numeric segment, so alarms/5 is one alarm while alarms/x matches
        // nothing.
        matcher.addURI(AUTHORITY, Alarms.TABLE + "/#", ALARM_ID);
        matcher.addURI(AUTHORITY, Instances.TABLE, INSTANCES);
        matcher.addURI(AUTHORITY, Instances.TABLE + "/#", INSTANCE_ID);
        matcher.addURI(AUTHORITY, "ringtones", RINGTONES);
    }

    private SQLiteOpenHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // The database file is alarms.db at version 1, and onCreate builds both tables the
            // first time it opens.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER NOT NULL, "
                    + "minutes INTEGER NOT NULL, daysofweek INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 0, "
                    + "vibrate INTEGER NOT NULL DEFAULT 0, label TEXT NOT NULL DEFAULT '', ringtone TEXT, "
                    + "delete_after_use INTEGER NOT NULL DEFAULT 0)");
            // alarm_id refers to the alarms row that the instance rings for.
            db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER NOT NULL, "
                    + "month INTEGER NOT NULL, day INTEGER NOT NULL, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, "
                    + "vibrate INTEGER NOT NULL DEFAULT 0, label TEXT NOT NULL DEFAULT '', ringtone TEXT, "
                    + "alarm_id INTEGER REFERENCES alarms(_id) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "alarm_state INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    /**
     * Maps a URI to its table. The ringtones URI and unknown URIs throw IllegalArgumentException,
     * so query, insert, update and delete reject them.
     */
    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case ALARMS:
            case ALARM_ID:
                return Alarms.TABLE;
            case INSTANCES:
            case INSTANCE_ID:
                return Instances.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        int match = matcher.match(uri);
        return match == ALARM_ID || match == INSTANCE_ID;
    }

    /**
     * For a row URI the id condition comes first: alarms/5 with "enabled=?" gives "_id=? AND
     * (enabled=?)".
     */
    private static String itemSelection(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /**
     * Puts the row id ahead of the caller's arguments to match itemSelection's placeholder order:
     * alarms/5 with {"1"} gives {"5", "1"}.
     */
    private static String[] itemArgs(Uri uri, String[] args) {
        if (!isItem(uri)) return args;
        String id = uri.getLastPathSegment();
        if (args == null) return new String[]{id};
        String[] result = new String[args.length + 1];
        result[0] = id;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, itemSelection(uri, selection),
                itemArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor for the change notifications that insert, update and delete send
        // for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // ringtones is checked first, because table() would throw for it.
        if (matcher.match(uri) == RINGTONES) return "audio/mpeg";
        String table = table(uri);
        // For example, alarms/5 gives vnd.android.cursor.item/alarms and instances gives
        // vnd.android.cursor.dir/instances.
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the ringtones URI opens a file. Other URIs fall to ContentProvider's default, which
        // throws FileNotFoundException.
        if (matcher.match(uri) != RINGTONES) return super.openAssetFile(uri, mode);
        try {
            // Any IOException from opening the asset is turned into the FileNotFoundException this
            // method declares.
            return getContext().getAssets().openFd(RINGTONE_ASSET);
        } catch (IOException e) {
            throw new FileNotFoundException(RINGTONE_ASSET);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows go in only through a table URI. The result appends the new id, so alarms plus row
        // 12 gives alarms/12.
        if (isItem(uri)) throw new IllegalArgumentException("Cannot insert into " + uri);
        // insertOrThrow throws SQLException on failure instead of returning -1.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), itemSelection(uri, selection), itemArgs(uri, selectionArgs));
        // Observers are notified only when at least one row was deleted.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, itemSelection(uri, selection), itemArgs(uri, selectionArgs));
        // As in delete, a notification goes out only if some row changed.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
