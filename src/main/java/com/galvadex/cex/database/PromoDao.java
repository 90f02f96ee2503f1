/*
 * Caches InboxMessage records in the promolist table, keyed by the PID column and grouped by
 * feed_id. Lists are written with insertAll, or with saveAll and upsertAll, which update rows
 * whose PID is already stored and insert the rest. getByFeedId and getFavoritesByFeedId read rows
 * back, and setFavorite and clearFavorites change the fav_cd flag. cursorToPromo, insertRow and
 * updateRow use the same pairing of columns to fields, so a message that is read and written again
 * keeps its values. Some public methods call other public ones, so their transactions nest, and
 * with Android's nested transactions nothing commits until the outermost one ends.
 */
package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.InboxMessage;

import java.util.ArrayList;
import java.util.List;

public class PromoDao {
    private SQLiteDatabase database;
    private final String tableName = "promolist";

    public PromoDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Queries the promolist table and moves the cursor to its first row if there is one. The
     * callers here either count the rows or loop until isAfterLast.
     */
    private Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Reads one row into an InboxMessage, sending each column to the setter it is paired with in
     * insertRow. Missing columns give empty strings. fav_cd gives false when it is absent, and
     * otherwise true for any value above zero, so a stored 1 reads back as true and 0 as false.
     */
    private InboxMessage cursorToPromo(Cursor cursor) {
        InboxMessage promoInfo = new InboxMessage();
        promoInfo.setId(cursor.getColumnIndex("PID") == -1 ? "" : cursor.getString(cursor.getColumnIndex("PID")));
        promoInfo.setTitle(cursor.getColumnIndex("strDt") == -1 ? "" : cursor.getString(cursor.getColumnIndex("strDt")));
        promoInfo.setBody(cursor.getColumnIndex("expDt") == -1 ? "" : cursor.getString(cursor.getColumnIndex("expDt")));
        promoInfo.setType(cursor.getColumnIndex("state") == -1 ? "" : cursor.getString(cursor.getColumnIndex("state")));
        promoInfo.setSender(cursor.getColumnIndex("category") == -1 ? "" : cursor.getString(cursor.getColumnIndex("category")));
        promoInfo.setCreatedAt(cursor.getColumnIndex("title") == -1 ? "" : cursor.getString(cursor.getColumnIndex("title")));
        promoInfo.setUpdatedAt(cursor.getColumnIndex("link") == -1 ? "" : cursor.getString(cursor.getColumnIndex("link")));
        promoInfo.setExpiryDate(cursor.getColumnIndex("pubDate") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pubDate")));
        promoInfo.setImageUrl(cursor.getColumnIndex("creator") == -1 ? "" : cursor.getString(cursor.getColumnIndex("creator")));
        promoInfo.setLinkUrl(cursor.getColumnIndex("description") == -1 ? "" : cursor.getString(cursor.getColumnIndex("description")));
        promoInfo.setCategory(cursor.getColumnIndex("emburl") == -1 ? "" : cursor.getString(cursor.getColumnIndex("emburl")));
        promoInfo.setSubject(cursor.getColumnIndex("TN") == -1 ? "" : cursor.getString(cursor.getColumnIndex("TN")));
        promoInfo.setStatus(cursor.getColumnIndex("favReadUnreadState") == -1 ? "" : cursor.getString(cursor.getColumnIndex("favReadUnreadState")));
        promoInfo.setLikeCount(cursor.getColumnIndex("rdm_point") == -1 ? "" : cursor.getString(cursor.getColumnIndex("rdm_point")));
        promoInfo.setActionType(cursor.getColumnIndex("rdm_points_button_cd") == -1 ? "" : cursor.getString(cursor.getColumnIndex("rdm_points_button_cd")));
        promoInfo.setActionValue(cursor.getColumnIndex("priority") == -1 ? "" : cursor.getString(cursor.getColumnIndex("priority")));
        promoInfo.setRemark(cursor.getColumnIndex("featured") == -1 ? "" : cursor.getString(cursor.getColumnIndex("featured")));
        promoInfo.setDeepLink(cursor.getColumnIndex("feed_id") == -1 ? "" : cursor.getString(cursor.getColumnIndex("feed_id")));
        promoInfo.setChannel(cursor.getColumnIndex("gallery_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("gallery_data")));
        promoInfo.setTag(cursor.getColumnIndex("subtitile") == -1 ? "" : cursor.getString(cursor.getColumnIndex("subtitile")));
        promoInfo.setGroup(cursor.getColumnIndex("pubDates") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pubDates")));
        promoInfo.setNote(cursor.getColumnIndex("start_date") == -1 ? "" : cursor.getString(cursor.getColumnIndex("start_date")));
        promoInfo.setExtra(cursor.getColumnIndex("end_date") == -1 ? "" : cursor.getString(cursor.getColumnIndex("end_date")));
        promoInfo.setViewCount(cursor.getColumnIndex("left_cnt") == -1 ? "" : cursor.getString(cursor.getColumnIndex("left_cnt")));
        promoInfo.setCommentCount(cursor.getColumnIndex("credit") == -1 ? "" : cursor.getString(cursor.getColumnIndex("credit")));
        promoInfo.setRead(cursor.getColumnIndex("fav_cd") != -1 && (cursor.getInt(cursor.getColumnIndex("fav_cd")) > 0));

        return promoInfo;
    }

    private void updateRows(ContentValues values, String selection, String[] selectionArgs) {
        database.update(tableName, values, selection, selectionArgs);
    }

    private void deleteRows(String selection, String[] selectionArgs) {
        database.delete(tableName, selection, selectionArgs);
    }

    /**
     * Collects every row of the result in cursor order. An empty result yields an empty list, and
     * the cursor is closed before returning.
     */
    private List<InboxMessage> queryList(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<InboxMessage> promos = new ArrayList<InboxMessage>();
        Cursor cursor = query(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InboxMessage promo = cursorToPromo(cursor);
            promos.add(promo);
            cursor.moveToNext();
        }
        cursor.close();

        return promos;
    }

    /**
     * Changes only fav_cd, for every row with this PID. The boolean is stored as 1 or 0, which is
     * the encoding getFavoritesByFeedId matches with "1".
     */
    private void updateFavorite(String promoId, boolean isFavorite) {
        ContentValues values = new ContentValues();
        values.put("fav_cd", isFavorite);

        updateRows(values, "PID = ?", new String[] { promoId });
    }

    /**
     * Writes every mapped column, PID included. insertAll and the insert branch of saveAll and
     * upsertAll come through here.
     */
    private void insertRow(InboxMessage promo) {
        ContentValues values = new ContentValues();
        values.put("PID", promo.getId());
        values.put("strDt", promo.getTitle());
        values.put("expDt", promo.getBody());
        values.put("state", promo.getType());
        values.put("category", promo.getSender());
        values.put("title", promo.getCreatedAt());
        values.put("link", promo.getUpdatedAt());
        values.put("pubDate", promo.getExpiryDate());
        values.put("creator", promo.getImageUrl());
        values.put("description", promo.getLinkUrl());
        values.put("emburl", promo.getCategory());
        values.put("TN", promo.getSubject());
        values.put("favReadUnreadState", promo.getStatus());
        values.put("rdm_point", promo.getLikeCount());
        values.put("rdm_points_button_cd", promo.getActionType());
        values.put("priority", promo.getActionValue());
        values.put("featured", promo.getRemark());
        values.put("feed_id", promo.getDeepLink());
        values.put("gallery_data", promo.getChannel());
        values.put("subtitile", promo.getTag());
        values.put("pubDates", promo.getGroup());
        values.put("start_date", promo.getNote());
        values.put("end_date", promo.getExtra());
        values.put("left_cnt", promo.getViewCount());
        values.put("credit", promo.getCommentCount());
        values.put("fav_cd", promo.isRead());

        database.insert(tableName, null, values);
    }

    /**
     * Leaves PID out and matches on it instead, so the key never changes. fav_cd is rewritten too,
     * so an update carries the message's own flag over any earlier setFavorite.
     */
    private void updateRow(InboxMessage promo) {
        ContentValues values = new ContentValues();
        values.put("strDt", promo.getTitle());
        values.put("expDt", promo.getBody());
        values.put("state", promo.getType());
        values.put("category", promo.getSender());
        values.put("title", promo.getCreatedAt());
        values.put("link", promo.getUpdatedAt());
        values.put("pubDate", promo.getExpiryDate());
        values.put("creator", promo.getImageUrl());
        values.put("description", promo.getLinkUrl());
        values.put("emburl", promo.getCategory());
        values.put("TN", promo.getSubject());
        values.put("favReadUnreadState", promo.getStatus());
        values.put("rdm_point", promo.getLikeCount());
        values.put("rdm_points_button_cd", promo.getActionType());
        values.put("priority", promo.getActionValue());
        values.put("featured", promo.getRemark());
        values.put("feed_id", promo.getDeepLink());
        values.put("gallery_data", promo.getChannel());
        values.put("feed_id", promo.getDeepLink());
        values.put("gallery_data", promo.getChannel());
        values.put("subtitile", promo.getTag());
        values.put("pubDates", promo.getGroup());
        values.put("start_date", promo.getNote());
        values.put("end_date", promo.getExtra());
        values.put("left_cnt", promo.getViewCount());
        values.put("credit", promo.getCommentCount());
        values.put("fav_cd", promo.isRead());

        updateRows(values, "PID = ?", new String[] { promo.getId() });
    }

    /**
     * Counts the rows with this PID. upsertAll and hasPromo call it inside their own transactions.
     */
    private boolean exists(String promoId) {
        Cursor cursor = query(null, "PID=?", new String[] { promoId }, null, null, null, null);
        Boolean exists = cursor.getCount() > 0;
        cursor.close();

        return exists;
    }

    /**
     * Performs the same PID lookup as exists, and saveAll uses it.
     */
    private boolean contains (String id) {
        Cursor cursor = query(null, "PID=?", new String[] { id }, null, null, null, null);
        Boolean exists = (cursor.getCount() > 0);
        cursor.close();

        return exists;
    }
    /**
     * Returns every stored message whose feed_id equals the argument. No ordering is requested, so
     * the order is whatever the query yields.
     */
    public List<InboxMessage> getByFeedId(String feedId) {
        List<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
        database.beginTransaction();
        inboxMessages = queryList(null, "feed_id=?", new String[] { feedId }, null, null, null, null);

        try {
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return inboxMessages;
    }

    /**
     * Deletes all rows of every feed, favourites included.
     */
    public void deleteAll() {
        database.beginTransaction();

        try {
            deleteRows(null, null);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds one row without checking whether the PID is already stored. hasPromo or upsertAll cover
     * that case.
     */
    public void insert(InboxMessage promo) {
        database.beginTransaction();

        try {
            insertRow(promo);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets or clears the flag for one PID in its own transaction. clearFavorites calls it once for
     * each favourite.
     */
    public void setFavorite(String id, boolean isFavorite) {
        database.beginTransaction();

        try {
            updateFavorite(id, isFavorite);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts each message as a new row without checking PID, all inside one transaction, so the
     * whole list is written in one commit.
     */
    public void insertAll(List<InboxMessage> promos) {
        database.beginTransaction();

        try {
            for (InboxMessage promo : promos) {
                insertRow(promo);
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Filters on fav_cd equal to "1", the value that a true flag is stored as.
     */
    public List<InboxMessage> getFavoritesByFeedId(String feedId) {
        List<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
        database.beginTransaction();
        inboxMessages = queryList(null, "feed_id=? AND fav_cd=?", new String[] { feedId, "1" }, null, null, null, null);

        try {
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return inboxMessages;
    }

    /**
     * Updates the row by PID. A PID that is not stored changes nothing.
     */
    public void update(InboxMessage promo) {
        database.beginTransaction();

        try {
            updateRow(promo);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * For each message, contains decides between updateRow and insertRow, so a PID that is already
     * stored is rewritten in place rather than added again. With messages A (stored) and B (new),
     * A is updated and B is inserted, and both land in one commit.
     */
    public void saveAll(List<InboxMessage> promos) {
        database.beginTransaction();

        try {
            for (InboxMessage promo : promos) {
                if (contains(promo.getId())) {
                    updateRow(promo);

                } else {
                    insertRow(promo);
                }
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes one feed's rows and leaves other feeds untouched.
     */
    public void deleteByFeedId(String feedId) {
        database.beginTransaction();

        try {
            deleteRows("feed_id=?", new String[] { feedId });
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Works like saveAll, but the update branch goes through the public update, which opens a
     * transaction nested in this one. The changes still commit together when this outer
     * transaction ends.
     */
    public void upsertAll(List<InboxMessage> promos) {
        database.beginTransaction();

        try {
            for (InboxMessage promo : promos) {
                if (exists(promo.getId())) {
                    update(promo);

                } else {
                    insertRow(promo);
                }
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * True when a row with this PID exists, whatever its feed.
     */
    public boolean hasPromo(String promoId) {
        boolean isExist = false;
        database.beginTransaction();

        try {
            isExist = exists(promoId);
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return isExist;
    }

    /**
     * Reads the feed's favourites, then calls setFavorite(false) on each one by PID. Each of those
     * nested transactions joins this one, so the feed's favourites are all cleared in one commit.
     * setFavorite matches on PID alone, so a row with the same PID in another feed is cleared as
     * well.
     */
    public void clearFavorites(String feedId) {
        database.beginTransaction();

        try {
            List<InboxMessage> favoritePromos = new ArrayList<InboxMessage>();

            favoritePromos = getFavoritesByFeedId(feedId);
            for (InboxMessage promo : favoritePromos) {
                setFavorite(promo.getId(), false);
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }
}
