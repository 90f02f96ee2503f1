package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.RegistrationForm;

/**
 * Data access for the "login" table, which stores RegistrationForm objects. The uid column is
 * filled from the status field and serves as the row key. Column names do not follow the field
 * names, so each column is paired with its field separately in the read, insert and update
 * methods.
 */
public class LoginDao {
    private SQLiteDatabase database;
    private final String tableName = "login";

    public LoginDao(SQLiteDatabase database) {
        this.database = database;
    }

    private Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * A missing column gives 0 for uid and "" for every text field.
     */
    private RegistrationForm cursorToLoginUser(Cursor cursor) {
        RegistrationForm loginUser = new RegistrationForm();
        loginUser.setStatus(cursor.getColumnIndex("uid") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("uid")));
        loginUser.setFullName(cursor.getColumnIndex("name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("name")));
        loginUser.setEmail(cursor.getColumnIndex("nric") == -1 ? "" : cursor.getString(cursor.getColumnIndex("nric")));
        loginUser.setMobile(cursor.getColumnIndex("other_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_id")));
        loginUser.setGender(cursor.getColumnIndex("gender") == -1 ? "" : cursor.getString(cursor.getColumnIndex("gender")));
        loginUser.setBirthDate(cursor.getColumnIndex("birthday") == -1 ? "" : cursor.getString(cursor.getColumnIndex("birthday")));
        loginUser.setNationality(cursor.getColumnIndex("email") == -1 ? "" : cursor.getString(cursor.getColumnIndex("email")));
        loginUser.setCountry(cursor.getColumnIndex("address") == -1 ? "" : cursor.getString(cursor.getColumnIndex("address")));
        loginUser.setOccupation(cursor.getColumnIndex("city") == -1 ? "" : cursor.getString(cursor.getColumnIndex("city")));
        loginUser.setLanguage(cursor.getColumnIndex("postcode") == -1 ? "" : cursor.getString(cursor.getColumnIndex("postcode")));
        loginUser.setReferralCode(cursor.getColumnIndex("state") == -1 ? "" : cursor.getString(cursor.getColumnIndex("state")));
        loginUser.setIdType(cursor.getColumnIndex("facebook_name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("facebook_name")));
        loginUser.setIdNumber(cursor.getColumnIndex("facebook_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("facebook_id")));
        loginUser.setAddress1(cursor.getColumnIndex("token_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("token_id")));
        loginUser.setAddress2(cursor.getColumnIndex("phone_number") == -1 ? "" : cursor.getString(cursor.getColumnIndex("phone_number")));
        loginUser.setPostcode(cursor.getColumnIndex("created_at") == -1 ? "" : cursor.getString(cursor.getColumnIndex("created_at")));
        loginUser.setCity(cursor.getColumnIndex("updated_at") == -1 ? "" : cursor.getString(cursor.getColumnIndex("updated_at")));
        loginUser.setState(cursor.getColumnIndex("platform") == -1 ? "" : cursor.getString(cursor.getColumnIndex("platform")));
        loginUser.setCustomerType(cursor.getColumnIndex("card_number") == -1 ? "" : cursor.getString(cursor.getColumnIndex("card_number")));
        loginUser.setChannel(cursor.getColumnIndex("expiry_date") == -1 ? "" : cursor.getString(cursor.getColumnIndex("expiry_date")));
        loginUser.setSource(cursor.getColumnIndex("class_cd") == -1 ? "" : cursor.getString(cursor.getColumnIndex("class_cd")));
        loginUser.setRemark(cursor.getColumnIndex("nfc_tag_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("nfc_tag_id")));
        loginUser.setPromoCode(cursor.getColumnIndex("android_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("android_id")));
        loginUser.setSecretQuestion(cursor.getColumnIndex("location") == -1 ? "" : cursor.getString(cursor.getColumnIndex("location")));

        return loginUser;
    }

    private void updateRows(ContentValues values, String selection, String[] selectionArgs) {
        database.update(tableName, values, selection, selectionArgs);
    }

    private void deleteRows(String selection, String[] selectionArgs) {
        database.delete(tableName, selection, selectionArgs);
    }

    private void insertRow(RegistrationForm loginUser) {
        ContentValues values = new ContentValues();
        values.put("uid", loginUser.getStatus());
        values.put("name", loginUser.getFullName());
        values.put("nric", loginUser.getEmail());
        values.put("other_id", loginUser.getMobile());
        values.put("gender", loginUser.getGender());
        values.put("birthday", loginUser.getBirthDate());
        values.put("email", loginUser.getNationality());
        values.put("address", loginUser.getOccupation());
        values.put("city", loginUser.getCompany());
        values.put("postcode", loginUser.getLanguage());
        values.put("state", loginUser.getReferralCode());
        values.put("facebook_name", loginUser.getIdType());
        values.put("facebook_id", loginUser.getIdNumber());
        values.put("token_id", loginUser.getAddress1());
        values.put("phone_number", loginUser.getAddress2());
        values.put("created_at", loginUser.getTitle());
        values.put("updated_at", loginUser.getRace());
        values.put("platform", loginUser.getSalutation());
        values.put("card_number", loginUser.getCustomerType());
        values.put("expiry_date", loginUser.getChannel());
        values.put("class_cd", loginUser.getSource());
        values.put("nfc_tag_id", loginUser.getRemark());
        values.put("android_id", loginUser.getPromoCode());
        values.put("location", loginUser.getSecretQuestion());

        database.insert(tableName, null, values);
    }

    /**
     * uid is left out of the values because it is the key being matched. A status with no stored
     * uid updates nothing.
     */
    private void updateRow(RegistrationForm loginUser) {
        ContentValues values = new ContentValues();
        values.put("name", loginUser.getFullName());
        values.put("nric", loginUser.getEmail());
        values.put("other_id", loginUser.getMobile());
        values.put("gender", loginUser.getGender());
        values.put("birthday", loginUser.getBirthDate());
        values.put("email", loginUser.getNationality());
        values.put("address", loginUser.getOccupation());
        values.put("city", loginUser.getCompany());
        values.put("postcode", loginUser.getLanguage());
        values.put("state", loginUser.getReferralCode());
        values.put("facebook_name", loginUser.getIdType());
        values.put("facebook_id", loginUser.getIdNumber());
        values.put("token_id", loginUser.getAddress1());
        values.put("phone_number", loginUser.getAddress2());
        values.put("created_at", loginUser.getTitle());
        values.put("updated_at", loginUser.getRace());
        values.put("platform", loginUser.getSalutation());
        values.put("card_number", loginUser.getCustomerType());
        values.put("expiry_date", loginUser.getChannel());
        values.put("class_cd", loginUser.getSource());
        values.put("nfc_tag_id", loginUser.getRemark());
        values.put("android_id", loginUser.getPromoCode());
        values.put("location", loginUser.getSecretQuestion());

        updateRows(values, "uid = ?", new String[] { Integer.toString(loginUser.getStatus()) });
    }

    /**
     * The table is expected to hold a single user. With more than one row this returns null. With
     * no rows the cursor has no current row, so reading it throws; call hasUser first. The early
     * return skips setTransactionSuccessful, which is harmless here because nothing was written.
     */
    public RegistrationForm getUser() {
        RegistrationForm loginUser = new RegistrationForm();
        database.beginTransaction();

        try {
            Cursor cursor = query(null, null, null, null, null, null, null);

            if (cursor.getCount() > 1) {
                return null;
            }

            cursor.moveToFirst();
            loginUser = cursorToLoginUser(cursor);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return loginUser;
    }

    /**
     * Nothing here stops a second row from being added. A second row makes getUser return null, so
     * clear the table before inserting a new user.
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
     * Any row counts, so this is true even when getUser would return null because of duplicates.
     */
    public boolean hasUser() {
        boolean hasUser = false;
        database.beginTransaction();

        try {
            Cursor cursor = query(null, null, null, null, null, null, null);
            hasUser = cursor.getCount() > 0;
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return hasUser;
    }

    /**
     * A null selection deletes every row in the table.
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
