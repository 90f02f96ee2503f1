/*
 * Runs a single ApiClient post against a JDK HttpServer on the loopback host and captures the enc
 * form field from the request. It first sets a fixed Android id and push token. The test then
 * checks three things: enc decrypts and Base64-decodes back to the JSON sent plus the device
 * fields, the canned reply is parsed, and no log message contains either device value.
 */
package com.galvadex.cex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** The login API request: field enc decodes back to the JSON plus the device fields, which the system log never shows. */
    @Test
    public void requestDecodesToJsonWithDeviceInfo() throws Exception {
        // A one-element array, so the anonymous handler can store the captured field.
        final String[] enc = new String[1];
        // Port 0 asks the system for any free port; the chosen one is read back for backend.url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = HttpUtils.readStream(exchange.getRequestBody());
                // Parses the form-encoded body and keeps only the enc value.
                for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                    if (pair.getName().equals("enc")) enc[0] = pair.getValue();
                }
                byte[] reply = "{\"code\":\"100\",\"msg\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        // The client is pointed at the local server through this property.
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());

        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SettingsStore.setPushToken(context, "push-1");
        JSONObject reply;
        try {
            reply = new ApiClient(context).post(new JSONObject().put("tag", "forgot_pass").put("nric", "900101015555"));
        } finally {
            server.stop(0);
            System.clearProperty("backend.url");
        }

        assertEquals("100", reply.getString("code"));
        // Undoes the request in reverse order: RequestHelper decrypts enc, Base64 decoding gives
        // UTF-8 bytes, and those bytes parse as the sent JSON.
        JSONObject sent = new JSONObject(new String(Base64.decode(new RequestHelper().decrypt(enc[0]), Base64.DEFAULT), "UTF-8"));
        assertEquals("forgot_pass", sent.getString("tag"));
        assertEquals("900101015555", sent.getString("nric"));
        assertEquals("a1b2c3", sent.getString("android_id"));
        assertEquals("push-1", sent.getString("token_id"));
        assertEquals("Android", sent.getString("platform"));
        // Every captured log line is checked for either device value; a match fails with that line
        // as the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("a1b2c3") || item.msg.contains("push-1"));
        }
    }
}
