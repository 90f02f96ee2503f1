/*
 * Registers a customer or adds a merchant card for the merchant given to newInstance, then
 * refreshes the stored balance. onCreateView picks one of three panels from whether LoginDao holds
 * a saved user and from the is_have_card argument: phone verification, the full registration form,
 * or the add-card panel. Each button builds a JSON request with a tag and hands it to
 * CardRegisterTask with a request type from 1 to 4. That task posts it and maps the reply code to
 * a result; on success it may switch panels or start BalanceFetchTask. BalanceFetchTask saves the
 * balance reply to a file, then leaves this screen or opens the profile dashboard.
 */
package com.galvadex.cityexplorer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.HttpUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.galvadex.cex.utils.RequestHelper;
import com.galvadex.cex.utils.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCardRegisterFragment extends Fragment {
    
    public final String className = this.getClass().toString();
    /**
     * Each screen state shows haveCardLayout, noCardLayout or verifyLayout, with submitLayout
     * alongside the first two; onCreateView and a successful code check set these.
     */
    LinearLayout noCardLayout, haveCardLayout, verifyLayout, submitLayout;
    ImageView verifySuccessImage;
    Button verifyRequestButton;
    /**
     * Replaced by a new object on each button click, so a task already started keeps the object it
     * was constructed with.
     */
    JSONObject requestJson;
    /**
     * Opened in onCreateView and also read by BalanceFetchTask for the user id and card number.
     */
    LoginDao cardManager;
    EditText verifyPhoneField, phoneField;
    /**
     * Most recent CardRegisterTask started by any button; only the new-registration path checks
     * its status before starting another.
     */
    private CardRegisterTask pendingTask = null;
    /**
     * Held in a static field rather than the arguments Bundle, so every instance shares it and the
     * last newInstance call decides its value.
     */
    private static Product merchant;
    /**
     * Last date set in the picker, starting at today; these seed the dialog each time it opens, so
     * it reopens on the last chosen date.
     */
    private int year;
    private int month;
    private int day;

    /**
     * title becomes the action bar text, hasCard selects the add-card panel when a user is saved,
     * and gotoProfile decides where BalanceFetchTask goes after a success.
     */
    public static Fragment newInstance(String title, Product merchant, boolean hasCard, boolean gotoProfile) {
        MerchantCardRegisterFragment f = new MerchantCardRegisterFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        MerchantCardRegisterFragment.merchant = merchant;
        args.putBoolean("is_have_card", hasCard);
        args.putBoolean("goto_profile", gotoProfile);
        f.setArguments(args);
        return f;
    }

    /**
     * Maps a spinner choice to the code at the same index in codeArray; position 0 is the
     * unselected entry and gives an empty string, while position 2, for example, returns
     * codeArray[2]. The code array must line up index for index with the display array given to
     * that spinner's adapter.
     */
    private String selectedCode(String[] codeArray, Spinner spinner) {
        String answer = "";
        if (spinner.getSelectedItemPosition() > 0) {
            answer = codeArray[spinner.getSelectedItemPosition()];
        }
        return answer;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_merchant_card_register, container, false);
        haveCardLayout = (LinearLayout) root.findViewById(R.id.fragment_cardreg_havecard_layout);
        noCardLayout = (LinearLayout) root.findViewById(R.id.fragment_cardreg_nocard_layout);
        verifyLayout = (LinearLayout) root.findViewById(R.id.fragment_cardreg_verify_layout);
        submitLayout = (LinearLayout) root.findViewById(R.id.fragment_cardreg_submit_layout);
        EditText nameHaveCardField = (EditText) root.findViewById(R.id.fragment_cardreg_havecard_name);
        EditText nricHaveCardField = (EditText) root.findViewById(R.id.fragment_cardreg_havecard_icno);
        TextView haveCardMsgView = (TextView) root.findViewById(R.id.fragment_cardreg_havecard_title);
        final EditText nameField = (EditText) root.findViewById(R.id.fragment_cardreg_name);
        final EditText nricField = (EditText) root.findViewById(R.id.fragment_cardreg_icno);
        final EditText otherIdField = (EditText) root.findViewById(R.id.fragment_cardreg_otherid);
        phoneField = (EditText) root.findViewById(R.id.fragment_cardreg_phone);
        final EditText emailField = (EditText) root.findViewById(R.id.fragment_cardreg_email);
        final EditText pass1Field = (EditText) root.findViewById(R.id.fragment_cardreg_pass);
        final EditText pass2Field = (EditText) root.findViewById(R.id.fragment_cardreg_repass);
        final Spinner genderSpinner = (Spinner) root.findViewById(R.id.spinner_gender);
        final Spinner raceSpinner = (Spinner) root.findViewById(R.id.spinner_race);
        final Spinner maritalSpinner = (Spinner) root.findViewById(R.id.fragment_cardreg_marital);
        final Spinner nationSpinner = (Spinner) root.findViewById(R.id.fragment_cardreg_nation);
        final TextView birthdayView = (TextView) root.findViewById(R.id.fragment_cardreg_birthday);
        final Button submit = (Button) root.findViewById(R.id.fragment_cardreg_submit);
        final EditText tacField = (EditText) root.findViewById(R.id.fragment_cardreg_verify_code);
        final Button verifySubmitButton = (Button) root.findViewById(R.id.fragment_cardreg_verify_submit);
        verifyRequestButton = (Button) root.findViewById(R.id.fragment_cardreg_verify_req);
        verifySuccessImage = (ImageView) root.findViewById(R.id.fragment_cardreg_verify_success);
        verifyPhoneField = (EditText) root.findViewById(R.id.fragment_cardreg_verify_phone);

        // Each display array is paired with a code array in the same order, so selectedCode can
        // use a spinner position to pick the code that is sent.
        String[] raceA = getActivity().getResources().getStringArray(R.array.race_arrays);
        final String[] raceCodeA = getActivity().getResources().getStringArray(R.array.race_code_arrays);
        String[] genderA = getActivity().getResources().getStringArray(R.array.gender_arrays);
        final String[] genderCodeA = getActivity().getResources().getStringArray(R.array.gender_code_arrays);
        String[] marArray = getActivity().getResources().getStringArray(R.array.status_arrays);
        final String[] marCodeArray = getActivity().getResources().getStringArray(R.array.status_code_arrays);
        final String[] nationArray = getActivity().getResources().getStringArray(R.array.nation_arrays);
        final String[] nationCodeArray = getActivity().getResources().getStringArray(R.array.nation_code_arrays);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_selected_item, genderA);
        ArrayAdapter<String> raceAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_selected_item, raceA);
        ArrayAdapter<String> marAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_selected_item, marArray);
        ArrayAdapter<String> nationAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_selected_item, nationArray);

        adapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        genderSpinner.setAdapter(adapter);

        raceAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        raceSpinner.setAdapter(raceAdapter);

        marAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        maritalSpinner.setAdapter(marAdapter);

        nationAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        nationSpinner.setAdapter(nationAdapter);

        // The picker writes the chosen date back into this view, and that text is what gets sent
        // as birthday.
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(birthdayView);
            }
        });

        // month is kept 1-based, like the value stored by the date picker
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);

        ((CheckBox) root.findViewById(R.id.fragment_cardreg_chckterms)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Submit can be pressed only while the terms box is checked; before the first
                // change its state comes from the layout.
                submit.setEnabled(isChecked);
            }
        });

        // Three states: a saved user with a card sees the add-card panel with their name and NRIC,
        // or other id when NRIC is empty; a saved user without a card sees the registration form
        // with the phone prefilled; no saved user sees phone verification first. With no saved
        // user but is_have_card true, no branch runs and every panel keeps its layout visibility.
        cardManager = new LoginDao(Activity_Base.getDatabase(getActivity()));
        if (cardManager.hasUser() && getArguments().getBoolean("is_have_card")) {
            nameHaveCardField.setText(cardManager.getUser().getName());
            nricHaveCardField.setText((cardManager.getUser().getNric().equals("")) ? cardManager.getUser().getOtherId() : cardManager.getUser().getNric());
            haveCardMsgView.setText("Would you like to register virtual card for " + merchant.getStartDate());
            haveCardLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.VISIBLE);
            noCardLayout.setVisibility(View.GONE);
            verifyLayout.setVisibility(View.GONE);
        } else if (cardManager.hasUser() && !getArguments().getBoolean("is_have_card")) {
            haveCardLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.VISIBLE);
            noCardLayout.setVisibility(View.VISIBLE);
            verifyLayout.setVisibility(View.GONE);
            phoneField.setText(cardManager.getUser().getPhoneNumber());
        } else if (!cardManager.hasUser() && !getArguments().getBoolean("is_have_card")) {
            haveCardLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
            noCardLayout.setVisibility(View.GONE);
            verifyLayout.setVisibility(View.VISIBLE);
        }

        // Asks the server to send a verification code to the entered phone for this merchant (tag
        // reg_tac, type 3); an empty phone shows a toast and sends nothing.
        verifyRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyPhoneField.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Phone Number cannot be empty.", Toast.LENGTH_SHORT).show();
                } else {
                    requestJson = new JSONObject();
                    try {
                        requestJson.put("tag", "reg_tac");
                        requestJson.put("phone_number", verifyPhoneField.getText().toString());
                        requestJson.put("merchant_id", MerchantCardRegisterFragment.merchant.getCode());
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    pendingTask = new CardRegisterTask(getActivity(), requestJson, 3);
                    pendingTask.execute();
                }
            }
        });

        // Checks the received code against the phone (tag verify_reg_tac, type 4); on success
        // CardRegisterTask switches to the registration form and copies this phone into it.
        verifySubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyPhoneField.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Phone Number cannot be empty.", Toast.LENGTH_SHORT).show();
                } else if (tacField.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Verification Code cannot be empty.", Toast.LENGTH_SHORT).show();
                } else {
                    requestJson = new JSONObject();
                    try {
                        requestJson.put("tag", "verify_reg_tac");
                        requestJson.put("phone_number", verifyPhoneField.getText().toString());
                        requestJson.put("sms_code", tacField.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pendingTask = new CardRegisterTask(getActivity(), requestJson, 4);
                    pendingTask.execute();
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a card the whole form is validated and sent as a new registration; with
                // a card only the saved identity, merchant code and stored login session are sent.
                if (getArguments().getBoolean("is_have_card") == false) {
                    String nric = nricField.getText().toString().trim();
                    String otherId = otherIdField.getText().toString().trim();
                    String nameString = nameField.getText().toString();
                    String emlString = emailField.getText().toString();
                    String phoneString = phoneField.getText().toString();
                    String birthString = birthdayView.getText().toString();
                    String pass1String = pass1Field.getText().toString();
                    String pass2String = pass2Field.getText().toString();
                    int nameSize;

                    // Length is counted in UTF-8 bytes, so a name of two three-byte characters
                    // counts as 6 and passes the check below; if encoding fails, the character
                    // count is used instead.
                    try {
                        nameSize = nameString.getBytes("UTF-8").length;
                    } catch (Exception e) {
                        nameSize = nameString.length();
                    }

                    // A registration starts only when no task exists yet or the last one has
                    // finished; otherwise the click does nothing.
                    if (pendingTask == null || pendingTask.getStatus() == AsyncTask.Status.FINISHED) {

                        // Checks run in order and stop at the first failure, marking only that
                        // field. The NRIC must be 12 characters only when no other id is given;
                        // with an other id the NRIC is sent as typed, even if empty.
                        if (nric.equals("") && otherId.equals("")) {
                            nricField.setError("IC No. Or Other Id is required.");
                        } else if (otherId.equals("") && nric.length() != 12) {
                            nricField.setError("IC No. is not valid. Please reenter.");
                        } else if (nameSize < 6) {
                            nameField.setError("Your Name should consist of at least 6 characters");
                        } else if (phoneString.equals("")) {
                            phoneField.setError("Your contact number is required.");
                        } else if (!Patterns.EMAIL_ADDRESS.matcher(emlString).matches()) {
                            // The platform email pattern also rejects an empty address, so email
                            // is effectively required.
                            emailField.setError("Your email address is not valid");
                        } else {
                            if (pass1String.equals("")) {
                                pass1Field.setError("Password is required.");
                            } else if (pass2String.equals("")) {
                                pass1Field.setError("Password is required.");
                            } else {
                                // Both passwords must match exactly before the request is built; a
                                // mismatch marks the confirmation field and sends nothing.
                                if (pass1String.equals(pass2String)) {
                                    requestJson = new JSONObject();
                                    try {
                                        requestJson.put("tag", "cex_register");
                                        requestJson.put("name", nameString);
                                        requestJson.put("nric", nric);
                                        requestJson.put("other_id", otherId);
                                        requestJson.put("email", emlString);
                                        requestJson.put("phone_number", phoneString);
                                        requestJson.put("birthday", birthString);
                                        requestJson.put("password", pass1String);
                                        // Any spinner left on its first entry sends an empty
                                        // string for its field.
                                        requestJson.put("marital_status", selectedCode(marCodeArray, maritalSpinner));
                                        requestJson.put("nationality", selectedCode(nationCodeArray, nationSpinner));
                                        requestJson.put("gender", selectedCode(genderCodeA, genderSpinner));
                                        requestJson.put("race", selectedCode(raceCodeA, raceSpinner));
                                        requestJson.put("merchant_id", MerchantCardRegisterFragment.merchant.getCode());
                                        
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Type 2 makes the task save the returned user, session token
                                    // and phone-verified flag before success is reported.
                                    pendingTask = new CardRegisterTask(getActivity(), requestJson, 2);
                                    pendingTask.execute();

                                } else {
                                    pass2Field.setError("Password not match.");
                                }
                            }
                        }
                    }
                } else {
                    // The identity key follows the saved user: other_id with the other id when
                    // NRIC is empty, otherwise nric with the NRIC, the same choice the have-card
                    // panel displays.
                    JSONObject cardRequestJson = new JSONObject();
                    try {

                        cardRequestJson.put("tag", "cex_add_card");
                        cardRequestJson.put((cardManager.getUser().getNric().equals("") ? "other_id" : "nric"),
                                (cardManager.getUser().getNric().equals("") ? cardManager.getUser().getOtherId() : cardManager.getUser().getNric()));
                        cardRequestJson.put("merchant_id", MerchantCardRegisterFragment.merchant.getCode());
                        cardRequestJson.put("session_id", SettingsStore.getLoginSession(getActivity()));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Type 1: on success the task starts BalanceFetchTask, which then navigates
                    // away.
                    pendingTask = new CardRegisterTask(getActivity(), cardRequestJson, 1);
                    pendingTask.execute();
                }
            }
        });

        TextView tvHelp = (TextView) root.findViewById(R.id.fragment_cardreg_help);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showHelpDialog(getActivity());
            }
        });

        // Both tooltip icons open showMessage, a plain dialog with one OK button.
        ImageView imgTooltip = (ImageView) root.findViewById(R.id.fragment_cardreg_imgTooltip);
        imgTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(getResources().getString(R.string.nric_tooltip));
            }
        });

        ImageView imgTooltip2 = (ImageView) root.findViewById(R.id.fragment_cardreg_imgTooltip2);
        imgTooltip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage("Passport / Other ID is required if NRIC is empty.");
            }
        });

        return root;
    }

    /**
     * DatePickerDialog uses 0-based months both when opened and in its callback, so it is opened
     * with month - 1 and the picked month is stored plus one. The text is written as yyyy-MM-dd.
     */
    private void showDatePicker(final TextView birthdayView) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int yr, int m, int d) {

                        year = yr;
                        month = m + 1;
                        day = d;

                        // SET THE DATE
                        String sYear = Integer.toString(year);
                        String sMonth = Integer.toString(month);
                        String sDay = Integer.toString(day);

                        // ZERO-PAD YEAR, MONTH AND DAY
                        if (sYear.length() < 4) {
                            // Padding prefixes zeros and keeps the right-hand digits: year 987
                            // gives "0000987".substring(3) = "0987", and month 3 gives
                            // "003".substring(1) = "03".
                            sYear = ("0000" + sYear).substring(sYear.length());
                        }

                        if (sMonth.length() < 2) {
                            sMonth = ("00" + sMonth).substring(sMonth.length());
                        }

                        if (sDay.length() < 2) {
                            sDay = ("00" + sDay).substring(sDay.length());
                        }

                        birthdayView.setText(sYear + "-" + sMonth + "-" + sDay);
                    }
                }, year, month - 1, day);
        dialog.show();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Left empty because an AlertDialog button closes the dialog on click
                            // by itself.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated root. The drawer toggle icon is
     * turned off for this screen, the options menu is enabled so onCreateOptionsMenu runs, and any
     * open keyboard is hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * Clears menu items left by other screens and sets the action bar title from the title
     * argument.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));
    }

    /**
     * Shows a loading dialog, posts requestJson through ApiClient on a background thread, then
     * reports on the UI thread. doInBackground returns 0 for no connection, 1 for a server error
     * with message, 2 for an invalid reply, 3 for success and 4 for code 601.
     */
    private class CardRegisterTask extends AsyncTask<Void, Void, Integer> {

        private ApiClient apiClient;
        private LoadingDialog progressDialog;
        private MessageDialogFragment alertDialog;
        private Context context;
        private JSONObject requestJson;
        private String message;
        /**
         * Matches the literal passed by each button handler: 1 add card, 2 register, 3 send code,
         * 4 verify code.
         */
        private int requestType;
        private final int REQUEST_UNKNOWN = 0;
        private final int REQUEST_ADD_CARD = 1;
        private final int REQUEST_REGISTER = 2;
        private final int REQUEST_SEND_CODE = 3;
        private final int REQUEST_VERIFY_CODE = 4;
        /**
         * Separate from the fragment's field of the same name; it is created only after a
         * successful registration, to save the returned user.
         */
        LoginDao cardManager;

        public CardRegisterTask(Context context, JSONObject requestJson, int requestType) {
            super();
            this.context = context;
            this.requestJson = requestJson;
            this.requestType = requestType;
        }
        
        @Override
        protected Integer doInBackground(Void... arg0) {
            apiClient = new ApiClient(context);
            JSONObject response;

            try {
                response = apiClient.post(requestJson);
                // An empty reply object counts as no connection, the same as an IOException.
                if (response.length() == 0) {
                    return 0;
                } else {
                    // Ranges are checked in order: 100–199 is success (3), 601 gets its own result
                    // (4) before the general 200-and-up error (1), and anything below 100 is
                    // invalid (2). For example 150 gives 3, 601 gives 4, 404 gives 1 and 42 gives
                    // 2.
                    int respCode = Integer.parseInt(response.getString("code"));
                    if (respCode >= 100 && respCode < 200) {
                        message = response.getString("msg");
                        // Only registration changes local state here, so the new user is saved and
                        // signed in before the UI sees the success.
                        if (requestType == REQUEST_REGISTER) {
                            cardManager = new LoginDao(Activity_Base.getDatabase(context));
                            cardManager.saveUser(apiClient.parseUser(response));
                            SettingsStore.setLoginSession(context, response.getString("session_token"));
                            // The user counts as phone-verified only when the reply's flag is
                            // exactly "1".
                            SettingsStore.setUserVerify(context, response.getString("is_phone_verified").equals("1"));
                        }
                        return 3;
                    } else if (respCode == 601) {
                        message = response.getString("msg");
                        return 4;
                    } else if (respCode >= 200) {
                        message = response.getString("msg");
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } catch (IOException e) {
                return 0;
            } catch (JSONException e) {
                // A missing code, msg or registration field in the reply lands here and is shown
                // as an invalid response.
                e.printStackTrace();
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismissing here relies on onPreExecute having shown the dialog. Result 4, or any
            // other value not listed, falls to default, so only the loading dialog closes and no
            // message is shown.
            progressDialog.dismiss();
            switch (result) {
                case 0:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", "No Connection");
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case 1:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", message);
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case 2:
                    alertDialog = MessageDialogFragment.newInstance("ERROR", "Invalid Response");
                    alertDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case 3:
                    alertDialog = MessageDialogFragment.newInstance("Success", message);
                    alertDialog.show(getActivity().getSupportFragmentManager(), "Success");

                    // Registration and add-card successes refresh the balance next; the success
                    // dialog is already showing when that task starts.
                    if (requestType == REQUEST_REGISTER || requestType == REQUEST_ADD_CARD) {
                        new BalanceFetchTask(getActivity()).execute();
                    }

                    // A verified phone moves the user on to the registration form, hides the
                    // send-code button, shows the success mark and carries the verified number
                    // into the phone field.
                    if (requestType == REQUEST_VERIFY_CODE) {
                        haveCardLayout.setVisibility(View.GONE);
                        submitLayout.setVisibility(View.VISIBLE);
                        noCardLayout.setVisibility(View.VISIBLE);
                        verifyLayout.setVisibility(View.GONE);
                        verifyRequestButton.setVisibility(View.GONE);
                        verifySuccessImage.setVisibility(View.VISIBLE);
                        phoneField.setText(verifyPhoneField.getText().toString());
                    }

                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = LoadingDialog.newInstance(null, "Loading...");
            progressDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }
    }

    /**
     * Fetches the balance for the saved user id and card number, stores a successful reply in the
     * transaction file, then leaves the screen. It is started only after a successful registration
     * or card addition.
     */
    private class BalanceFetchTask extends AsyncTask<Void, Void, Integer> {

        RequestHelper apiClient = new RequestHelper();
        String responseBody = "", message = "";
        private LoadingDialog progressDialog;
        private final int RESULT_NO_CONNECTION = 0;
        private final int RESULT_SERVER_ERROR = 1;
        private final int RESULT_FAILURE = 2;
        private final int RESULT_REDIRECT = 3;
        private Context context;

        public BalanceFetchTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Any failure in the request, in parsing or in reading the saved user is caught below
            // and reported as no connection.
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(cardManager.getUser().getUserId())));
                // An empty card number is sent as an empty string; otherwise the value is sent
                // unchanged.
                nameValuePairs.add(new BasicNameValuePair("card_number", (cardManager.getUser().getCardNumber().equals("")) ? "" : String.valueOf(cardManager.getUser().getCardNumber())));
                nameValuePairs.add(new BasicNameValuePair("show_expired", "1"));
                responseBody = HttpUtils.fetchString("https://app-server.example/login_api/getbalance_cex.php", nameValuePairs, 0);
                JSONObject json = new JSONObject(responseBody);
                // An empty JSON object counts as no connection.
                if (json.length() == 0) {
                    return RESULT_NO_CONNECTION;
                }
                // As in CardRegisterTask, a code of 200 or more is a server error and only shows
                // its message. A code of 100–199 counts as RESULT_REDIRECT and leaves this screen.
                if (json.getInt("code") >= 200) {
                    message = json.getString("msg");
                    return RESULT_SERVER_ERROR;
                } else if (json.getInt("code") >= 100) {
                    AppUtils.writeEncodedFile(context, responseBody, "transaction");
                    return RESULT_REDIRECT;
                } else {
                    // Codes below 100 count as failure.
                    return RESULT_FAILURE;
                }
            } catch (Exception e) {
                return RESULT_NO_CONNECTION;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Toast toast;
            switch (result) {
                case RESULT_NO_CONNECTION:
                    toast = Toast.makeText(getActivity(), "No conecttion. Please check your internet.", Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case RESULT_SERVER_ERROR:
                    toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();
                    break;

                case RESULT_FAILURE:
                    toast = Toast.makeText(getActivity(), "Something wrong while retrieving profile.", Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case RESULT_REDIRECT:
                    // With goto_profile the whole back stack is cleared first, so the dashboard
                    // replaces the container as the only screen. Without it, a toast confirms and
                    // the user returns to the previous screen.
                    if (getArguments().getBoolean("goto_profile")) {
                        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        getActivity().getSupportFragmentManager().
                                beginTransaction().
                                setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right).
                                replace(R.id.container, DashboardFragment.newInstance("My Profile", 0), "My Profile").
                                commit();

                    } else {
                        Toast.makeText(context, "Merchant card successfully added.", Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * The loading dialog is shown before doInBackground starts, and onPostExecute dismisses
         * it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = LoadingDialog.newInstance(null, "Retrieving Profile...");
            progressDialog.show(getActivity().getSupportFragmentManager(), "loading");
            super.onPreExecute();
        }
    }
}
