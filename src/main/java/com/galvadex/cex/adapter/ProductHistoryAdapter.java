/*
 * Lists Transaction entries as product order rows with date, time, name, quantity, points, a
 * shipment status colored by its value, and a Picasso-loaded image with a pie progress view.
 * getView reuses rows through a holder in the view tag, reformats the creation timestamp, and cuts
 * the decimal part from amount and points. When the image load succeeds, the callback hides the
 * progress view and starts a second load of the same URL into a Target; if that load fails, no_img
 * goes into the ImageView. ProgressCallback only carries the progress view for its anonymous
 * subclass.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.Transaction;
import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductHistoryAdapter extends BaseAdapter {
	Context context;
	private List<Transaction> items = new ArrayList<Transaction>();

	/**
	 * items is kept by reference, not copied, and must not be null because getCount reads its
	 * size.
	 */
	public ProductHistoryAdapter(Context context, List<Transaction> items) {
		super();
		this.context = context;
		this.items = items;
	}


	public Transaction getEntry(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ProductHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_product_history, parent, false);
			holder = new ProductHolder();

			holder.date = (TextView) convertView.findViewById(R.id.product_hist_dt);
			holder.time = (TextView) convertView.findViewById(R.id.product_hist_time);
			holder.title = (TextView) convertView.findViewById(R.id.product_hist_title);
			holder.status = (TextView) convertView.findViewById(R.id.product_hist_status);
			holder.quantity = (TextView) convertView.findViewById(R.id.product_hist_qty);
			holder.points = (TextView) convertView.findViewById(R.id.product_hist_point);
			holder.image = (ImageView) convertView.findViewById(R.id.product_hist_image);
			holder.progress = (ProgressPieView) convertView.findViewById(R.id.product_hist_img_progress);

			convertView.setTag(holder);
		} else {
			holder = (ProductHolder) convertView.getTag();
		}

		String dateText = "";
		String timeText = "";
		String expDt = "";

		// Timestamps here need milliseconds, as in yyyy-MM-dd HH:mm:ss.SSS. A value without them
		// fails to parse and leaves the date and time texts empty.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			Date d = sdf.parse(items.get(position).getCreatedOn());
			SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat sdf_exp = new SimpleDateFormat("dd-MM-yyyy");

			dateText = sdf_date.format(d);
			timeText = sdf_time.format(d);

			if (items.get(position).getExpiryDate() != null && !items.get(position).getExpiryDate().equals(""))
				expDt = sdf_exp.format(sdf.parse(items.get(position).getExpiryDate()));
		} catch (ParseException e) {
			// The failure is only logged; any text not yet set stays empty, so the row shows just
			// its colon prefix.
			e.printStackTrace();
		}

		holder.date.setText(": " + dateText);
		holder.time.setText(": " + timeText);
		holder.title.setText(items.get(position).getName());
		// Splitting on a literal dot keeps the whole-number part: an amount of 3.00 gives 3, and a
		// point total of 150.50 gives 150pts. A value with no dot is kept as it is.
		holder.quantity.setText(items.get(position).getFormattedAmount().split("\\.")[0]);
		holder.points.setText(items.get(position).getFormattedPointTotal().split("\\.")[0]+"pts");
		holder.status.setText(items.get(position).getShipmentStatus());
		
		// getShipmentStatus must not be null, because equals is called on it. Only these three
		// statuses set a color, and any other status leaves the text color as it was.
		if(items.get(position).getShipmentStatus().equals("Order Received"))
			holder.status.setTextColor(context.getResources().getColor(R.color.yellow_text));
		else if(items.get(position).getShipmentStatus().equals("Processing"))
			holder.status.setTextColor(context.getResources().getColor(R.color.red_text));
		else if(items.get(position).getShipmentStatus().equals("Delivered"))
			holder.status.setTextColor(context.getResources().getColor(R.color.green_text));
		
		final ProductHolder finalHolder = holder;
		
		// getImage must not be null. An empty string skips Picasso and shows no_img, while the
		// placeholder and error drawables cover the load itself.
		if(!getEntry(position).getImage().equals("")){
			
			Picasso
			  .with(context)
			  .load(getEntry(position).getImage())
			  .placeholder(R.drawable.no_img)
			  .error(R.drawable.no_img)
			  .into(holder.image, new ProgressCallback(holder.progress){
			// The progress view is hidden before the second load starts, so it stays hidden
			// whatever that load returns.
			public void onSuccess(){
				if(progressView != null){
					progressView.setVisibility(View.GONE);
				}
				// load the image again into a target; show the fallback image if that fails
				Picasso
				  .with(context)
				  .load(getEntry(position).getImage())
				  .into(new Target(){
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						finalHolder.image.setImageResource(R.drawable.no_img);						
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				  });
			}
			  
			// Hides the progress view and shows no_img, whether or not super.onError does anything.
			public void onError(){
				super.onError();
				if(progressView != null){
					progressView.setVisibility(View.GONE);
				}
				
				finalHolder.image.setImageResource(R.drawable.no_img);
			}
		});
		} else {
			holder.image.setImageResource(R.drawable.no_img);
		}
		return convertView;
	}

	class ProductHolder {
		TextView date;
		TextView time;
		TextView title;
		TextView status;
		TextView quantity;
		TextView points;
		ImageView image;
		ProgressPieView progress;

		private ProductHolder() {}
	}
	
	class ProgressCallback implements Callback{
		ProgressPieView progressView;
		
		public ProgressCallback(ProgressPieView pieView){
			progressView = pieView;
		}

		@Override
		public void onSuccess() {
			
		}

		@Override
		public void onError() {
			
		}			
	}
}
