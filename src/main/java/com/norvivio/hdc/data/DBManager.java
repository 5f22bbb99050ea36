/*
 * Keeps a local SQLite table whose rows hold an NVR id and name, a name, a path and a numeric
 * time, with insert, delete and query calls over it. A nested SQLiteOpenHelper opens the database
 * file and creates the table the first time the file is made. ro() and rw() give every data method
 * the helper's handles. Every public instance method is synchronized, so calls through one manager
 * run one at a time. SQLite errors are caught and logged, so a failed read returns an empty list
 * instead of throwing.
 */
package com.norvivio.hdc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class DBManager {
    private static final String TAG = "duks.DBManager";

    /**
     * isNotExistDB looks for this same file name in the context's database list.
     */
    public static final String DB_NAME = "suho.db";
    public static final String DB_VERSION = "1.0.0";
    /**
     * Raising this makes the helper call onUpgrade with the stored older number the next time the
     * database is opened.
     */
    public static final int DB_VERSION_INT = 100;

    Context mContext;
    private static DBManager mdbmgr = null;

    private MyDatabaseOpenHelper mHelper = null;

    /**
     * local table
     */
    public static final String DB_TABLE_CAPTURELIST = "table_capture";
    /**
     * These column names are shared by createTables, the insert and each getColumnIndex lookup, so
     * all of them must stay in agreement.
     */
    public static final String DB_RECORD_IDX = "idx";
    public static final String DB_RECORD_NVR_ID = "nvr_id";
    public static final String DB_RECORD_NVR_NAME = "nvr_name";
    public static final String DB_RECORD_NAME = "name";
    public static final String DB_RECORD_PATH = "path";
    public static final String DB_RECORD_TIME = "time";

    /**
     * Only builds the helper; no database file is opened until ro() or rw() is first called.
     */
    public DBManager(Context context) {
        mContext = context;
        mHelper = new MyDatabaseOpenHelper(mContext);
    }

    /**
     * The helper keeps the opened database, so repeated calls return the same handle; the first
     * call may create the file and run onCreate.
     */
    public synchronized SQLiteDatabase ro() {
        return mHelper.getReadableDatabase();
    }

    public synchronized SQLiteDatabase rw() {
        return mHelper.getWritableDatabase();
    }

    private class MyDatabaseOpenHelper extends SQLiteOpenHelper {
        public MyDatabaseOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION_INT);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Splits the integer into two decimal digits per part; for example, 10203 gives major
            // 1, minor 2, sub 3 and passes the string "1.2.3" on.
            int major = oldVersion / 10000;
            int minor = (oldVersion / 100) % 100;
            int sub = oldVersion % 100;

            String versionStr = String.format("%d.%d.%d", major, minor, sub);
            DBUpdate(db, mContext, versionStr);
        }
    }

    public synchronized void closeDBManager() {
    }

    /**
     * Once a manager exists it is returned as is, and the context given on later calls is ignored.
     */
    public static DBManager createInstance(Context context) {
        if (mdbmgr != null) {
            return mdbmgr;
        }

        mdbmgr = new DBManager(context);
        return mdbmgr;
    }

    public synchronized void deleteAllDB() {
        prof p = prof.enter();
        deleteTable(DB_TABLE_CAPTURELIST);
        prof.exit(p);
    }

    /**
     * A null where clause makes SQLite return the number of rows removed; any exception leaves the
     * returned count at 0.
     */
    public synchronized int deleteTable(String tablename) {
        prof p = prof.enter("tablename="+tablename);

        int cnt = 0;
        try {
            cnt = rw().delete(tablename, null, null);
        }
        catch (Exception e) {
            prof.exception(e);
        }

        prof.exit(p);

        return cnt;
    }

    private synchronized void createTables(SQLiteDatabase db) {
        prof p = prof.enter();

        db.beginTransaction();

        // IF NOT EXISTS makes repeat calls harmless; SQLite assigns idx, text columns default to
        // an empty string, and time defaults to -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CAPTURELIST + " " +
                "(" + DB_RECORD_IDX + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" +
                ", " + DB_RECORD_NVR_ID + " TEXT DEFAULT ('')" +
                ", " + DB_RECORD_NVR_NAME + " TEXT DEFAULT ('')" +
                ", " + DB_RECORD_NAME + " TEXT DEFAULT ('')" +
                ", " + DB_RECORD_PATH + " TEXT DEFAULT ('')" +
                ", " + DB_RECORD_TIME + " Numeric DEFAULT (-1)" +
                ");");

        db.setTransactionSuccessful();

        db.endTransaction();

        prof.exit(p);
    }

    /**
     * Returns true when the database file is absent and false once it is found, judging only by
     * file names without opening the database.
     */
    public synchronized boolean isNotExistDB() {
        boolean bexist = true;
        String[] databases = mContext.databaseList();

        for (String name : databases) {
            if (name.equals(DB_NAME)) {
                bexist = false;
                break;
            }
        }
        return bexist;
    }

    private synchronized void DBUpdate(SQLiteDatabase db, Context context, String ver) {
    }

    /*
	 * capture list
	 */
    public synchronized void deleteCaptureListAll() {
        try {
            rw().delete(DB_TABLE_CAPTURELIST, null, null);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    public synchronized void deleteCaptureList(int idx) {
        // idx is an int, so the condition is plain numeric text such as idx=7, and as the primary
        // key it matches at most one row.
        String selection = DBManager.DB_RECORD_IDX + "=" + idx;
        try {
            rw().delete(DB_TABLE_CAPTURELIST, selection, null);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    public synchronized void addCaptureList(String nvr_id, String nvr_name,
        String name, String path, long time) {
        ContentValues values = new ContentValues();

        values.put(DBManager.DB_RECORD_NVR_ID, nvr_id);
        values.put(DBManager.DB_RECORD_NVR_NAME, nvr_name);
        values.put(DBManager.DB_RECORD_NAME, name);
        values.put(DBManager.DB_RECORD_PATH, path);
        values.put(DBManager.DB_RECORD_TIME, time);

        try {
            rw().insert(DB_TABLE_CAPTURELIST, null, values);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    /**
     * Returns rows newest first by time; a null or empty nvr_id drops the filter and returns rows
     * for every NVR id, otherwise the id is bound as a query argument.
     */
    public synchronized ArrayList<CaptureInfo> getCaptureList(String nvr_id) {
        ArrayList<CaptureInfo> infos = new ArrayList<CaptureInfo>();

        Cursor c = null;

        boolean empty = TextUtils.isEmpty(nvr_id);
        String selection = empty ?
            null : DB_RECORD_NVR_ID + "=?";
        String[] selectionArgs = empty ?
            null : new String[] { nvr_id };
        String sortBy = DB_RECORD_TIME + " desc";

        try {
            c = ro().query(DB_TABLE_CAPTURELIST
                , null, selection, selectionArgs, null, null, sortBy);
        } catch (SQLiteException e) {
            prof.exception(e);
        }

        // A null cursor from a failed query, or an empty result, skips the loop and returns an
        // empty list; columns are found by name.
        if (c != null && c.moveToFirst()) {
            do {
                CaptureInfo info = new CaptureInfo();
                info.setIdx(c.getInt(c.getColumnIndex(DBManager.DB_RECORD_IDX)));
                info.setNvrId(c.getString(c.getColumnIndex(DBManager.DB_RECORD_NVR_ID)));
                info.setNvrName(c.getString(c.getColumnIndex(DBManager.DB_RECORD_NVR_NAME)));
                info.setName(c.getString(c.getColumnIndex(DBManager.DB_RECORD_NAME)));
                info.setPath(c.getString(c.getColumnIndex(DBManager.DB_RECORD_PATH)));
                info.setTime(c.getLong(c.getColumnIndex(DBManager.DB_RECORD_TIME)));

                infos.add(info);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return infos;
    }

    /**
     * Returns one entry per distinct nvr_id in ascending id order; for example, three rows with id
     * A and one with id B give two entries.
     */
    public synchronized ArrayList<CaptureInfo> getCaptureListNvrNames() {
        ArrayList<CaptureInfo> infos = new ArrayList<CaptureInfo>();

        Cursor c = null;

        String sortBy = DB_RECORD_NVR_ID + " asc";
        ArrayList<String> nvrIds = new ArrayList<String>();

        try {
            c = ro().query(DB_TABLE_CAPTURELIST
                , null, null, null, null, null, sortBy);
        } catch (SQLiteException e) {
            prof.exception(e);
        }

        if (c != null && c.moveToFirst()) {
            do {
                String nvr_id = c.getString(c.getColumnIndex(DBManager.DB_RECORD_NVR_ID));
                // nvrIds records the ids already emitted, and contains compares with equals, so
                // each id is kept only from the first row the cursor gives for it.
                if (!nvrIds.contains(nvr_id)) {
                    CaptureInfo info = new CaptureInfo();
                    info.setIdx(c.getInt(c.getColumnIndex(DBManager.DB_RECORD_IDX)));
                    info.setNvrId(nvr_id);
                    info.setNvrName(c.getString(c.getColumnIndex(DBManager.DB_RECORD_NVR_NAME)));
                    info.setName(c.getString(c.getColumnIndex(DBManager.DB_RECORD_NAME)));
                    info.setPath(c.getString(c.getColumnIndex(DBManager.DB_RECORD_PATH)));
                    info.setTime(c.getLong(c.getColumnIndex(DBManager.DB_RECORD_TIME)));

                    nvrIds.add(info.getNvrId());
                    infos.add(info);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return infos;
    }

    private static class prof {
        private String msg_;
        private long time_;

        private prof(String s) {
            msg_ = s;

            Date now = new Date();
            time_ = now.getTime();

            Log.d(TAG, " >>> " + msg_);
        }

        private void close() {
            Date now = new Date();
            long elapsed = now.getTime() - time_;

            Log.d(TAG, " <<< " + msg_ + " (" + elapsed + ") elapsed");
        }

        public static prof enter() {
            return enter(null);
        }

        public static prof enter(String s) {
            return null;
        }

        public static void exit(prof p) {
        }

        /**
         * Writes the exception text to the error log under TAG; callers then go on with their
         * empty or zero result.
         */
        public static void exception(Throwable exception) {
            Log.e(TAG, "Exception: " + exception);
        }
    }
}
