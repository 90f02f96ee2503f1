/*
 * Defines the schema of the local SQLite file Deals.db: five tables for promotions, promotion
 * locations, branches, the logged-in user's profile and a queue of user-action log rows.
 * SQLiteOpenHelper calls onCreate when the file is first made and onUpgrade when the stored
 * version is older than the one passed to super. The upgrade drops every table and rebuilds it
 * from the current CREATE strings, so every stored row is lost on each version bump.
 */
package com.galvadex.cex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Dates, counts and points are TEXT columns, so SQL ordering or comparison on them compares
	 * strings, and callers must parse them to do arithmetic.
	 */
	private final String promoListTableSql = "create table promolist( "
			+ "_id integer primary key autoincrement, "
			+ "PID TEXT,  "
			+ "strDt TEXT,  "
			+ "expDt TEXT,  "
			+ "state TEXT,  "
			+ "category TEXT,  "
			+ "title TEXT,  "
			+ "link TEXT,  "
			+ "pubDate TEXT,  "
			+ "creator TEXT,  "
			+ "description TEXT,  "
			+ "emburl TEXT,  "
			+ "TN TEXT,  "
			+ "favReadUnreadState TEXT,  "
			+ "rdm_point TEXT,  "
			+ "rdm_points_button_cd TEXT,  "
			+ "priority TEXT,  "
			+ "featured TEXT,  "
			+ "feed_id TEXT,  "
			+ "gallery_data TEXT,  "
			+ "subtitile TEXT,  "
			+ "pubDates TEXT,  "
			+ "start_date TEXT,  "
			+ "end_date TEXT,  "
			+ "left_cnt TEXT,  "
			+ "credit TEXT,  "
			+ "fav_cd TEXT );";
	
	/**
	 * Shares the PID, category and feed_id columns with promolist, but no foreign key is declared,
	 * so SQLite never removes these rows when promolist rows are deleted.
	 */
	private final String promoGpsTableSql = "create table promogpslist( "
			+ "_id integer primary key autoincrement, "
			+ "PID TEXT,  "
			+ "category TEXT,  "
			+ "feed_id TEXT,  "
			+ "name TEXT,  "
			+ "latitude REAL,  "
			+ "longitude REAL );";
	
	/**
	 * Longitude comes before latitude here, the reverse of promogpslist, so code that reads
	 * columns by index must follow each table's own order.
	 */
	private final String branchTableSql = "create table branch( "
			+ "_id integer primary key autoincrement, "
			+ "BID TEXT,  "
			+ "MID TEXT,  "
			+ "L1 TEXT,  "
			+ "L2 TEXT,  "
			+ "longitude REAL,  "
			+ "latitude REAL,  "
			+ "name TEXT,  "
			+ "image TEXT,  "
			+ "imagethumb TEXT,  "
			+ "postcode TEXT,  "
			+ "state TEXT,  "
			+ "telephone TEXT,  "
			+ "type TEXT,  "
			+ "extrainfo TEXT,  "
			+ "tag TEXT,  "
			+ "fax TEXT,  "
			+ "desc TEXT,  "
			+ "feature_cd INTEGER,  "
			+ "status_cd TEXT,  "
			+ "distance REAL,  "
			+ "favourite INTEGER,  "
			+ "gallery TEXT,  "
			+ "web_load TEXT );";

	private final String loginTableSql = "create table login( "
			+ "_id integer primary key autoincrement, "
			+ "uid INTEGER,  "
			+ "name TEXT,  "
			+ "nric TEXT,  "
			+ "other_id TEXT,  "
			+ "gender TEXT,  "
			+ "birthday TEXT,  "
			+ "email TEXT,  "
			+ "address TEXT,  "
			+ "city TEXT,  "
			+ "postcode TEXT,  "
			+ "state TEXT,  "
			+ "facebook_name TEXT,  "
			+ "facebook_id TEXT,  "
			+ "token_id TEXT,  "
			+ "phone_number TEXT,  "
			+ "created_at TEXT,  "
			+ "updated_at TEXT,  "
			+ "platform TEXT,  "
			+ "card_number TEXT,  "
			+ "expiry_date TEXT,  "
			+ "class_cd TEXT,  "
			+ "nfc_tag_id TEXT,  "
			+ "android_id TEXT,  "
			+ "location TEXT );";
	
	/**
	 * server_batch holds the batch key that UserActionIntentService passes to LogDao while an
	 * upload of these rows is in flight.
	 */
	private final String logTableSql = "create table log( "
			+ "_id integer primary key autoincrement, "
			+ "tag TEXT,  "
			+ "id TEXT,  "
			+ "count TEXT,  "
			+ "user_id INTEGER,  "
			+ "timestamp TEXT,  "
			+ "server_batch TEXT );";

	/**
	 * The schema version is 5. Raising it makes onUpgrade run on existing installs. Changing a
	 * CREATE statement without raising it has no effect where Deals.db already exists.
	 */
	public DatabaseHelper(Context context) {
		super(context, "Deals.db", null,
				5);

	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		database.execSQL(promoListTableSql);
		database.execSQL(promoGpsTableSql);
		database.execSQL(branchTableSql);
		database.execSQL(loginTableSql);
		database.execSQL(logTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// IF EXISTS lets the upgrade succeed even when an older schema lacks some of these tables.
		database.execSQL("DROP TABLE IF EXISTS promolist");
		database.execSQL("DROP TABLE IF EXISTS promogpslist");
		database.execSQL("DROP TABLE IF EXISTS branch");
		database.execSQL("DROP TABLE IF EXISTS login");
		database.execSQL("DROP TABLE IF EXISTS log");
	    // Recreates all five tables, empty, from the current SQL strings.
	    onCreate(database);
	} 
	
}
