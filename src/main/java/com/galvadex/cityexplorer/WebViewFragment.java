/*
 * Shows one web page in a WebView, taking the title, the URL and a loading-dialog flag from the
 * arguments written by newInstance. onCreateView sets up the WebView with caching off and
 * JavaScript on and starts the load, and PageWebViewClient then follows each page. While a page
 * loads, it shows a LoadingDialog if the flag is set; on a load error it swaps in a bundled error
 * page; and it hands dial links and links with its custom prefix to other apps.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvadex.cex.utils.LoadingDialog;

public class WebViewFragment extends Fragment {

	private static WebViewFragment instance;
	/**
	 * Created in onPageStarted and dismissed by the finish and error callbacks; these callbacks
	 * touch it only when loading_indicator is true.
	 */
	private LoadingDialog loadingDialog;

	public WebViewFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
		InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide the keyboard
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getArguments().getString("title"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, parent, false);
		WebView webView = (WebView) view.findViewById(R.id.fragment_webview);
		// LOAD_NO_CACHE sends every load to the network, so content changed on the server appears
		// the next time the page opens.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new PageWebViewClient());
		// The URL must have been supplied through newInstance; loading starts at once and drives
		// the client callbacks below.
		webView.loadUrl(getArguments().getString("url"));
		return view;
	}

	public static WebViewFragment newInstance(String title, String url, boolean enableLoadingDialog) {
		instance = new WebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putBoolean("loading_indicator", enableLoadingDialog);
		instance.setArguments(bundle);
		return instance;
	}

	private class PageWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (getArguments().getBoolean("loading_indicator")) {
				loadingDialog.dismissAllowingStateLoss();
			}
			Log.i("open url finished", url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			if (getArguments().getBoolean("loading_indicator")) {
				// A dialog still open from an earlier load is dismissed before a new one is made,
				// so redirects and link clicks do not stack dialogs.
				if (loadingDialog != null) {
					loadingDialog.dismissAllowingStateLoss();
				}
				loadingDialog = LoadingDialog.newInstance(null, "Loading...");
				// The dialog is added through the activity's fragment manager, and committing with
				// state loss allowed keeps a page start after state has been saved from throwing.
				getActivity().getSupportFragmentManager().beginTransaction().add(loadingDialog, "loading").commitAllowingStateLoss();
				Log.i("open url started", url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.i("open url error", failingUrl);
			if (getArguments().getBoolean("loading_indicator")) {
				loadingDialog.dismissAllowingStateLoss();
			}
			// Loads a page packaged in the app's assets in place of the failed one, and that load
			// passes through these same callbacks.
			view.loadUrl("file:///android_asset/net_err.htm");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent i;
			if (url.startsWith("safari://")) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.substring("safari://".length())));
				if (i.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(i);
					return true;
				}
			} else if (url.startsWith("tel:")) {
				// A tel: link opens the dialer with the number filled in, without placing the
				// call.
				i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(url));
				if (i.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(i);
					return true;
				}
			} else {
				// Any other URL loads inside this WebView, and returning true stops the WebView
				// from also handling it by default.
				view.loadUrl(url);
				return true;
			}
			// Reached only when no app resolves the external or dial intent; returning true still
			// keeps the WebView from loading that URL itself.
			Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
			return true;
		}
	}
}
