/*
 * Stores promotion GPS points in the "promogpslist" table as LocationInfo objects, mapping name to
 * PID, postcode to category, city to feed_id and area to name in both readGpsItem and insertItem.
 * Each public method wraps its work in a transaction on the shared database, marking success
 * before ending it in a finally block. A PID can own several rows: insertAll and upsertAll append,
 * and findByPid returns a list.
 */
package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.LocationInfo;

import java.util.ArrayList;
import java.util.List;

public class PromoGpsDao {

	private SQLiteDatabase database;
	private final String tableName = "promogpslist";

	private Cursor queryCursor(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
        Cursor c = database.query(tableName, columns, selection, args, groupBy, having, orderBy, limit);
        if(c != null)
        	c.moveToFirst();
        return c;
	}
	
	/**
	 * A column missing from the projection becomes "" or 0 instead of throwing.
	 */
	private LocationInfo readGpsItem(Cursor c) {
		LocationInfo r = new LocationInfo();
		r.setName(c.getColumnIndex("PID") == -1 ? "" : c.getString(c.getColumnIndex("PID")));
		r.setPostcode(c.getColumnIndex("category") == -1 ? "" : c.getString(c.getColumnIndex("category")));
		r.setCity(c.getColumnIndex("feed_id") == -1 ? "" : c.getString(c.getColumnIndex("feed_id")));
		r.setArea(c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name")));
		r.setLatitude(c.getColumnIndex("latitude") == -1 ? 0 : c.getDouble(c.getColumnIndex("latitude")));
		r.setLongitude(c.getColumnIndex("longitude") == -1 ? 0 : c.getDouble(c.getColumnIndex("longitude")));
		
		return r;
	}
	
	private void insertItem(LocationInfo item) {
		ContentValues values = new ContentValues();
		values.put("PID", item.getName());
		values.put("category", item.getPostcode());
		values.put("feed_id", item.getCity());
		values.put("name", item.getArea());
		values.put("latitude", item.getLatitude());
		values.put("longitude", item.getLongitude());
		
		database.insert(tableName, null, values);
	}
	
	private void deleteRows(String where, String[] whereArgs) {
        database.delete(tableName, where, whereArgs);
	}
	
	/**
	 * Reads all matching rows in cursor order and closes the cursor; no match yields an empty
	 * list.
	 */
	private List<LocationInfo> queryGpsItems(String[] columns, String selection, String[] args, 
			String groupBy, String having, String orderBy, String limit) {
		List<LocationInfo> r = new ArrayList<LocationInfo>();
		Cursor c = queryCursor(columns, selection, args, groupBy, having, orderBy, limit);
		c.moveToFirst();

		while(c.isAfterLast() == false) {
			r.add(readGpsItem(c));
			c.moveToNext();
		}
		c.close();
		
		return r;
	}
	
	private boolean existsByPid(String pid) {
		String selection = "PID=?";
		String[] args = {pid};
		
		Cursor c = queryCursor(null, selection, args, null, null, null, null);
		Boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
	
	public PromoGpsDao(SQLiteDatabase sqLiteDatabase) {
		database = sqLiteDatabase;
	}

	public List<LocationInfo> findByPid(String pid) {
		List<LocationInfo> r = new ArrayList<LocationInfo>();
		
		database.beginTransaction();
		try {
			String selection = "PID=?";
			String[] args = {pid};
			r = queryGpsItems(null, selection, args, null, null, null, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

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
	 * Appends every item without a duplicate check, so calling it twice stores each point twice.
	 */
	public void insertAll(List<LocationInfo> newGpsList) {
		database.beginTransaction();
		try {
			for(LocationInfo item : newGpsList) {
					insertItem(item);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The feed_id column holds each item's city field, so points are removed by that value.
	 */
	public void deleteByFeedId(String feedId) {
		database.beginTransaction();
		try {
			deleteRows("feed_id=?", new String[]{feedId});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void upsertAll(List<LocationInfo> locationList) {
		database.beginTransaction();
		
		try {
			// PIDs already handled in this call: old rows of a PID are cleared only on its first
			// appearance, so later points with the same PID are stored beside the first.
			List<String> pidList = new ArrayList<String>();
			
			// For points P1/a, P1/b and P2/c with P1 already stored, P1's old rows are deleted,
			// then a, b and c are inserted, leaving P1 with two rows.
			for(LocationInfo li : locationList) {
				if(existsByPid(li.getName()) && pidList.contains(li.getName()) == false)
					deleteRows("PID = ?", new String[] {li.getName()});
				
				insertItem(li);
				
				if(!pidList.contains(li.getName()))
					pidList.add(li.getName());
			}
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	

}
