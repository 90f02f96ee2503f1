/*
 * Binds an array of image URLs to a RecyclerView grid, one cell per URL, each with an image and a
 * progress bar. onCreateViewHolder and onBindViewHolder delegate to the public createHolder and
 * bindHolder. These inflate the cell and start a Picasso load whose callback hides the progress
 * bar. Clicks on a cell go through the holder to the listener set by setListener, if one is set.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.utils.ItemClickListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryAdapter extends RecyclerView.Adapter{

	private String[] urls;
	private Context context;
	private ItemClickListener listener;
	
	/**
	 * urls must not be null, because getItemCount reads its length.
	 */
	public GalleryAdapter(Context context, String[] urls){
		this.urls = urls;
		this.context = context;
	}
	
	@Override
	public int getItemCount() {
		return urls.length;
	}
	
	public void setListener(ItemClickListener clickListener){
		this.listener = clickListener;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createHolder is where onCreateViewHolder gets every holder of
		// this adapter.
		bindHolder((GalleryViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	public GalleryViewHolder createHolder(ViewGroup parent, int viewType){
		final View view = LayoutInflater.from(parent.getContext())
			    .inflate(R.layout.gallery_img_grid_item, parent, false);

		return new GalleryViewHolder(view);
	}
	
	/**
	 * Both callback methods hide the progress bar; onError also puts no_img in place.
	 */
	public void bindHolder(final GalleryViewHolder holder, int position){
		Picasso
		  .with(context)
		  .load(urls[position])
		  .into(holder.image, new Callback(){
			  public void onSuccess(){
				  holder.progress.setVisibility(View.GONE);
			  }
			  
			  public void onError(){
				  holder.image.setImageResource(R.drawable.no_img);
				  holder.progress.setVisibility(View.GONE);
			  }
		  });
	}
	
	public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView image;
		private ProgressBar progress;
		
		public GalleryViewHolder(View itemView) {
			super(itemView);

			image = (ImageView) itemView.findViewById(R.id.gallery_grid_img);
			progress = (ProgressBar) itemView.findViewById(R.id.gallery_grid_img_pb);
			// The tag is the cell view itself, and the holder is registered as the click listener
			// for the whole cell.
			itemView.setTag(itemView);
			itemView.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view) {
			if(listener != null){
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data
				// is being updated, and that value is passed on unchanged.
				listener.onItemClick(view, getAdapterPosition());
			}
		}
	}

}
