/*
 * Hands out one shared writable SQLite database. It builds the helper from the first context it is
 * given and reopens the database whenever the cached handle has been closed.
 */
package com.galvadex.cex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static SQLiteDatabase database;
    private static DatabaseHelper helper;

    public static synchronized SQLiteDatabase getDatabase(Context context){
        if(helper == null){
            helper = new DatabaseHelper(context);
        }

        // After close, the old handle reports that it is not open, so the next call opens a new
        // one from the same helper.
        if(database == null || !database.isOpen()){
            database = helper.getWritableDatabase();
        }

        return database;
    }

    public static void close(){
        if(database != null){
            database.close();
        }

        if(helper != null){
            helper.close();
        }
    }
}
