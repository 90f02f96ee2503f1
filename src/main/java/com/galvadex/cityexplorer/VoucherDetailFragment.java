/*
 * Shows one voucher: its HTML content in a WebView, its image, and a status line that reads
 * redeemed, expired or valid. For a valid voucher the user can redeem it by showing a QR code to
 * be scanned or by typing a staff confirmation code. newInstance stores the voucher in a static
 * field that the view code, listeners and nested tasks all read, so the fragment must be created
 * through it. Redeeming runs VoucherActionTask, which on success hands its open loading dialog to
 * BalanceCheckTask; that task refreshes the balance and voucher list and then leaves this screen.
 * Each time the view is created, a view record is written to the local log.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import galvadex.custom.roundprogressbar.ProgressPieView;

import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.ItemInfo;
import com.galvadex.cex.model.LocationInfo;
import com.galvadex.cex.model.Voucher;
import com.galvadex.cex.parser.PromoXmlHandler;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.AppInfo;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.galvadex.cex.utils.RequestHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

@SuppressLint("SetJavaScriptEnabled")
public class VoucherDetailFragment extends Fragment {

    /**
     * Holds the fragment most recently built by newInstance; getInstance returns it, or null
     * before the first call.
     */
    private static VoucherDetailFragment instance;
    private ImageView voucherImage, featuredImage, redeemedIndicator;
    /**
     * Static, so every instance shows the voucher passed to the most recent newInstance call.
     * Listeners and tasks read it when they run, not when they are created.
     */
    private static Voucher voucher;
    private TextView redeemedText, referenceText, expiryLabel;
    private Button redeemButton, expiredButton;
    private WebView webView;
    ListView relatedList;
    ProgressPieView progressView;
    List<LocationInfo> locations;
    /**
     * Assigned in onCreateView. The redeem and balance requests read the user id and card number
     * from it, so they can only run after the view exists.
     */
    LoginDao session;
    public final String tag=this.getClass().toString();

    /**
     * Encodes content into a 400 by 400 pixel QR bitmap. Any encoding exception leaves the result
     * null, so the dialog's ImageView is given null and shows no image.
     */
    private static Bitmap createQrBitmap( Activity context, String content )
    {
        int QRcodeWidth = 400 ;
        Bitmap bitmap = null;
        try {
            com.journeyapps.barcodescanner.BarcodeEncoder barcodeEncoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
            bitmap = barcodeEncoder.encodeBitmap(content, com.google.zxing.BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth);

        } catch(Exception e) {
            // no QR image is shown when encoding fails
        }

        return bitmap;

    }

    public static Fragment getInstance(){

        return instance;
    }

    /**
     * Replaces both the static instance and the static voucher. Only the title goes into the
     * arguments, and onCreateOptionsMenu later shows it in the action bar.
     */
    public static Fragment newInstance(Voucher voucher){
        instance=new VoucherDetailFragment();
        VoucherDetailFragment.voucher=voucher;
        Bundle args=new Bundle();
        args.putString("title", voucher.getTitle());
        instance.setArguments(args);
        return instance;

    }
    /**
     * Used for vouchers that have no QR code. The typed code is not checked here, so an empty
     * field still posts an empty cc value.
     */
    private void showConfirmationDialog(){
        final EditText confirmEdit=new EditText(getActivity());
        confirmEdit.setHint("Confirmation Code");
        new AlertDialog.Builder(getActivity())
                .setView(confirmEdit)
                .setTitle("Confirmation Dialog")
                .setMessage("Redemption must be verified by staff. Please key in the Confirmation Code to use this voucher.")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request body for VoucherActionTask: a use_voucher action naming the
                        // user, the voucher's reference number and the typed code as cc. A
                        // JSONException is only printed, so the task can still run with a partial
                        // body.
                        JSONObject data=new JSONObject();
                        try {
                            data.put("tag", "use_voucher");
                            data.put("user_id", session.getUser().getUserId());
                            data.put("refno", voucher.getRefNo());
                            data.put("cc", confirmEdit.getText().toString());
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        new VoucherActionTask(getActivity(), data).execute();

                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Used for vouchers that have a QR code. The dialog cannot be cancelled, so the close button
     * is the only way out. Closing always starts a balance refresh with a null dialog, which makes
     * BalanceCheckTask open its own loading dialog.
     */
    private void showQrDialog(){
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View qrLayout=inflater.inflate(R.layout.custom_qrcode_dialog, null);
        final Button close=(Button)qrLayout.findViewById(R.id.qrcode_dialog_close);
        ImageView image=(ImageView)qrLayout.findViewById(R.id.qrcode_dialog_img);
        image.setImageBitmap(createQrBitmap(getActivity(), voucher.getQrCode()));
        final AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setView(qrLayout)
                .setTitle("Scan ME")
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .show();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new BalanceCheckTask(getActivity(), null).execute();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WindowManager.LayoutParams attributes=dialog.getWindow().getAttributes();
                attributes.screenBrightness=1.0F;
                dialog.getWindow().setAttributes(attributes);
            }
        });
    }

    /**
     * Fills the bound views from the static voucher. It is called either straight from
     * onCreateView or after VoucherFeedLoadTask succeeds, so the views must already be bound.
     */
    private void populateView(){
        String data = "<html><body bgcolor='#FFFFFF' style='font-size:1.1em;color:#6D6E70;text-align:left !important;'>" + voucher.getContent() + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");

        String image=voucher.getImage().trim();

        // Exactly one state is chosen. USED shows the redemption time, greys the image and shows
        // the redeemed marker. Otherwise, an end date that AppUtils.isBeforeToday reports as past
        // darkens the image and shows the expired label and button. Otherwise the redeem button
        // appears. Only the valid branch makes redeemButton visible.
        if(voucher.getStatusCode().equals("USED")) {
            redeemedText.setText("Redeemed on : " + voucher.getUpdateTs());
            AppUtils.applyGrayscale(voucherImage);
            redeemedIndicator.setVisibility(ImageView.VISIBLE);
        }else{
            if(AppUtils.isBeforeToday("yyyy-MM-dd", voucher.getEndDate(), "<")){
                expiryLabel.setVisibility(TextView.VISIBLE);
                voucherImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.semiblack_70), PorterDuff.Mode.SRC_ATOP);
                redeemedText.setText("Expired on "+voucher.getEndDate());
                expiredButton.setVisibility(TextView.VISIBLE);
            }else {
                redeemedText.setText("Valid until : "+voucher.getEndDate());
                redeemButton.setVisibility(TextView.VISIBLE);
            }
        }
        referenceText.setText("Reference No.: "+voucher.getRefNo());

        // A non-blank image URL is loaded with Picasso. The progress pie is hidden in both
        // callbacks, and on error the launcher icon replaces the image.
        if(image.length()>0){

            String[] spliter=image.split("/");
            if(spliter.length>0){
                ImageUtils.getFileName(spliter[spliter.length-1]);
            }

            com.squareup.picasso.Picasso.with(getActivity()).load(image).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(voucherImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    progressView.setVisibility(ProgressPieView.GONE);
                }

                @Override
                public void onError() {
                    progressView.setVisibility(ProgressPieView.GONE);
                    voucherImage.setImageResource(R.drawable.ic_launcher);
                }
            });
            // Opens the gallery for this single image: position 0, with one-element arrays for the
            // URL, the reference number as id and the 360 flag.
            voucherImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(getActivity(), Activity_Gallery.class);
                    i.putExtra("mode", 2);
                    i.putExtra("position", 0);
                    i.putExtra("title",voucher.getTitle().trim());
                    i.putExtra("image_url",new String[]{voucher.getImage().trim()});
                    i.putExtra("image_id",new String[]{voucher.getRefNo()});
                    i.putExtra("image_360", new boolean[]{false});
                    startActivity(i);
                }
            });
        }else{
            // With no image URL the launcher icon is set at once and the pie hidden here, because
            // no load callback will run to hide it.
            voucherImage.setImageResource(ImageUtils.getLauncherIconResId());
            progressView.setVisibility(ProgressPieView.GONE);
        }
        // Both the memory and disk caches of the shared image loader are cleared every time the
        // view is populated.
        Activity_Base.getImageLoader(getActivity()).clearMemoryCache();
        Activity_Base.getImageLoader(getActivity()).clearDiskCache();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns off the drawer indicator; the home item is then handled in onOptionsItemSelected
        // as a back press.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments, then sets the action bar title from the title
        // argument stored by newInstance.
        menu.clear();
        ActionBar actionBar=((AppCompatActivity)this.getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_login_profile_voucher_details, container, false);

        webView = (WebView) view.findViewById(R.id.fragment_promo_details_webview);
        // Content is loaded without cache and with JavaScript enabled. VoucherWebViewClient
        // decides where tapped links go.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new VoucherWebViewClient());
        redeemedText=(TextView)view.findViewById(R.id.fragment_voucher_detail_txtredeemed);
        referenceText=(TextView)view.findViewById(R.id.fragment_voucher_detail_txtRefNo);
        expiryLabel=(TextView)view.findViewById(R.id.voucher_detail_lbl_exp);
        redeemButton=(Button)view.findViewById(R.id.fragment_voucher_detail_redeem);
        expiredButton=(Button)view.findViewById(R.id.fragment_voucher_detail_btnExp);
        relatedList=(ListView)view.findViewById(R.id.fragment_promo_details_listView);
        redeemedIndicator=(ImageView)view.findViewById(R.id.fragment_voucher_detail_ind);
        voucherImage=(ImageView)view.findViewById(R.id.fragment_promo_details_image);
        featuredImage=(ImageView)view.findViewById(R.id.fragment_promo_details_featured);
        progressView=(ProgressPieView)view.findViewById(R.id.promotion_detail_img_progress);
        // The pie keeps animating until the image load finishes or the no-image branch hides it.
        progressView.startAnimating();
        // The feed is loaded before populating only when both feed_id and item_id are present.
        // newInstance sets only title, so fragments made through it populate straight away.
        if(getArguments().containsKey("item_id") && getArguments().containsKey("feed_id")){

            new VoucherFeedLoadTask(getActivity(), getArguments().getString("feed_id"),getArguments().getString("item_id")).execute();
        }else{
            populateView();
        }


        // Both DAOs use the database from Activity_Base. The session is needed later by the redeem
        // and balance requests.
        session=new LoginDao(Activity_Base.getDatabase(inflater.getContext()));
        final LogDao logDao=new LogDao(Activity_Base.getDatabase(inflater.getContext()));


        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty QR code string selects typed confirmation; any other value shows the
                // code to be scanned.
                if(voucher.getQrCode().equals("")){
                    showConfirmationDialog();
                }else{
                    showQrDialog();
                }
            }
        });
        expiredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expired vouchers offer the dialer pre-filled with a fixed number. The intent
                // starts only if some app can handle ACTION_DIAL; otherwise a toast explains.
                Intent intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:1700123456"));
                if(intent.resolveActivity(getActivity().getPackageManager())!=null){
                    startActivity(intent);
                }else{
                    Toast.makeText(getActivity(),"Your device does not support this feature", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Logs this view with title rss_view, the reference number as link and description 1. Page
        // is the user id, or 0 when no user is logged in, and category is the current timestamp as
        // a string.
        ItemInfo info=new ItemInfo();
        info.setTitle("rss_view");
        info.setLink(voucher.getRefNo());
        info.setDescription("1");
        info.setPage(session.hasUser() ? session.getUser().getUserId() : 0);
        info.setCategory(new Timestamp(new Date().getTime()).toString());
        logDao.insert(info);

        return view;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Home goes back. The map item hides this fragment and adds MapFragment on the back stack,
        // so back returns here. When locations is empty it only shows a toast.
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.menu_action_map:
                if(locations.size()>0){
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .hide(VoucherDetailFragment.this)
                            .addToBackStack("Voucher Detail")
                            .add(R.id.container, MapFragment.newInstance(voucher.getTitle(), locations, false), "Google Map")
                            .commit();
                }else{
                    Toast.makeText(getActivity(), "There is no related map location", Toast.LENGTH_SHORT).show();
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes links tapped inside the voucher content. It always returns true, so the WebView loads
     * a link only through the explicit loadUrl branch.
     */
    private class VoucherWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                intent = new Intent(getActivity(), Activity_WebView.class);
                intent.putExtra("url", url);
            } else if (url.startsWith("safari://")) {
                url = "http://" + url.substring(9);
                Uri webpage = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, webpage);

                // When no app can handle the intent, a toast is shown and the link is consumed
                // without navigating.
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    Toast.makeText(getActivity(),"Your device does not support this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }else if(url.startsWith("tel")){
                intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                if(intent.resolveActivity(getActivity().getPackageManager())==null){
                    Toast.makeText(getActivity(),"Your device does not support this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }else {
                view.loadUrl(url);
                return true;
            }

            startActivity(intent);
            return true;
        }

    }
    /**
     * Refreshes the account balance after a redemption or after the QR dialog closes. A null
     * loadingDialog makes the task open its own; a dialog that is passed in is reused and
     * dismissed here.
     */
    private class BalanceCheckTask extends AsyncTask<Void, Void, Integer> {
        private final int RESULT_FAILED=0;
        private final int RESULT_UNKNOWN=1;
        private final int RESULT_INVALID=2;
        private final int RESULT_SUCCESS=3;
        private Context context;
        private LoadingDialog loadingDialog;
        private MessageDialogFragment errorDialog;
        String balanceJson="";
        public BalanceCheckTask(Context context, LoadingDialog loadingDialog){
            this.context=context;
            this.loadingDialog=loadingDialog;
        }
        /**
         * Posts the user id, card number and show_expired=1. Any exception, an empty JSON object
         * or a code other than the string 100 counts as failure. Only on success is the raw reply
         * written to the encoded file named transaction.
         */
        protected Integer fetchBalance(Void... params){
            try {
                List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(session.getUser().getUserId())));
                nameValuePairs.add(new BasicNameValuePair("card_number", String.valueOf(session.getUser().getCardNumber())));
                nameValuePairs.add(new BasicNameValuePair("show_expired", "1"));
                balanceJson=HttpUtils.fetchString("https://api.example/login_api/getbalance_cex.php", nameValuePairs, 0);
                Log.e("Retrieve Balance", "reply of " + balanceJson.length() + " characters");
                JSONObject parentObj=new JSONObject(balanceJson);
                if(parentObj.length()==0){
                    return RESULT_FAILED;
                }
                if(!parentObj.getString("code").equals("100")){
                    return RESULT_FAILED;
                }
                AppUtils.writeEncodedFile(context, balanceJson, "transaction");
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_FAILED;
            }
            return RESULT_SUCCESS;
        }
        /**
         * On success, the dashboard balance is updated from the raw reply and the voucher list is
         * reset to the dashboard's vouchers. Back is then pressed to leave this detail screen.
         * Failure shows No Connection and stays on the screen.
         */
        protected void handleResult(Integer result){
            super.onPostExecute(result);
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
            switch(result){
                case RESULT_FAILED:
                    errorDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    errorDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case RESULT_SUCCESS:
                    DashboardFragment.updateBalance(balanceJson);
                    VoucherListFragment.setVouchers(DashboardFragment.instance.getVouchers());
                    getActivity().onBackPressed();
                    break;
            }
        }
        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchBalance(voids);
        }
        @Override
        protected void onPostExecute(Integer result){ handleResult(result);}
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // A dialog is created only when none was handed over, so a chain started by
            // VoucherActionTask keeps a single dialog on screen.
            if(loadingDialog==null){
                loadingDialog = LoadingDialog.newInstance(null, "Loading...");
                loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
            }
        }
    }
    /**
     * Sends the use_voucher request built by showConfirmationDialog, encrypted, and on success
     * chains into BalanceCheckTask.
     */
    private class VoucherActionTask extends AsyncTask<Void, Void, Integer> {
        private final int RESULT_FAILED = 0;
        private final int RESULT_SERVER_ERROR = 1;
        private final int RESULT_INVALID = 2;
        private final int RESULT_SUCCESS = 3;
        private Context context;
        private String errorMessage;
        private LoadingDialog loadingDialog;
        private MessageDialogFragment errorDialog;
        private JSONObject requestBody, response=new JSONObject();
        public VoucherActionTask(Context context, JSONObject data) {
            this.context = context;
            requestBody=data;
        }

        /**
         * Device info is added to the body. Its JSON text is then UTF-8 encoded, Base64 encoded,
         * encrypted by ApiClient.cryptoHelper and hex encoded into the enc field, while v carries
         * A followed by the app version name. Any exception here leaves response as the empty
         * object the field started with.
         */
        protected Integer sendVoucherAction(Void... params) {
            try {
                requestBody= ApiClient.addDeviceInfo(context, requestBody);
                byte[] data=Base64.encode(requestBody.toString().getBytes("UTF-8"), Base64.DEFAULT);
                String base64=new String(data, "UTF-8");
                String req= RequestHelper.bytesToHex(ApiClient.cryptoHelper.encrypt(base64));
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("enc", req));
                nameValuePairs.add(new BasicNameValuePair("v", "A"+ AppInfo.getVersionName(context)));

                String voucherJson = HttpUtils.fetchString("http://api.example/login_api/voucher_action.php", nameValuePairs, 1);

                Log.d("response", voucherJson);

                response=new JSONObject(voucherJson);

            } catch (Exception e) {
                e.printStackTrace();

            }
            // An empty response means no connection and code 100 means success. A numeric code of
            // 200 or more is a server error whose msg is shown, and any other code or a missing
            // field is invalid. For example, code 150 gives RESULT_INVALID, and code 210 shows the
            // server's msg.
            try {
                if (response.length() == 0) {
                    return RESULT_FAILED;
                }
                if (response.getString("code").equals("100")) {
                    return RESULT_SUCCESS;
                }
                if(Integer.parseInt(response.getString("code"))>=200){
                    errorMessage=response.getString("msg");
                    return RESULT_SERVER_ERROR;
                }
                return RESULT_INVALID;
            }catch(JSONException e){
                e.printStackTrace();
                return RESULT_INVALID;
            }

        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            String error="";
            // On success the loading dialog stays open, because BalanceCheckTask takes it over and
            // dismisses it.
            if(result!=RESULT_SUCCESS){
                loadingDialog.dismiss();
            }
            switch (result) {

                case RESULT_FAILED:
                    error= "No Connection";
                    break;

                case RESULT_SERVER_ERROR:
                    error=errorMessage;
                    break;
                case RESULT_INVALID:
                    error="Invalid Response";
                    break;
                case RESULT_SUCCESS:
                    new BalanceCheckTask(getActivity(), loadingDialog).execute();

                    return;
                default:
                    return;
            }

            // Each non-success result arrives here with its message; the default case returns
            // before this point without a dialog.
            errorDialog = MessageDialogFragment.newInstance("ERROR", error);
            errorDialog.show(getActivity().getSupportFragmentManager(), "error");
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return sendVoucherAction(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialog.newInstance(null, "Loading...");
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }
    }

    /**
     * Fetches the feed for feed_id and item_id and parses it with PromoXmlHandler before
     * populateView runs. An empty reply or any exception counts as failure.
     */
    private class VoucherFeedLoadTask extends AsyncTask<Void, Void, Integer> {
        private final int RESULT_FAILED = 0;
        private final int RESULT_SUCCESS = 1;
        private Context context;
        private String feedId, itemId;
        private LoadingDialog loadingDialog;
        private MessageDialogFragment errorDialog;

        public VoucherFeedLoadTask(Context context, String feedId, String itemId) {
            this.context = context;
            this.feedId = feedId;
            this.itemId = itemId;
        }

        protected Integer loadFeed(Void... params) {
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("feed_id", feedId));
                nameValuePairs.add(new BasicNameValuePair("pid", itemId));
                String voucherFeed = HttpUtils.fetchString("http://api.example/genrss_ts.php", nameValuePairs, 0);
                if (voucherFeed.length() == 0) {
                    return RESULT_FAILED;
                }
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                PromoXmlHandler dataXml = new PromoXmlHandler();
                xr.setContentHandler(dataXml);
                xr.parse(HttpUtils.createInputSource(voucherFeed));

            } catch (Exception e) {
                return RESULT_FAILED;
            }
            return RESULT_SUCCESS;
        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);

            // The loading dialog opened in onPreExecute is always dismissed here.
            loadingDialog.dismiss();
            if (com.facebook.Session.getActiveSession() != null && com.facebook.Session.getActiveSession().isOpened()) {
                com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
            }
            // Success fills the views. Failure shows No Connection and leaves them unfilled.
            switch (result) {

                case RESULT_FAILED:
                    errorDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    errorDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case RESULT_SUCCESS:
                    populateView();
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return loadFeed(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialog.newInstance(null, "Loading...");
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }

    }

}
