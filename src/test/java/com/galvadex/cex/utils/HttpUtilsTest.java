/*
 * Posts a JSON row with accented and Chinese characters to a local BackendServer and checks that
 * the server decodes the title unchanged. A wrong request encoding would garble it.
 */
package com.galvadex.cex.utils;

import static org.junit.Assert.assertEquals;

import com.galvadex.backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /** A JSON post carries names in any script as the server reads them, in UTF-8. */
    @Test
    public void jsonPostKeepsNonLatinText() throws Exception {
        BackendServer backend = BackendServer.start();
        try {
            JSONObject row = new JSONObject().put("action_cd", "rss_share").put("title", "Café 咖啡");
            // Wraps the row in a data array, as users_action.php receives it.
            HttpUtils.postJsonForString(backend.url() + "/users_action.php", new JSONObject().put("data", new JSONArray().put(row)));
            assertEquals("Café 咖啡", backend.actions().get(0).get("title").getAsString());
        } finally {
            backend.stop();
        }
    }
}
