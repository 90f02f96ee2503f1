/*
 * Shows InboxMessage products as rows with an image, a title, a points value and a favourite
 * toggle. getView binds the views through a RedeemViewHolder and loads the image with Picasso,
 * hiding a pie progress view once the load ends. It also wires a hidden image as the favourite
 * button. A click runs RedeemFavouriteTask, which posts the toggle to the server off the UI
 * thread. On an OK reply the task flips the product's read flag, stores the product through
 * PromoDao and calls notifyDataSetChanged so the icon redraws. The product list is shared by
 * reference with the caller.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedeemAdapter extends BaseAdapter {
	private Context context;
	private FragmentActivity activity;
	private ImageLoader imageLoader;
	private List<InboxMessage> products = new ArrayList<InboxMessage>();

	public RedeemAdapter(Context context, FragmentActivity activity, List<InboxMessage> products, ImageLoader imageLoader) {
		super();

		this.context = context;
		this.activity = activity;
		this.products = products;
		this.imageLoader = imageLoader;
	}

	public InboxMessage getProduct(int position) {
		return products.get(position);
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must trigger the
	 * redraw.
	 */
	public void setProducts(List<InboxMessage> products) {
		this.products = products;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions and are not stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RedeemViewHolder holder;

		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The view is inflated and its holder filled only when there is no recycled view.
			// Later binds reuse the tagged holder.
			convertView = inflater.inflate(R.layout.list_product_redeem, parent, false);

			holder = new RedeemViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.product_redeem_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.product_redeem_title);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.product_redeem_desc);
			holder.favouriteImage = (ImageView) convertView.findViewById(R.id.product_redeem_favourite);
			holder.favouriteHiddenImage = (ImageView) convertView.findViewById(R.id.product_redeem_favourite_hidden);
			holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.product_redeem_favourite_loading);
			holder.progressView = (ProgressPieView) convertView.findViewById(R.id.product_redeem_img_progress);
			holder.progressView.startAnimating();

			convertView.setTag(holder);

		} else {
			holder = (RedeemViewHolder) convertView.getTag();
		}

		holder.titleText.setText(getProduct(position).getCreatedAt());
		// The split takes a regex, so the dot is escaped, and only the part before the first dot
		// is kept. "150.00" and "150" both show "150pts".
		holder.descriptionText.setText(getProduct(position).getLikeCount().split("\\.")[0] + "pts");

		// isRead decides the favourite icon: true shows fav_active, false shows fav_non_active.
		if (getProduct(position).isRead()) {
			holder.favouriteImage.setImageResource(R.drawable.fav_active);
		} else {
			holder.favouriteImage.setImageResource(R.drawable.fav_non_active);
		}

		// check whether got images
		final String imageUrl = getProduct(position).getCategory().trim();
		// After trimming, an empty category means there is no image. The launcher icon from
		// ImageUtils is shown and the progress view is hidden at once.
		if(imageUrl.length() > 0) {
			String[] pieces = imageUrl.split("/");
			ImageUtils.getFileName(pieces[pieces.length - 1]);

			// The callback captures this holder, so when the load finishes it updates whatever row
			// the holder belongs to at that moment.
			final RedeemViewHolder holderForImage = holder;

			Picasso.with(context)
			.load(imageUrl)
			.placeholder(R.drawable.ic_launcher)
			.error(R.drawable.ic_launcher)
			.into(holderForImage.image, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					holderForImage.progressView.setVisibility(View.GONE);
				}
				@Override
				public void onError() {
					// On a failed load the progress view is hidden and the launcher icon is set
					// explicitly, on top of the Picasso error drawable.
					holderForImage.progressView.setVisibility(View.GONE);
					holderForImage.image.setImageResource(R.drawable.ic_launcher);
				}
			});
		}  else {
			holder.image.setImageResource(ImageUtils.getLauncherIconResId());
			holder.progressView.setVisibility(View.GONE);
		}

		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();

		// favourite handler
		final RedeemViewHolder holderForFavourite = holder;

		// The listener is replaced on every bind so that it captures this bind's position.
		// getProduct(position) runs only when clicked, so it reads whatever item the list holds at
		// that index then.
		holder.favouriteHiddenImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RedeemFavouriteTask favouriteTask = new RedeemFavouriteTask(context, getProduct(position), holderForFavourite.loadingBar,
						holderForFavourite.favouriteImage, holderForFavourite.favouriteHiddenImage);
				favouriteTask.execute();
			}
		});


		return convertView;
	}

	private class RedeemViewHolder {
		public ImageView image;
		public TextView titleText;
		public TextView descriptionText;
		public ImageView favouriteImage;
		public ImageView favouriteHiddenImage;
		public ProgressBar loadingBar;
		public ProgressPieView progressView;
	}

	/**
	 * The five status codes pass the outcome from doInBackground to onPostExecute, where
	 * showResult picks a toast or a refresh.
	 */
	private class RedeemFavouriteTask extends AsyncTask<Void, Void, Integer> {
		private final int STATUS_LOGIN_REQUIRED = 0;
		private final int STATUS_NO_CONNECTION = 1;
		private final int STATUS_INVALID_RESPONSE = 2;
		private final int STATUS_UPDATE_FAILED = 3;
		private final int STATUS_SUCCESS = 4;

		private Context context;
		private InboxMessage product;
		private ProgressBar progressBar;
		private ImageView favouriteImage;
		private ImageView hiddenButton;

		public RedeemFavouriteTask(Context context, InboxMessage product, ProgressBar progressBar, ImageView favouriteImage, ImageView hiddenButton) {
			super();

			this.context = context;
			this.product = product;
			this.progressBar = progressBar;
			this.favouriteImage = favouriteImage;
			this.hiddenButton = hiddenButton;
		}

		/**
		 * Runs on the background thread through doInBackground. If no user is logged in it stops
		 * there. Otherwise it builds a payload shaped as refno plus a one-element data array of
		 * user_id, action_cd, item_id and cnt, posts it, and turns the reply into a status. Any
		 * exception, including a null response or malformed JSON, becomes STATUS_UPDATE_FAILED.
		 */
		protected Integer updateFavourite(Void... params) {
			try {
				LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(context));

				if (!loginDao.hasUser()) {
					return STATUS_LOGIN_REQUIRED;
				}

				JSONObject dataItem = new JSONObject();
				dataItem.put("user_id", loginDao.getUser().getId());
				dataItem.put("action_cd", "rss_fav");
				dataItem.put("item_id", product.getId());
				// cnt asks for the opposite of the current state: 0 when the product is already
				// favourite (isRead true), 1 when it is not.
				dataItem.put("cnt", product.isRead() ? 0 : 1);

				JSONArray dataItems = new JSONArray();
				dataItems.put(dataItem);

				// refno is the current time as 14 digits on the 24-hour clock.
				SimpleDateFormat refSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

				JSONObject data = new JSONObject();
				data.put("refno", refSdf.format(new Date()));
				data.put("data", dataItems);

				Log.i("product fav before", data.toString());

				String url = "https://api.example/users_action.php";

				String response = HttpUtils.postJsonForString(url, data);

				// An empty response string is reported as no connection rather than as a parse
				// failure.
				if (response.length() == 0) {
					return STATUS_NO_CONNECTION;
				}

				JSONObject jsonResponse = new JSONObject(response);
				Log.i("product fav resp", response);

				// Only a "response" value equal to OK, ignoring case, counts as success. A missing
				// key or any other value gives STATUS_INVALID_RESPONSE.
				if (jsonResponse.has("response")) {
					String status = jsonResponse.getString("response");
					if (status.equalsIgnoreCase("OK")) {

						// The flag is flipped before the database write, so PromoDao receives the
						// new state. An existing promo row is updated, and a missing one is
						// inserted whole.
						product.setRead(!product.isRead());

						PromoDao dao = new PromoDao(Activity_Base.getDatabase(context));
						if (dao.hasPromo(product.getId())) {
							dao.setFavorite(product.getId(), product.isRead());
						} else {
							dao.insert(product);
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
		 * Runs on the UI thread through onPostExecute. Whatever the result, the spinner is hidden
		 * and both favourite views are shown again once the switch has run. Only success calls
		 * notifyDataSetChanged to redraw the icon from the flipped flag.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case STATUS_LOGIN_REQUIRED:
				Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
				// A missing login also calls Fragment_NavigationDrawer.selectItem with -1 after
				// the toast.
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
			favouriteImage.setVisibility(View.VISIBLE);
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

		/**
		 * Hides the icon and its click target while the request runs; a GONE view takes no clicks,
		 * so the same row cannot start a second toggle until showResult restores it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			favouriteImage.setVisibility(View.GONE);
			hiddenButton.setVisibility(View.GONE);
		}
	}

}
