/*
 * Feeds a list view with Voucher rows showing a title, an expiry text, a remote image and status
 * styling. getView binds a row through a cached VoucherViewHolder, loads the image with Picasso,
 * then resets and reapplies the used or expired styling. The reset matters because rows are
 * recycled and would otherwise keep another voucher's look.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cityexplorer.R;
import com.galvadex.cex.model.Voucher;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends BaseAdapter {

    private List<Voucher> vouchers = new ArrayList<Voucher>();
    private Context context;

    public VoucherAdapter(Context context, List<Voucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
    }

    public Voucher getVoucher(int position) {
        return vouchers.get(position);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
     */
    public void setVouchers(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public int getCount() {
        return vouchers.size();
    }

    @Override
    public Object getItem(int position) {
        return getVoucher(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VoucherViewHolder holder;
        // A view is inflated only when none is recycled; the holder is kept as its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_voucher, parent, false);

            holder = new VoucherViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.list_voucher_image);
            holder.featuredIcon = (ImageView) convertView.findViewById(R.id.voucher_img_featuredInd);
            holder.progress = (ProgressPieView) convertView.findViewById(R.id.voucher_img_progress);
            holder.title = (TextView) convertView.findViewById(R.id.voucher_title);
            holder.location = (TextView) convertView.findViewById(R.id.voucher_loc);
            holder.expiry = (TextView) convertView.findViewById(R.id.list_voucher_lbl_exp);

            // The pie is animated only from inflation; binds hide it once the image is settled.
            holder.progress.startAnimating();

            convertView.setTag(holder);
        } else {
            holder = (VoucherViewHolder) convertView.getTag();
        }

        holder.title.setText(getVoucher(position).getTitle());
        // The end date is shown exactly as stored, after "Expire at ".
        holder.location.setText("Expire at " + getVoucher(position).getEndDate());


        // A blank image value skips loading and shows the launcher icon with the progress hidden.
        String imgUrl = getVoucher(position).getImage().trim();
        if (imgUrl.length() > 0) {
            final VoucherViewHolder finalHolder = holder;

            // Takes the text after the last slash; "/v/a.png" gives "a.png".
            String [] urlParts = imgUrl.split("/");
            String imageName = urlParts[urlParts.length-1];
            ImageUtils.getFileName(imageName);

            // Callback onSuccess() only hides the progress pie. onError() also puts the launcher icon in the
            // image.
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

        // Clear the previous row's label, icon and filter first so only this voucher's state is
        // shown.
        holder.expiry.setVisibility(View.GONE);
        holder.featuredIcon.setVisibility(View.GONE);
        holder.image.clearColorFilter();
        // A used voucher shows the featured icon and is grayed through AppUtils; the expiry check
        // is skipped for it.
        if(getVoucher(position).getStatusCode().equals("USED")) {
            holder.featuredIcon.setVisibility(View.VISIBLE);
            AppUtils.applyGrayscale(holder.image);
        }else {
            // When AppUtils.isBeforeToday reports the yyyy-MM-dd end date with "<", the expiry
            // label is shown and semiblack_70 is drawn over the image with SRC_ATOP, which tints
            // only the image's opaque pixels.
            if(AppUtils.isBeforeToday("yyyy-MM-dd",getVoucher(position).getEndDate(),"<")){
                holder.expiry.setVisibility(View.VISIBLE);
                holder.image.setColorFilter(ContextCompat.getColor(context,R.color.semiblack_70),PorterDuff.Mode.SRC_ATOP);
            }
        }



        return convertView;
    }

    private class VoucherViewHolder {
        ImageView image;
        ImageView featuredIcon;
        TextView expiry;
        TextView title;
        TextView location;
        ProgressPieView progress;
    }
}
