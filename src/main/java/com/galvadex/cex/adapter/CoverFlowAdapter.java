/*
 * Supplies card views for a cover flow: each row shows a card image loaded by Picasso, the card
 * number over it, and the row's own position as text. The list starts empty and is replaced whole
 * by setItems. getView reuses views through a holder in the view tag, then either starts an image
 * load through loadImage or shows the empty-card drawable. Load results reach the pie progress
 * view through an anonymous CoverFlowCallback subclass that hides it on success and on error.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.Card;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Card image adapter for the cover flow.
 */
public class CoverFlowAdapter extends BaseAdapter {

	private ArrayList<Card> items = new ArrayList<Card>(0);
	private Context context;
	private ImageLoader image_loader;

	/**
	 * items stays the empty list, so getCount returns 0, until setItems is called.
	 */
	public CoverFlowAdapter(Context ctx, ImageLoader img_loader){
		this.context = ctx;
		this.image_loader = img_loader;
	}

	/**
	 * Hides pieView once the load calls back. pieView may be null; both callback methods check
	 * before using it.
	 */
	public void loadImage(ImageView imageView, String image_url, int refid,
			ProgressPieView pieView, File cacheFile){
		// fit() scales the image to the ImageView's measured size, so Picasso defers the load
		// until the view has been laid out.
		Picasso
		  .with(context)
		  .load(image_url)
		  .fit()
		  .into(imageView, new CoverFlowCallback(pieView){
			  public void onSuccess(){
				  if(progressView != null){
					  progressView.setVisibility(View.GONE);
				  } 
			  }
				  
			  public void onError(){
				  super.onError();
				  if(progressView != null){
					  progressView.setVisibility(View.GONE);
				  }  
			  }
		  });
	}
	
	/**
	 * Swaps in the list by reference and does not call notifyDataSetChanged, so the new cards
	 * appear only after that is called.
	 */
	public void setItems(ArrayList<Card> mList) {
		items = mList;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){

		CoverFlowHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout parameters of the inflated root are not applied.
			convertView = inflater.inflate(R.layout.item_coverflow, null);

			holder = new CoverFlowHolder();
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.progress = (ProgressPieView) convertView.findViewById(R.id.merchant_img_progress);
			holder.cardPos = (TextView) convertView.findViewById(R.id.card_pos_id);

			// The progress animation is started only here, when the row is first inflated.
			holder.progress.startAnimating();
			convertView.setTag(holder);
		} else {
			holder = (CoverFlowHolder) convertView.getTag();
		}

		// The position text is set before the URL check, so both branches show it.
		holder.cardPos.setText(String.valueOf(position));

		// getImage must not be null. Trimming makes a whitespace-only URL count as empty, which
		// skips loading and shows the empty card with no number and no progress view.
		String imageUrl = items.get(position).getImage().trim();
		if (imageUrl.length() > 0) {			
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(items.get(position).getNumber());
			loadImage(holder.image, imageUrl, R.drawable.card_empty, holder.progress, null);
		} else {
			holder.label.setVisibility(View.GONE);
			holder.image.setImageResource(R.drawable.card_empty);
			holder.progress.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class CoverFlowHolder {
		public TextView label;
		public ImageView image;
		ProgressPieView progress;
		public TextView cardPos;
	}
	
	/**
	 * Base callback whose two methods do nothing; it only carries the progress view so that
	 * anonymous subclasses can hide it. The subclass in loadImage calls super.onError, which is
	 * empty here.
	 */
	class CoverFlowCallback implements Callback{
		ProgressPieView progressView;
		
		public CoverFlowCallback(ProgressPieView pieView){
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
