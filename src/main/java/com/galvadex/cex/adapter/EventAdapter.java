/*
 * Feeds a list view with InboxMessage rows, each showing a title, an area taken from the first
 * stored GPS location, a date range, a favourite toggle, a share sheet and a remote image. getView
 * binds one row through a cached EventViewHolder and attaches click listeners that look up the
 * row's message by position when clicked. The location click queries PromoGpsDao and pushes a
 * MapFragment. The favourite click starts FavouriteTask, which posts the toggle to a server off
 * the UI thread, flips the read flag on matching messages in this adapter's list, saves it through
 * PromoDao, then calls notifyDataSetChanged so the icon is redrawn.
 */
package com.galvadex.cex.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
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
import com.galvadex.cityexplorer.MapFragment;
import com.galvadex.cityexplorer.R;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventAdapter extends BaseAdapter {

    /**
     * The empty list is replaced by the constructor argument, so getCount and getView work on
     * whatever list the caller passed in.
     */
    private List<InboxMessage> events = new ArrayList<InboxMessage>();
    /**
     * Shared by every row: each getView and each location click overwrites it, so it only ever
     * holds the last query's result.
     */
    private List<LocationInfo> locations;
    private Context context;
    private FragmentActivity activity;
    /**
     * Built once in the constructor and reused for every per-row location lookup.
     */
    PromoGpsDao locationDb;

    public EventAdapter(Context context, FragmentActivity activity, List<InboxMessage> events) {
        this.context = context;
        this.activity = activity;
        this.events = events;
        this.locationDb = new PromoGpsDao(Activity_Base.getDatabase(context));
    }

    public InboxMessage getEvent(int position) {
        return events.get(position);
    }

    public List<InboxMessage> getEvents() {
        return events;
    }

    public void setEvents(List<InboxMessage> events) {
        // Only swaps the reference; the caller must call notifyDataSetChanged for the list view to
        // redraw.
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different message once the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EventViewHolder holder;
        // A view is inflated only when there is no recycled one; the holder is kept as the view's
        // tag so later binds skip the findViewById lookups.
        if (convertView == null) {


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_events, parent, false);

            holder = new EventViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.list_promotion_image);
            holder.featuredIcon = (ImageView) convertView.findViewById(R.id.promotion_img_featuredInd);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.list_events_loc_ic);
            holder.favIcon = (ImageView) convertView.findViewById(R.id.list_events_fav_ic);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.list_events_share_ic);
            holder.titleText = (TextView) convertView.findViewById(R.id.list_event_title);
            holder.locationText = (TextView) convertView.findViewById(R.id.list_events_loc);
            holder.dateText = (TextView) convertView.findViewById(R.id.list_events_date);
            holder.favLoading = (ProgressBar) convertView.findViewById(R.id.list_events_favourite_loading);
            holder.progress = (ProgressPieView) convertView.findViewById(R.id.promotion_img_progress);

            // The pie animation is started only at inflation; later binds just hide it once the
            // image is settled.
            holder.progress.startAnimating();

            convertView.setTag(holder);
        } else {
            holder = (EventViewHolder) convertView.getTag();
        }

        holder.titleText.setText(getEvent(position).getCreatedAt());

        // Runs a database query on every bind; an empty result leaves the area text blank.
        locations = locationDb.findByPid(getEvent(position).getId());
        holder.locationText.setText((locations.size()>0) ? locations.get(0).getArea() : "");

        // Both values must match "yyyy-MM-dd HH:mm:ss"; they are shown as "dd MMM yyyy - dd MMM
        // yyyy", with the month name from the device's default locale. If either fails to parse,
        // the stack trace is printed and the date text is not set in this bind.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date start = df.parse(getEvent(position).getNote());
            Date end = df.parse(getEvent(position).getExtra());

            df = new SimpleDateFormat("dd MMM yyyy");

            holder.dateText.setText(df.format(start) + " - " + df.format(end));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries again at click time so the map gets this row's locations rather than
                // whatever another row's bind left in the shared field.
                locations = locationDb.findByPid(getEvent(position).getId());
                if(locations.size() > 0) {
                    // add, not replace, keeps the list fragment under the map, and the back stack
                    // entry lets Back remove the map again.
                    activity.getSupportFragmentManager().beginTransaction()
                            .addToBackStack("What's Happening")
                            .add(R.id.container, MapFragment.newInstance(getEvent(position).getCreatedAt(), locations, false), "Google Map")
                            .commit();
                } else {
                    Toast.makeText(context, "There is no related map location", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The read flag drives the favourite icon; FavouriteTask flips that flag after a
        // successful server call.
        if(getEvent(position).isRead())
            holder.favIcon.setImageResource(R.drawable.fav_active);
        else
            holder.favIcon.setImageResource(R.drawable.fav_non_active);

        holder.favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current read flag is captured here, so the task requests the opposite state.
                new FavouriteTask(context, getEvent(position).getId(), getEvent(position).isRead(), holder.favLoading, holder.favIcon).execute();
            }
        });

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.cocosw.bottomsheet.BottomSheet.Builder menuSheet = AppUtils.addShareOptions(new com.cocosw.bottomsheet.BottomSheet.Builder(activity).grid().title("Share Url"), activity, getEvent(position).getUpdatedAt(), getEvent(position).getId());
                menuSheet.build().show();
            }
        });



        // getCategory holds the image URL; a blank value skips loading and shows the launcher icon
        // with the progress hidden.
        String imgUrl = getEvent(position).getCategory().trim();
        if (imgUrl.length() > 0) {
            final EventViewHolder finalHolder = holder;

            // Takes the text after the last slash; a URL ending in "/img/a.png" gives "a.png".
            String [] urlParts = imgUrl.split("/");
            String imageName = urlParts[urlParts.length-1];
            ImageUtils.getFileName(imageName);

            // Placeholder and error image are both the launcher icon; the callback hides the
            // progress pie either way.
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

    private class EventViewHolder {
        ImageView image;
        ImageView featuredIcon;
        ImageView locationIcon;
        ImageView shareIcon;
        ImageView favIcon;
        TextView titleText;
        TextView locationText;
        TextView dateText;
        ProgressBar favLoading;
        ProgressPieView progress;
    }

    /**
     * Result codes 0 to 4 are returned by toggleFavourite on the background thread and turned into
     * a toast or a redraw by showResult on the UI thread.
     */
    private class FavouriteTask extends AsyncTask<Void, Integer, Integer> {

        private final int RESULT_NOT_LOGGED_IN = 0;
        private final int RESULT_NO_CONNECTION = 1;
        private final int RESULT_INVALID_RESPONSE = 2;
        private final int RESULT_UPDATE_FAILED = 3;
        private final int RESULT_OK = 4;

        private Context context;
        private String eventId;
        private boolean favourite;
        private ProgressBar loading;
        private ImageView favIcon;

        public FavouriteTask(Context context, String eventId, boolean favourite, ProgressBar loading, ImageView favIcon) {
            this.context = context;
            this.eventId = eventId;
            this.favourite = favourite;
            this.loading = loading;
            this.favIcon = favIcon;
        }

        /**
         * Checks for a logged-in user, posts one action item, then updates local state only when
         * the server answers "OK".
         */
        protected Integer toggleFavourite(Void... params) {
            try {
                LoginDao loginDb = new LoginDao(Activity_Base.getDatabase(this.context));
                // Without a stored user, returns before any network call.
                if(!loginDb.hasUser()) return RESULT_NOT_LOGGED_IN;

                JSONObject dataItem = new JSONObject();
                dataItem.put("user_id", loginDb.getUser().getId());
                dataItem.put("action_cd", "rss_fav");
                dataItem.put("item_id", eventId);
                // cnt is 0 when the row was favourite at click time and 1 otherwise.
                dataItem.put("cnt", (favourite) ? 0 : 1);

                JSONArray dataItems = new JSONArray();
                dataItems.put(dataItem);

                // Locale.ENGLISH keeps the 14-digit timestamp in ASCII digits whatever the device
                // locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

                JSONObject data = new JSONObject();
                data.put("refno", df.format(new Date()));
                data.put("data", dataItems);

                String url = "http://api.example/users_action.php";
                String response = HttpUtils.postJsonForString(url, data);

                // An empty response body is reported as no connection.
                if (response.length() == 0) return RESULT_NO_CONNECTION;
                else {
                    JSONObject json = new JSONObject(response);

                    if (json.has("response")) {

                        // The match is case-insensitive, so "ok" also counts; any other value, or
                        // a missing "response" key, falls through to RESULT_INVALID_RESPONSE.
                        if (json.getString("response").equalsIgnoreCase("OK")) {
                            // Every message whose id matches case-insensitively is flipped; an
                            // existing PromoDao row just gets the new flag, otherwise the whole
                            // message is inserted.
                            for(InboxMessage event : getEvents()) {
                                if(event.getId().equalsIgnoreCase(eventId)) {
                                    event.setRead(!event.isRead());

                                    PromoDao promoDb = new PromoDao(Activity_Base.getDatabase(this.context));
                                    if(promoDb.hasPromo(eventId))
                                        promoDb.setFavorite(eventId, event.isRead());
                                    else
                                        promoDb.insert(event);
                                }
                            }

                            return RESULT_OK;
                        }
                    }

                    return RESULT_INVALID_RESPONSE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_UPDATE_FAILED;
            }
        }

        /**
         * Called from onPostExecute on the UI thread; whatever the result, the spinner is hidden
         * and the icon shown again afterwards.
         */
        protected void showResult(Integer result){
            super.onPostExecute(result);

            switch(result) {
                case RESULT_NOT_LOGGED_IN:
                    Toast.makeText(this.context, "Please login", Toast.LENGTH_SHORT).show();
                    Fragment_NavigationDrawer.selectItem(-1);
                    break;
                case  RESULT_NO_CONNECTION:
                    Toast.makeText(this.context, "Please check your connection again", Toast.LENGTH_SHORT).show();
                    break;
                case  RESULT_INVALID_RESPONSE:
                    Toast.makeText(this.context, "Invalid response from host", Toast.LENGTH_SHORT).show();
                    break;
                case  RESULT_UPDATE_FAILED:
                    Toast.makeText(this.context, "Failed to update to server", Toast.LENGTH_SHORT).show();
                    break;
                case  RESULT_OK:
                    // Redrawing makes getView pick the icon from the flipped read flag.
                    notifyDataSetChanged();
                    break;
            }

            loading.setVisibility(View.GONE);
            favIcon.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return toggleFavourite(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // While the request runs the icon is GONE, so it cannot be tapped again until
            // showResult restores it.
            super.onPreExecute();

            loading.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.GONE);
        }
    }
}
