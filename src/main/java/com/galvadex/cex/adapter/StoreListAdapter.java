/*
 * Shows Product items as store rows and lets the user toggle each one as a favourite. In getView,
 * isInStock shows the feature badge and isFeatured picks the favourite icon. Category AC or ME
 * shows the card indicator. getStartDate fills the name, getDescription fills the address and
 * getDiscount gives the distance in km. getSize names a placeholder drawable, and getStatus holds
 * the image URL. A click on the hidden favourite image runs FavouriteTask. That task posts the
 * toggle and, on OK, flips isFeatured on every store whose name matches, saves those stores
 * through BranchDao and calls notifyDataSetChanged.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cityexplorer.Fragment_NavigationDrawer;
import com.galvadex.cityexplorer.R;
import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreListAdapter extends BaseAdapter {
	private Context context;
	private List<Product> stores = new ArrayList<Product>();
	private boolean showDistance;

	public StoreListAdapter(Context context, List<Product> stores, boolean showDistance) {
		super();

		this.context = context;
		this.stores = stores;
		this.showDistance = showDistance;
	}

	public Product getStore(int position) {
		return stores.get(position);
	}

	public List<Product> getStores() {
		return stores;
	}

	/**
	 * Loads url into imageView with placeholderImage as both the placeholder and the error image.
	 * Both outcomes hide the progress view if there is one, and a failure also sets the
	 * placeholder directly.
	 */
	public void loadThumbnail(final ImageView imageView, String url, final int placeholderImage, final ProgressPieView progressView, final File cacheFile) {
		Picasso.with(context).load(url)
				.placeholder(placeholderImage)
				.error(placeholderImage)
				.into(imageView, new ThumbnailCallback(progressView) {
					@Override
					public void onSuccess() {
						if(progressView != null) progressView.setVisibility(View.GONE);
					}
					@Override
					public void onError() {
						super.onError();
						if(progressView != null) progressView.setVisibility(View.GONE);
						imageView.setImageResource(placeholderImage);
					}
				});
	}

	/**
	 * Replaces the list without notifying, so the caller must call notifyDataSetChanged.
	 */
	public void setStores(List<Product> stores) {
		this.stores = stores;
	}

	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		return getStore(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final StoreViewHolder holder;
		// The row is inflated and its holder filled only when there is no recycled view; the pie
		// progress starts animating once, at creation.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_store, parent, false);

			holder = new StoreViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.list_merchant_image);
			holder.featureImage = (ImageView) convertView.findViewById(R.id.list_merchant_feature);
			holder.cardIndicator = (ImageView) convertView.findViewById(R.id.list_merchant_card_ind);
			holder.favouriteImage = (ImageView) convertView.findViewById(R.id.list_merchant_favourite);
			holder.favouriteHiddenImage = (ImageView) convertView.findViewById(R.id.list_merchant_favourite_hidden);
			holder.nameText = (TextView) convertView.findViewById(R.id.list_merchant_name);
			holder.addressText = (TextView) convertView.findViewById(R.id.list_merchant_address);
			holder.distanceText = (TextView) convertView.findViewById(R.id.list_merchant_distance);
			holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.list_merchant_favourite_loading);
			holder.progressView = (ProgressPieView) convertView.findViewById(R.id.merchant_img_progress);
			holder.progressView.startAnimating();

			convertView.setTag(holder);

		} else {
			holder = (StoreViewHolder) convertView.getTag();
		}

		if (getStore(position).isInStock()) {
			holder.featureImage.setVisibility(ImageView.VISIBLE);
		} else {
			holder.featureImage.setVisibility(ImageView.GONE);
		}

		if (getStore(position).isFeatured()) {
			holder.favouriteImage.setImageResource(R.drawable.fav_active);
		} else {
			holder.favouriteImage.setImageResource(R.drawable.fav_non_active);
		}

		// The match is case-sensitive and exact, so only "AC" and "ME" show the card indicator.
		if (getStore(position).getCategory().equals("AC") || getStore(position).getCategory().equals("ME")) {
			holder.cardIndicator.setVisibility(ImageView.VISIBLE);
		} else {
			holder.cardIndicator.setVisibility(ImageView.GONE);
		}

		holder.nameText.setText(getStore(position).getStartDate());
		holder.addressText.setText(getStore(position).getDescription());

		// Distance shows only when enabled and non-zero. A discount of 1.5 shows "1.5km", and 0.0
		// hides the field and clears it. Setting VISIBLE here is needed because a recycled row may
		// have been hidden earlier.
		if (showDistance && getStore(position).getDiscount() != 0.0) {

			if (showDistance && getStore(position).getDiscount() != 0.0) {
				holder.distanceText.setVisibility(TextView.VISIBLE);
				holder.distanceText.setText( getStore(position).getDiscount() + "km");
			}

		} else {
			holder.distanceText.setVisibility(TextView.GONE);
			holder.distanceText.setText("");
		}

		// Derives a drawable name from getSize by lowercasing it and removing every non-word
		// character, so "Fast Food!" becomes "fastfood". getIdentifier returns 0 when no such
		// drawable exists, and then no_img is used.
		final String drawableName = getStore(position).getSize().toLowerCase().replaceAll("\\W","");
		final int resId = this.context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		int placeholderImage = 0;
		if (resId == 0) {
			placeholderImage = R.drawable.no_img;
		}else{
			placeholderImage = resId;
		}

		// check whether got images
		final String imageUrl = getStore(position).getStatus().trim();
		// A non-empty URL has its last path segment turned into a file name. That name, the store
		// name and "outlet_thumb" build the cache file passed to loadThumbnail.
		if(imageUrl.length() > 0) {
			String[] pieces = imageUrl.split("/");
			String filename = ImageUtils.getFileName(pieces[pieces.length - 1]);

			File cacheFile = ImageUtils.getFile(context, 0, getStore(position).getName(), "outlet_thumb", filename);

			loadThumbnail(holder.image, imageUrl, placeholderImage, holder.progressView, cacheFile);

		}  else {
			// With no URL the derived placeholder is shown and the progress view is hidden
			// straight away.
			holder.image.setImageResource(placeholderImage);
			holder.progressView.setVisibility(View.GONE);
		}

		// favourite handler
		final StoreViewHolder capturedHolder = holder;

		// Replaced on every bind. At click time it reads the current store at this position and
		// passes its name as the store id plus its isFeatured value as the current state.
		holder.favouriteHiddenImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FavouriteTask favouriteTask = new FavouriteTask(context, getStore(position).getName(), getStore(position).isFeatured(), capturedHolder.loadingBar,
						capturedHolder.favouriteImage, capturedHolder.favouriteHiddenImage);
				favouriteTask.execute();
			}
		});


		return convertView;
	}

	private class StoreViewHolder {
		public ImageView image;
		ImageView featureImage;
		ImageView cardIndicator;
		ImageView favouriteImage;
		ImageView favouriteHiddenImage;
		public TextView nameText;
		public TextView addressText;
		public TextView distanceText;
		ProgressBar loadingBar;
		ProgressPieView progressView;
	}

	/**
	 * Both callbacks do nothing here, so all behaviour comes from subclasses such as the anonymous
	 * one in loadThumbnail. The stored progressView is only held.
	 */
	class ThumbnailCallback implements Callback {
		ProgressPieView progressView;

		public ThumbnailCallback(ProgressPieView progressView) {
			this.progressView = progressView;
		}

		public void onSuccess() {

		}
		public void onError() {
		}
	}

	/**
	 * Same flow as the favourite task keyed by store name. The five status codes carry the result
	 * from the background step to showResult.
	 */
	private class FavouriteTask extends AsyncTask<Void, Void, Integer> {
		private final int STATUS_LOGIN_REQUIRED = 0;
		private final int STATUS_NO_CONNECTION = 1;
		private final int STATUS_INVALID_RESPONSE = 2;
		private final int STATUS_UPDATE_FAILED = 3;
		private final int STATUS_SUCCESS = 4;

		private Context context;
		private String storeId;
		private boolean favourite;
		private ProgressBar progressBar;
		private ImageView favouriteIcon;
		private ImageView hiddenButton;

		public FavouriteTask(Context context, String storeId, boolean favourite, ProgressBar progressBar, ImageView favouriteIcon, ImageView hiddenButton) {
			super();

			this.context = context;
			this.storeId = storeId;
			this.favourite = favourite;
			this.progressBar = progressBar;
			this.favouriteIcon = favouriteIcon;
			this.hiddenButton = hiddenButton;
		}

		/**
		 * Runs on the background thread. With no logged-in user it returns at once. Otherwise it
		 * posts one data item with action_cd outlet_fav and maps the reply to a status. Any
		 * exception, including a null response or bad JSON, gives STATUS_UPDATE_FAILED.
		 */
		protected Integer updateFavourite(Void... params) {
			try {
				LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));

				if (!loginDao.hasUser()) {
					return STATUS_LOGIN_REQUIRED;
				}

				JSONObject dataItem = new JSONObject();
				dataItem.put("user_id", loginDao.getUser().getId());
				dataItem.put("action_cd", "outlet_fav");
				dataItem.put("item_id", storeId);
				// cnt is 0 when the store is already favourite and 1 when it is not, so it asks
				// for the opposite state.
				dataItem.put("cnt", favourite ? 0 : 1);

				JSONArray dataItems = new JSONArray();
				dataItems.put(dataItem);

				// refno is the current time as digits in this pattern, on the 24-hour clock.
				SimpleDateFormat refSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

				JSONObject data = new JSONObject();
				data.put("refno", refSdf.format(new Date()));
				data.put("data", dataItems);

				String url = "https://api.example/users_action.php";

				String response = HttpUtils.postJsonForString(url, data);

				// An empty response string is reported as no connection.
				if (response.length() == 0) {
					return STATUS_NO_CONNECTION;
				}

				JSONObject jsonResponse = new JSONObject(response);
				if (jsonResponse.has("response")) {
					String status = jsonResponse.getString("response");
					if (status.equalsIgnoreCase("OK")) {
						// Every store whose name equals storeId, ignoring case, is flipped and
						// then saved. It is updated if BranchDao already has it and inserted
						// otherwise. If nothing matches, the result is still STATUS_SUCCESS with
						// nothing stored.
						for (Product store : getStores()) {
							if (store.getName().equalsIgnoreCase(storeId)) {
								store.setFeatured(!store.isFeatured());

								BranchDao dao = new BranchDao(Activity_Base.getDatabase(context));
								if (dao.existsBranch(storeId)) {
									dao.setFavourite(storeId, store.isFeatured());
								} else {
									dao.saveBranch(store);
								}
							}
						}

						return STATUS_SUCCESS;
					} else {
						return STATUS_INVALID_RESPONSE;
					}
				} else {
					return STATUS_INVALID_RESPONSE;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return STATUS_UPDATE_FAILED;
			}
		}

		/**
		 * Runs on the UI thread. Whatever the status, it hides the spinner and shows the icon and
		 * its click target again. Only success redraws the list.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case STATUS_LOGIN_REQUIRED:
				Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
				Fragment_NavigationDrawer.selectItem(-1);
				break;
			case STATUS_NO_CONNECTION:
				Toast.makeText(context, "Please check your connection again", Toast.LENGTH_SHORT).show();
				break;
			case STATUS_INVALID_RESPONSE:
				Toast.makeText(context, "Invalid response from host", Toast.LENGTH_SHORT).show();
				break;
			case STATUS_UPDATE_FAILED:
				Toast.makeText(context, "Failed to update to server", Toast.LENGTH_SHORT).show();
				break;
			case STATUS_SUCCESS:
				notifyDataSetChanged();
				break;
			}

			progressBar.setVisibility(View.GONE);
			favouriteIcon.setVisibility(View.VISIBLE);
			hiddenButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return updateFavourite(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			favouriteIcon.setVisibility(View.GONE);
			hiddenButton.setVisibility(View.GONE);
		}
	}
}
