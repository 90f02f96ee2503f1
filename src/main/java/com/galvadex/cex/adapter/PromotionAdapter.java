/*
 * Feeds a list view with InboxMessage promotion rows showing a title, a subtitle, an optional
 * points or price label, a remote image, a map button and a share button. getView binds a row
 * through a cached PromotionViewHolder. The map click queries PromoGpsDao for the row's id and
 * pushes a MapFragment when locations exist, and the share click builds a bottom sheet through
 * AppUtils. showPoints, fixed at construction, decides whether the label is filled.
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
import android.widget.Toast;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cityexplorer.MapFragment;
import com.galvadex.cityexplorer.R;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.utils.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends BaseAdapter {

    private List<InboxMessage> promotions = new ArrayList<InboxMessage>();
    /**
     * Written only by map clicks, each of which overwrites the previous row's result.
     */
    private List<LocationInfo> locations;
    private Context context;
    private FragmentActivity activity;
    private boolean showPoints;
    PromoGpsDao locationDb;

    public PromotionAdapter(Context context, FragmentActivity activity, List<InboxMessage> promotions, boolean showPoints) {
        this.context = context;
        this.activity = activity;
        this.promotions = promotions;
        this.showPoints = showPoints;
        this.locationDb = new PromoGpsDao(Activity_Base.getDatabase(context));
    }

    public InboxMessage getPromotion(int position) {
        return promotions.get(position);
    }

    public List<InboxMessage> getPromotions() {
        return promotions;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
     */
    public void setPromotions(List<InboxMessage> promotions) {
        this.promotions = promotions;
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return getPromotion(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not message ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PromotionViewHolder holder;
        // A view is inflated only when none is recycled; the holder is stored as its tag so later
        // binds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_promotion, parent, false);

            holder = new PromotionViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.list_promotion_image);
            holder.featuredIcon = (ImageView) convertView.findViewById(R.id.promotion_img_featuredInd);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.list_promo_imgLoc);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.list_promo_imgShare);
            holder.titleText = (TextView) convertView.findViewById(R.id.list_promotion_title);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.list_promotion_subtitle);
            holder.pointsText = (TextView) convertView.findViewById(R.id.list_promotion_pts);
            holder.progress = (ProgressPieView) convertView.findViewById(R.id.promotion_img_progress);

            // Started only at inflation; binds hide the pie once the image is settled.
            holder.progress.startAnimating();

            convertView.setTag(holder);
        } else {
            holder = (PromotionViewHolder) convertView.getTag();
        }

        holder.titleText.setText(getPromotion(position).getCreatedAt());
        holder.subtitleText.setText(getPromotion(position).getTag());


        // With showPoints false the label's visibility is not touched here and keeps whatever the
        // layout or an earlier bind gave it.
        if (showPoints) {
            holder.pointsText.setVisibility(View.VISIBLE);
            String points = "";
            // A like count of 120 gives "120pts".
            points += getPromotion(position).getLikeCount() + "pts";
            // Type "D" replaces the points text, so a comment count of 15 gives "RM 15".
            if (getPromotion(position).getActionType().equals("D")) {
                points = "RM " + getPromotion(position).getCommentCount();
            }

            holder.pointsText.setText(points);
        }

        holder.locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query runs at click time, so no database work happens during binding.
                locations = locationDb.findByPid(getPromotion(position).getId());
                if(locations.size() > 0) {
                    // add keeps the list under the map, and the back stack entry lets Back remove
                    // it.
                    activity.getSupportFragmentManager().beginTransaction()
                            .addToBackStack("What's Happening")
                            .add(R.id.container, MapFragment.newInstance(getPromotion(position).getCreatedAt(), locations, false), "Google Map")
                            .commit();
                } else {
                    Toast.makeText(context, "There is no related map location", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared link is built from the row's updatedAt value and id.
                com.cocosw.bottomsheet.BottomSheet.Builder menuSheet = AppUtils.addShareOptions(new com.cocosw.bottomsheet.BottomSheet.Builder(activity).grid().title("Share Url"), activity, getPromotion(position).getUpdatedAt(), getPromotion(position).getId());
                menuSheet.build().show();
            }
        });

        // A blank URL skips loading, shows the launcher icon and hides the progress. Otherwise onSuccess()
        // hides the progress, and onError() also sets the launcher icon.
        String imgUrl = getPromotion(position).getCategory().trim();
        if (imgUrl.length() > 0) {
            final PromotionViewHolder finalHolder = holder;

            Picasso.with(this.context).load(imgUrl).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(holder.image,
                    new com.squareup.picasso.Callback() {// a vanilla callback
                        @Override
                        public void onSuccess() {
                            finalHolder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            finalHolder.progress.setVisibility(View.GONE);
                            finalHolder.image.setImageResource(R.drawable.ic_launcher);
                        }
                    });
        } else {
            holder.image.setImageResource(R.drawable.ic_launcher);
            holder.progress.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class PromotionViewHolder {
        ImageView image;
        ImageView featuredIcon;
        ImageView locationIcon;
        ImageView shareIcon;
        TextView titleText;
        TextView subtitleText;
        TextView pointsText;
        ProgressPieView progress;
    }
}
