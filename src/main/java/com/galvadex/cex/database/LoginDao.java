/*
 * Keeps the signed-in user's profile in a SQLite table, one row per RegistrationForm. saveUser
 * replaces the table's contents. getUser reads the row back and gives null when more than one row
 * is stored. update rewrites the row that matches the user id, while hasUser and clear check and
 * empty the table. Each public method wraps its work in a transaction on the database given to the
 * constructor.
 */
package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.RegistrationForm;

/**
 * Data access for the "login" table, which stores RegistrationForm objects. The uid column holds
 * the user id and serves as the row key. Each column is read and written through the accessor of
 * the same name.
 */
public class LoginDao {
    /**
     * Handle supplied by the caller. Each public method begins and ends its own transaction on it.
     */
    private SQLiteDatabase database;
    private final String tableName = "login";

    public LoginDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Runs a query on the login table and places the cursor on its first row if one exists.
     * Passing null for columns selects all of them.
     */
    private Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Builds a RegistrationForm from the current row, with one setter per column. Any column
     * missing from the cursor leaves a default: 0 for uid and an empty string for the rest, so a
     * narrower projection still works.
     */
    private RegistrationForm cursorToLoginUser(Cursor cursor) {
        RegistrationForm loginUser = new RegistrationForm();
        loginUser.setUserId(cursor.getColumnIndex("uid") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("uid")));
        loginUser.setName(cursor.getColumnIndex("name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("name")));
        loginUser.setNric(cursor.getColumnIndex("nric") == -1 ? "" : cursor.getString(cursor.getColumnIndex("nric")));
        loginUser.setOtherId(cursor.getColumnIndex("other_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_id")));
        loginUser.setGender(cursor.getColumnIndex("gender") == -1 ? "" : cursor.getString(cursor.getColumnIndex("gender")));
        loginUser.setBirthday(cursor.getColumnIndex("birthday") == -1 ? "" : cursor.getString(cursor.getColumnIndex("birthday")));
        loginUser.setEmail(cursor.getColumnIndex("email") == -1 ? "" : cursor.getString(cursor.getColumnIndex("email")));
        loginUser.setAddress(cursor.getColumnIndex("address") == -1 ? "" : cursor.getString(cursor.getColumnIndex("address")));
        loginUser.setCity(cursor.getColumnIndex("city") == -1 ? "" : cursor.getString(cursor.getColumnIndex("city")));
        loginUser.setPostcode(cursor.getColumnIndex("postcode") == -1 ? "" : cursor.getString(cursor.getColumnIndex("postcode")));
        loginUser.setState(cursor.getColumnIndex("state") == -1 ? "" : cursor.getString(cursor.getColumnIndex("state")));
        loginUser.setFacebookName(cursor.getColumnIndex("facebook_name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("facebook_name")));
        loginUser.setFacebookId(cursor.getColumnIndex("facebook_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("facebook_id")));
        loginUser.setTokenId(cursor.getColumnIndex("token_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("token_id")));
        loginUser.setPhoneNumber(cursor.getColumnIndex("phone_number") == -1 ? "" : cursor.getString(cursor.getColumnIndex("phone_number")));
        loginUser.setCreatedAt(cursor.getColumnIndex("created_at") == -1 ? "" : cursor.getString(cursor.getColumnIndex("created_at")));
        loginUser.setUpdatedAt(cursor.getColumnIndex("updated_at") == -1 ? "" : cursor.getString(cursor.getColumnIndex("updated_at")));
        loginUser.setPlatform(cursor.getColumnIndex("platform") == -1 ? "" : cursor.getString(cursor.getColumnIndex("platform")));
        loginUser.setCardNumber(cursor.getColumnIndex("card_number") == -1 ? "" : cursor.getString(cursor.getColumnIndex("card_number")));
        loginUser.setExpiryDate(cursor.getColumnIndex("expiry_date") == -1 ? "" : cursor.getString(cursor.getColumnIndex("expiry_date")));
        loginUser.setClassCd(cursor.getColumnIndex("class_cd") == -1 ? "" : cursor.getString(cursor.getColumnIndex("class_cd")));
        loginUser.setNfcTagId(cursor.getColumnIndex("nfc_tag_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("nfc_tag_id")));
        loginUser.setAndroidId(cursor.getColumnIndex("android_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("android_id")));
        loginUser.setLocation(cursor.getColumnIndex("location") == -1 ? "" : cursor.getString(cursor.getColumnIndex("location")));

        return loginUser;
    }

    /**
     * The count returned by update is dropped, so callers cannot tell how many rows changed.
     */
    private void updateRows(ContentValues values, String selection, String[] selectionArgs) {
        database.update(tableName, values, selection, selectionArgs);
    }

    /**
     * A null selection with null arguments deletes every row, which saveUser and clear rely on.
     */
    private void deleteRows(String selection, String[] selectionArgs) {
        database.delete(tableName, selection, selectionArgs);
    }

    /**
     * Writes every column, uid included, so the stored key is the form's user id. updateRow, by
     * contrast, only matches on uid.
     */
    private void insertRow(RegistrationForm loginUser) {
        ContentValues values = new ContentValues();
        values.put("uid", loginUser.getUserId());
        values.put("name", loginUser.getName());
        values.put("nric", loginUser.getNric());
        values.put("other_id", loginUser.getOtherId());
        values.put("gender", loginUser.getGender());
        values.put("birthday", loginUser.getBirthday());
        values.put("email", loginUser.getEmail());
        values.put("address", loginUser.getAddress());
        values.put("city", loginUser.getCity());
        values.put("postcode", loginUser.getPostcode());
        values.put("state", loginUser.getState());
        values.put("facebook_name", loginUser.getFacebookName());
        values.put("facebook_id", loginUser.getFacebookId());
        values.put("token_id", loginUser.getTokenId());
        values.put("phone_number", loginUser.getPhoneNumber());
        values.put("created_at", loginUser.getCreatedAt());
        values.put("updated_at", loginUser.getUpdatedAt());
        values.put("platform", loginUser.getPlatform());
        values.put("card_number", loginUser.getCardNumber());
        values.put("expiry_date", loginUser.getExpiryDate());
        values.put("class_cd", loginUser.getClassCd());
        values.put("nfc_tag_id", loginUser.getNfcTagId());
        values.put("android_id", loginUser.getAndroidId());
        values.put("location", loginUser.getLocation());

        database.insert(tableName, null, values);
    }

    /**
     * uid is left out of the values because it is the key being matched. A user id with no stored
     * uid updates nothing.
     */
    private void updateRow(RegistrationForm loginUser) {
        ContentValues values = new ContentValues();
        values.put("name", loginUser.getName());
        values.put("nric", loginUser.getNric());
        values.put("other_id", loginUser.getOtherId());
        values.put("gender", loginUser.getGender());
        values.put("birthday", loginUser.getBirthday());
        values.put("email", loginUser.getEmail());
        values.put("address", loginUser.getAddress());
        values.put("city", loginUser.getCity());
        values.put("postcode", loginUser.getPostcode());
        values.put("state", loginUser.getState());
        values.put("facebook_name", loginUser.getFacebookName());
        values.put("facebook_id", loginUser.getFacebookId());
        values.put("token_id", loginUser.getTokenId());
        values.put("phone_number", loginUser.getPhoneNumber());
        values.put("created_at", loginUser.getCreatedAt());
        values.put("updated_at", loginUser.getUpdatedAt());
        values.put("platform", loginUser.getPlatform());
        values.put("card_number", loginUser.getCardNumber());
        values.put("expiry_date", loginUser.getExpiryDate());
        values.put("class_cd", loginUser.getClassCd());
        values.put("nfc_tag_id", loginUser.getNfcTagId());
        values.put("android_id", loginUser.getAndroidId());
        values.put("location", loginUser.getLocation());

        // The id is passed as text and compared with the uid column: for example, user id 42
        // becomes "42".
        updateRows(values, "uid = ?", new String[] { Integer.toString(loginUser.getUserId()) });
    }

    /**
     * Reads the whole table. If there is more than one row, it closes the cursor and returns null,
     * so callers see no user rather than an arbitrary one. With one row, the form is built from
     * it. The return inside try still runs the finally block, which ends the transaction without
     * marking it successful. Nothing was written, so nothing is lost.
     */
    public RegistrationForm getUser() {
        RegistrationForm loginUser = new RegistrationForm();
        database.beginTransaction();

        try {
            Cursor cursor = query(null, null, null, null, null, null, null);

            if (cursor.getCount() > 1) {
                cursor.close();
                return null;
            }

            // query already moved the cursor here, and repeating the move keeps the read on the
            // first row.
            cursor.moveToFirst();
            loginUser = cursorToLoginUser(cursor);
            cursor.close();
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return loginUser;
    }

    /**
     * Adds a row without clearing the table first. A second insert therefore leaves two rows, and
     * getUser then returns null. saveUser is the path that keeps a single row.
     */
    public void insert(RegistrationForm loginUser) {
        database.beginTransaction();

        try {
            insertRow(loginUser);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores the one signed-in user: the table is cleared first, so getUser finds only this row.
     */
    public void saveUser(RegistrationForm loginUser) {
        database.beginTransaction();

        try {
            // If insertRow throws, the transaction ends unmarked and the delete is undone along
            // with it.
            deleteRows(null, null);
            insertRow(loginUser);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Wraps updateRow in its own transaction. Every stored field except uid is replaced by the
     * form's value, so empty fields in the form overwrite the stored ones.
     */
    public void update(RegistrationForm loginUser) {
        database.beginTransaction();

        try {
            updateRow(loginUser);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * True as soon as any row exists. Unlike getUser, it does not care whether there is more than
     * one.
     */
    public boolean hasUser() {
        boolean hasUser = false;
        database.beginTransaction();

        try {
            Cursor cursor = query(null, null, null, null, null, null, null);
            hasUser = cursor.getCount() > 0;
            cursor.close();
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return hasUser;
    }

    /**
     * Empties the table. hasUser then stays false until saveUser or insert adds a row.
     */
    public void clear() {
        database.beginTransaction();

        try {
            deleteRows(null, null);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }
}
