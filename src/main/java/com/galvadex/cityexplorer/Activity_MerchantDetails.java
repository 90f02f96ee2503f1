/*
 * Shows one merchant's details screen: the title, gallery count and first image, an HTML
 * description, phone dialing and a list of deals. The merchant arrives in one of two ways. The
 * "using_data" extra holds it as JSON and goes straight to showMerchant, while "using_id" holds an
 * id that MerchantLocatorTask resolves over HTTP before calling showMerchant with the first branch
 * returned. showMerchant fills the shared fields (contact, phoneNumbers and the gallery arrays)
 * and then starts FeedTask, which posts the merchant and feed id, parses the XML reply and fills
 * the deals list. The call button reads phoneNumbers, so it only has numbers once showMerchant has
 * run.
 */
package com.galvadex.cityexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.ListViews.ExpandableHeightListView;

import com.galvadex.cex.adapter.DealsAdapter2;
import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.model.OutletDetails;
import com.galvadex.cex.model.PointsAccount;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.model.SelectableOption;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.parser.BranchXmlHandler;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Activity_MerchantDetails extends AppCompatActivity {
    /**
     * Set from the intent extra or from the locator result, and null until one of those paths
     * completes; the click handlers and both tasks read it directly.
     */
    private Product merchant;

    private ImageView merchantImage;
    private ProgressBar imageProgress;
    private TextView galleryCountText;

    private WebView descriptionView;

    private ExpandableHeightListView dealsList;
    /**
     * Sent as feed_id to the deals feed and copied onto every parsed message as its type.
     */
    private String feedId = "rw_PVC";

    /**
     * Set by showMerchant: hasTransaction becomes true when a stored card's merchant id equals the
     * merchant's code, and hasTransactionData is set true for every card examined.
     */
    boolean hasTransactionData = true;
    boolean hasTransaction = false;

    /**
     * Replaced in showMerchant by the parsed OutletDetails whenever that parse returns non-null;
     * otherwise this default instance is what the phone code reads.
     */
    OutletDetails contact = new OutletDetails();

    Context context;

    /**
     * Parallel arrays built by loadGallery, with index i describing the same image in all three.
     */
    String[] galleryUrls;
    String[] galleryIds;
    boolean[] galleryFlags;
    Toast toast;
    private String merchantId = "";

    /**
     * Reads JSON shaped like {"path": ..., "images": [...]} and prefixes each image entry with the
     * path. For example, path "p/" with images ["a","b"] yields two unselected options with URLs
     * "p/a" and "p/b", each tagged with storeId. The images value is fetched as a string and
     * reparsed, so it may be a JSON array or a string holding one. Without a path key the list is
     * empty; on a JSON error (printed) it keeps whatever was added before the failure.
     */
    private List<SelectableOption> parseGalleryImages(String storeId, String storeGallery) {
        List<SelectableOption> images = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(storeGallery);
            String url = "";
            if (json.has("path")) {
                url        = json.getString("path");
                String gallery = json.getString("images");
                JSONArray array = new JSONArray(gallery);
                for (int i = 0; i < array.length(); i++) {
                    SelectableOption image = new SelectableOption();
                    image.setId(storeId);
                    image.setUrl(url + array.getString(i));
                    image.setSelected(false);
                    images.add(image);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return images;
    }

    private void showMerchant() {
        // The merchant's color value holds the contact JSON; up to three non-blank trimmed phones
        // are then appended to phoneNumbers in order.
        OutletDetails details = new GsonBuilder().create().fromJson(merchant.getColor(), OutletDetails.class);
        if (details != null) contact = details;
        if (!contact.getPhone().trim().equals("")) phoneNumbers.add(contact.getPhone().trim());
        String phoneText = contact.getPhone().trim();
        if (!contact.getPhone2().trim().equals("")) {
            phoneText = phoneText + " / " + contact.getPhone2().trim();

            phoneNumbers.add(contact.getPhone2().trim());
        }
        if (!contact.getPhone3().trim().equals("")) {
            phoneText = phoneText + " / " + contact.getPhone3().trim();

            phoneNumbers.add(contact.getPhone3().trim());
        }
        // The saved points account is read only when the local database has a logged-in user.
        LoginDao userDao = new LoginDao(Activity_Base.getDatabase(context));
        if (userDao.hasUser()) {
            String transactionData = AppUtils.readEncodedFile(context, "transaction");
            PointsAccount account = new GsonBuilder().create().fromJson(transactionData, PointsAccount.class);

            if (account != null) {
                if (account.getCards() != null) {
                    for (int i = 0; i < account.getCards().size(); i++) {
                        if (account.getCards().get(i).getMerchantId().equals(merchant.getCode())) {
                            hasTransaction = true;
                        }

                        hasTransactionData = true;
                    }
                }
            }
        }


        // The merchant's start-date field supplies the title, replacing the placeholder set in
        // onCreate.
        getSupportActionBar().setTitle(merchant.getStartDate());

        // loadGallery must run before the lines below, which all read galleryUrls.length.
        loadGallery();
        galleryCountText.setText(String.valueOf(galleryUrls.length));

        // The tap shows a toast only when the gallery is empty.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (galleryUrls.length == 0) {
                    Toast.makeText(context, "There is no gallery image", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The first gallery URL is the header image; the spinner hides on either outcome, and a
        // failed load or an empty gallery falls back to the default drawable.
        if (galleryUrls.length > 0) {
            Picasso.with(context).load(galleryUrls[0]).into(merchantImage, new Callback() {
                @Override
                public void onSuccess() {
                    imageProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    imageProgress.setVisibility(View.GONE);
                    merchantImage.setImageResource(R.drawable.merchant_default);
                }
            });
        } else {
            imageProgress.setVisibility(View.GONE);
            merchantImage.setImageResource(R.drawable.merchant_default);
        }

        descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
        // The merchant's unit field is inserted as raw HTML into a white, justified body, with
        // UTF-8 given both in the settings and in the load call.
        descriptionView.loadDataWithBaseURL(null, String.format("<html><body bgcolor=\"#FFFFFF\" style=\"text-align:justify\"> %s <br/><br/><br/></body></Html>", merchant.getUnit()), "text/html", "UTF-8", null);
        descriptionView.setVisibility(View.VISIBLE);


        // Deals load only after the merchant is known, because FeedTask posts merchant.getName().
        FeedTask task = new FeedTask(context, 0);
        task.execute();
    }

    /**
     * Fetches the merchant's deals on a worker thread and fills dealsList on the UI thread.
     * doInBackground returns one of the status constants below, and handleFeedResult maps that
     * status to a toast or to the adapter.
     */
    private class FeedTask extends AsyncTask<Void, Integer, Integer> {
        private int mode = -1;
        private Context context;
        private int retries = 0;

        ProgressDialog progressDialog;
        PromoXmlHandler feedHandler;

        private String feedTag = "";
        private Boolean unusedFlag = false;

        private final int statusInvalidRequest = 0;
        private final int statusNoConnection = 1;
        private final int statusInvalidResponse = 2;
        private final int statusSuccess = 3;
        private final int statusUnused = 4;

        public FeedTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Retrieving Details...");
            progressDialog.show();
        }

        protected Integer doInBackground(Void... params) {
            return fetchFeed(params);
        }


        /**
         * Posts seller_id and feed_id, treats an empty reply as no connection, and SAX-parses the
         * XML into feedHandler. An unknown host maps to no connection; any other exception,
         * including a date parse failure, maps to invalid response.
         */
        protected Integer fetchFeed(Void... params) {
            try {
                List<NameValuePair> postData = new ArrayList<>();
                postData.add(new BasicNameValuePair("seller_id", merchant.getName()));
                postData.add(new BasicNameValuePair("feed_id", feedId));

                String feedUrl = "http://api.deals.example/genrss_ts.php";
                String feedData = HttpUtils.fetchString(feedUrl, postData, 0);
                if (feedData.length() == 0) return statusNoConnection;

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                feedHandler = new PromoXmlHandler();
                xr.setContentHandler(feedHandler);

                InputSource inputSource = HttpUtils.createInputSource(feedData);
                xr.parse(inputSource);

                for (InboxMessage message : feedHandler.getItems()) {
                    message.setType(feedId);

                    // Each expiry string in the RFC 822-style pattern is rewritten as a 14-digit
                    // yyyyMMddHHmmss value in the device's default time zone and stored as the
                    // group, so groups compare in time order as plain strings. One unparseable
                    // date fails the whole feed.
                    Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(message.getExpiryDate());
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    message.setGroup(format.format(date));
                }

                feedHandler.getGpsItems();

                return statusSuccess;
            } catch (UnknownHostException ex) {
                return statusNoConnection;
            } catch (Exception ex) {
                ex.printStackTrace();
                return statusInvalidResponse;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            handleFeedResult(result);
        }

        protected void handleFeedResult(final Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the switch so every status clears it; only success
            // binds the parsed items to the list.
            progressDialog.dismiss();
            switch (result) {
                case statusNoConnection:
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_no_conn), Toast.LENGTH_SHORT).show();
                    break;
                case statusInvalidResponse:
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_msg_invalid_response), Toast.LENGTH_SHORT).show();
                    break;
                case statusInvalidRequest:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case statusSuccess:
                    DealsAdapter2 adapter = new DealsAdapter2(context, feedHandler.getItems());
                    dealsList.setAdapter(adapter);
                    dealsList.setExpanded(true);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ImageView galleryButton;

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; when no
     * activity can handle it, a toast is shown instead of starting it.
     */
    private void dialNumber(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));

        if (callIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(callIntent);
        } else {
            Toast.makeText(context, "Your device does not support this feature", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gallery JSON comes from the merchant's short-description field, with images tagged by
     * merchant.getName(). A blank field leaves all three arrays empty but never null, so callers
     * can read .length.
     */
    private void loadGallery() {
        List<SelectableOption> images = new ArrayList<>();
        if (merchant.getShortDescription().trim().length() > 0) {
            images = parseGalleryImages(merchant.getName(), merchant.getShortDescription());
        }

        galleryUrls = new String[images.size()];
        galleryIds = new String[images.size()];
        galleryFlags = new boolean[images.size()];
        for (int i = 0; i < images.size(); i++) {
            galleryUrls[i] = images.get(i).getUrl();
            galleryIds[i] = images.get(i).getId();
            galleryFlags[i] = images.get(i).isSelected();
        }
    }

    /**
     * Filled by showMerchant and read by the call button and showPhoneChooser.
     */
    List<String> phoneNumbers = new ArrayList<>();

    /**
     * Lists the numbers as single-choice items with none preselected (-1); picking one dials it
     * and closes the dialog.
     */
    private void showPhoneChooser() {
        final String[] numbers = phoneNumbers.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Phone Number");

        builder.setSingleChoiceItems(numbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialNumber(numbers[item]);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Views are bound before the intent is read because the using_data path calls showMerchant
     * synchronously, and that method writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_details);

        context = this;

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Store Info");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        merchantImage = (ImageView) findViewById(R.id.fragment_store_info_no_img);
        imageProgress = (ProgressBar) findViewById(R.id.fragment_store_info_no_img_pb);

        galleryCountText = (TextView) findViewById(R.id.store_info_gallery_cnt);
        galleryButton = (ImageView) findViewById(R.id.store_info_gallery);

        descriptionView = (WebView) findViewById(R.id.merchant_detail_wv);

        dealsList = (ExpandableHeightListView) findViewById(R.id.merchant_detail_deals);

        // One toast is created up front and its text is reset by the buttons on each tap.
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);


        // With neither extra, merchant stays null and nothing is loaded.
        if (getIntent() != null) {
            if (getIntent().hasExtra("using_data")) {
                merchant = new Gson().fromJson(getIntent().getStringExtra("using_data"), Product.class);
                showMerchant();
            } else if (getIntent().hasExtra("using_id")) {
                merchantId = getIntent().getStringExtra("using_id");
                MerchantLocatorTask task = new MerchantLocatorTask(context, 0);
                task.execute();
            }
        }

        findViewById(R.id.merchant_detail_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneNumbers.size() == 0) {
                    toast.setText("No phone number specified.");
                    toast.show();
                } else {
                    showPhoneChooser();
                }
            }
        });
        findViewById(R.id.merchant_detail_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Coordinates come from the price field (latitude) and the original-price field
                // (longitude); a price of 0.0 or less counts as no location.
                if (merchant.getPrice() > 0.0) {
                    List<LocationInfo> merchantOutletInfoList = new ArrayList<>();
                    LocationInfo outletInfo = new LocationInfo();
                    outletInfo.setId(merchant.getName());
                    outletInfo.setTitle(merchant.getStartDate());
                    outletInfo.setLatitude(merchant.getPrice());
                    outletInfo.setLongitude(merchant.getOriginalPrice());
                    merchantOutletInfoList.add(outletInfo);
                } else {
                    toast.setText("No location specified.");
                    toast.show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Resolves a merchant from the using_id extra. It posts the id and parses the branch XML; on
     * success with at least one result it takes the first branch as merchant and calls
     * showMerchant. That call starts FeedTask, so two progress dialogs appear one after the other.
     */
    private class MerchantLocatorTask extends AsyncTask<Void, Integer, Integer> {
        private int retries = -1;
        private Context context;

        ProgressDialog progressDialog;
        BranchXmlHandler locatorHandler;

        private final int statusInvalidRequest = 0;
        private final int statusNoConnection = 1;
        private final int statusInvalidResponse = 2;
        private final int statusSuccess = 3;
        private final int statusUnused = 4;

        public MerchantLocatorTask(Context context, int retries) {
            this.context = context;
            this.retries = retries;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Retrieving Details...");
            progressDialog.show();
        }

        protected Integer doInBackground(Void... params) {
            return fetchLocator(params);
        }

        /**
         * An empty reply or any IOException counts as no connection; other failures are logged and
         * reported as an invalid response.
         */
        protected Integer fetchLocator(Void... params) {
            try {
                List<NameValuePair> postData = new ArrayList<>();
                postData.add(new BasicNameValuePair("id", merchantId));
                String feedUrl = "http://api.deals.example/genlocator.php";
                String feedData = HttpUtils.fetchString(feedUrl, postData, 0);
                if (feedData.length() == 0) return statusNoConnection;
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                locatorHandler = new BranchXmlHandler();
                xr.setContentHandler(locatorHandler);
                InputSource inputSource = HttpUtils.createInputSource(feedData);
                xr.parse(inputSource);

                return statusSuccess;
            } catch (IOException ex) {
                return statusNoConnection;
            } catch (Exception ex) {
                Log.i("error response", ex.getMessage());
                ex.printStackTrace();
                return statusInvalidResponse;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            handleLocatorResult(result);
        }

        protected void handleLocatorResult(final Integer result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            switch (result) {
                case statusNoConnection:
                    Toast.makeText(context, getResources().getString(R.string.dlg_msg_no_conn), Toast.LENGTH_SHORT).show();
                    break;
                case statusInvalidResponse:
                    Toast.makeText(context, getResources().getString(R.string.dlg_msg_invalid_response), Toast.LENGTH_SHORT).show();
                    break;
                case statusInvalidRequest:
                    Toast.makeText(context, "Invalid request", Toast.LENGTH_SHORT).show();
                    break;
                case statusSuccess:
                    // A successful parse with zero results shows no message and leaves the screen
                    // with its placeholder title.
                    if (locatorHandler.getTotalResultCount() > 0) {
                        merchant = locatorHandler.getBranches().get(0);
                        showMerchant();
                    }
                    break;
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
