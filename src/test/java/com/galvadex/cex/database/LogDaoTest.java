/*
 * Shows how the log table's batch stamp works. setAllServerBatch marks only the rows present at
 * that moment. getByServerBatch and deleteByServerBatch then act on those rows alone, so an entry
 * logged after stamping waits for the next upload.
 */
package com.galvadex.cex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.galvadex.cex.model.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDaoTest {

    /**
     * Builds a log row: action in title, item id in link, page 7 and a timestamp in category.
     */
    private static ItemInfo log(String action, String itemId) {
        ItemInfo info = new ItemInfo();
        info.setTitle(action);
        info.setLink(itemId);
        info.setDescription("1");
        info.setPage(7);
        info.setCategory("2026-12-15 10:00:00");
        return info;
    }

    /** The upload batch: rows logged after the batch was stamped survive its deletion. */
    @Test
    public void batchDeletionKeepsRowsLoggedLater() {
        SQLiteDatabase db = DatabaseManager.getDatabase(RuntimeEnvironment.getApplication());
        LogDao dao = new LogDao(db);
        assertFalse(dao.hasLogs());

        dao.insert(log("rss_view", "p1"));
        dao.setAllServerBatch("B1");
        // Inserted after the B1 stamp, so this row carries no batch.
        dao.insert(log("rss_share", "p2"));

        assertEquals(1, dao.getByServerBatch("B1").size());
        ItemInfo sent = dao.getByServerBatch("B1").get(0);
        assertEquals("rss_view", sent.getTitle());
        assertEquals("p1", sent.getLink());
        assertEquals(7, sent.getPage());

        // Removes only the stamped p1 row; p2 is left, so hasLogs stays true.
        dao.deleteByServerBatch("B1");
        assertTrue(dao.hasLogs());
        assertEquals(0, dao.getByServerBatch("B1").size());
        // Closes the shared connection so the next test opens its own.
        DatabaseManager.close();
    }
}
