/*
 * A started service that uploads queued user-action log rows and stops itself when done. On
 * creation it runs a background task that stamps the log rows with a batch key built from the
 * current time and reads back the rows with that key. It then posts them as JSON to the
 * users_action endpoint and deletes the batch if the server answers response OK, or clears the
 * batch key otherwise. Any exception is printed, and rows are deleted only after an OK response.
 */
package com.galvadex.cex.utils;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.galvadex.cex.database.DatabaseManager;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.model.ItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActionIntentService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		new SendActionTask().execute();
	}

	// gets called when the service get started by another component
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		return START_NOT_STICKY;
	}

	private class SendActionTask extends AsyncTask<Void, Void, Void> {

		protected Void syncActions(Void... params) {

			try {
				JSONArray jsonToSend = new JSONArray();
				// The key has one-second resolution, so two uploads starting within the same
				// second share a key.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				JSONObject jsonBody = new JSONObject();
				String server_batch = sdf.format(new Date());

				SQLiteDatabase db = DatabaseManager.getDatabase(UserActionIntentService.this);

				LogDao logDao = new LogDao(db);

				// Stamping before reading lets the delete and the reset below act on exactly the
				// rows selected here.
				logDao.setAllServerBatch(server_batch);
				List<ItemInfo> itemInfoList = logDao.getByServerBatch(server_batch);
				for (int i = 0; i < itemInfoList.size(); i++) {
					JSONObject jsonObj = new JSONObject();
					// ItemInfo getters carry the log columns under other names: title is the
					// action code, link the item id, page the user id, description the count and
					// category the timestamp.
					jsonObj.put("action_cd", itemInfoList.get(i).getTitle());
					jsonObj.put("item_id", itemInfoList.get(i).getLink());
					jsonObj.put("user_id", itemInfoList.get(i).getPage());
					jsonObj.put("cnt", itemInfoList.get(i).getDescription());
					jsonObj.put("created_ts", itemInfoList.get(i).getCategory());

					jsonToSend.put(jsonObj);

				}
				jsonBody.put("refno", server_batch);
				jsonBody.put("data", jsonToSend);

				String serverStr = HttpUtils.postJsonForString("https://api.dealsapp.example/users_action.php", jsonBody);
				Log.d("UserActionIntentService", serverStr);
				// A response that is not JSON throws here and falls to the catch, so the batch key
				// is not reset.
				JSONObject jsonResponse = new JSONObject(serverStr);

				// The check ignores case, so "ok" also counts as success.
				if (jsonResponse.has("response") && jsonResponse.getString("response").equalsIgnoreCase("OK")) {
					// delete log
									
					logDao.deleteByServerBatch(server_batch);
				} else {
					// roll back server batch
					logDao.setAllServerBatch("");
					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		protected void onSyncFinished(Void result) {
			super.onPostExecute(result);
			// Runs whatever the upload result, because syncActions catches every exception and
			// onPostExecute is still called.
			UserActionIntentService.this.stopSelf();
		}

		@Override
		protected Void doInBackground(Void... params) {

			return syncActions(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onSyncFinished(result);
		}

	}
}
