/*
 * Stores video records in one SQLite table whose file sits in the app's private databases
 * directory. The constructor finds or creates that file, throwing SQLException if it cannot,
 * builds fixed SQL strings, and creates the table when sqlite_master does not list it. The result
 * of that setup is kept in ready; each query or change does nothing, or returns an empty array,
 * when it is false. Every operation pairs openForRead or openForWrite with release, so queries can
 * share the fair read lock while inserts, deletes and updates hold the write lock alone.
 */
package app.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ViewInflater;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoTable {
    /**
     * A fair lock hands the lock out roughly in arrival order, so a waiting writer is not starved
     * by a steady stream of readers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final File dbFile;
    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    /**
     * False when table setup failed or threw; every read and write method checks it before
     * touching the database.
     */
    private final boolean ready;

    VideoTable(String database, String table) {
        dbFile = getDatabaseFile(database);
        // getDatabaseFile returns null when the directory or the empty database file cannot be
        // created.
        if (dbFile == null) {
            throw new SQLException("Create database failed!");
        }

        tableName = table;
        // The ten placeholders match the ten columns of buildCreateTableSql in order, so
        // VideoRecord.toRowValues must supply values in that same order. OR IGNORE makes an insert
        // whose key already exists a silent no-op that leaves the stored row as it was.
        insertSql = "INSERT OR IGNORE INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + table;
        // Appended after whatever WHERE clause queryVideos receives, so every query returns the
        // newest createdAt first.
        orderSql = "ORDER BY createdAt DESC";

        boolean ok;
        // A SQLException from table setup is logged and swallowed, so construction still
        // completes, with ready false.
        try {
            ok = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.debugLong("Init database error: " + e.getMessage());
            ok = false;
        }
        ready = ok;
    }

    /**
     * The read lock stays held while the returned handle is in use; pass it to release when done.
     */
    private SQLiteDatabase openForRead() {
        // The lock is taken before opening. If opening throws, db is still null, so the finally
        // block unlocks and the caller gets null while holding no lock. Only a non-null handle
        // must be passed to release.
        readLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            return db;
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.errorFormatted("Open database error: %s", e.getMessage());
            return null;
        } finally {
            if (db == null) {
                readLock.unlock();
            }
        }
    }

    /**
     * Unlocks only for a non-null handle, matching the open methods, which already unlocked on
     * failure; this avoids a second unlock. The finally block releases the lock even when close
     * throws.
     */
    private void release(SQLiteDatabase db, Lock lock) {
        if (db != null) {
            try {
                db.close();
            } finally {
                lock.unlock();
            }
        }
    }

    private File getDatabaseFile(String database) {
        File databasesDir = ViewInflater.getContext().getDir("databases", Context.MODE_PRIVATE);

        // check if databases dir does not exists
        if (!databasesDir.exists()) {
            // mkdirs if it does not exists, or else return null
            if (!databasesDir.mkdirs()) {
                return null;
            }
        }

        // check if database file exists in databases dir
        File dbFile = new File(databasesDir.getAbsoluteFile() + File.separator + database);
        if (!dbFile.exists()) {
            try {
                // createNewFile if it does not exists
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.debugLong(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    /**
     * The write lock stays held while the returned handle is in use; pass it to release when done.
     */
    private SQLiteDatabase openForWrite() {
        writeLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            return db;
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.errorFormatted("Open database error: %s", e.getMessage());
            return null;
        } finally {
            if (db == null) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Returns true only when the database opened and is writable. The CREATE statement runs when
     * the sqlite_master lookup finds no row, or when no cursor comes back. SQL errors propagate to
     * the constructor, but only after release has run.
     */
    private boolean initTable() throws SQLException {
        boolean ok = false;
        SQLiteDatabase db = openForWrite();
        try {
            if (db != null && db.isOpen() && !db.isReadOnly()) {
                String checkTable = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'";
                String createTable = buildCreateTableSql();
                Cursor cursor = db.rawQuery(checkTable, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() <= 0) {
                            db.execSQL(createTable);
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    db.execSQL(createTable);
                }
                ok = true;
            }
        } finally {
            release(db, writeLock);
        }
        return ok;
    }

    /**
     * The clause is spliced between the SELECT and the ORDER BY. For example, queryByType(1) runs
     * "SELECT * FROM t WHERE type=1 ORDER BY createdAt DESC", and an empty clause leaves two
     * spaces before ORDER BY. The result is sized from the cursor's row count and filled one row
     * per fromCursor call. It is a zero-length array, never null, when the table is not ready or
     * the open fails.
     */
    private VideoRecord[] queryVideos(String whereClause, String... whereArgs) {
        VideoRecord[] models = new VideoRecord[0];
        SQLiteDatabase db = openForRead();
        try {
            if (ready && db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery(selectSql + " " + whereClause + " " + orderSql, whereArgs);
                Logger.debugLongFormatted("Query Model: %s", selectSql + " " + whereClause + " " + orderSql);
                if (cursor != null) {
                    models = new VideoRecord[cursor.getCount()];
                    int index = 0;
                    while (cursor.moveToNext()) {
                        models[index++] = VideoRecord.fromCursor(cursor);
                    }
                    cursor.close();
                }
            }
        } finally {
            release(db, readLock);
        }
        return models;
    }

    /**
     * A SQLException inside the transaction is printed and the transaction ends without being
     * marked successful, so it rolls back. A key with no matching row deletes nothing.
     */
    void deleteByKey(String key) {
        SQLiteDatabase db = openForWrite();
        try {
            if (ready && db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    Logger.debugLong("Delete an VideoModel: " + key);
                    db.delete(tableName, "key=?", new String[]{key});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            release(db, writeLock);
        }
    }

    /**
     * If the statement throws, the transaction rolls back and the record is not stored; the caller
     * gets no signal either way.
     */
    void insert(VideoRecord model) {
        SQLiteDatabase db = openForWrite();
        try {
            if (ready && db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    db.execSQL(insertSql, model.toRowValues());
                    Logger.info("Add a new VideoModel %s in TABLE %s", model, tableName);
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            release(db, writeLock);
        }
    }

    /**
     * Find {@link VideoRecord} by its video file path.
     */
    VideoRecord findByMp4(String mp4) {
        // String.valueOf turns a null path into the text "null". When several rows share a path,
        // the first one, which has the latest createdAt, is returned.
        VideoRecord[] models = queryVideos("WHERE mp4=?", String.valueOf(mp4));
        return models.length > 0 ? models[0] : null;
    }

    /**
     * Resets type to 0 and createdAt to now on every row with this path, which moves those rows to
     * the front of the createdAt ordering; updatedAt is left unchanged.
     */
    void refreshByMp4(String mp4) {
        SQLiteDatabase db = openForWrite();
        try {
            if (ready && db != null && db.isOpen()) {
                ContentValues updateInfo = new ContentValues();
                updateInfo.put("type", 0);
                updateInfo.put("createdAt", System.currentTimeMillis());
                db.beginTransaction();
                try {
                    db.update(tableName, updateInfo, "mp4=?", new String[]{mp4});
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            release(db, writeLock);
        }
    }

    /**
     * key is the primary key, which the INSERT OR IGNORE in insertSql relies on; the column order
     * must stay in step with insertSql.
     */
    private String buildCreateTableSql() {
        return "CREATE TABLE " + tableName +
                " (key VARCHAR(32) PRIMARY KEY, " +
                "type INTEGER, " +
                "uid VARCHAR(32), " +
                "mp4 VARCHAR(128), " +
                "duration INTEGER, " +
                "thumbnail VARCHAR(128), " +
                "createdAt INTEGER, " +
                "updatedAt INTEGER, " +
                "published INTEGER, " +
                "origin VARCHAR(32))";
    }

    VideoRecord[] queryByType(int type) {
        // type is an int, so concatenation always yields a plain numeric literal and no bind
        // arguments are needed.
        return queryVideos("WHERE type=" + type);
    }

    VideoRecord[] queryAll() {
        // An empty clause selects every row, newest first.
        return queryVideos("");
    }
}
