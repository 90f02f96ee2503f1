/*
 * Shows one image from the url argument in a zoomable TouchImageView. Picasso loads it into a
 * Target that sets the loading image, the loaded bitmap or a fallback image.
 */
package com.galvadex.cityexplorer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galvadex.cex.utils.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import galvadex.custom.imageview.TouchImageView;

public class PhotoViewFragment extends Fragment{
	
	public final String className = this.getClass().toString();
	View rootView;
	TouchImageView photoView;
	
	public static Fragment newInstance(int mode,String url,String imageId) {
		PhotoViewFragment currentInstance = new PhotoViewFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putString("url", url);
		args.putString("id", imageId);
		currentInstance.setArguments(args);
		return currentInstance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_photoview, container, false);
		photoView = (TouchImageView) rootView.findViewById(R.id.fragment_photoview_photoview);
		ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.fragment_photoview_pb);
		String url = getArguments().getString("url").trim();
		
		// A url that is blank after trimming loads nothing, and the image view keeps whatever the
		// layout defines.
		if(url.length() > 0){
			String[] aList = url.split("/");
			ImageUtils.getFileName(aList[aList.length - 1]);
			// The Target sets its own images: onPrepareLoad shows loading_image instead of the
			// placeholder drawable it receives, and onBitmapFailed sets no_image directly.
			Picasso.with(inflater.getContext()).load(url).error(R.drawable.no_image).placeholder(R.drawable.no_image).into(
					new Target() {
					
					@Override
					public void onPrepareLoad(Drawable arg0) {
						photoView.setImageResource(R.drawable.loading_image);
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
						photoView.setImageBitmap(bitmap);
					}
					
					@Override
					public void onBitmapFailed(Drawable arg0) {
						photoView.setImageResource(R.drawable.no_image);
					}
				});
		}
		return rootView;
	}
}
