/*
 * Shows one merchant's store page: the static newInstance call stores the Product and the list row
 * it came from, and onCreateView reads that Product to fill the header image, gallery count,
 * description, phones, location, membership card and favourite controls. JSON held in the
 * Product's color string is decoded into OutletDetails and into a business-hour list, and the same
 * JSON decides the action labels of a bottom sheet that opens the hours dialog, a website or
 * social pages. Two AsyncTasks reach the server: RssFeedTask fetches this seller's deals as XML
 * and fills the deals list, while FavouriteTask posts a favourite toggle and updates both this
 * page and the row icon. Opening the gallery, map, card registration or a deal adds another
 * fragment over this one on the back stack.
 */
package com.galvadex.cityexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.ListViews.ExpandableHeightListView;

import com.galvadex.cex.adapter.BizDialogAdapter;
import com.galvadex.cex.adapter.DealsAdapter2;
import com.galvadex.cex.adapter.LabelAdapter;
import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.model.OutletDetails;
import com.galvadex.cex.model.PointsAccount;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.model.SelectableOption;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ItemClickListener;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.StringReader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Depends on the static fields set by newInstance; the public empty constructor alone leaves
 * merchant and itemView as whatever an earlier newInstance call stored, or null if none ran.
 */
public class StoreInfoFragment extends Fragment {

    public final String tag = this.getClass().toString();
    /**
     * Static, so every StoreInfoFragment shares it and getInstance returns the one made by the
     * latest newInstance call.
     */
    private static StoreInfoFragment instance;
    /**
     * Shared static merchant read by nearly every method and by both tasks; FavouriteTask flips
     * its featured flag in place.
     */
    private static Product merchant;
    private ImageView noImage;
    /**
     * List row view that opened this page; the favourite handlers look up its favourite icon there
     * so the list shows a toggle too.
     */
    private static View itemView;
    /**
     * Sent to the server as feed_id, stamped on each fetched deal as its type and passed on to
     * PromotionDetailsFragment.
     */
    private String feedId = "rw_PVC";
    /**
     * Rows for the business-hours dialog, rebuilt by parseBusinessHours in dayNames order.
     */
    ArrayList<BusinessHour> hourList;
    private HashMap<com.google.android.gms.maps.model.Marker, LocationInfo> markerMap = new HashMap<>();
    /**
     * Set by buildMerchantInfo; not null afterwards, because a blank OutletDetails replaces a
     * decode that gave nothing.
     */
    OutletDetails detailInfo;
    private ProgressBar imageProgress;
    Toast toast;
    TextView favTextView;
    ProgressBar toolbarProgress;
    /**
     * Parallel arrays of equal length filled by loadGalleryImages; index i in each describes the
     * same image.
     */
    String[] galleryUrls, galleryTitles;
    boolean[] galleryFlags;
    /**
     * alreadyMember is set in onCreateView when a stored card carries this merchant's code; it
     * makes the card button show a notice instead of opening registration.
     */
    boolean canRegister = true, alreadyMember = false;
    /**
     * Holds up to three trimmed, non-empty numbers in the order phone, phone2, phone3; the call
     * button shows a picker over them.
     */
    List<String> phoneNumbers = new ArrayList<>();

    /**
     * Created on first use by showMoreSheet and reused afterwards.
     */
    BottomSheetDialog bottomSheet;
    LabelAdapter actionAdapter;
    /**
     * Labels in sheet order; a tapped position indexes this list, so it must match what
     * actionAdapter shows.
     */
    List<String> actionLabels = new ArrayList<>();

    TextView dealsLabel;
    DealsAdapter2 dealsAdapter;
    private ExpandableHeightListView dealsList;

    private String todayStatus = "";
    private CharSequence todayName = "";
    private boolean hasBusinessHours = false;
    /**
     * isWeekday must be set before parseBusinessHours runs, since the Weekday and Weekend entries
     * test it.
     */
    private boolean isLoaded = false, isSeen = false, isWeekday = false;
    /**
     * Keys looked up in the hours JSON, in this order; it sets the dialog order and which status
     * wins, as a later match overwrites todayStatus, so Closed On, being last, overrides an
     * earlier Open Today.
     */
    private String[] dayNames = {"Everyday", "Weekday", "Monday", "Tuesday", "Wednesday", "Thursday",
    "Friday", "Weekend", "Saturday", "Sunday", "Public Holiday", "Closed On"};

    public StoreInfoFragment() {
    }

    public static Fragment getInstance() {
        return instance;
    }

    /**
     * Records the item and its list row in static fields rather than in fragment arguments, then
     * returns the new fragment; callers use this instead of the constructor.
     */
    public static Fragment newInstance(Product item, View view) {
        instance = new StoreInfoFragment();
        merchant = item;
        itemView = view;
        return instance;
    }

    /**
     * Decodes the color JSON into OutletDetails, overwrites phone with the model value and fax
     * with a one-line address, then works out today's data and the business hours. Example:
     * description "A", location "B", image url "C" and a brand equal to stateCodes[2] give fax "A,
     * B C, " followed by stateNames[2].
     */
    private OutletDetails buildMerchantInfo(Product merchant) {
        detailInfo = new GsonBuilder().create().fromJson(merchant.getColor(), OutletDetails.class);
        String[] stateNames = getResources().getStringArray(R.array.state_name_array);
        String[] stateCodes = getResources().getStringArray(R.array.state_code_array);
        String stateName = "";
        // Scans every code; a later duplicate code wins, and no match leaves stateName empty so
        // the address ends after the image url part.
        for (int i = 0; i < stateCodes.length; i++) {
            if (stateCodes[i].equals(merchant.getBrand())) {
                stateName = ", " + stateNames[i];
            }
        }
        // Gson gives null for empty input, so this keeps the setters below from failing on a
        // merchant without extra info.
        if (detailInfo == null) {
            detailInfo = new OutletDetails();
        }
        detailInfo.setPhone(merchant.getModel());
        detailInfo.setFax(merchant.getDescription() + ", " + merchant.getLocation() + " "
                        + merchant.getImageUrl() + stateName);

        Log.i("Extra info",merchant.getColor());

        // todayName is the full day name in the device locale; getTodayHours matches it against
        // English day names and the Closed On entry is searched for it.
        todayName = DateFormat.format("EEEE", new Date().getTime());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers days from SUNDAY as 1, so MONDAY (2) through FRIDAY (6) inclusive count
        // as weekdays.
        isWeekday = today >= Calendar.MONDAY && today <= Calendar.FRIDAY;

        // The two assignments above must come first because parseBusinessHours reads isWeekday and
        // todayName; when it reports all seven counted keys, today's single-day hours replace the
        // status it set.
        if(parseBusinessHours(merchant.getColor())) {
            todayStatus = getTodayHours(String.valueOf(todayName));
        }
        return detailInfo;
    }

    /**
     * Expects JSON with a path prefix and an images field holding a JSON array as a string; each
     * entry becomes an unselected option whose value is prefix plus entry, e.g. path "img/" and
     * images "[\"a.jpg\",\"b.jpg\"]" give img/a.jpg and img/b.jpg. A missing path gives an empty
     * list, and a parse error keeps the options added before it.
     */
    private List<SelectableOption> parseGalleryImages(String name, String value) {
        List<SelectableOption> images = new ArrayList<>();
        try {
            JSONObject meta = new JSONObject(value);
            if (meta.has("path")) {
                String urlRoot = meta.getString("path");
                String imageList = meta.getString("images");
                JSONArray imageJson = new JSONArray(imageList);
                for (int j = 0; j < imageJson.length(); j++) {
                    SelectableOption group = new SelectableOption();
                    group.setName(name);
                    group.setValue(urlRoot + imageJson.getString(j));
                    group.setSelected(false);
                    images.add(group);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return images;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * involved; resolveActivity guards devices without a dialer, where startActivity would throw.
     */
    private void dialNumber(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(callIntent);
        } else {
            Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps an English day name to its OutletDetails field; any other name leaves hours empty. An
     * empty value shows as "-", so an empty Saturday field yields "Today -".
     */
    private String getTodayHours(String today) {
        String hours = "";
        switch (today) {
            case "Monday":
                hours = detailInfo.getMonday();
                break;
            case "Tuesday":
                hours = detailInfo.getTuesday();
                break;
            case "Wednesday":
                hours = detailInfo.getWednesday();
                break;
            case "Thursday":
                hours = detailInfo.getThursday();
                break;
            case "Friday":
                hours = detailInfo.getFriday();
                break;
            case "Saturday":
                hours = detailInfo.getSaturday();
                break;
            case "Sunday":
                hours = detailInfo.getSunday();
                break;
        }
        return "Today " + (hours.equals("") ? "-" : hours);
    }

    /* Business Hours Handlers */

    private boolean parseBusinessHours(String value) {
        // A fresh list each call, so parsing again does not duplicate rows; todayStatus starts at
        // the neutral label and only a matching key changes it.
        hourList = new ArrayList<>();
        todayStatus = "Business Hours";
        int daysPopulated = 0;

        try {
            JSONObject hours = new JSONObject(value);
            for (int i = 0; i < dayNames.length; i++) {
                if (hours.has(dayNames[i])) {
                    BusinessHour item = new BusinessHour();
                    // Indexes 0 to 6 are Everyday through Friday, so the return value tests that
                    // those seven keys all exist.
                    if(i < 7) daysPopulated++;
                    hasBusinessHours = true;

                    // Check and set today's hours
                    if(dayNames[i].equals("Everyday")) {
                        todayStatus = "Open Today";
                    } else if(dayNames[i].equals("Weekday") && isWeekday) {
                        todayStatus = "Open Today";
                    } else if(dayNames[i].equals("Weekend") && !isWeekday) {
                        todayStatus = "Open Today";
                    }else if(dayNames[i].equals("Closed On")) {
                        // Plain substring test: a Closed On value of "Sunday, Saturday" marks
                        // today closed on either of those days.
                        if(hours.getString(dayNames[i]).contains(todayName)) {
                            todayStatus = "Closed Today";
                        }
                    }

                    item.setDay(dayNames[i]);
                    // Empty values are stored as "-" so the dialog never shows a blank cell.
                    item.setHours(hours.getString(dayNames[i]).equals("") ? "-" : hours.getString(dayNames[i]));
                    hourList.add(item);
                }
            }
        } catch (JSONException e) {
            // A JSON error keeps the rows collected so far and the status as last set.
            e.printStackTrace();
        }
        return daysPopulated == 7;
    }


    /**
     * Starts a chooser every time; the returned intent is not used by the caller here.
     */
    private Intent shareUrl(String url) {
        Log.i("merchant share url", url);
        Intent shareIntent = AppUtils.createShareIntent(url);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
        return shareIntent;
    }

    private void showPhoneDialog() {
        // Snapshot taken so the click index maps onto the same array that is shown; checkedItem -1
        // starts with nothing selected, and choosing an entry dials it and closes the dialog.
        final String[] numbers = phoneNumbers.toArray(new String[0]);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Select Phone Number");
        alertDialog.setSingleChoiceItems(numbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialNumber(numbers[item]);
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /* Business hours entry */
    public class BusinessHour {
        private String day;
        private String hours;

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public String getHours() {
            return hours;
        }

        public void setHours(String hours) {
            this.hours = hours;
        }
    }

    /**
     * Shows hourList as left by the last parseBusinessHours call; setExpanded lets the list grow
     * to all its rows inside the dialog. The dialog is not cancelable, so only the Close button
     * dismisses it.
     */
    private void showBusinessHoursDialog() {
        Rect displayRect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_biz_hr_dialog, null);

        Button btnClose = (Button) view.findViewById(R.id.dlg_biz_hr_btnClose);
        ExpandableHeightListView hrList = (ExpandableHeightListView) view.findViewById(R.id.dlg_biz_hr_list);
        BizDialogAdapter adapter = new BizDialogAdapter(getActivity(), hourList);
        hrList.setAdapter(adapter);
        hrList.setExpanded(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
        dialogBuilder.setView(view);

        final AlertDialog alertDialog = dialogBuilder.create();
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    // Social URL handler

    private final String businessHourLabel = "Business Hour";
    /**
     * Together with businessHourLabel above, these constant strings serve as switch labels in
     * openSocialLink and as the sheet text; the four social ones also equal the JSON keys read
     * there.
     */
    private final String websiteLabel = "Website";
    private final String facebookLabel = "Facebook";
    private final String twitterLabel = "Twitter";
    private final String youtubeLabel = "Youtube";
    private final String instagramLabel = "Instagram";

    /**
     * An empty color string shows "Not specified." for every option, Business Hour included. The
     * JSON is parsed before the switch, so invalid JSON stops every option, the hours dialog too,
     * with only a logged trace. Website comes from detailInfo, social links from the raw JSON; a
     * missing or empty key shows the toast.
     */
    private void openSocialLink(String option) {
        Toast toast = Toast.makeText(getActivity(), "Not specified.", Toast.LENGTH_SHORT);
        if(merchant.getColor().equals("")) {
            toast.show();
        } else {
            try {
                JSONObject socials = new JSONObject(merchant.getColor());
                switch(option) {
                    case businessHourLabel:
                        showBusinessHoursDialog();
                        break;
                    case websiteLabel:
                        if (!detailInfo.getWebsite().equalsIgnoreCase("")) {
                            openUrl(detailInfo.getWebsite());
                        } else toast.show();
                        break;
                    case facebookLabel:
                        if (socials.has("Facebook") && !socials.getString("Facebook").equalsIgnoreCase("")) {
                            openUrl(socials.getString("Facebook"));
                        } else toast.show();
                        break;
                    case twitterLabel:
                        if (socials.has("Twitter") && !socials.getString("Twitter").equalsIgnoreCase("")) {
                            openUrl(socials.getString("Twitter"));
                        } else toast.show();
                        break;
                    case youtubeLabel:
                        if (socials.has("Youtube") && !socials.getString("Youtube").equalsIgnoreCase("")) {
                            openUrl(socials.getString("Youtube"));
                        } else toast.show();
                        break;
                    case instagramLabel:
                        if (socials.has("Instagram") && !socials.getString("Instagram").equalsIgnoreCase("")) {
                            openUrl(socials.getString("Instagram"));
                        } else toast.show();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



		/* Handler for gallery Images */

    private void loadGalleryImages() {
        List<SelectableOption> galleryItems;
        // An all-blank short description skips parsing and leaves the three arrays at length zero;
        // the gallery click then shows a toast and the header uses the default image.
        if (merchant.getShortDescription().trim().length() > 0) {
            galleryItems = parseGalleryImages(merchant.getName(), merchant.getShortDescription());
        } else {
            galleryItems = new ArrayList<>();
        }

        galleryUrls = new String[galleryItems.size()];
        galleryTitles = new String[galleryItems.size()];
        galleryFlags = new boolean[galleryItems.size()];
        for (int i = 0; i < galleryItems.size(); i++) {
            galleryUrls[i] = galleryItems.get(i).getValue();
            galleryTitles[i] = galleryItems.get(i).getName();
            galleryFlags[i] = galleryItems.get(i).isSelected();
        }
    }


    private void openUrl(String inputUrl) {
        Log.i("url to open", inputUrl);
        String urlRaw = inputUrl.startsWith("http") ? inputUrl : "http://" + inputUrl;
        Uri url = Uri.parse(urlRaw);
        Intent openWeb = new Intent(Intent.ACTION_VIEW, url);
        if (openWeb.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(openWeb);
        } else {
            Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The sheet is built once; its RecyclerView uses actionAdapter, so buildActionList must have
     * run before the first call, which onCreateView ensures. Later calls only show it again.
     */
    private void showMoreSheet() {
        if (bottomSheet == null) {
            bottomSheet = new BottomSheetDialog(getActivity());
            View view = getLayoutInflater().inflate(R.layout.bottomsheet_recycler, null);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.bottomsheet_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(actionAdapter);

            // Dismisses the sheet before acting on the label at the tapped position.
            actionAdapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    if (bottomSheet != null) {
                        bottomSheet.dismiss();
                    }
                    openSocialLink(actionLabels.get(position));
                }
            });

            bottomSheet.setContentView(view);
            bottomSheet.show();
            bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            view.findViewById(R.id.bottomsheet_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.dismiss();
                }
            });
        } else {
            bottomSheet.show();
        }
    }

    /**
     * Business Hour is always first; the others follow in fixed order only when their value is
     * non-empty, e.g. a website plus a Facebook value and an empty Twitter give Business Hour,
     * Website, Facebook. Reads detailInfo, so it must run after buildMerchantInfo; a JSON error
     * keeps the labels added before it.
     */
    private void buildActionList() {
        actionLabels.add(businessHourLabel);
        try {
            JSONObject socials = new JSONObject(merchant.getColor());

            if (!detailInfo.getWebsite().equalsIgnoreCase("")) {
                actionLabels.add(websiteLabel);
            }
            if (socials.has("Facebook") && !socials.getString("Facebook").equalsIgnoreCase("")) {
                actionLabels.add(facebookLabel);
            }
            if (socials.has("Twitter") && !socials.getString("Twitter").equalsIgnoreCase("")) {
                actionLabels.add(twitterLabel);
            }
            if (socials.has("Youtube") && !socials.getString("Youtube").equalsIgnoreCase("")) {
                actionLabels.add(youtubeLabel);
            }
            if (socials.has("Instagram") && !socials.getString("Instagram").equalsIgnoreCase("")) {
                actionLabels.add(instagramLabel);
            }
        } catch (JSONException e) {
        }
        actionAdapter = new LabelAdapter(getActivity(), actionLabels);
    }

    /* LifeCycle Methods */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns off the drawer indicator and asks for this fragment's own menu; the keyboard is
        // then hidden using this view's window token.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getView();
        assert v != null;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before inflating the share menu, then titles the
        // action bar with the merchant's start date value.
        menu.clear();
            inflater.inflate(R.menu.action_menu_share, menu);
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert mActionBar != null;
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setTitle(merchant.getStartDate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the gallery arrays are built before their count is shown,
        // buildMerchantInfo runs before the phone list and buildActionList, which both read
        // detailInfo, and the deals fetch starts last.
        final View view = inflater.inflate(R.layout.fragment_store_info3, container, false);

        noImage = (ImageView) view.findViewById(R.id.fragment_store_info_no_img);
        imageProgress = (ProgressBar) view.findViewById(R.id.fragment_store_info_no_img_pb);
        dealsList = (ExpandableHeightListView) view.findViewById(R.id.merchant_detail_deals);
        favTextView = (TextView) view.findViewById(R.id.merchant_details_fav);

        dealsLabel = (TextView) view.findViewById(R.id.merchant_detail_lbldeals);

        // The spinner lives in the activity's toolbar, so it is found through getActivity rather
        // than this layout; the filter tints its drawable white.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbarProgress = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_spinner);
        toolbarProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // One reusable toast whose text the location and call handlers set before showing it.
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        // Check whether the user already holds a card of this merchant
        final LoginDao loginDao = new LoginDao(Activity_Base.getDatabase(getActivity()));
        // Only a logged-in user has the stored transaction file read here; a card whose merchant
        // id equals this merchant's code marks alreadyMember.
        if (loginDao.hasUser()) {
            String transaction = AppUtils.readEncodedFile(getActivity(), "transaction");
            PointsAccount account = new GsonBuilder().create().fromJson(transaction, PointsAccount.class);
            if (account != null && account.getCards() != null) {
                for (int y = 0; y < account.getCards().size(); y++) {
                    if (account.getCards().get(y).getMerchantId().equals(merchant.getCode())) {
                        alreadyMember = true;
                    }
                    canRegister = true;
                }
            }
        }

        /* Merchant Details */
        loadGalleryImages();
        ((TextView) view.findViewById(R.id.store_info_gallery_cnt)).setText(String.valueOf(galleryUrls.length));

        view.findViewById(R.id.store_info_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryUrls.length == 0) {
                    Toast.makeText(getActivity(), "There is no gallery image", Toast.LENGTH_SHORT).show();
                    return;
                }
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack("Store Info")
                        .add(R.id.container, GalleryGridFragment.newInstance(merchant.getStartDate().trim(), galleryUrls, galleryTitles, galleryFlags), "Image Gallery")
                        .commit();
            }
        });

        // Loads the first gallery image into the header; both callbacks hide the spinner, and a
        // failure or an empty gallery shows the default merchant image.
        if (galleryUrls.length > 0) {
            Picasso.with(getActivity())
                    .load(galleryUrls[0])
                    .into(noImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            imageProgress.setVisibility(View.GONE);
                            noImage.setImageResource(R.drawable.merchant_default);
                        }
                    });
        } else {
            imageProgress.setVisibility(View.GONE);
            noImage.setImageResource(R.drawable.merchant_default);
        }

        detailInfo = buildMerchantInfo(merchant);

        // Deal with multiple telephones
        if (!detailInfo.getPhone().trim().equals("")) phoneNumbers.add(detailInfo.getPhone().trim());
        String phoneText = detailInfo.getPhone().trim();
        // The second and third numbers join phoneNumbers only when non-blank, so the picker never
        // lists empty entries.
        if (!detailInfo.getPhone2().trim().equals("")) {
            phoneText += " / " + detailInfo.getPhone2().trim();
            phoneNumbers.add(detailInfo.getPhone2().trim());
        }
        if (!detailInfo.getPhone3().trim().equals("")) {
            phoneText += " / " + detailInfo.getPhone3().trim();
            phoneNumbers.add(detailInfo.getPhone3().trim());
        }

        WebView viewDesc = (WebView) view.findViewById(R.id.merchant_details_info_description);
        viewDesc.getSettings().setDefaultTextEncodingName("utf-8");
        // Given as text with its encoding, not as a data URL, so a '#' (as in the colour) ends no part of it.
        viewDesc.loadDataWithBaseURL(null, String.format("<html><body bgcolor=\"#FFFFFF\" style=\"text-align:justify\"> %s <br/><br/><br/></body></Html>", merchant.getUnit()), "text/html", "UTF-8", null);
        viewDesc.setVisibility(View.VISIBLE);

        LinearLayout cardind = (LinearLayout) view.findViewById(R.id.merchant_info_card_ind);
        // The card button appears only for the category codes AC and ME.
        if (merchant.getCategory().equals("AC") || merchant.getCategory().equals("ME")) {
            cardind.setVisibility(View.VISIBLE);
            cardind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged-out users are sent to the drawer item -1. Members get a notice.
                    // Everyone else opens registration over this store info.
                    if (!loginDao.hasUser()) {
                        Toast.makeText(getActivity(), "Please login or register.", Toast.LENGTH_SHORT).show();
                        Fragment_NavigationDrawer.selectItem(-1);
                    } else if (loginDao.hasUser() && alreadyMember) {
                        Toast.makeText(getActivity(), "You are already a member for this merchant.", Toast.LENGTH_SHORT).show();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right)
                                .hide(StoreInfoFragment.this)
                                .addToBackStack("Store Info")
                                .add(R.id.container, MerchantCardRegisterFragment.newInstance("Add Card", merchant, canRegister, true), "Member Register")
                                .commit();
                    }
                }
            });
        } else {
            cardind.setVisibility(View.GONE);
        }


        view.findViewById(R.id.merchant_details_loc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price of zero or less is read as no position; otherwise price is the latitude
                // and original price the longitude of a single marker carrying the joined address
                // from detailInfo.
                if (merchant.getPrice() <= 0.0) {
                    toast.setText("No location specified.");
                    toast.show();
                } else {
                    List<LocationInfo> markers = new ArrayList<>();
                    LocationInfo marker = new LocationInfo();
                    marker.setName(merchant.getName());
                    marker.setArea(merchant.getStartDate());
                    marker.setLatitude(merchant.getPrice());
                    marker.setLongitude(merchant.getOriginalPrice());
                    marker.setAddress(detailInfo.getFax());
                    markers.add(marker);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack("Store Info")
                            .add(R.id.container, MapFragment.newInstance(merchant.getStartDate(), markers, false), "Google Map")
                            .commit();
                }
            }
        });

        view.findViewById(R.id.merchant_details_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No numbers shows a toast; any number, even a single one, opens the picker.
                if (phoneNumbers.size() == 0) {
                    toast.setText("No phone number specified.");
                    toast.show();
                } else {
                    showPhoneDialog();
                }
            }
        });

        // Starts the favourite label in the selected state when the merchant is already featured.
        if (merchant.isFeatured()) {
            favTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav_select , 0, 0);
        }

        favTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked again on each tap. The current featured flag goes to the task,
                // which posts the opposite state and updates both this label and the list row
                // icon.
                LoginDao dao = new LoginDao(Activity_Base.getDatabase(getActivity()));
                if (!dao.hasUser()) {
                    Toast.makeText(getActivity(), "Please login", Toast.LENGTH_SHORT).show();
                    return;
                }

                ImageView listIcon = (ImageView) itemView.findViewById(R.id.list_merchant_favourite);
                new FavouriteTask(getActivity(), merchant.getName(), merchant.isFeatured(), favTextView, listIcon).execute();
            }
        });

        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This fragment is hidden so the promotion detail sits on top of it while it
                // stays in the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .hide(StoreInfoFragment.this)
                        .addToBackStack("Store Info")
                        .add(R.id.container, PromotionDetailsFragment.newInstance("Detail", feedId, (InboxMessage) parent.getItemAtPosition(position)), "Instant Redemption")
                        .commit();
            }
        });


        /* More Social Action */

        buildActionList();
        view.findViewById(R.id.merchant_details_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreSheet();
            }
        });

        // Starts the deals fetch with the activity context; its result fills dealsList when it
        // returns.
        new RssFeedTask(getActivity(), 0).execute();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before handling any menu action.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getView();
        assert v != null;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        ImageView view;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        if (id == R.id.menu_action_fav) {
            LoginDao dao = new LoginDao(Activity_Base.getDatabase(getActivity()));
            if (!dao.hasUser()) {
                Toast.makeText(getActivity(), "Please login", Toast.LENGTH_SHORT).show();
                return true;
            }

            view = (ImageView) itemView.findViewById(R.id.list_merchant_favourite);
        }
        if (id == R.id.menu_action_share) {
            // The share text is the fixed base address followed by the merchant name; shareUrl
            // opens the chooser with it.
            String shareText = "http://ctx.merchantguide.example/o/" + merchant.getName();
            shareUrl(shareText);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* -- Asyncs -- */
    private class RssFeedTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Status codes returned by doInBackground and mapped to toasts in onPostExecute.
         */
        private final int STATUS_INVALID_REQUEST = 0;
        private final int STATUS_NO_CONNECTION = 1;
        private final int STATUS_INVALID_RESPONSE = 2;
        private final int STATUS_SUCCESS = 3;
        private final int STATUS_UNUSED = 4;

        ProgressDialog progressDialog;
        private int mode = -1;
        private int errorCount = 0;
        private String feedLink = "";
        private Boolean cancelled = false;

        PromoXmlHandler feedHandler;
        private Context context;

        public RssFeedTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress dialog shown on the UI thread before the fetch; onPostExecute dismisses it
            // whatever the status.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Retrieving Details...");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer status = null;
            try {
                // Build up HTTP parameters
                List<NameValuePair> postParams = new ArrayList<>();
                // Identifies the seller by merchant name and the feed by feedId.
                postParams.add(new BasicNameValuePair("seller_id", merchant.getName()));
                postParams.add(new BasicNameValuePair("feed_id", feedId));

                String data = HttpUtils.fetchString("http://ctx.merchantguide.example/genrss_ts.php", postParams, 0);
                // An empty response body is treated as no connection.
                if (data.length() == 0) {
                    status = STATUS_NO_CONNECTION;
                } else {
                    // SAX streams the XML into PromoXmlHandler, whose items list is read after
                    // parse returns.
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();

                    feedHandler = new PromoXmlHandler();
                    reader.setContentHandler(feedHandler);
                    // Ignore external entities in the feed
                    reader.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // Any external entity resolves to an empty source, so the parser reads
                            // no outside content.
                            return new InputSource(new StringReader(""));
                        }
                    });
                    reader.parse(HttpUtils.createInputSource(data));

                    List<InboxMessage> items = feedHandler.getItems();
                    // Each deal gets feedId as its type and its expiry date rewritten as
                    // yyyyMMddHHmmss in the device time zone, a 14-digit key that sorts as text in
                    // time order. One unparsable date throws and turns the whole fetch into
                    // STATUS_INVALID_RESPONSE.
                    for (InboxMessage item: items) {
                        item.setType(feedId);

                        // Set the date criteria
                        Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.getExpiryDate());
                        String strCriteria = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date);
                        item.setGroup(strCriteria);
                    }

                    feedHandler.getGpsItems();

                    status = STATUS_SUCCESS;
                }
            } catch (UnknownHostException e) {
                // An unresolvable host counts as no connection; any other failure, parse or date
                // errors included, is an invalid response.
                status = STATUS_NO_CONNECTION;
            } catch (Exception e) {
                status = STATUS_INVALID_RESPONSE;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // Dismissed first so every status ends the dialog; the Integer status is unboxed for
            // each comparison.
            progressDialog.dismiss();
            if (status == STATUS_NO_CONNECTION) {
                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_no_conn), Toast.LENGTH_SHORT);
                toast.show();
            } else if (status == STATUS_INVALID_RESPONSE) {
                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_invalid_response), Toast.LENGTH_SHORT);
                toast.show();
            } else if (status == STATUS_INVALID_REQUEST) {
                Toast toast = Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT);
                toast.show();
            } else if (status == STATUS_SUCCESS) {
                // Deals show only when the feed had items; otherwise the deals label is hidden.
                if (feedHandler.getItems().size() > 0) {
                    dealsAdapter = new DealsAdapter2(context, feedHandler.getItems());
                    dealsList.setAdapter(dealsAdapter);
                    dealsList.setExpanded(true);
                    dealsLabel.setVisibility(View.VISIBLE);
                } else {
                    dealsLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Posts a favourite toggle for itemId and, on success, flips the shared merchant's featured
     * flag and stores it locally. isFavourite is the state before the tap and picks both the
     * posted count and the icon shown afterwards.
     */
    private class FavouriteTask extends AsyncTask<Void, Void, Integer> {

        private final int STATUS_NOT_LOGGED_IN = 0;
        private final int STATUS_NO_CONNECTION = 1;
        private final int STATUS_INVALID_RESPONSE = 2;
        private final int STATUS_UPDATE_FAILED = 3;
        private final int STATUS_SUCCESS = 4;

        private final String FAVOURITE_ACTION = "outlet_fav";

        private Context context;
        private ProgressDialog progressDialog;
        private String itemId;

        private boolean isFavourite;
        private TextView favLabel;
        private ImageView favIcon;

        public FavouriteTask(Context context, String itemId, boolean isFavourite, TextView label, ImageView icon) {
            this.context = context;
            this.itemId = itemId;
            this.isFavourite = isFavourite;
            this.favLabel = label;
            this.favIcon = icon;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer status = null;
            try {
                // Login is checked again off the UI thread; without a user nothing is sent.
                LoginDao user = new LoginDao(Activity_Base.getDatabase(context));
                if (!user.hasUser()) {
                    status = STATUS_NOT_LOGGED_IN;
                    return status;
                }

                JSONObject action = new JSONObject();
                action.put("user_id", user.getUser().getUserId());
                action.put("action_cd", FAVOURITE_ACTION);
                action.put("item_id", itemId);
                // cnt 0 removes the favourite and 1 adds it, so a merchant already featured posts
                // 0.
                action.put("cnt", isFavourite ? 0 : 1);

                JSONArray actionArr = new JSONArray();
                actionArr.put(action);

                // refno is the send time as yyyyMMddHHmmss; the request wraps the single action in
                // the data array.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                JSONObject obj = new JSONObject();
                obj.put("refno", sdf.format(new Date()));
                obj.put("data", actionArr);

                String data = HttpUtils.postJsonForString("http://ctx.merchantguide.example/users_action.php", obj);
                if (data.length() == 0) {
                    status = STATUS_NO_CONNECTION;
                } else {
                    JSONObject response = new JSONObject(data);
                    if (response.has("response")) {
                        String resp = response.getString("response");
                        // Only a response field equal to OK, ignoring case, counts as success; a
                        // missing field or any other value is an invalid response.
                        if (resp.equalsIgnoreCase("OK")) {
                            // The shared merchant is flipped only when it is the item sent;
                            // BranchDao then updates the stored flag, or saves the whole merchant
                            // when no row exists yet.
                            if (merchant.getName().equalsIgnoreCase(itemId)) {
                                merchant.setFeatured(!merchant.isFeatured());
                                BranchDao dao = new BranchDao(Activity_Base.getDatabase(context));
                                if (dao.existsBranch(itemId)) {
                                    dao.setFavourite(itemId, merchant.isFeatured());
                                } else {
                                    dao.saveBranch(merchant);
                                }
                            }
                            status = STATUS_SUCCESS;
                        } else
                            status = STATUS_INVALID_RESPONSE;
                    } else {
                        status = STATUS_INVALID_RESPONSE;
                    }
                }
            } catch (Exception e) {
                // Any exception, JSON or network, is reported as a failed update.
                status = STATUS_UPDATE_FAILED;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // Every path in doInBackground assigns status, so unboxing it for the switch cannot
            // throw.
            switch (status) {
                case STATUS_NOT_LOGGED_IN:
                    Toast.makeText(context, "Please login", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_NO_CONNECTION:
                    Toast.makeText(context, "Please check your connection again", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_INVALID_RESPONSE:
                    Toast.makeText(context, "Invalid response from host", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_UPDATE_FAILED:
                    Toast.makeText(context, "Failed to update to server", Toast.LENGTH_SHORT).show();
                    break;

                case STATUS_SUCCESS:
                    int drawableId;
                    // Uses the pre-tap state: a favourite that was on now shows the deselect icon,
                    // and the reverse, on both the page label and the list row.
                    if (isFavourite) {
                        drawableId = R.drawable.ic_fav_deselect;
                    } else {
                        drawableId = R.drawable.ic_fav_select;
                    }
                    favLabel.setCompoundDrawablesWithIntrinsicBounds(0, drawableId , 0, 0);
                    favIcon.setImageResource(drawableId);
                    favIcon.invalidate();
                    break;
            }
            // Dismissed after the switch, so every status closes the dialog.
            progressDialog.dismiss();
        }
    }
}
