/*
 * Stores ItemInfo records as rows of the log table and tags them with a server batch value. Rows
 * are added with insert, and setAllServerBatch then stamps every row's server_batch column.
 * getByServerBatch and deleteByServerBatch read and remove the rows that hold a given batch. Each
 * public method runs its work inside a transaction on the SQLiteDatabase passed to the
 * constructor. The private helpers share one pairing of columns to fields, so a row that is read
 * back can be written again unchanged.
 */
package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public class LogDao {
    private SQLiteDatabase database;
    private final String tableName = "log";

    public LogDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Moves the cursor to the first row when one is returned. Callers still check the row count or
     * isAfterLast, because an empty result leaves nothing to read.
     */
    private Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Fills an ItemInfo from the current row. A column absent from the cursor yields 0 or an empty
     * string instead of failing. The _id value becomes the rank, which updateRow later uses as the
     * row key.
     */
    private ItemInfo cursorToLog(Cursor cursor) {
        ItemInfo log = new ItemInfo();
        log.setRank(cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id")));
        log.setTitle(cursor.getColumnIndex("tag") == -1 ? "" : cursor.getString(cursor.getColumnIndex("tag")));
        log.setLink(cursor.getColumnIndex("id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("id")));
        log.setDescription(cursor.getColumnIndex("count") == -1 ? "" : cursor.getString(cursor.getColumnIndex("count")));
        log.setPage(cursor.getColumnIndex("user_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("user_id")));
        log.setCategory(cursor.getColumnIndex("timestamp") == -1 ? "" : cursor.getString(cursor.getColumnIndex("timestamp")));
        log.setDate(cursor.getColumnIndex("server_batch") == -1 ? "" : cursor.getString(cursor.getColumnIndex("server_batch")));

        return log;
    }

    private void updateRows(ContentValues values, String selection, String[] selectionArgs) {
        database.update(tableName, values, selection, selectionArgs);
    }

    private void deleteRows(String selection, String[] selectionArgs) {
        database.delete(tableName, selection, selectionArgs);
    }

    private List<ItemInfo> queryList(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<ItemInfo> logs = new ArrayList<ItemInfo>();
        Cursor cursor = query(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        // Rewinds even though query already did. On an empty cursor isAfterLast is true at once,
        // so the list comes back empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ItemInfo log = cursorToLog(cursor);
            logs.add(log);
            cursor.moveToNext();
        }
        cursor.close();

        return logs;
    }

    /**
     * _id is not written here, so the new row's key is not taken from the rank.
     */
    private void insertRow(ItemInfo log) {
        ContentValues values = new ContentValues();
        values.put("tag", log.getTitle());
        values.put("id", log.getLink());
        values.put("count", log.getDescription());
        values.put("user_id", log.getPage());
        values.put("timestamp", log.getCategory());
        values.put("server_batch", log.getDate());

        database.insert(tableName, null, values);
    }

    private void updateRow(ItemInfo log) {
        ContentValues values = new ContentValues();
        values.put("tag", log.getTitle());
        values.put("id", log.getLink());
        values.put("count", log.getDescription());
        values.put("user_id", log.getPage());
        values.put("timestamp", log.getCategory());
        values.put("server_batch", log.getDate());

        // Matches on the _id that was read into rank: for example, rank 3 becomes the argument
        // "3". Every mapped column is rewritten, not only the one that changed.
        updateRows(values, "_id = ?", new String[] { Integer.toString(log.getRank()) });
    }

    public void insert(ItemInfo log) {
        database.beginTransaction();

        try {
            insertRow(log);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Loads all rows, sets each one's date to the batch and writes it back by _id, so every row
     * ends with the same server_batch. With rows 1 and 2 and batch B, two updates run, on "1" and
     * "2", and both commit together when the transaction ends.
     */
    public void setAllServerBatch(String serverBatch) {
        database.beginTransaction();

        try {
            List<ItemInfo> logs = new ArrayList<ItemInfo>();
            logs = queryList(null, null, null, null, null, null, null);

            for (int index = 0; index < logs.size(); index++) {
                logs.get(index).setDate(serverBatch);
                updateRow(logs.get(index));
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * True when the table holds at least one row, whatever its batch.
     */
    public boolean hasLogs() {
        boolean isExist = false;
        database.beginTransaction();

        try {
            Cursor cursor = query(null, null, null, null, null, null, null);
            isExist = cursor.getCount() > 0;
            cursor.close();
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return isExist;
    }

    /**
     * Returns the rows whose server_batch equals the argument, such as rows stamped by
     * setAllServerBatch. When nothing matches, the list is empty.
     */
    public List<ItemInfo> getByServerBatch(String serverBatch) {
        List<ItemInfo> logs = new ArrayList<ItemInfo>();
        database.beginTransaction();

        try {
            logs = queryList(
                    null,
                    "server_batch = ?",
                    new String[] { serverBatch },
                    null, null, null, null);

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return logs;
    }

    /**
     * Removes only the rows of the given batch. Rows stamped with any other value stay in the
     * table.
     */
    public void deleteByServerBatch(String serverBatch) {
        database.beginTransaction();

        try {
            String whereClause = "server_batch = ?";
            String[] selectionArgs = { serverBatch };
            deleteRows(whereClause, selectionArgs);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
