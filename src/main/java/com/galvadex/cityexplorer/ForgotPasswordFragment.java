/*
 * Collects a phone number plus either a card number or an NRIC, checks the inputs, and sends a
 * "forgot_pass" JSON request to the server on a background task. A radio group decides which
 * second field is shown and which one goes into the request. The submit handler builds the request
 * and starts a new ForgotPasswordTask, but only when no earlier task is still running. The task
 * shows a loading dialog, posts the request through ApiClient off the UI thread, and sorts the
 * reply into one of four result codes. It then shows an error or success dialog, and on success
 * leaves the screen.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;

import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment{

    /**
     * Holds the fragment most recently built by newInstance; each call replaces it.
     */
    private static ForgotPasswordFragment instance;
    /**
     * Stays null until the first valid submit; afterwards it is kept so that a second tap is
     * ignored until the running task reaches FINISHED.
     */
    private ForgotPasswordTask task = null;

    /**
     * Stores the title in the arguments Bundle so that onCreateOptionsMenu can read it back under
     * the same "title" key.
     */
    public static ForgotPasswordFragment newInstance(String title){
        instance = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Only an exactly empty string counts as empty, so input made only of spaces passes.
     */
    private boolean isNotEmpty(EditText e){
        return !e.getText().toString().equals("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Relies on Fragment_NavigationDrawer.drawerToggle already being set. Turning the
        // indicator off lets the home button act as a back arrow, which onOptionsItemSelected
        // handles.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);

        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the layout.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Clearing first drops any items the activity or other fragments added, so this screen
        // shows only the title.
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_login_forgotpass, container, false);

        final EditText           phone   = (EditText) myView.findViewById(R.id.login_forgotpass_phone);
        final EditText           card    = (EditText) myView.findViewById(R.id.login_forgotpass_card);
        final EditText           ic      = (EditText) myView.findViewById(R.id.login_forgotpass_ic);
        final RadioGroup         rdGrp   = (RadioGroup) myView.findViewById(R.id.rdGrpLogin);

        rdGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // hide all layout first
                card.setVisibility(View.GONE);
                ic.setVisibility(View.GONE);

                // A checkedId of -1, meaning no selection, matches neither case and leaves both
                // fields hidden.
                switch (checkedId){
                    case R.id.rdCardNo:
                        card.setVisibility(View.VISIBLE);
                        card.requestFocus();
                        break;
                    case R.id.rdIc:
                        ic.setVisibility(View.VISIBLE);
                        ic.requestFocus();
                        break;
                }
            }
        });

        Button submit   = (Button) myView.findViewById(R.id.login_forgotpass_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phNo   = phone.getText().toString();
                String cNo    = card.getText().toString();
                String nricNo = ic.getText().toString();

                // AsyncTask instances run only once, so a finished task is replaced rather than
                // restarted.
                if(task == null || task.getStatus() == AsyncTask.Status.FINISHED){

                    int opt = rdGrp.getCheckedRadioButtonId();

                    // Checks run in order: phone first, then the field for the chosen option. For
                    // example, phone "0123" with the card option and an empty card field shows
                    // only the card toast and sends nothing. With no option checked (opt -1),
                    // neither second check applies.
                    if(phNo.equals("")){
                        Toast.makeText(getActivity(), "Phone number cannot be empty.", Toast.LENGTH_SHORT).show();
                    }
                    else if(opt == R.id.rdCardNo && isNotEmpty(card) == false){
                        Toast.makeText(getActivity(), "Card number cannot be empty.", Toast.LENGTH_SHORT).show();
                    }
                    else if(opt == R.id.rdIc && isNotEmpty(ic) == false){
                        Toast.makeText(getActivity(), "Nric cannot be empty.", Toast.LENGTH_SHORT).show();
                    }
                    else{

                        JSONObject request = new JSONObject();

                        try {
                            request.put("tag", "forgot_pass");
                            // Any option other than the card button, including no selection, sends
                            // "nric", even when that field is hidden or empty.
                            if(opt == R.id.rdCardNo){
                                request.put("card_number", cNo);
                            }
                            else{
                                request.put("nric", nricNo);
                            }
                            request.put("phone_number", phNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The activity is passed as the Context that the task hands to ApiClient.
                        task = new ForgotPasswordTask(getActivity(), request);
                        task.execute();
                    }
                }
            }
        });

        return myView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The keyboard is hidden before any menu item is handled, not just the home item.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Declared as an inner class so that the task can reach the fragment's getActivity() when it
     * shows dialogs.
     */
    private class ForgotPasswordTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes passed from the background step to handleResult.
         */
        private final int RESULT_NO_CONNECTION  = 0;
        private final int RESULT_ERROR          = 1;
        private final int RESULT_INVALID_RESPONSE = 2;
        private final int RESULT_SUCCESS = 3;

        private ApiClient apiClient;
        private String successMessage;
        private String errorMessage;
        private Context context;
        private JSONObject request;

        private MessageDialogFragment alertDialog;
        private LoadingDialog loadingDialog;

        public ForgotPasswordTask(Context context, JSONObject request){
            this.context = context;
            this.request = request;
        }

        protected Integer sendRequest(Void... params) {

            apiClient = new ApiClient(context);
            try{
                // Runs on the worker thread, so the call may block. Only the parsed reply fields
                // are kept for the UI thread.
                JSONObject response = apiClient.post(request);

                // an empty response means no connection; codes >= 200 are errors, 100-199 success
                if(response.length() == 0){
                    // The reply has no keys, for example when the post could not reach the server.
                    return RESULT_NO_CONNECTION;
                }
                else if(Integer.parseInt(response.getString("code")) >= 200){

                    try {
                        // A missing "msg" falls back to "ERROR" instead of turning the whole reply
                        // into an invalid response.
                        errorMessage = response.getString("msg");
                    } catch (JSONException e) {
                        errorMessage = "ERROR";
                    }
                    return RESULT_ERROR;
                }
                else if(Integer.parseInt(response.getString("code")) >= 100){

                    // For example, code "150" lands here, while "404" was already taken as an
                    // error above.
                    try {
                        successMessage = response.getString("msg");
                    } catch (JSONException e) {
                        successMessage = "ERROR";
                    }
                    return RESULT_SUCCESS;
                }

            }
            catch (IOException e){
                // Network failures are reported the same way as an empty reply.
                return RESULT_NO_CONNECTION;
            }
            catch (JSONException e){
                // Reached when "code" is missing from the reply.
                e.printStackTrace();
                return RESULT_INVALID_RESPONSE;
            }

            // A code below 100, such as "42", matches neither branch and ends up here.
            return RESULT_INVALID_RESPONSE;
        }

        /**
         * Runs on the UI thread after sendRequest. loadingDialog is always set at this point
         * because onPreExecute runs first.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();

            switch (result){
                case RESULT_NO_CONNECTION:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case RESULT_ERROR:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", errorMessage);
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case RESULT_INVALID_RESPONSE:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", "Invalid Response");
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case RESULT_SUCCESS:
                    alertDialog = MessageDialogFragment.newInstance("SUCCESS", successMessage);
                    alertDialog.show(getActivity().getSupportFragmentManager(), "success");
                    // The success dialog belongs to the activity's fragment manager, so it stays
                    // up while back navigation leaves this screen.
                    getActivity().onBackPressed();
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // This part does the network work only and touches no views.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A null title gives a loading dialog with just the message.
            loadingDialog = LoadingDialog.newInstance(null, "Loading...");
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }
    }

}
