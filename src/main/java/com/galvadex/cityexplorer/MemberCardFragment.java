/*
 * Shows the member's cards in a cover-flow carousel, lets the user jump to a card by picking its
 * type from an autocomplete field, and opens a full-screen dialog with the card's details and a QR
 * code of its number. It also offers a dialog to link another card. newInstance puts the account
 * in a static field that onCreateView reads, and the card list is static too, so every view built
 * later shares them. Linking posts through LinkCardTask; reply code "102" closes the dialog and
 * runs CardRefreshTask, which replaces the static account and cards and rebuilds the carousel at
 * its first card.
 */
package com.galvadex.cityexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.adapter.CoverFlowAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.Card;
import com.galvadex.cex.model.PointsAccount;
import com.galvadex.cex.model.RegistrationForm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCardFragment extends Fragment {

	public String classTag = this.getClass().toString();

	/**
	 * Set from the inflater's context in onCreateView. showLinkCardDialog casts it to Activity, so
	 * the view must be inflated with an Activity context.
	 */
	private static Context appContext;
	/**
	 * The stored login user, loaded in onCreateView. Its card number decides whether the add-card
	 * menu item appears, and its id goes into the link request.
	 */
	RegistrationForm user;

	FeatureCoverFlow coverFlow;
	CoverFlowAdapter cardAdapter;

	TextView noCardText;
	ImageView clearSearch;
	AutoCompleteTextView searchInput;
	/**
	 * Card types in the order of cards. setupSearch builds this after showCards has padded the
	 * list, so placeholder cards contribute empty strings.
	 */
	String[] cardNames;

	/**
	 * Shared by every instance. newInstance sets instance and memberData; onCreateView takes cards
	 * from memberData, and CardRefreshTask replaces it. A fragment the system recreates reads
	 * whatever the last newInstance or refresh left here.
	 */
	private static MemberCardFragment instance;
	private static PointsAccount memberData;
	private static ArrayList<com.galvadex.cex.model.Card> cards;
	/**
	 * Kept so LinkCardTask can close it once the server answers with the relink code.
	 */
	private AlertDialog linkDialog;
	LoginDao dataStore;

	/**
	 * onPause cancels this task when one is set and its status is not RUNNING.
	 */
	public static com.galvadex.cex.utils.AppUtils.BitmapSaveTask runningTask;

	// fragment part

	private int findCardIndex(String cardSelected) {
		// Scans linearly for the first card whose type equals the text exactly. With no match the
		// result stays 0, so unknown text lands on the first card. For types Gold, Silver and an
		// empty placeholder, "Silver" gives 1 and "Bronze" gives 0.
		int index = 0;

		for (int i = 0; i < cards.size(); i++) {
			if (cards.get(i).getCardType().equals(cardSelected)) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static MemberCardFragment newInstance(String title,
			PointsAccount data) {

		// The account is kept statically rather than in the arguments bundle. Only the title
		// travels in the bundle, and onCreateOptionsMenu reads it from there.
		instance = new MemberCardFragment();
		memberData = data;

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		instance.setArguments(bundle);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_member_card,
				container, false);

		appContext = inflater.getContext();
		noCardText = (TextView) rootView
				.findViewById(R.id.fragment_member_card_nocard);
		searchInput = (AutoCompleteTextView) rootView
				.findViewById(R.id.fragment_member_card_search);
		clearSearch = (ImageView) rootView
				.findViewById(R.id.fragment_member_card_clear_search);

		// The user is loaded here, before any menu or dialog runs, because onCreateOptionsMenu and
		// the link dialog dereference it.
		dataStore = new LoginDao(Activity_Base.getDatabase(appContext));
		user = dataStore.getUser();

		coverFlow = (FeatureCoverFlow) rootView.findViewById(R.id.coverflow);

		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The index into cards comes from the card_pos_id text the adapter writes into
				// each item view, not from the position argument.
				TextView index = (TextView) view
						.findViewById(R.id.card_pos_id);
				int pos = Integer.parseInt(index.getText().toString());

				// Cards with an empty number, such as the placeholders showCards appends, open no
				// dialog.
				if (cards.get(pos).getNumber().equals("")) {

				} else {
					showCardDialog(pos);
				}

			}
		});

		// With at least one card, the carousel shows from index 0 and the search is built. A null
		// account or an empty or null card list instead shows the no-card text and hides the
		// carousel and search. showCards must run before setupSearch, because it pads cards and
		// the search names come from the padded list.
		if (memberData != null) {

			if (memberData.getCards() != null && memberData.getCards().size() > 0) {
				cards = memberData.getCards();
				showCards(0);
				setupSearch();
			} else {
				noCardText.setVisibility(View.VISIBLE);
				coverFlow.setVisibility(View.GONE);
				searchInput.setVisibility(View.GONE);
			}

		} else {
			noCardText.setVisibility(View.VISIBLE);
			coverFlow.setVisibility(View.GONE);
			searchInput.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Disables the drawer indicator on the shared static drawerToggle while this screen is
		// shown; onOptionsItemSelected maps the home item to back.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);

		// Without this call, onCreateOptionsMenu never runs, so neither the title nor the add-card
		// item is set.
		setHasOptionsMenu(true);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Removes items left by other screens so only this screen's menu shows.
		menu.clear();

		// Setup Actionbar
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar ab = activity.getSupportActionBar();

		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getArguments().getString("title"));

		// The add-card action appears only when the stored user's card number is empty.
		// CardRefreshTask sends that same value as card_number.
		if (user.getCardNumber().equals("")) {
			inflater.inflate(R.menu.action_menu_add_card, menu);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any item is handled, so it does not stay over the link
		// dialog or the previous screen.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.menu_action_add_card:
				showLinkCardDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private void showCardDialog(int pos) {

		// Shows the card at pos, an index into the padded cards list, in a cancelable full-screen
		// dialog with its number, formatted expiry, type and QR code.
		final Dialog cardDialog = new Dialog(getActivity(),
				R.style.FULL_DIALOG);
		cardDialog.setContentView(R.layout.dlg_custom_profilecard_qr);
		cardDialog.setTitle("");
		cardDialog.setCancelable(true);

		ImageView qr_img = (ImageView) cardDialog
				.findViewById(R.id.profile_qr_img);
		TextView cardNo = (TextView) cardDialog
				.findViewById(R.id.fragment_member_card_card_no);
		TextView expDt = (TextView) cardDialog
				.findViewById(R.id.fragment_member_card_exp_dt);
		TextView cardName = (TextView) cardDialog
				.findViewById(R.id.fragment_member_card_card_type);

		cardNo.setText("Card Number : " + cards.get(pos).getNumber());
		// formatExpiry yields an empty string when the stored date cannot be parsed, so the label
		// then ends right after the colon.
		expDt.setText("Expiry Date : " + formatExpiry(cards.get(pos).getExpiryDate()));
		cardName.setText("Card Type : " + cards.get(pos).getCardType());

		// createQrBitmap returns null if encoding fails, which leaves the image view empty.
		qr_img.setImageBitmap(createQrBitmap(cards.get(pos).getNumber()));

		View btn = cardDialog
				.findViewById(R.id.fragment_member_card_close);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cardDialog.dismiss();
			}
		});

		cardDialog.show();

	}

	private String formatExpiry(String givenExpiry) {
		// Reformats a "yyyy-MM-dd HH:mm:ss" timestamp to day-month-year with dashes and drops the
		// time. Both formats use the default time zone, so the day is unchanged. Text that does
		// not parse gives an empty string and a printed stack trace.
		String finalExpiry = "";
		SimpleDateFormat parseDateFmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			Date pickDate = parseDateFmt.parse(givenExpiry);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

			finalExpiry = sdf.format(pickDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalExpiry.toString();
	}

	private void showCards(int pos) {
		noCardText.setVisibility(View.GONE);
		coverFlow.setVisibility(View.VISIBLE);

		int add = 0;

		// Pads the list to at least three entries with blank cards: one card gets two
		// placeholders, two cards get one, and three or more get none. The placeholders go into
		// the shared static list itself, so later calls see a size of three or more and add
		// nothing.
		if (cards.size() == 1) {
			add = 2;
		} else if (cards.size() == 2) {
			add = 1;
		}

		for (int i = 0; i < add; i++) {
			Card dummy = new Card();
			dummy.setNumber("");
			dummy.setExpiryDate("");
			dummy.setCardType("");
			dummy.setImage("");
			cards.add(dummy);
		}

		// A new adapter is built on every call; the search handler releases the cover flow's
		// memory before calling this again.
		cardAdapter = new CoverFlowAdapter(getActivity(),
				Activity_Base.getImageLoader(getActivity()));
		cardAdapter.setItems(cards);
		coverFlow.setAdapter(cardAdapter);
		coverFlow.setSpacing(0.4f);

		// configure width and height
		WindowManager wm = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		// Covers take 1/1.6 of the screen width and are 0.625 times that width tall, so a
		// 1080-pixel-wide screen gives 675 by 421 pixels.
		int coverWidth = (int) (width/1.6);
		coverFlow.setCoverWidth(coverWidth);
		coverFlow.setCoverHeight((int) (coverWidth*0.625f));

		// select position
		coverFlow.setSeletedItemPosition(pos);
		coverFlow.setSelection(pos);
		coverFlow.scrollToPosition(pos);

		coverFlow.requestLayout();
	}

	private Bitmap createQrBitmap(String content) {

		// Encodes the text as a 400 by 400 QR bitmap. Any encoding exception is swallowed and null
		// is returned.
		Bitmap bitmap = null;
		try {
			bitmap = new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE,
					400, 400);
		} catch (Exception e) {
		}

		return bitmap;
	}

	private void setupSearch() {
		// Requires cards to be set. A type that occurs twice appears twice in the suggestions, and
		// findCardIndex picks its first card.
		cardNames = new String[cards.size()];

		for (int i = 0; i < cards.size(); i++) {
			cardNames[i] = cards.get(i).getCardType();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, cardNames);
		searchInput.setAdapter(adapter);

		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {

				// The pos argument indexes the filtered suggestion list, not cards, so the card is
				// found again from the text the choice put into the field.
				int position = findCardIndex(searchInput.getText().toString());
				// Frees the current cover images before showCards builds a new adapter at the
				// chosen card.
				coverFlow.releaseAllMemoryResources();
				showCards(position);
				searchInput.clearFocus();
				hideKeyboard();
				clearSearch.setVisibility(View.VISIBLE);
			}

		});

		clearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing does not move the carousel; it only empties the field and hides this
				// icon.
				searchInput.setText("");
				clearSearch.setVisibility(View.GONE);

			}
		});
	}

	private void showLinkCardDialog() {
		View dialogContentView;
		Button proceedButton, cancelButton;
		AlertDialog.Builder dialogBuilder;
		final EditText cardNo_input, pin_input;

		// Inflated through the Activity held in appContext. The built dialog is kept in linkDialog
		// for the relink result.
		dialogContentView = ((Activity) appContext).getLayoutInflater()
				.inflate(R.layout.custom_link_card_dialog, null);

		proceedButton = (Button) dialogContentView
				.findViewById(R.id.custom_linkfb_Proceed);
		cancelButton = (Button) dialogContentView
				.findViewById(R.id.custom_linkfb_Cancel);
		cardNo_input = (EditText) dialogContentView
				.findViewById(R.id.custom_linkfb_Cardno);
		pin_input = (EditText) dialogContentView
				.findViewById(R.id.custom_linkfb_Cardpin);

		dialogBuilder = new AlertDialog.Builder(appContext,
				R.style.DialogSlideAnim);
		dialogBuilder.setView(dialogContentView);

		linkDialog = dialogBuilder.create();

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linkDialog.dismiss();
			}
		});

		proceedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The body carries the tag, the stored user's id, the typed card number and the
				// typed PIN under the key password. A JSONException only prints its trace, and the
				// task still runs with whatever keys were put.
				JSONObject objParam = new JSONObject();

				try {

					objParam.put("tag", "cex_link_card");
					objParam.put("user_id", user.getUserId());
					objParam.put("card_number", cardNo_input.getText().toString());
					objParam.put("password", pin_input.getText().toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Each tap starts a new task with its own progress dialog.
				LinkCardTask linkCardTask = new LinkCardTask(getActivity(),
						objParam);
				linkCardTask.execute();

			}
		});

		// Not cancelable, so it closes only through Cancel or a relink result.
		linkDialog.setCancelable(false);

		linkDialog.show();
	}

	public void hideKeyboard() {
		// Does nothing when no view in the activity has focus.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (runningTask != null && runningTask.getStatus() != AsyncTask.Status.RUNNING) {
			runningTask.cancel(true);
		}
	}

	/**
	 * Fetches the balance and caches the raw response in the "transaction" encoded file when the
	 * code is "100". On any other outcome it falls back to that cached file. Its memberData field
	 * shadows the fragment's static one, so parseAndStore names the fragment's, which a recreated
	 * view reads, as it replaces the fragment's static cards.
	 */
	private class CardRefreshTask extends AsyncTask<Void, Void, Integer> {
		com.galvadex.cex.utils.RequestHelper requestHelper;
		PointsAccount memberData;

		private com.galvadex.cex.utils.LoadingDialog progressDialog;

		private Context context;
		String response = "";

		/**
		 * fetchBalance returns only resultNone or resultSuccess, the two cases handleResult acts
		 * on.
		 */
		private final int resultNone = 0;
		private final int resultRetry = 1;
		private final int resultInvalid = 2;
		private final int resultSuccess = 3;

		public CardRefreshTask(Context context) {
			this.requestHelper = new com.galvadex.cex.utils.RequestHelper();
			this.context = context;
		}

		protected Integer fetchBalance(Void... params) {
			try {

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// The user id and card number are read from the database again on the background
				// thread; show_expired is always sent as 1.
				pairs.add(new BasicNameValuePair("user_id", String.valueOf(dataStore.getUser().getUserId())));
				pairs.add(new BasicNameValuePair("card_number", String.valueOf(dataStore.getUser().getCardNumber())));
				pairs.add(new BasicNameValuePair("show_expired", "1"));

				response = com.galvadex.cex.utils.HttpUtils
						.fetchString(
								"https://members.example/login_api/getbalance.php",
								pairs, 0);
				JSONObject json = new JSONObject(response);

				// An empty JSON object, a code other than "100", or any exception, including
				// unparseable text, gives resultNone. Only code "100" writes the cache and gives
				// resultSuccess.
				if (json.length() == 0) {
					return resultNone;
				} else {
					if (json.getString("code").equals("100")) {
						com.galvadex.cex.utils.AppUtils.writeEncodedFile(context, response, "transaction");
						return resultSuccess;
					} else {
						return resultNone;
					}
				}

			} catch (Exception exception) {

				return resultNone;
			}

		}

		protected void handleResult(Integer integer) {
			super.onPostExecute(integer);
			if (!isAdded()) return; // the screen went with its activity (recreated); nothing here to update

			// dismissAllowingStateLoss avoids an exception when the activity has already saved its
			// state.
			progressDialog.dismissAllowingStateLoss();

			switch (integer) {
				case resultNone:
					Toast.makeText(getActivity(),
							"Something wrong while retrieving profile.",
							Toast.LENGTH_SHORT).show();
					// After a failed fetch, the toast shows and the last cached response is parsed
					// instead, so the carousel still rebuilds from cached data.
					String jsonString = com.galvadex.cex.utils.AppUtils.readEncodedFile(context, "transaction");
					Log.i("Local Json Response", jsonString);
					parseAndStore(jsonString);
					break;
				case resultSuccess:
					parseAndStore(response);
					break;
			}

		}
		private void parseAndStore(String json) {
			try {
				Gson gson = new GsonBuilder().create();

				MemberCardFragment.memberData = gson.fromJson(json,
						PointsAccount.class);

				// The new list replaces cards before showCards pads it and displays it from index
				// 0. DashboardFragment's onResume is called directly on its singleton first.
				cards = MemberCardFragment.memberData.getCards();
				DashboardFragment.getInstance().onResume();
				showCards(0);

			}catch (Exception ex)
			{
				// Any failure here, such as a null response or a null card list, is printed, and
				// the carousel is not rebuilt.
				ex.printStackTrace();
			}

		}

		@Override
		protected Integer doInBackground(Void... params) {
			return fetchBalance(params);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			handleResult(integer);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = com.galvadex.cex.utils.LoadingDialog.newInstance(null,
					"Loading...");

			progressDialog.show(MemberCardFragment.this.getActivity()
					.getSupportFragmentManager(),
					"loading");

			memberData = new PointsAccount();
			super.onPreExecute();
		}
	}

	/**
	 * Posts the link request through ApiClient on a background thread and maps the reply to one of
	 * four results. An empty reply or an IOException means no connection, and code "102" means
	 * relink. A numeric code of 200 or more means a server error carrying msg. Any other code, or
	 * a JSONException such as a missing key, means invalid. For example, "250" shows its msg,
	 * while "100" shows Invalid Response.
	 */
	private class LinkCardTask extends AsyncTask<Void, Void, Integer> {
		private com.galvadex.cex.utils.ApiClient linkApi;
		private com.galvadex.cex.utils.MessageDialogFragment errorDialog;
		private com.galvadex.cex.utils.LoadingDialog progressDialog;

		private JSONObject requestBody;
		private Context context;
		private String message;

		private final int resultNoConnection = 0;
		private final int resultServerError = 1;
		private final int resultInvalid = 2;
		private final int resultRelink = 3;

		public LinkCardTask(Context context, JSONObject requestBody) {
			this.context = context;
			this.requestBody = requestBody;
		}

		protected Integer linkCard(Void... params) {

			linkApi = new com.galvadex.cex.utils.ApiClient(context);
			try {
				JSONObject response = linkApi.post(requestBody);
				if (response.length() == 0)
					return resultNoConnection;
				if (response.getString("code").equals("102")) {
					return resultRelink;
				} else if (Integer.parseInt(response.getString("code")) >= 200) {
					// message is set only on this path and is read only by the resultServerError
					// case.
					message = response.getString("msg");
					return resultServerError;
				} else
					return resultInvalid;

			} catch (IOException exception) {
				return resultNoConnection;
			} catch (JSONException e) {
				e.printStackTrace();
				return resultInvalid;
			}
		}

		protected void handleResult(Integer integer) {
			super.onPostExecute(integer);
			if (!isAdded()) return; // the screen went with its activity (recreated); nothing here to update

			progressDialog.dismissAllowingStateLoss();
			switch (integer) {
				default:
					break;

				case resultNoConnection :
					errorDialog = com.galvadex.cex.utils.MessageDialogFragment.newInstance("ERROR", "No Connection");
					// Error dialogs are added with commitAllowingStateLoss, so a result arriving
					// after the activity saved its state does not throw IllegalStateException.
					MemberCardFragment.this.getActivity().getSupportFragmentManager().beginTransaction().add(errorDialog, "error").commitAllowingStateLoss();
					break;
				case resultServerError :
					errorDialog = com.galvadex.cex.utils.MessageDialogFragment.newInstance("ERROR", message);
					MemberCardFragment.this.getActivity().getSupportFragmentManager().beginTransaction().add(errorDialog, "error").commitAllowingStateLoss();
					break;
				case resultInvalid :
					errorDialog = com.galvadex.cex.utils.MessageDialogFragment.newInstance("ERROR",
							"Invalid Response");
					MemberCardFragment.this.getActivity().getSupportFragmentManager().beginTransaction().add(errorDialog, "error").commitAllowingStateLoss();
					break;
				case resultRelink :
					// The link dialog closes first; the refresh task then fetches the account
					// again and redraws the carousel.
					if (linkDialog != null) {
						linkDialog.dismiss();
					}
					CardRefreshTask refreshTask = new CardRefreshTask(
							MemberCardFragment.this.getActivity());
					refreshTask.execute();
					break;
			}

		}

		@Override
		protected Integer doInBackground(Void... params) {
			return linkCard(params);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			handleResult(integer);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = com.galvadex.cex.utils.LoadingDialog
					.newInstance(null, "Loading...");

			this.progressDialog.show(MemberCardFragment.this.getActivity()
					.getSupportFragmentManager(),
					"loading");
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Frees the carousel's cover images when the screen stops.
		coverFlow.releaseAllMemoryResources();
	}
}
