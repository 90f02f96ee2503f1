/*
 * Sends JSON requests to a login service and turns its replies into a registration form.
 * sendEncryptedRequest adds device fields to the payload, Base64-encodes the JSON text and
 * encrypts it with the shared static RequestHelper. It then hex-encodes the cipher bytes and posts
 * them as form field "enc", next to an app version field "v", and parses the reply body as JSON.
 * post simply forwards to it, and parseUser walks a reply object key by key, copying recognised
 * fields (including those nested under "user") into a new RegistrationForm. Failures are printed
 * and swallowed, so callers get an empty JSONObject or a partly filled form instead of an
 * exception.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.galvadex.cex.model.RegistrationForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	
	private static String loginUrl = "http://service.example/login_api/index_cex.php";
	/**
	 * Static, so every ApiClient encrypts through the same helper and its single Cipher, which
	 * that helper re-initialises on each call.
	 */
	public static RequestHelper cryptoHelper = new RequestHelper();
	/**
	 * Source of the device id, push token and version name that sendEncryptedRequest adds to each
	 * request.
	 */
	private Context context;
	
	public ApiClient(Context context){
		this.context = context;
	}
	
	/**
	 * Writes android_id, token_id and platform into the given object in place, overwriting any
	 * keys of those names, and returns that same instance. A JSONException stops at the failing
	 * put and leaves the keys set before it.
	 */
	public static JSONObject addDeviceInfo(Context mContext, JSONObject jsonParam){
		try {
			jsonParam.put("android_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonParam.put("token_id", SettingsStore.getPushToken(mContext));
			jsonParam.put("platform", "Android");
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		return jsonParam;
	}
	
	/**
	 * The order of steps is fixed: JSON text, then UTF-8 bytes, then Base64 text, then AES bytes,
	 * then lowercase hex. Any exception (encoding, encryption, network or a non-JSON reply) lands
	 * in the catch below and leaves the result empty, so callers must check for missing keys
	 * rather than catch errors.
	 */
	public JSONObject sendEncryptedRequest(JSONObject jsonParam){
		JSONObject jsonResponse = new JSONObject();
		try{			
			
			// The caller's own object is changed as well, because addDeviceInfo returns the
			// instance it was given.
			jsonParam = addDeviceInfo(context, jsonParam);
			byte[] paramarray = jsonParam.toString().getBytes("UTF-8");
			// Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and those
			// newlines are encrypted as part of the payload.
			byte[] encodeValue = Base64.encode(paramarray, Base64.DEFAULT);
			String paramString = new String(encodeValue,"UTF-8");
			byte[] paramencArray = cryptoHelper.encrypt(paramString);
			// Each byte becomes two hex digits, so a 32-byte ciphertext is sent as 64 characters.
			String paramEncrytString = RequestHelper.bytesToHex(paramencArray);

			//Handle Params
			List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
			paramList.add(new BasicNameValuePair("enc", paramEncrytString));
			// The version name is prefixed with "A", so a version name of 2.0 is sent as "A2.0".
			paramList.add(new BasicNameValuePair("v", "A"+AppInfo.getVersionName(context)));
			
			String respString = HttpUtils.fetchString(loginUrl, paramList, 1);
			Log.d("response", respString);
			// A reply body that is not a JSON object throws here, and the catch turns that into an
			// empty result.
			jsonResponse = new JSONObject(respString);
			
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return jsonResponse;
	}
	
	/**
	 * Declares IOException, but sendEncryptedRequest catches every Exception, so none is thrown
	 * from here.
	 */
	public JSONObject post(JSONObject jsonParam) throws IOException {
		return sendEncryptedRequest(jsonParam);
	}
	
	/**
	 * Builds a fresh RegistrationForm, matching top-level keys without regard to case and ignoring
	 * unknown keys. When a field appears both at top level and under "user", whichever is visited
	 * later wins, because each setter call overwrites the previous value.
	 */
	@SuppressWarnings("rawtypes")
	public RegistrationForm parseUser(JSONObject jsonResponse) {
		RegistrationForm regForm = new RegistrationForm();
		Iterator iterator = jsonResponse.keys();
	    String key =null;
	    while(iterator.hasNext()){
	    	key = (String) iterator.next();
	    	// The try covers one key at a time, so a JSONException skips only that key. A
	    	// NumberFormatException from user_id (for example "42.0") or a ClassCastException from
	    	// a non-object "user" is not caught here and leaves parseUser.
	    	try {
	    		Object objValue = jsonResponse.get(key);
		    	//check condition one by one
		    	if(key.equalsIgnoreCase("user_id")){
		    		regForm.setUserId(Integer.parseInt(objValue.toString()));
		    	} else if (key.equalsIgnoreCase("card_number")) {
		    		regForm.setCardNumber(objValue.toString());
		    	} else if (key.equalsIgnoreCase("expiry_date")) {
		    		regForm.setExpiryDate(objValue.toString());
		    	} else if (key.equalsIgnoreCase("class_cd")) {
		    		regForm.setClassCd(objValue.toString());
		    	} else if (key.equalsIgnoreCase("nfc_tag_id")) {
		    		regForm.setNfcTagId(objValue.toString());
		    	} else if (key.equalsIgnoreCase("android_id")) {
		    		regForm.setAndroidId(objValue.toString());
		    	} else if (key.equalsIgnoreCase("name")) {
		    		regForm.setName(objValue.toString());
		    	} else if (key.equalsIgnoreCase("nric")) {
		    		regForm.setNric(objValue.toString());
		    	} else if (key.equalsIgnoreCase("other_id")) {
		    		regForm.setOtherId(objValue.toString());
		    	} else if (key.equalsIgnoreCase("gender")) {
		    		regForm.setGender(objValue.toString());
		    	} else if (key.equalsIgnoreCase("birthday")) {
		    		regForm.setBirthday(objValue.toString());
		    	} else if (key.equalsIgnoreCase("email")) {
		    		regForm.setEmail(objValue.toString());
		    	} else if (key.equalsIgnoreCase("facebookname")) {
		    		regForm.setFacebookName(objValue.toString());
		    	} else if (key.equalsIgnoreCase("facebookid")) {
		    		regForm.setFacebookId(objValue.toString());
		    	} else if (key.equalsIgnoreCase("token_id")) {
		    		regForm.setTokenId(objValue.toString());
		    	} else if (key.equalsIgnoreCase("phone_number")) {
		    		regForm.setPhoneNumber(objValue.toString());
		    	} else if (key.equalsIgnoreCase("office_phone")) {
		    		regForm.setOfficePhone(objValue.toString());
		    	} else if (key.equalsIgnoreCase("house_phone")) {
		    		regForm.setHousePhone(objValue.toString());
		    	} else if (key.equalsIgnoreCase("nationality")) {
		    		regForm.setNationality(objValue.toString());
		    	} else if (key.equalsIgnoreCase("marital_status")) {
		    		regForm.setMaritalStatus(objValue.toString());
		    	} else if (key.equalsIgnoreCase("address")) {
		    		regForm.setAddress(objValue.toString());
		    	} else if (key.equalsIgnoreCase("city")) {
		    		regForm.setCity(objValue.toString());
		    	} else if (key.equalsIgnoreCase("postcode")) {
		    		regForm.setPostcode(objValue.toString());
		    	} else if (key.equalsIgnoreCase("created_at")) {
		    		regForm.setCreatedAt(objValue.toString());
		    	} else if (key.equalsIgnoreCase("updated_at")) {
		    		regForm.setUpdatedAt(objValue.toString());
		    	} else if (key.equalsIgnoreCase("platform")) {
		    		regForm.setPlatform(objValue.toString());
		    	} else if (key.equalsIgnoreCase("state")) {
		    		regForm.setState(objValue.toString());
		    	} else if (key.equalsIgnoreCase("location")) {
		    		regForm.setLocation(objValue.toString());
		    	}  else if (key.equalsIgnoreCase("is_phone_verified")) {
		    		regForm.setIsPhoneVerified(objValue.toString());
		    	} else if (key.equalsIgnoreCase("oldPassword")) {
		    		// parseBoolean yields true only for "true" in any letter case; "1", "yes" or
		    		// null all give false.
		    		regForm.setOldPassword(Boolean.parseBoolean(objValue.toString()));
		    	} else if (key.equalsIgnoreCase("user")) {
		    		// "user" must hold a nested JSON object. The inner loop reuses key, which does
		    		// not disturb the outer loop because that loop reassigns key from its own
		    		// iterator each round.
		    		JSONObject jsonUser = ((JSONObject)objValue);
		    		Iterator iteratorUser = jsonUser.keys();
		    	    while(iteratorUser.hasNext()){
		    	    	key = (String) iteratorUser.next();
		    	    	Object objUserValue = jsonUser.get(key);
		    	    	// Only a subset of the top-level fields is read from the nested object,
		    	    	// using the same setters, so these values and the top-level ones overwrite
		    	    	// each other depending on visit order.
		    	    	if (key.equalsIgnoreCase("name")) {
				    		regForm.setName(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("gender")) {
				    		regForm.setGender(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("birthday")) {
				    		regForm.setBirthday(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("email")) {
				    		regForm.setEmail(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("facebookname")) {
				    		regForm.setFacebookName(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("facebookid")) {
				    		regForm.setFacebookId(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("token_id")) {
				    		regForm.setTokenId(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("phone_number")) {
				    		regForm.setPhoneNumber(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("created_at")) {
				    		regForm.setCreatedAt(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("updated_at")) {
				    		regForm.setUpdatedAt(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("platform")) {
				    		regForm.setPlatform(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("location")) {
				    		regForm.setLocation(objUserValue.toString());
				    	} else if (key.equalsIgnoreCase("oldPassword")) {
				    		regForm.setOldPassword(Boolean.parseBoolean(objUserValue.toString()));
				    	}
		    	    }
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		return regForm;
	}
}
