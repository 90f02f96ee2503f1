/*
 * Shows a checkout screen for redeeming one product with points. It reads the cached points
 * account and app settings from encoded files, fills the delivery fields from the logged-in user,
 * and limits the quantity to what the available points cover. After the user confirms,
 * SubmitRedeemTask posts the redemption. On success it starts GetBalanceTask, which re-fetches the
 * balance and rewrites the cached "transaction" file. It then clears the back stack and shows the
 * dashboard. The product lives in a static field, so newInstance must run before the view is
 * created.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.model.CountryList;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.ItemInfo;
import com.galvadex.cex.model.PointsAccount;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.RequestHelper;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class RedeemCheckoutFragment extends Fragment {
	/**
	 * Set only by newInstance and shared by every instance, so the latest newInstance call decides
	 * which product any live checkout shows and submits.
	 */
	private static InboxMessage product;
	private static RedeemCheckoutFragment instance;

	/**
	 * Class-name string; the fragment never reads it.
	 */
	public final String tag = getClass().toString();
	LoginDao session;
	/**
	 * Points account parsed in onCreateView from the cached "transaction" file; its available
	 * points bound every quantity check.
	 */
	PointsAccount transaction;
	ProgressPieView imageProgress;
	ImageView productImage;
	TextView titleView, availableView, deductView, quantityView;
	EditText addressEdit, cityEdit, postcodeEdit;
	Spinner stateSpinner;
	/**
	 * Starts at 1; the minus button never lets it drop below 1.
	 */
	int quantity = 1;

	/**
	 * Only the title goes into the argument bundle; the product is passed through the static field
	 * instead.
	 */
	public static Fragment newInstance(String title, InboxMessage product) {
		instance = new RedeemCheckoutFragment();
		RedeemCheckoutFragment.product = product;

		Bundle args = new Bundle();
		args.putString("title", title);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Per-unit cost is the integer part of getLikeCount, so "350.00" splits to "350" and quantity
	 * 2 deducts 700. It also rewrites both point labels every time, which is why the quantity
	 * handlers call it even when they ignore its result.
	 */
	private boolean hasSufficientPoints(int quantity) {
		int deduct = Integer.parseInt(product.getLikeCount().split("\\.")[0]) * quantity;

		availableView.setText("Available : " + transaction.getAvailablePoints());
		deductView.setText("Deduct : " + deduct);

		int available = Integer.parseInt(transaction.getAvailablePoints());

		// A deduction equal to the available points is covered, so 300 against 300 returns true.
		if (deduct <= available) {
			return true;
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_product_redeem_checkout, container, false);
		titleView = (TextView) rootView.findViewById(R.id.redeem_checkout_title);
		availableView = (TextView) rootView.findViewById(R.id.redeem_checkout_avlbl);
		deductView = (TextView) rootView.findViewById(R.id.redeem_checkout_deduct);
		quantityView = (TextView) rootView.findViewById(R.id.redeem_checkout_qty);
		addressEdit = (EditText) rootView.findViewById(R.id.redeem_checkout_edtAddr);
		cityEdit = (EditText) rootView.findViewById(R.id.redeem_checkout_edtCity);
		postcodeEdit = (EditText) rootView.findViewById(R.id.redeem_checkout_edtPcode);
		stateSpinner = (Spinner) rootView.findViewById(R.id.redeem_checkout_spinState);
		productImage = (ImageView) rootView.findViewById(R.id.redeem_checkout_image);
		imageProgress = (ProgressPieView) rootView.findViewById(R.id.redeem_checkout_img_progress);
		// Both DAOs wrap the same database returned by Activity_Base; session supplies the user
		// for the form, the payload and the view log.
		session = new LoginDao(Activity_Base.getDatabase(inflater.getContext()));
		LogDao logDao = new LogDao(Activity_Base.getDatabase(inflater.getContext()));

		String transactionString = AppUtils.readEncodedFile(getActivity(), "transaction");
		transaction = new GsonBuilder().create().fromJson(transactionString, PointsAccount.class);

		String jsonString = AppUtils.readEncodedFile(getActivity(), "appsetting");
		HomeConfig homeConfig = new GsonBuilder().create().fromJson(jsonString, HomeConfig.class);

		loadPromotionImage();

		titleView.setText(product.getCreatedAt());
		quantityView.setText(String.valueOf(quantity));
		addressEdit.setText(session.getUser().getAddress());
		cityEdit.setText(session.getUser().getCity());
		postcodeEdit.setText(session.getUser().getPostcode());

		// the state list leaves out the "MY" and "NBY" entries
		CountryList country = homeConfig.getCountries().get(0);
		// The array is sized for exactly two skipped entries, so the location list must hold the
		// "MY" and "NBY" codes once each for every slot to be filled.
		String states[] = new String[country.getLocations().size() - 2];
		int selStateIndex = 0, state = 0;
		for (int i = 0; i < country.getLocations().size(); i++) {
			if (!country.getLocations().get(i).getCode().equals("MY") && !country.getLocations().get(i).getCode().equals("NBY")) {
				states[state] = country.getLocations().get(i).getName();
				// Preselects the user's saved state by trimmed name; if none matches, the first
				// state stays selected, and if several match, the last one wins.
				if (states[state].trim().equals(session.getUser().getState().trim())) {
					selStateIndex = state;
				}
				state++;
			}
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_selected_item, states);
		spinnerAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
		stateSpinner.setAdapter(spinnerAdapter);
		stateSpinner.setSelection(selStateIndex);

		// check points
		if (!hasSufficientPoints(quantity)) {
			new AlertDialog.Builder(getActivity()).setMessage("Insufficient Points.")
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().onBackPressed();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
		}

		rootView.findViewById(R.id.redeem_checkout_qty_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quantity > 1) {
					quantity--;

					// Called only to refresh the labels for the lowered quantity.
					hasSufficientPoints(quantity);

					quantityView.setText(String.valueOf(quantity));
				}
			}
		});

		rootView.findViewById(R.id.redeem_checkout_qty_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tries the next quantity and rolls back if it is unaffordable. With 500 available
				// at 200 per unit, 3 needs 600, so quantity returns to 2 and the labels are
				// redrawn for 400.
				quantity++;

				if (hasSufficientPoints(quantity)) {

				} else {
					Toast.makeText(getActivity(), "Insufficient points.", Toast.LENGTH_SHORT).show();
					quantity--;
					hasSufficientPoints(quantity);
				}

				quantityView.setText(String.valueOf(quantity));
			}
		});

		rootView.findViewById(R.id.redeem_checkout_btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String address, city, postcode, state;
				address = addressEdit.getText().toString();
				city = cityEdit.getText().toString();
				postcode = postcodeEdit.getText().toString();
				state = stateSpinner.getSelectedItem().toString();

				// Checks for empty strings only, so text made of spaces passes.
				if (address.equals("") || city.equals("") || postcode.equals("") || state.equals("")) {
					Toast.makeText(getActivity(), "All fields are mandatory.", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("Confirmation")
							.setMessage("Are you sure to process the redemption?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The quantity is read back from the label, which always
									// mirrors the quantity field after each button press.
									JSONObject data = new JSONObject();
									try {
										data.put("tag", "member_redeem");
										data.put("user_id", session.getUser().getId());
										data.put("product_id", "");
										data.put("product_code", product.getId());
										data.put("quantity", quantityView.getText().toString());
										data.put("address", address);
										data.put("city", city);
										data.put("postcode", postcode);
										data.put("state", state);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// getActivity() becomes the task's context; the task also
									// reaches back into this fragment for its dialogs and session.
									new SubmitRedeemTask(getActivity(), data).execute();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
			}
		});

		// Records a view of this product in the local log table. It stores the product id, the
		// user id (or 0 when nobody is logged in) and the current timestamp text in the ItemInfo
		// fields.
		ItemInfo itemLog = new ItemInfo();
		itemLog.setTitle("rss_view");
		itemLog.setLink(product == null ? "item_id" : product.getId());
		itemLog.setDescription("1");
		itemLog.setPage(session.hasUser() ? session.getUser().getId() : 0);
		itemLog.setCategory(new Timestamp(new Date().getTime()).toString());
		logDao.insert(itemLog);

		return rootView;
	}

	/**
	 * Image URL comes from the product's category text. An empty value shows the launcher icon.
	 * Otherwise the image is served from a per-product PNG file if one exists, or downloaded with
	 * a progress pie and then saved to that file.
	 */
	private void loadPromotionImage() {
		String imgSrc = product.getCategory().trim();

		com.nostra13.universalimageloader.core.ImageLoader imageLoader = Activity_Base.getImageLoader(getActivity());

		if (imgSrc.length() > 0) {
			String[] splitString = imgSrc.split("/");
			// Uses the last path segment of the URL, so ".../img/a.jpg" becomes the input for the
			// name of the cached file.
			final String fileName = ImageUtils.getFileName(splitString[splitString.length - 1]);

			final File cacheFile = ImageUtils.getFile(getActivity(), 1, product.getId(), "promotion", fileName);

			if (!cacheFile.exists()) {
				imageLoader.displayImage(imgSrc, productImage, ImageUtils.createDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imageProgress.setVisibility(View.VISIBLE);
						imageProgress.refresh();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imageProgress.setProgress(100);
						// Saving the bitmap here means the next opening of this product takes the
						// file branch and skips the download.
						ImageUtils.saveBitmapAsPng(cacheFile, loadedImage);
						imageProgress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						imageProgress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						imageProgress.setVisibility(View.GONE);
					}
				}, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						try {
							// Percentage of bytes received, so 512 of 2048 gives 25.
							imageProgress.setProgress(Math.round(100f * current / total));
							imageProgress.refresh();
						} catch (IllegalArgumentException e) {
							imageProgress.refresh();
						}
					}
				});
			} else {
				imageLoader.displayImage("file://" + cacheFile.getPath(), productImage);
				imageProgress.setVisibility(View.GONE);
			}
		} else {
			productImage.setImageResource(ImageUtils.getLauncherIconResId());
			imageProgress.setVisibility(View.GONE);
		}

		// These clear the loader's own caches right after the load is started; the PNG written to
		// cacheFile is kept apart from them.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	/**
	 * Posts the redemption payload off the main thread and maps the reply to one of four result
	 * codes, which showResult turns into a toast or the balance refresh.
	 */
	private class SubmitRedeemTask extends AsyncTask<Void, Void, Integer> {
		private Context context;
		private JSONObject payload;
		private String message;

		/**
		 * Local result codes for this task; the switch in showResult matches on them.
		 */
		private final int codeNoConnection = 0, codeFailed = 1, codeInvalid = 2;
		private final int codeSuccess = 3;

		private LoadingDialog progressDialog;
		private ApiClient apiClient;

		public SubmitRedeemTask(Context context, JSONObject payload) {
			this.context = context;
			this.payload = payload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = LoadingDialog.newInstance(null, "Loading...");
			progressDialog.show(getActivity().getSupportFragmentManager(), "loading");
		}

		protected Integer submit(Void... params) {
			apiClient = new ApiClient(context);

			try {
				JSONObject response = apiClient.post(payload);

				// An empty JSON object from the client counts as no connection, the same as an
				// IOException.
				if (response.length() == 0) {
					return codeNoConnection;
				} else {
					// Code 100 is success. A code of 200 or more is a failure carrying a server
					// message. Anything else, such as 150, is treated as an invalid response.
					if (Integer.parseInt(response.getString("code")) == 100) {
						message = response.getString("msg");
						return codeSuccess;
					} else if (Integer.parseInt(response.getString("code")) >= 200) {
						message = response.getString("msg");
						return codeFailed;
					} else {
						return codeInvalid;
					}
				}
			} catch (IOException e) {
				return codeNoConnection;
			} catch (JSONException e) {
				e.printStackTrace();
				return codeInvalid;
			}
		}

		protected void showResult(Integer result) {
			// Runs on the main thread through onPostExecute, so it may touch views and toasts.
			super.onPostExecute(result);
			progressDialog.dismiss();

			switch (result) {
			case codeNoConnection:
				Toast.makeText(getActivity(), "No Connection", Toast.LENGTH_SHORT).show();
				break;
			case codeFailed:
				Toast.makeText(getActivity(), message.trim(), Toast.LENGTH_SHORT).show();
				break;
			case codeInvalid:
				Toast.makeText(getActivity(), "Invalid Response", Toast.LENGTH_SHORT).show();
				break;
			case codeSuccess:
				// On success no toast is shown here; the server message is passed on and shown
				// after the balance refresh.
				new GetBalanceTask(context, message.trim()).execute();
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return submit(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
	}

	/**
	 * Re-fetches the points balance after a successful redemption so the cached account and the
	 * dashboard reflect the deduction.
	 */
	private class GetBalanceTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * response stays "" if the request throws before assigning it, and that empty text is what
		 * reaches the dashboard.
		 */
		String message = "", response = "";
		RequestHelper requestHelper = new RequestHelper();
		private final int codeNoConnection = 0, codeFailed = 1, codeInvalid = 2;
		private final int codeSuccess = 3;
		private LoadingDialog progressDialog;
		private Context context;

		public GetBalanceTask(Context context, String message) {
			this.context = context;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = LoadingDialog.newInstance(null, "Updating...");
			progressDialog.show(getActivity().getSupportFragmentManager(), "loading");
			super.onPreExecute();
		}

		/**
		 * Every outcome other than a code of "100", including any exception, yields
		 * codeNoConnection. The caller does not branch on the result.
		 */
		protected Integer fetchBalance(Void... params) {
			String url = "https://api.rewards-portal.example/login_api/getbalance_cex.php";

			try {
				List<NameValuePair> parameters = new ArrayList<>();
				parameters.add(new BasicNameValuePair("user_id", String.valueOf(session.getUser().getId())));
				parameters.add(new BasicNameValuePair("card_number", String.valueOf(session.getUser().getCardNumber())));
				// Sends the user id, the card number and a fixed "1" for show_expired as request
				// parameters.
				parameters.add(new BasicNameValuePair("show_expired", "1"));
				response = HttpUtils.fetchString(url, parameters, 0);
				JSONObject json = new JSONObject(response);
				if (json.length() == 0) {
					return codeNoConnection;
				} else {
					if (json.getString("code").equals("100")) {
						// Writes the raw reply back to the file onCreateView reads, so the next
						// checkout starts from the new balance.
						AppUtils.writeEncodedFile(context, response, "transaction");
						return codeSuccess;
					} else
						return codeNoConnection;
				}
			} catch (Exception e) {
				return codeNoConnection;
			}
		}

		// the redemption itself already succeeded, so its message is shown whatever the balance refresh returned
		protected void showResult(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			Toast.makeText(getActivity(), message.trim(), Toast.LENGTH_SHORT).show();

			// Hands the dashboard the raw response text whether or not the fetch succeeded.
			DashboardFragment.updateBalance(response);

			// Popping inclusively with a null name empties the whole back stack, so back from the
			// dashboard does not return to this checkout.
			getActivity().getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
					.replace(R.id.container, DashboardFragment.newInstance("My Profile", 3), "My Profile").commit();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return fetchBalance(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Turns off the drawer's hamburger indicator while checkout is shown; setHasOptionsMenu
		// makes onCreateOptionsMenu run so the title gets set.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
		setHasOptionsMenu(true);
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Drops menu items left by other fragments so this screen shows only its title.
		menu.clear();

		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		// The title comes from the bundle filled in newInstance.
		actionBar.setTitle(getArguments().getString("title"));
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);

		int id = item.getItemId();

		// The home/up button acts like the back key, returning to the previous screen.
		if (id == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
