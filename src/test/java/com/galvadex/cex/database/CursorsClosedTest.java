/*
 * Reopens the app's database file through a cursor factory that records every cursor it creates
 * along with its table name. It then runs lookups from the branch, promo, promo GPS, log and login
 * DAOs on that database. The test passes only when every recorded cursor is closed afterwards.
 */
package com.galvadex.cex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.galvadex.cex.model.Product;
import com.galvadex.cex.model.RegistrationForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursorsClosedTest {

    /** Every lookup of the outlet, deal, deal location, log and login tables closes the cursor it opens; an unknown outlet id finds nothing. */
    @Test
    public void lookupsCloseTheirCursors() {
        // Takes the file path from the shared database, then closes that connection so the test's
        // own connection is the only one open.
        String path = DatabaseManager.getDatabase(RuntimeEnvironment.getApplication()).getPath();
        DatabaseManager.close();
        // Insertion order is kept, so a failure lists the tables in the order their queries ran.
        final Map<Cursor, String> cursors = new LinkedHashMap<Cursor, String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                Cursor cursor = new SQLiteCursor(driver, table, query);
                cursors.put(cursor, table);
                return cursor;
            }
        }, SQLiteDatabase.OPEN_READWRITE);

        BranchDao branches = new BranchDao(db);
        Product outlet = new Product();
        outlet.setName("B1");
        branches.saveBranch(outlet);
        // Saves the same outlet a second time through the list method, so both save paths run
        // their lookups.
        branches.saveBranches(Arrays.asList(outlet));
        // B2 was never saved, so the lookup must return null and still close its cursor.
        assertNull(branches.findBranch("B2"));
        branches.getFavourites();
        new PromoDao(db).getByFeedId("1");
        new PromoGpsDao(db).findByPid("P1");
        new LogDao(db).hasLogs();
        new LogDao(db).getByServerBatch("S1");
        LoginDao login = new LoginDao(db);
        login.saveUser(new RegistrationForm());
        login.hasUser();
        login.getUser();

        List<String> open = new ArrayList<String>();
        for (Map.Entry<Cursor, String> cursor : cursors.entrySet()) {
            if (!cursor.getKey().isClosed()) open.add(cursor.getValue());
        }
        // Comparing against an empty list makes a failure print the tables whose cursors stayed
        // open.
        assertEquals("tables of open cursors", new ArrayList<String>(), open);
        db.close();
    }
}
