/*
 * Holds app-wide settings as static state. settingsJson starts as a built-in default, is replaced
 * by a locally saved copy when the constructor finds one, and is replaced again by a fresh server
 * copy when the background SettingsTask succeeds. loadState tracks that fetch and is set on the
 * main thread in onPostExecute. Every AppState construction starts a new fetch.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cex.database.LoginDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppState {
	/**
	 * -1 while a fetch is pending; handleResult sets 0 for failure and 1 for success.
	 */
	public static int loadState = -1;
	public static int currentPosition = -1;
	/**
	 * Fallback settings in the same shape as the server reply. It uses single quotes, which the
	 * org.json parser accepts.
	 */
	public static String settingsJson = "{'code':'100','msg':'Success','countries':[{'code':'MY','text':'Malaysia','loc_list':[{'code':'MY','text':'Malaysia'},{'code':'MY_NSN','text':'Seremban'},{'code':'MY_MLK','text':'Melaka'},{'code':'MY_KJG','text':'Kajang'},{'code':'MY_PCH','text':'Puchong'},{'code':'MY_CHE','text':'Cheras'},{'code':'MY_PJD','text':'PJ-Damansara'},{'code':'MY_NIL','text':'Nilai'}]},{'code':'SG','text':'Singapore','loc_list':[{'code':'SG','text':'Singapore'}]},{'code':'BN','text':'Brunei','loc_list':[{'code':'BN','text':'Brunei'}]},{'code':'TH','text':'Thailand','loc_list':[{'code':'TH','text':'Thailand'}]}],'categories':[],'sliders':[],'deleted_outlets':'()','android_latest_version':'1.2.4.1','android_min_version':'1.0.0','ios_latest_version':'1.2.3.4','ios_min_version':'1.0.0'}";
    private LoginDao userSession;
    /**
     * An instance field, so it is always null in a new AppState and the constructor's check always
     * starts a task.
     */
    public SettingsTask settingsTask;
    public AppState(Context context) {
    	userSession = new LoginDao(Activity_Base.getDatabase(context));
    	// A copy saved by an earlier successful fetch replaces the default before the network call
    	// starts.
    	String jsonstr = AppUtils.readEncodedFile(context, "appsetting");
    	if (!jsonstr.equals("")) {
    		settingsJson = jsonstr;
    	}
    	if (settingsTask == null || settingsTask.getStatus() == AsyncTask.Status.FINISHED) {
    		// Reset so that readers see "pending" until this task's onPostExecute runs.
    		loadState = -1;
    		settingsTask = new SettingsTask(context);
			settingsTask.execute(new Void[0]);
    	}
	}
    private class SettingsTask extends AsyncTask<Void, Void, Integer> {
    	JSONObject response;
    	private final int resultFailure = 0;
    	private final int resultSuccess = 1;
    	private Context context;
    	RequestHelper crypto = new RequestHelper();
    	public SettingsTask(Context context) {
			this.context = context;
		}
    	@Override
    	protected void onPreExecute() {
    		Log.i("Loadsetting execute", "success");
    		super.onPreExecute();
    	}
    	@Override
    	protected Integer doInBackground(Void... params) {
    		return fetchSettings(params);
    	}
    	@Override
    	protected void onPostExecute(Integer result) {
    		handleResult(result);
    	}
    	/**
    	 * Posts token_id, platform and user_id ("0" when no user is stored). The reply is accepted
    	 * only when it is non-empty JSON with code 100; it then becomes settingsJson and is saved
    	 * as "appsetting" for the next start. Any other code or any exception returns failure and
    	 * leaves settingsJson unchanged.
    	 */
    	protected Integer fetchSettings(Void... params) {
    		Integer result = resultFailure;
    		try {
    			List<BasicNameValuePair> argumentList = new ArrayList<BasicNameValuePair>();
    			String devicePushId = SettingsStore.getPushToken(context);
        		argumentList.add(new BasicNameValuePair("token_id", devicePushId));
        		argumentList.add(new BasicNameValuePair("platform", "Android"));
        		String uId = "0";
        		if (userSession.hasUser()) {
    				uId = String.valueOf(userSession.getUser().getUserId());
    			}
        		argumentList.add(new BasicNameValuePair("user_id", uId));
    			String fetchStr = HttpUtils.fetchString("http://service.example/app_settings.php", argumentList, 0);
    			response = new JSONObject(fetchStr);
    			// An empty object {} skips the code check and stays a failure.
    			if (response.length() != 0) {
    				int code = response.getInt("code");
    				if (code == 100) {
    					settingsJson = fetchStr;
    					AppUtils.writeEncodedFile(context, fetchStr, "appsetting");
    					result = resultSuccess;
    				} else {
    					result = resultFailure;
    				} 
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} 
    		return result;
    	}
    	/**
    	 * Runs AsyncTask's default onPostExecute and then copies the result into loadState. The
    	 * switch labels compile because both result constants are final ints.
    	 */
    	protected void handleResult(Integer result) {
    		super.onPostExecute(result);
    		switch (result) {
    		case resultSuccess:
    			loadState = resultSuccess;
    			break;
    		case resultFailure:
    			loadState = resultFailure;
    			break;
    		}
    	}
    }
}
