/*
 * Binds a list of InboxMessage items to rows inflated from list_merchant_deals_items and caches
 * each row's child views in a DealViewHolder stored as the view's tag. Every getView call resets
 * the title, stock text and colour, value text, button label and image. Because of that, a
 * recycled row never shows values left over from the position it held before.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.InboxMessage;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DealsAdapter2 extends BaseAdapter{
	private Context context;
	private List<InboxMessage> deals;

	/**
	 * Keeps the caller's list by reference, so later changes to that list show up on the next
	 * redraw.
	 */
	public DealsAdapter2(Context context, List<InboxMessage> deals) {
		super();

		this.context = context;
		this.deals = deals;
	}

	public InboxMessage getDeal(int position) {
		return deals.get(position);
	}


	@Override
	public int getCount() {
		return deals.size();
	}

	@Override
	public Object getItem(int position) {
		return getDeal(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list is reordered or
		// changed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DealViewHolder holder;


		// A null convertView means there is no row to recycle, so one is inflated with
		// attachToRoot false and its holder is attached as the tag for later reuse.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_merchant_deals_items, parent, false);

			holder = new DealViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.merchant_deals_item_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.merchant_deals_item_title);
			holder.valueText = (TextView) convertView.findViewById(R.id.merchant_deals_item_value);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.merchant_deals_item_subtitle);
			holder.button = (TextView) convertView.findViewById(R.id.merchant_deals_item_btn);

			convertView.setTag(holder);

		} else {
			holder = (DealViewHolder) convertView.getTag();
		}

		holder.titleText.setText(getDeal(position).getCreatedAt());
		holder.subtitleText.setText(getDeal(position).getViewCount() + " left");

		// getViewCount is a String parsed here, and a non-numeric value throws out of getView. For
		// example, "25" is below 30 and turns red, while "30" stays dark gray.
		if(Integer.parseInt(getDeal(position).getViewCount()) < 30){
			holder.subtitleText.setTextColor(context.getResources().getColor(R.color.red_text));
		} else{
			holder.subtitleText.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
		}

		// Visibility and the "Redeem" label are reset here because a recycled row may last have
		// shown a "D" item with a "Buy" label.
		holder.valueText.setVisibility(View.VISIBLE);
		holder.button.setText("Redeem");

		String points = getDeal(position).getLikeCount() + "pts";

		// For action type "D" the value becomes a price from getCommentCount, so "12.50" shows "RM
		// 12.50" and the button reads "Buy". Otherwise a like count of "100" shows "100pts".
		if(getDeal(position).getActionType().equals("D")){
			String price = getDeal(position).getCommentCount();
			points = "RM " + price;
			holder.button.setText("Buy");
		}

		holder.valueText.setText(points);

		// getCategory holds the image URL. When it is null or empty, the launcher icon is set so a
		// recycled row drops its old picture.
		if(deals.get(position).getCategory() != null && !deals.get(position).getCategory().equals("")){
			Picasso.with(context)
			.load(deals.get(position).getCategory())
			.placeholder(R.drawable.ic_launcher)
			.into(holder.image);
		} else {
			holder.image.setImageResource(R.drawable.ic_launcher);
		}

		return convertView;
	}

	private class DealViewHolder {
		public ImageView image;
		public TextView titleText;
		public TextView subtitleText;
		public TextView valueText;
		public TextView button;
	}
}
