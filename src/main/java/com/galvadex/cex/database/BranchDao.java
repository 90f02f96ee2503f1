/*
 * Stores branch records in the "branch" SQLite table and reads them back as Product objects, whose
 * fields carry branch columns (the BID column travels in the product name, latitude in price and
 * longitude in original price). Every public method except the constructor begins a transaction on
 * the shared database, calls private helpers that each issue single statements, marks success and
 * ends the transaction in a finally block, so an exception rolls the work back. Reads pass through
 * queryCursor and readBranch, and insertBranch and updateBranch write the same mapping in reverse.
 * The web_load column holds a marker of the form tag plus "|", which saveBranchesWithTag writes
 * and the tag searches match.
 */
package com.galvadex.cex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BranchDao {

	/**
	 * Supplied by the constructor and shared by every method; this class never opens or closes it.
	 */
	private SQLiteDatabase database;
	private final String tableName = "branch";

	/**
	 * Leaves the cursor on its first row, or past the end when nothing matched; the caller owns
	 * the cursor and must close it.
	 */
	private Cursor queryCursor(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
        Cursor c = database.query(tableName, columns, selection, args, groupBy, having, orderBy, limit);
        if(c != null)
        	c.moveToFirst();
        return c;
	}
	
	/**
	 * Copies the cursor's current row into a new Product; a column absent from the projection
	 * reads as "", 0 or false instead of throwing, so narrower column lists still work.
	 */
	private Product readBranch(Cursor c) {
		Product r = new Product();

		r.setName(c.getColumnIndex("BID") == -1 ? "" : c.getString(c.getColumnIndex("BID")));
		r.setCode(c.getColumnIndex("MID") == -1 ? "" : c.getString(c.getColumnIndex("MID")));
		r.setDescription(c.getColumnIndex("L1") == -1 ? "" : c.getString(c.getColumnIndex("L1")));
		r.setImageUrl(c.getColumnIndex("L2") == -1 ? "" : c.getString(c.getColumnIndex("L2")));
		r.setPrice(c.getColumnIndex("latitude") == -1 ? 0 : c.getDouble(c.getColumnIndex("latitude")));
		r.setOriginalPrice(c.getColumnIndex("longitude") == -1 ? 0 : c.getDouble(c.getColumnIndex("longitude")));
		r.setStartDate(c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name")));
		r.setEndDate(c.getColumnIndex("image") == -1 ? "" : c.getString(c.getColumnIndex("image")));
		r.setStatus(c.getColumnIndex("imagethumb") == -1 ? "" : c.getString(c.getColumnIndex("imagethumb")));
		r.setLocation(c.getColumnIndex("postcode") == -1 ? "" : c.getString(c.getColumnIndex("postcode")));
		r.setBrand(c.getColumnIndex("state") == -1 ? "" : c.getString(c.getColumnIndex("state")));
		r.setModel(c.getColumnIndex("telephone") == -1 ? "" : c.getString(c.getColumnIndex("telephone")));
		r.setCategory(c.getColumnIndex("type") == -1 ? "" : c.getString(c.getColumnIndex("type")));
		r.setColor(c.getColumnIndex("extrainfo") == -1 ? "" : c.getString(c.getColumnIndex("extrainfo")));
		r.setSize(c.getColumnIndex("tag") == -1 ? "" : c.getString(c.getColumnIndex("tag")));
		r.setRemark(c.getColumnIndex("fax") == -1 ? "" : c.getString(c.getColumnIndex("fax")));
		r.setUnit(c.getColumnIndex("desc") == -1 ? "" : c.getString(c.getColumnIndex("desc")));
		// Flag columns are read as integers, so any positive value such as 1 becomes true and 0
		// becomes false.
		r.setInStock(c.getColumnIndex("feature_cd") == -1 ? false : c.getInt(c.getColumnIndex("feature_cd")) > 0);
		r.setCurrency(c.getColumnIndex("status_cd") == -1 ? "" : c.getString(c.getColumnIndex("status_cd")));
		r.setDiscount(c.getColumnIndex("distance") == -1 ? 0 : c.getDouble(c.getColumnIndex("distance")));
		r.setFeatured(c.getColumnIndex("favourite") == -1 ? false : c.getInt(c.getColumnIndex("favourite")) > 0);
		r.setShortDescription(c.getColumnIndex("gallery") == -1 ? "" : c.getString(c.getColumnIndex("gallery")));
		r.setLongDescription(c.getColumnIndex("web_load") == -1 ? "" : c.getString(c.getColumnIndex("web_load")));

		
		return r;
	}
	
	private void updateRows(ContentValues values, String where, String[] whereArgs) {
        database.update(tableName, values, where, whereArgs);
	}

	/**
	 * A null where clause deletes every row, which deleteAll relies on.
	 */
	private void deleteRows(String where, String[] whereArgs) {
        database.delete(tableName, where, whereArgs);
	}
	
	/**
	 * Uses the same field-to-column mapping that readBranch reads, so a saved Product loads back
	 * with the same values; boolean fields are stored as 1 or 0, which getFavourites matches with
	 * "1".
	 */
	private void insertBranch(Product branch) {
		ContentValues values = new ContentValues();
		values.put("BID", branch.getName());
		values.put("MID", branch.getCode());
		values.put("L1", branch.getDescription());
		values.put("L2", branch.getImageUrl());
		values.put("longitude", branch.getOriginalPrice());
		values.put("latitude", branch.getPrice());
		values.put("name", branch.getStartDate());
		values.put("image", branch.getEndDate());
		values.put("imagethumb", branch.getStatus());
		values.put("postcode", branch.getLocation());
		values.put("state", branch.getBrand());
		values.put("telephone", branch.getModel());
		values.put("type", branch.getCategory());
		values.put("extrainfo", branch.getColor());
		values.put("tag", branch.getSize());
		values.put("fax", branch.getRemark());
		values.put("extrainfo", branch.getColor());
		values.put("tag", branch.getSize());
		values.put("fax", branch.getRemark());
		values.put("desc", branch.getUnit());
		values.put("feature_cd", branch.isInStock());
		values.put("status_cd", branch.getCurrency());
		values.put("distance", branch.getDiscount());
		values.put("favourite", branch.isFeatured());
		values.put("gallery", branch.getShortDescription());
		values.put("web_load", branch.getLongDescription());
		
		database.insert(tableName, null, values);
	}
	
	/**
	 * Collects every row in cursor order and closes the cursor before returning; an empty result
	 * gives an empty list, not null.
	 */
	private List<Product> queryBranches(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
		List<Product> r = new ArrayList<Product>();
		Cursor c = queryCursor(columns, selection, args, groupBy, having, orderBy, limit);
		c.moveToFirst();

		while(c.isAfterLast() == false) {
			r.add(readBranch(c));
			c.moveToNext();
		}
		c.close();
		
		return r;
	}
	
	private Product findBranchById(String id) {
		Product r = new Product();
		String selection = "BID=?";
		String[] args = {id};
		
		Cursor c = queryCursor(null, selection, args, null, null, null, null);
		// Returns null when BID matches no row or more than one, so callers must handle null.
		if(c.getCount() != 1) {
			c.close();
			return null;
		}
		
		c.moveToFirst();
		r = readBranch(c);
		c.close();
		return r;
	}
	
	/**
	 * Sets the flag on all rows with this BID; an unknown id changes nothing and raises no error.
	 */
	private void setFavouriteById(String id, boolean favourite) {
		ContentValues values = new ContentValues();
		values.put("favourite", favourite);
		String selection = "BID = ?";
		String[] args = {id};
		updateRows(values, selection, args);
	}
	
	/**
	 * Writes every column except BID, which serves as the key, so the Product's name must hold an
	 * existing BID or no row is updated.
	 */
	private void updateBranch(Product branch) {
		ContentValues values = new ContentValues();
		values.put("MID", branch.getCode());
		values.put("L1", branch.getDescription());
		values.put("L2", branch.getImageUrl());
		values.put("longitude", branch.getOriginalPrice());
		values.put("latitude", branch.getPrice());
		values.put("name", branch.getStartDate());
		values.put("image", branch.getEndDate());
		values.put("imagethumb", branch.getStatus());
		values.put("postcode", branch.getLocation());
		values.put("state", branch.getBrand());
		values.put("telephone", branch.getModel());
		values.put("type", branch.getCategory());
		values.put("extrainfo", branch.getColor());
		values.put("tag", branch.getSize());
		values.put("fax", branch.getRemark());
		values.put("desc", branch.getUnit());
		values.put("feature_cd", branch.isInStock());
		values.put("status_cd", branch.getCurrency());
		values.put("distance", branch.getDiscount());
		values.put("favourite", branch.isFeatured());
		values.put("gallery", branch.getShortDescription());
		values.put("web_load", branch.getLongDescription());
		
		String where = "BID = ?";
		String[] whereArgs = {branch.getName()};
		
		updateRows(values, where, whereArgs);
	}
	
	private boolean existsById(String id) {
		String selection = "BID=?";
		String[] args = {id};
		
		Cursor c = queryCursor(null, selection, args, null, null, null, null);
		Boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
	
	public BranchDao(SQLiteDatabase sqLiteDatabase) {
		this.database = sqLiteDatabase;
	}

	/**
	 * Matches rows whose name column contains the keyword, nearest first by distance; a non-empty
	 * tag also requires the tag inside the tag column and the tag followed by "|" inside web_load.
	 * For keyword "mall" and tag "AC" the arguments are "%mall%", "%AC%" and "%AC|%".
	 */
	public List<Product> searchBranches(String keyword, String tag) {
		List<Product> r = new ArrayList<Product>();
		
		database.beginTransaction();
		try {
			String selection = "name LIKE ?";
			String[] args = {"%"+keyword+"%"};
			
			// The tag must not be null because equals is called on it; pass "" to search by
			// keyword alone.
			if(!tag.equals("")) {
				selection += " AND tag LIKE ? AND web_load LIKE ?";
				args = new String[]{"%"+keyword+"%", "%"+tag+"%", "%"+tag+"|%"};
			}
			
			String orderBy = "distance ASC";
			
			r = queryBranches(null, selection, args, null, null, orderBy, null);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	/**
	 * Returns favourite branches, ordered by the name column, whose tag matches any enabled
	 * option; values are bound without "%" wildcards, so each condition compares against the whole
	 * tag text rather than a substring.
	 */
	public List<Product> findByTags(List<FilterOption> tags) {
		List<Product> r = new ArrayList<Product>();
		
		database.beginTransaction();
		try {
			String selection = "";
			// Slots for disabled options stay null, and the compacted array must hold exactly one
			// value per enabled option so that its entries line up with the "?" marks in the
			// selection.
			String[] args = new String[tags.size()];
			for(int i=0; i<tags.size(); i++) {
				if(tags.get(i).isEnabled()) {
					selection += "tag LIKE ? OR ";
					args[i] = tags.get(i).getValue();
				}
			}
			args = AppUtils.removeNulls(args);
			
			String[] whereArgs = new String[args.length+1];
			String where = "";
			
			// Slot 0 binds the favourite placeholder, so tag values are shifted one place to the
			// right.
			whereArgs[0] = "1";
			
			// With enabled tags "A" and "B" the selection is "tag LIKE ? OR tag LIKE ? OR ", which
			// becomes "favourite = ? AND (tag LIKE ? OR tag LIKE ?)" with arguments "1", "A", "B".
			if(selection.trim().length() > 0) {
				// strip the trailing "OR " from the tag conditions
				where = "favourite = ?" + " AND (" + selection.substring(0, selection.length()-3) + ")";
				
				for(int i=0; i<args.length; i++)
					whereArgs[i+1] = args[i];
			} else {
				where = "favourite = ?" + " AND (" + "tag" + " = ?" + ")";
				// With no enabled option only favourites whose tag is the empty string match, and
				// the arguments are rebuilt because the earlier array, sized for zero tags, has
				// room for one value only.
				whereArgs = new String[]{"1", ""};
			}
			
			String orderBy = "name ASC";
			
			r = queryBranches(null, where, whereArgs, null, null, orderBy, null);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	/**
	 * The nested transactions opened by getFavourites and setFavourite join this one, so all the
	 * flag changes commit together or, on an exception, not at all.
	 */
	public void unfavouriteAll() {
		database.beginTransaction();
		try {
			List<Product> branches = new ArrayList<Product>();
			branches = getFavourites();
			
			for(Product b : branches) {
				setFavourite(b.getName(), false);
			}
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Always inserts without an existence check; saveBranches and saveBranchesWithTag are the
	 * paths that update rows already present.
	 */
	public void saveBranch(Product branch) {
		database.beginTransaction();
		try {
			insertBranch(branch);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void setFavourite(String id, boolean favourite) {
		database.beginTransaction();
		try {
			setFavouriteById(id, favourite);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Upserts by BID and replaces web_load with the tag plus "|", so tag "AC" stores "AC|", which
	 * findBranchesByType("AC", false) then matches; an earlier marker is overwritten, not
	 * extended, and the passed Products are modified.
	 */
	public void saveBranchesWithTag(List<Product> branches, String tag) {
		database.beginTransaction();
		try {
			for(Product branch : branches) {
				if(existsById(branch.getName())) {
					branch.setLongDescription(tag+"|");
					updateBranch(branch);
				} else {
					branch.setLongDescription(tag+"|");
					insertBranch(branch);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}


	public boolean existsBranch(String id) {
		database.beginTransaction();
		boolean r = false;

		try {
			r = existsById(id);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	public Product findBranch(String id) {
		Product r = new Product();
		
		database.beginTransaction();
		try {
			r = findBranchById(id);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	/**
	 * Matches the value 1 that insertBranch and setFavourite store for true, sorted by the name
	 * column, which readBranch puts into the start date field.
	 */
	public List<Product> getFavourites() {
		List<Product> r = new ArrayList<Product>();
		
		database.beginTransaction();
		try {
			String selection = "favourite = ?";
			String[] args = {"1"};
			String orderBy = "name ASC";
			r = queryBranches(null, selection, args, null, null, orderBy, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	/**
	 * With isAll set, returns rows whose type is exactly "AC" or "ME"; otherwise applies the same
	 * tag-and-marker match as searchBranches, with type as the tag. Both are ordered nearest first
	 * by distance.
	 */
	public List<Product> findBranchesByType(String type, boolean isAll) {
		List<Product> r = new ArrayList<Product>();
		
		database.beginTransaction();
		try {
			if(isAll) {
				String selection = "type = ? OR type = ?";
				String[] args = {"AC", "ME"};
				String orderBy = "distance ASC";
				r = queryBranches(null, selection, args, null, null, orderBy, null);
			} else {
				String selection = "tag LIKE ? AND web_load LIKE ?";
				String[] args = {"%"+type+"%", "%"+type+"|%"};
				String orderBy = "distance ASC";
				r = queryBranches(null, selection, args, null, null, orderBy, null);
			}
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
		return r;
	}

	/**
	 * For an existing row the stored web_load is copied into the Product before the update, so the
	 * tag marker written by saveBranchesWithTag survives.
	 */
	public void saveBranches(List<Product> branches) {
		database.beginTransaction();
		try {
			for(Product branch : branches) {
				if(existsById(branch.getName())) {
					branch.setLongDescription(findBranchById(branch.getName()).getLongDescription());
					updateBranch(branch);
				} else {
					insertBranch(branch);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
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
	

}
