/*
 * Lists InboxMessage entries as deal rows, each with a title from getCreatedAt, a remaining-count
 * subtitle, an optional value with a button label, and an image loaded with Picasso. getView
 * reuses rows through a holder kept in the view tag. The showPoints flag fixed at construction
 * decides whether the value and button text are filled. setDeals swaps the list by reference.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.InboxMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DealsAdapter extends BaseAdapter {
	private Context context;
	private List<InboxMessage> deals = new ArrayList<InboxMessage>();
	private FragmentActivity activity;
	private boolean showPoints;

	/**
	 * deals is kept by reference, not copied, and must not be null because getCount reads its
	 * size.
	 */
	public DealsAdapter(Context context, FragmentActivity activity, List<InboxMessage> deals, boolean showPoints) {
		super();
		this.context = context;
		this.activity = activity;
		this.deals = deals;
		this.showPoints = showPoints;
	}
	
	public InboxMessage getDeal(int position) {
		return deals.get(position);
	}

	public List<InboxMessage> getDeals() {
		return deals;
	}

	public void setDeals(List<InboxMessage> deals) {
		this.deals = deals;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DealViewHolder holder = null;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_deals_item, parent, false);
			holder = new DealViewHolder();
			
			holder.image = (ImageView) convertView.findViewById(R.id.deals_item_image);
			holder.title = (TextView) convertView.findViewById(R.id.deals_item_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.deals_item_subtitle);
			holder.value = (TextView) convertView.findViewById(R.id.deals_item_value);
			holder.button = (TextView) convertView.findViewById(R.id.deals_item_btn);
			convertView.setTag(holder);

		} else {
			holder = (DealViewHolder) convertView.getTag();
		}
		
		holder.title.setText(getDeal(position).getCreatedAt());
		
		holder.subtitle.setText(getDeal(position).getRemaining() +" left");
		// getRemaining must be an integer string, or parseInt throws NumberFormatException. Below
		// 30 the subtitle is red, otherwise dark gray: for example, 12 is red and 45 is gray.
		if(Integer.parseInt(getDeal(position).getRemaining()) < 30)
			holder.subtitle.setTextColor(context.getResources().getColor(R.color.red_text));
		else holder.subtitle.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
		// A negative count hides the subtitle. Zero and up show it, which also undoes a hide on a
		// reused row.
		if(Integer.parseInt(getDeal(position).getRemaining()) < 0){
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
		}
		// When showPoints is false, value and button text are not touched here, so they keep what
		// the layout sets.
		if(showPoints){
			holder.value.setVisibility(View.VISIBLE);
			holder.button.setText("Redeem");
			// Points come from getLikeCount, so 50 gives 50pts with a Redeem button. An action
			// type of D switches to a price from getCommentCount, such as RM 12, with a Buy
			// button; getActionType must not be null.
			String value = getDeal(position).getLikeCount()+"pts";
			if(getDeal(position).getActionType().equals("D")){
				value = "RM " + getDeal(position).getCommentCount();
				holder.button.setText("Buy");
			}
			holder.value.setText(value);
		}
		
		// A final copy lets the anonymous callback reach the holder.
		final DealViewHolder finalHolder = holder;
		
		// The image URL comes from getCategory, which must not be null. A blank value skips
		// Picasso and shows ic_launcher directly.
		String imageUrl = getDeal(position).getCategory().trim();
		if (imageUrl.length() > 0) {	
			Picasso
			  .with(context)
			  .load(imageUrl)
			  .placeholder(R.drawable.ic_launcher)
			  .error(R.drawable.ic_launcher)
			  .into(holder.image, new Callback(){
				  public void onSuccess(){
					  
				  }
				  
				  public void onError(){
					  /* on download/load image error */
					  finalHolder.image.setImageResource(R.drawable.ic_launcher);
                  }  
			  });
		} else {
			holder.image.setImageResource(R.drawable.ic_launcher);
		}

		return convertView;
	}

	private class DealViewHolder {
		ImageView image;
		TextView title;
		TextView subtitle;
		TextView value;
		TextView button;
	}
}
