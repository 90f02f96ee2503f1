/*
 * Blocking HTTP helpers on Apache HttpClient: buildUrl adds URL-encoded params to GET urls,
 * fetchStream and postJson send a GET, a form POST or a JSON POST with 40-second timeouts and no
 * retries, and readStream turns a response body into one string. Every request url first passes
 * through toBackend, which can swap its scheme and host for the backend.url system property. IO
 * and other checked failures leave these methods unchecked through sneakyThrow, so callers see
 * them without a throws clause.
 */
package com.galvadex.cex.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class HttpUtils {
	
	/*
	 * fetch String given url type, params and fetch type
	 * type = 0 == httpget
	 * type = 1 == httppost
	*/
	public static String fetchString(String url, List<? extends NameValuePair> params, int type) {

		// Any type but 0 or 1 makes fetchStream return null, and readStream then throws
		// NullPointerException.
		return readStream(fetchStream(url, params, type));
	}

	
	/**
	 * Only type 0 changes the url: "?" is appended unless already there, then the encoded params,
	 * so "/search" with a=1 and b="x y" gives "/search?a=1&b=x+y"; null params leave a trailing
	 * "?". Other types keep the url as is, because the POST sends params in the body.
	 */
	public static String buildUrl(String url, List<? extends NameValuePair>params, int type) {
		
		if (type == 0) {

			if (!url.endsWith("?")) {

				url += "?";
			}
			
			if (params != null) {
	
				String paramString = URLEncodedUtils.format(params,"UTF-8");
				url += paramString;
			}
		}

		Log.d("url", url);
		
		return url;
	}
	
	/**
	 * Since a character stream is set, a parser reads characters from it, and the UTF-8 encoding
	 * given is only informational.
	 */
	public static InputSource createInputSource(String str) {
		
		InputSource is = new InputSource();
		is.setEncoding("UTF-8");
		is.setCharacterStream(new StringReader(str));
		
		return is;
	}
	
	
	
	/**
	 * Joins all lines as UTF-8 text without line separators; on an IOException the text read so
	 * far is returned, and the reader, with the stream under it, is closed in finally.
	 */
	public static String readStream(InputStream is) {
		
		String str;
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		
		try {
			
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			
		}
		catch (IOException e) {
			
			e.printStackTrace();
		}
		finally {
			
			if (br != null) {
				
				try {
					br.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		
		return sb.toString();
	}
	
	public static DefaultHttpClient createHttpClient()  {
		
		HttpParams httpParams = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 40000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 40000);
		HttpConnectionParams.setSoTimeout(httpParams, 40000);
		return new DefaultHttpClient(httpParams);
    }

	public static String postJsonForString (String url, JSONObject json) {
		
		return readStream(postJson(url, json));
	}
	
	/**
	 * Returns the unread response body stream whatever the status code; the caller must read and
	 * close it.
	 */
	public static InputStream postJson(String url, JSONObject json) {
		
		DefaultHttpClient httpclient;
		HttpResponse response;
		
		HttpPost post = new HttpPost(toBackend(url));
		StringEntity se;
		
		try {
			
			se = new StringEntity(json.toString(), "UTF-8");
			
			post.setEntity(se);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");
			httpclient = createHttpClient();
			// Zero retries, so a failed send is never repeated.
			httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			
			response = httpclient.execute(post);
			return response.getEntity().getContent();
		}
		catch (IOException e) {
			
			throw sneakyThrow(e);
		}
	}

	/*
	 * fetch stream given url, params and fetch type
	 * type = 0 == httpget
	 * type = 1 == httppost
	*/
	public static InputStream fetchStream(String url, List<? extends NameValuePair> params, int type) {

		String uri = toBackend(buildUrl(url, params, type));
		
		DefaultHttpClient httpclient = createHttpClient();
		
		HttpResponse response;
		
		HttpEntity entity;
		
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		try {
			
			switch(type) {
			
				case 0:
					// new URI rejects illegal characters with URISyntaxException, which is
					// rethrown unchecked.
					response = httpclient.execute(new HttpGet(new URI(uri)));
					break;
				case 1:
					HttpPost post = new HttpPost(uri);
					// For type 1 the url was left bare, so params travel only in this form body.
					post.setEntity(new UrlEncodedFormEntity(params));
					response = httpclient.execute(post);
					break;
				default:
					return null;
			}

			entity = response.getEntity();
			return entity.getContent();
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/*
	 * the system property backend.url (e.g. http://127.0.0.1:8080), when set, replaces the url's
	 * scheme and host; its path and query stay
	*/
	private static String toBackend(String url) {
		String backend = System.getProperty("backend.url");
		// The pattern matches the scheme, "://" and everything up to the first "/", so a port is
		// replaced too and a url without a scheme stays unchanged.
		return backend == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", backend);
	}

	/*
	 * rethrows a checked exception without declaring it
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		
		// The cast to T is erased, so the original exception is thrown as is; the RuntimeException
		// return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
