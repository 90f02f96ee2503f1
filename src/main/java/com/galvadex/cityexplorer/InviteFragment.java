/*
 * Shows an invite page in a WebView, plus a button that shares invite text through the system
 * chooser. onCreateView loads the page with the stored user's id in its query, empty when no user
 * is stored. InviteWebViewClient routes link taps and toggles progressBar while pages load. The
 * button checks session: without a user it shows a toast and calls
 * Fragment_NavigationDrawer.selectItem with -1; with one it shares the invite_friend_url string
 * followed by the user id.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvadex.cex.database.LoginDao;

public class InviteFragment extends Fragment {
	
	private static InviteFragment instance;
	private LoginDao session;
	ProgressBar progressBar;
	View rootView;
	
	public static InviteFragment newInstance(String title) {
        
		instance = new InviteFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        instance.setArguments(args);

        return instance;
    }
	
	/**
	 * Turns the drawer indicator back on; InboxFragment turns it off in its own onActivityCreated.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//show the drawer indicator
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
		
		//hide the keyboard when this screen is presented
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(this.getView().getWindowToken(),0);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears any items left by earlier screens and resets the action bar's navigation mode,
		// leaving only the title.
		menu.clear();
		((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		(((AppCompatActivity) this.getActivity()).getSupportActionBar())
				.setDisplayShowTitleEnabled(true);
		(((AppCompatActivity) getActivity()).getSupportActionBar())
				.setTitle(getArguments().getString("title"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.rootView = inflater.inflate(R.layout.fragment_invite, container,
				false);
		
		//GET DATABASE
		session = new LoginDao(Activity_Base.getDatabase(getActivity()));
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.fragment_invite_pb);
		
		WebView webView = (WebView) rootView
				.findViewById(R.id.fragment_invite_wv);
	
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		 // LOAD_NO_CACHE makes the WebView fetch the page again on every visit instead of showing
		 // a stored copy.
		 webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 webView.getSettings().setJavaScriptEnabled(true);
         // The client is set before loadUrl so the first page's start and finish events already
         // toggle progressBar.
         webView.setWebViewClient(new InviteWebViewClient());
		// The user id is checked with hasUser before getUser is called; without a user the query
		// value is left empty.
		webView.loadUrl("http://app.example/invitefriend/intro_friend.2.php?user_id="+(session.hasUser() ? String.valueOf(session.getUser().getUserId()) : ""));
		
		View btn = rootView.findViewById(R.id.fragment_invite_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!session.hasUser())
				{
					Toast.makeText(getActivity(), "Please Login to Invite your Friends.",
							Toast.LENGTH_SHORT).show();
					Fragment_NavigationDrawer.selectItem(-1);
				}
				else
				{
					Intent share = new Intent(Intent.ACTION_SEND);
					   share.setType("text/plain");
					   // The user id is appended directly after the resource string, so that
					   // string must end where the id belongs.
					   share.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.invite_friend_url) + session.getUser().getUserId());
					   startActivity(Intent.createChooser(share, "Invite Friend using"));
				}
				 
			}
		});
		
		return rootView;
	}
	
	private class InviteWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("safari://")) {

				String newUrl = url.substring("safari://".length());
				Uri uri = Uri.parse("http://" + newUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			} else if (url.startsWith("tel:")) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else {
				// Every other link stays in this WebView. Returning true below marks every URL as
				// handled here.
				view.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view,url,favicon);
			// Shown at each page start and hidden in onPageFinished or onReceivedError, so it
			// reflects only the current load.
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view,url);
			progressBar.setVisibility(View.GONE);
			
		}
		
		 @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // Handle the error
			
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        // On a load error the WebView shows the bundled asset page in place of the failed
		        // one; the progress bar is hidden as well.
		        view.loadUrl("file:///android_asset/net_err.htm");
		        progressBar.setVisibility(View.GONE);
		    }
	}
}
