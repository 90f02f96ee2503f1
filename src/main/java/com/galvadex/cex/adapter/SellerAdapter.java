/*
 * Shows seller rows, each given as a String array read by index. Index 0 is an id, 1 is a name, 2
 * is an image URL and 3 is an address text. Each row needs at least three elements, and a fourth
 * whenever index 2 is non-null. Views are cached in a SellerViewHolder tag and fully rebound on
 * every getView call.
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
import com.squareup.picasso.Picasso;

import java.util.List;

public class SellerAdapter extends BaseAdapter {
	private Context context;
	private List<String[]> rows;

	/**
	 * Keeps the caller's list by reference, so changes to it appear on the next redraw.
	 */
	public SellerAdapter(Context context, List<String[]> list){
		super();

		this.context = context;
		this.rows = list;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's String array itself.
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SellerViewHolder holder;

		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_deals_seller_items, parent, false);

			holder = new SellerViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.list_promotion_detail_sellerImg);
			holder.nameText = (TextView) convertView.findViewById(R.id.list_promotion_detail_sellerName);
			holder.idText = (TextView) convertView.findViewById(R.id.list_promotion_detail_sellerId);
			holder.addressText = (TextView) convertView.findViewById(R.id.list_promotion_detail_sellerAddr);

			convertView.setTag(holder);

		} else {
			holder = (SellerViewHolder) convertView.getTag();
		}

		holder.idText.setText(rows.get(position)[0]);
		holder.nameText.setText(rows.get(position)[1]);
		// Only a non-null, non-empty URL is loaded. Otherwise the launcher icon replaces any
		// picture left on a recycled row.
		if(rows.get(position)[2] != null && !rows.get(position)[2].equals("")){
			Picasso.with(context)
			.load(rows.get(position)[2])
			.placeholder(R.drawable.ic_launcher)
			.into(holder.image);
		} else {
			holder.image.setImageResource(R.drawable.ic_launcher);
		}

		// The address in [3] is set only when column [2] is non-null; otherwise it is cleared.
		if(rows.get(position)[2] != null){
			holder.addressText.setText(rows.get(position)[3]);
		} else {
			holder.addressText.setText("");
		}

		return convertView;
	}

	private class SellerViewHolder {
		public ImageView image;
		public TextView nameText;
		public TextView idText;
		public TextView addressText;
	}

}
