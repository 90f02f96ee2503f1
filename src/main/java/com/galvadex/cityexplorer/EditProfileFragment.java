/*
 * Lets a signed-in member view and edit their profile, change their password, and replace or
 * remove their profile photo. When the view is built, a load request (mode 0) runs on a background
 * task, and its result fills the form. The save menu action validates the fields and sends an edit
 * request (mode 1). The photo moves from the camera or gallery, through the crop screen, into a
 * pending edit file that is Base64-encoded. After a successful save, that file replaces the stored
 * profile picture. The flags hasNewPhoto, deletePhoto and photoSaved carry the photo state between
 * these callbacks, and onDestroy.
 */
package com.galvadex.cityexplorer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.galvadex.cex.model.CountryList;
import com.galvadex.cex.model.HomeConfig;
import com.galvadex.cex.model.RegistrationForm;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment {

    private static EditProfileFragment instance;
    private EditText nricField;
    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText homePhoneField;
    private EditText officePhoneField;
    private EditText birthdayField;
    private EditText addressField;
    private EditText cityField;
    private EditText postcodeField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private LinearLayout passwordLayout;
    private Switch changePasswordSwitch;
    ImageView profileImage;
    Spinner maritalSpinner;
    Spinner stateSpinner;
    Spinner nationSpinner;

    /**
     * Base64 JPEG of the cropped photo, filled by encodePhotoBase64 after a crop and sent as
     * profile_pic when hasNewPhoto is set.
     */
    String photoBase64 = "";

    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult only
     * acts on results carrying this code.
     */
    private int permissionRequestCode = 102;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera and gallery
     * results apart by these values, while crop results arrive under the library's own
     * Crop.REQUEST_CROP code.
     */
    int cameraRequestCode = 0;
    int galleryRequestCode = 1;
    int cropRequestCode = 2;

    /**
     * hasNewPhoto means a cropped photo waits in profileEditFile, and deletePhoto means the user
     * chose to remove the picture. The photo dialog clears both on every choice, so at most one of
     * them is set when saving.
     */
    boolean hasNewPhoto = false;
    boolean deletePhoto = false;

    /**
     * Set once a successful save has moved profileEditFile over profileFile; onDestroy reads it to
     * decide whether the pending edit file is left over and should be deleted.
     */
    boolean photoSaved = false;

    LoginDao session;

    /**
     * Camera output goes to captureTempFile and is compressed into capturedFile before cropping.
     * The crop screen writes cropFile, which is compressed into profileEditFile. profileFile is
     * the stored picture that the drawer and dashboard show.
     */
    File captureTempFile;
    File cropFile;
    File capturedFile;
    File tempPhotoFile;

    File profileFile;
    File profileEditFile;

    /**
     * The code arrays run parallel to the name arrays shown in the spinners: a spinner position
     * picks the code sent to the server, and findIndex maps a server code back to a position.
     */
    String[] stateNames;
    String[] nationNames;
    String[] nationCodes;
    String[] maritalStatusNames;
    String[] maritalStatusCodes;

    /**
     * The single background request in flight, if any; a new load or save starts only when this is
     * null or finished.
     */
    private UpdateProfileTask pendingTask = null;

    public EditProfileFragment() {
    }

    /**
     * Returns the fragment most recently built by newInstance, or null before the first call.
     */
    public static Fragment getInstance() {
        return instance;
    }

    public static EditProfileFragment newInstance(String title) {
        // Overwrites the shared instance on every call.
        instance = new EditProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns off the drawer's hamburger indicator so the toolbar home button acts as back,
        // which onOptionsItemSelected handles through android.R.id.home.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);

        //Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled camera, gallery or crop screen leaves
        // the current photo and flags unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                Uri selectedImageUri = data.getData();
                cropImage(selectedImageUri);
            } else if (requestCode == cameraRequestCode) {
                // The full-size camera image in captureTempFile is compressed into capturedFile
                // first, and that copy is what the crop screen receives as a file URI.
                ImageUtils.compressImage(captureTempFile.getAbsolutePath(), capturedFile.getAbsolutePath(), true);
                cropImage(Uri.fromFile(capturedFile));
            } else if (requestCode == Crop.REQUEST_CROP) {
                // The compressed crop becomes the pending edit in profileEditFile; the temporary
                // crop and capture files are removed, and the photo is encoded now so saveProfile
                // can send it without reading the file again.
                if (cropFile.exists()) {

                    ImageUtils.compressImage(cropFile.getAbsolutePath(), profileEditFile.getAbsolutePath(), true);
                    cropFile.delete();
                    profileImage.setImageURI(Uri.parse(profileEditFile.getAbsolutePath()));
                    profileImage.setVisibility(View.VISIBLE);
                    capturedFile.delete();

                    hasNewPhoto = true;

                    encodePhotoBase64(profileEditFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears menu items contributed by other fragments before adding the save action, so only
        // this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.action_menu_save, menu);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = activity.getSupportActionBar();

        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        // The title comes from the argument bundle that newInstance fills, so this fragment needs
        // to be built through newInstance for this lookup to return a value.
        actionbar.setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_editprofile, container, false);

        // Session access is used both to read the current user id for requests and, inside the
        // task, to store the profile returned by the server.
        session = new LoginDao(Activity_Base.getDatabase(getActivity()));

        // App settings are read from the "appsetting" file and parsed with Gson; only the first
        // country's state list is used, to fill the state spinner.
        String encodedString = AppUtils.readEncodedFile(getActivity(), "appsetting");
        Gson gson = new GsonBuilder().create();
        HomeConfig homeConfig = gson.fromJson(encodedString, HomeConfig.class);

        tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

        // Both profile files come from the same ImageUtils lookup; the "profile_edit" name keeps
        // the pending edit apart from the saved picture, so an unsaved edit can be discarded
        // without touching the current photo.
        profileFile = ImageUtils.getFile(getActivity(), 2, null, null, null);
        profileEditFile = ImageUtils.getFile(getActivity(), 2, null, null, "profile_edit");

        cropFile = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "temp_crop");

        capturedFile = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "temp_captured");

        captureTempFile = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "temp");
        Log.i("file temp path", captureTempFile.getAbsolutePath());
        profileImage = (ImageView)

                rootView.findViewById(R.id.login_editprofile_profile_image);
        // Shows the stored picture right away when one exists on disk; otherwise the view keeps
        // its layout default until a photo is chosen.
        if (profileFile.exists()) {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setImageURI(Uri.fromFile(profileFile));
        }

        rootView.findViewById(R.id.login_editprofile_editimg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        nameField = (EditText) rootView.findViewById(R.id.login_editprofile_fname);
        nricField = (EditText) rootView.findViewById(R.id.login_editprofile_nric);
        emailField = (EditText) rootView.findViewById(R.id.login_editprofile_email);
        phoneField = (EditText) rootView.findViewById(R.id.login_editprofile_phone);
        homePhoneField = (EditText) rootView.findViewById(R.id.login_editprofile_hphone);
        officePhoneField = (EditText) rootView.findViewById(R.id.login_editprofile_ophone);
        birthdayField = (EditText) rootView.findViewById(R.id.login_editprofile_dob);
        nationSpinner = (Spinner) rootView.findViewById(R.id.login_editprofile_nation);
        addressField = (EditText) rootView.findViewById(R.id.login_editprofile_addr);
        cityField = (EditText) rootView.findViewById(R.id.login_editprofile_city);
        stateSpinner = (Spinner) rootView.findViewById(R.id.login_editprofile_state);
        postcodeField = (EditText) rootView.findViewById(R.id.login_editprofile_postcode);
        maritalSpinner = (Spinner) rootView.findViewById(R.id.fragment_editprofile_marital);
        oldPasswordField = (EditText) rootView.findViewById(R.id.login_editprofile_oldpassword);
        newPasswordField = (EditText) rootView.findViewById(R.id.login_editprofile_newpassword);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.login_editprofile_confirmnewpassword);
        passwordLayout = (LinearLayout) rootView.findViewById(R.id.login_editprofile_password_layout);
        changePasswordSwitch = (Switch) rootView.findViewById(R.id.login_editprofile_change_password_switch);

        nationNames = getActivity().getResources().getStringArray(R.array.nation_arrays);
        nationCodes = getActivity().getResources().getStringArray(R.array.nation_code_arrays);


        ArrayAdapter nationAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_selected_item, nationNames);
        nationAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        nationSpinner.setAdapter(nationAdapter);

        maritalStatusNames = getActivity().getResources().getStringArray(R.array.status_arrays);
        maritalStatusCodes = getActivity().getResources().getStringArray(R.array.status_code_arrays);

        ArrayAdapter maritalAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_selected_item, maritalStatusNames);
        maritalAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        maritalSpinner.setAdapter(maritalAdapter);

        CountryList countryList = homeConfig.getCountries().get(0);
        // The array is sized two smaller than the state list, so the loop below relies on the
        // codes "MY" and "NBY" each appearing exactly once; for example, 16 states give 14 spinner
        // names. State is later sent as the displayed name, not a code.
        stateNames = new String[countryList.getStates().size() - 2];

        // skip the "MY" and "NBY" entries
        int stateIndex = 0;
        for (int i = 0; i < countryList.getStates().size(); i++) {
            if (!countryList.getStates().get(i).getCode().equals("MY") && !countryList.getStates().get(i).getCode().equals("NBY")) {
                stateNames[stateIndex] = countryList.getStates().get(i).getName();
                stateIndex++;
            }
        }

        ArrayAdapter stateAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_selected_item, stateNames);
        stateAdapter.setDropDownViewResource(R.layout.custom_drpdown_item);
        stateSpinner.setAdapter(stateAdapter);

        changePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off also empties all three password fields, so saveProfile
                // cannot send leftover passwords once the section is hidden.
                if (isChecked) {
                    passwordLayout.setVisibility(View.VISIBLE);
                } else {
                    oldPasswordField.setText("");
                    newPasswordField.setText("");
                    confirmPasswordField.setText("");
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        });

        Button submitBtn = (Button) rootView.findViewById(R.id.login_editprofile_submit);
        submitBtn.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }

        );

        // The profile load runs only when no earlier task is still pending, so a view rebuilt
        // while a request is in flight does not start a second one; mode 0 fills the form when the
        // task finishes.
        if (pendingTask == null || pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
            JSONObject request = new JSONObject();
            try {
                request.put("tag", "member_getProfile");

                request.put("user_id", session.getUser().getUserId());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            pendingTask = new UpdateProfileTask(inflater.getContext(), request, 0);
            pendingTask.execute();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i("edit profile", "ondestroy called");
        // A cropped photo that was never saved is removed, so the next visit starts from the
        // stored picture only.
        if (hasNewPhoto) {
            if (!photoSaved && profileEditFile.exists()) {
                profileEditFile.delete();
            }
        }

        // Cancelling a running task stops its onPostExecute from running, so showResult will not
        // touch views or the activity after this fragment is gone.
        if (pendingTask.getStatus() == AsyncTask.Status.RUNNING) {
            pendingTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Hide keyboard before executing menu button
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            // Saving starts the request asynchronously; the fragment leaves the screen later, from
            // showResult, and only after a successful save.
            case R.id.menu_action_save:
                saveProfile();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            Log.i("camera permission", grantResults[0] + " : " + permissions[0]);

            // Opens the camera only when every result in grantResults was granted, which is
            // checked by counting grants against the array length; otherwise it explains how to
            // enable the permission.
            int granted = 0;
            for (int x = 0; x < grantResults.length; x++) {
                if (grantResults[x] == PackageManager.PERMISSION_GRANTED) {
                    granted++;
                }
            }

            if (granted == grantResults.length) {
                openCamera();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Camera access permission are required for profile picture feature. To enable please reinstall or enable the permissions in the apps setting.")
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Crops the given image into cropFile. The result is delivered to this fragment and handled in
     * onActivityResult.
     */
    private void cropImage(Uri contentUri) {
        // Cropping is capped at 320×320. Passing this fragment to start sends the result to this
        // fragment's onActivityResult under Crop.REQUEST_CROP, where cropFile is then read.
        try {
            Log.i("uri crop", contentUri.toString());
            Uri destinationUri = Uri.fromFile(cropFile);

            Crop.of(contentUri, destinationUri)

                    .withMaxSize(320, 320)
                    .start(getActivity(), EditProfileFragment.this);

        } catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the view to the default picture, then reloads profileFile unless the photo was
     * deleted. The drawer and the dashboard are told as well, so every screen showing the picture
     * matches the saved state.
     */
    private void updateProfileImage(boolean forceDelete) {
        profileImage.setImageResource(R.drawable.default_pic);

        if (!forceDelete) {
            profileImage.setImageURI(Uri.parse(profileFile.getAbsolutePath()));
            profileImage.setVisibility(View.VISIBLE);
        }

        Fragment_NavigationDrawer.setProfilePicture(Uri.fromFile(profileFile), forceDelete);
        DashboardFragment.refreshProfileImage();
    }

    private void saveProfile() {

        // Validation runs in a fixed order and stops at the first failing check, whose title and
        // message are shown in one dialog; a save is ignored while another request is pending.
        if (pendingTask == null || pendingTask.getStatus() == AsyncTask.Status.FINISHED) {

            String name = nameField.getText().toString();
            String nric = nricField.getText().toString();
            String email = emailField.getText().toString();
            String phone = phoneField.getText().toString();
            String homePhoneNumber = homePhoneField.getText().toString();
            String officePhoneNumber = officePhoneField.getText().toString();
            // Nationality and marital status are sent as codes from the parallel arrays at the
            // spinner position, while state is sent as the displayed name.
            String nationality = nationCodes[nationSpinner.getSelectedItemPosition()];
            String dob = birthdayField.getText().toString();
            String address = addressField.getText().toString();
            String city = cityField.getText().toString();
            String state = stateSpinner.getSelectedItem().toString();
            String zipCode = postcodeField.getText().toString();
            String oldPassword = oldPasswordField.getText().toString();
            String newPassword = newPasswordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();
            boolean changePasswordVisible = changePasswordSwitch.isChecked();

            String errorMessage = "";
            String errorTitle = "";

            if (address.equals("")) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = "Address field cannot be empty.";
            } else if (city.equals("")) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = "City field cannot be empty.";
            } else if (zipCode.equals("")) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = "Postcode field cannot be empty.";
            } else if (changePasswordVisible && (oldPasswordField.getVisibility() == View.VISIBLE) && (oldPassword.length() < 6)) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = resolveString(R.string.dlg_msg_old_pass_not_match);
            } else if (changePasswordVisible && !newPassword.equals(confirmPassword)) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = resolveString(R.string.dlg_msg_new_pass_not_match);
            } else if (changePasswordVisible && newPassword.length() < 6) {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = resolveString(R.string.dlg_msg_pass_not_enough);
            } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                String marital_status = maritalStatusCodes[maritalSpinner.getSelectedItemPosition()];

                JSONObject request = new JSONObject();
                try {
                    request.put("tag", "cex_member_edit_profile");

                    request.put("user_id", session.getUser().getUserId());
                    request.put("name", name);
                    request.put("birthday", dob);
                    // Dashes are stripped from the NRIC before sending, so an entry such as 12-34
                    // is sent as 1234.
                    request.put("nric", nric.replace("-", "").trim());
                    request.put("email", email);
                    request.put("phone_number", phone);
                    request.put("house_phone", homePhoneNumber);
                    request.put("office_phone", officePhoneNumber);
                    request.put("nationality", nationality);
                    request.put("address", address);
                    request.put("state", state);
                    request.put("postcode", zipCode);
                    request.put("city", city);
                    request.put("marital_status", marital_status);

                    // Password keys are first written as empty strings, and only the switch and
                    // field visibility decide whether real values replace them below.
                    request.put("oldPassword", "");
                    request.put("password", "");
                    if (changePasswordVisible && oldPasswordField.getVisibility() == View.VISIBLE) {
                        request.put("oldPassword", oldPassword);
                    }
                    if (changePasswordVisible) {
                        request.put("newPassword", newPassword);
                    }

                    if (hasNewPhoto) {
                        request.put("profile_pic", photoBase64);
                    }

                    // Written after the new-photo value, so if both flags were set the empty value
                    // would be the one sent.
                    if (deletePhoto) {
                        request.put("profile_pic", "");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Mode 1 makes the task show the success dialog, move the pending photo into
                // place, and leave the screen once the server accepts the change.
                pendingTask = new UpdateProfileTask(getActivity(), request, 1);
                pendingTask.execute();
                return;
            } else {
                errorTitle = resolveString(R.string.title_dlg_err);
                errorMessage = resolveString(R.string.dlg_msg_invalid_email);
            }

            MessageDialogFragment.newInstance(errorTitle, errorMessage).show(getActivity().getSupportFragmentManager(), "error");
        }
    }

    private void showPhotoDialog() {
        // Choices are handled by comparing labels, so a label changed here must also be changed in
        // the matching branch below.
        final CharSequence[] items = {"Delete Photo", "Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Every choice, including Cancel, clears the pending photo flags; a photo chosen
                // earlier but not yet saved is no longer sent.
                photoSaved = false;
                deletePhoto = false;
                hasNewPhoto = false;

                if (items[item].equals("Delete Photo")) {
                    // Removing the photo only changes the view and sets the flag here; the file
                    // itself is deleted after the server confirms the save.
                    deletePhoto = true;
                    profileImage.setImageResource(R.drawable.default_pic);
                } else if (items[item].equals("Take Photo")) {
                    openCamera();
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), galleryRequestCode);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void openCamera() {
        // Without camera permission the request is made first, and onRequestPermissionsResult
        // calls this method again once every result is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes into captureTempFile through a FileProvider URI whose
            // authority is the package name plus ".provider", so a provider with that authority
            // must be declared for this to resolve.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", captureTempFile);

            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePicture, cameraRequestCode);
        }
    }

    public String resolveString(int resourceID) {
        return getActivity().getResources().getString(resourceID);
    }

    /**
     * Decodes the file at reduced resolution (inSampleSize 3; the platform may round this down to
     * a power of two), re-encodes it as JPEG at quality 50, and stores the Base64 text in
     * photoBase64. If any step throws, photoBase64 keeps its previous value, which is also what is
     * returned.
     */
    public String encodePhotoBase64(String imgPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;

            Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] byteArrayImage = baos.toByteArray();

            Log.i("img byte size", byteArrayImage.length + "");

            photoBase64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        } catch (Exception e) {
        }

        return photoBase64;
    }

    /**
     * Returns the position of the first exact match, or 0 when nothing matches, so a value the
     * server sends that is missing from the array selects the first spinner entry.
     */
    private int findIndex(String[] array, String value) {
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Runs one load (mode 0) or save (mode 1) request off the main thread. Each execute shows a
     * loading dialog in onPreExecute that showResult dismisses; the request outcome is reduced to
     * one of four result codes, which decide the dialog or form update on the main thread.
     */
    private class UpdateProfileTask extends AsyncTask<Void, Void, Integer> {
        private final int resultNoConnection = 0;
        private final int resultServerError = 1;
        private final int resultInvalidResponse = 2;
        private final int resultSuccess = 3;

        private int mode = 0; // 0 = load profile, 1 = save profile
        private Context context;
        private MessageDialogFragment messageDialog;
        private LoadingDialog loadingDialog;

        private String message;
        private String successMessage;
        private RegistrationForm profile;
        private JSONObject request;

        private ApiClient api;

        public UpdateProfileTask(Context context, JSONObject request, int mode) {
            this.context = context;
            this.request = request;
            this.mode = mode;
        }

        /**
         * Maps the reply to a result code. An empty JSON object or an IOException means no
         * connection. A code of 200 or more is a server error carrying its msg. Exactly 100 is
         * success: the user is parsed and stored in the session. Any other code, or a
         * JSONException, is an invalid response.
         */
        protected Integer sendRequest(Void... params) {
            api = new ApiClient(context);

            try {
                JSONObject jsonObject = api.post(request);
                if (jsonObject.length() == 0) {
                    return resultNoConnection;
                }
                if (jsonObject.getInt("code") >= 200) {
                    try {
                        message = jsonObject.getString("msg");
                    } catch (JSONException e) {
                        message = resolveString(R.string.title_dlg_err);
                    }
                    return resultServerError;
                } else if (jsonObject.getInt("code") == 100) {
                    profile = api.parseUser(jsonObject);
                    try {
                        successMessage = jsonObject.getString("msg");
                    } catch (JSONException e) {
                        successMessage = resolveString(R.string.title_dlg_success);
                    }

                    // A success in either mode writes the returned profile to the session, so the
                    // stored user matches the server after a load as well as after a save.
                    session.update(profile);

                    return resultSuccess;
                } else {
                    return resultInvalidResponse;
                }
            } catch (IOException e) {
                return resultNoConnection;
            } catch (JSONException e) {
                e.printStackTrace();
                return resultInvalidResponse;
            }
        }

        protected void showResult(Integer result) {
            super.onPostExecute(result);

            loadingDialog.dismiss();
            switch (result) {
                case resultNoConnection:
                    messageDialog = MessageDialogFragment.newInstance(resolveString(R.string.title_dlg_err), resolveString(R.string.dlg_msg_no_conn));
                    messageDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case resultInvalidResponse:
                    messageDialog = MessageDialogFragment.newInstance(resolveString(R.string.title_dlg_err), resolveString(R.string.dlg_msg_invalid_response));
                    messageDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;
                case resultServerError:
                    messageDialog = MessageDialogFragment.newInstance(resolveString(R.string.title_dlg_err), message);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "error");
                    break;

                case resultSuccess:
                    switch (mode) {
                        case 0:
                            // Falls back to the username when the profile name is empty, so the
                            // name field is not left blank.
                            String name = (!(profile.getName().equalsIgnoreCase(""))) ? profile.getName() : profile.getUsername();
                            nameField.setText(name);
                            emailField.setText(profile.getEmail());
                            phoneField.setText(profile.getPhoneNumber());
                            nricField.setText(profile.getNric());
                            // The server birthday is reformatted for display; for example
                            // "1990-05-17 00:00:00" becomes "17-05-1990".
                            String dob = AppUtils.formatDate("yyyy-MM-dd HH:mm:ss", profile.getBirthday(), "dd-MM-yyyy");
                            birthdayField.setText(dob);
                            nationSpinner.setSelection(findIndex(nationCodes, profile.getNationality()));
                            homePhoneField.setText(profile.getHousePhone());
                            officePhoneField.setText(profile.getOfficePhone());
                            addressField.setText(profile.getAddress());
                            // State is matched by its trimmed name against stateNames, while
                            // nationality and marital status are matched by code, following the
                            // parallel arrays filled in onCreateView.
                            stateSpinner.setSelection(findIndex(stateNames, profile.getState().trim()));
                            cityField.setText(profile.getCity());
                            postcodeField.setText(profile.getPostcode());
                            maritalSpinner.setSelection(findIndex(maritalStatusCodes, profile.getMaritalStatus()));
                            break;

                        case 1:
                            messageDialog = MessageDialogFragment.newInstance(resolveString(R.string.title_dlg_success), successMessage);
                            messageDialog.show(getActivity().getSupportFragmentManager(), "success");

                            // Replaces the stored picture with the pending edit and marks it
                            // saved, so onDestroy keeps the new file instead of deleting it.
                            if (hasNewPhoto) {
                                if (profileFile.exists()) {
                                    profileFile.delete();
                                }
                                profileEditFile.renameTo(profileFile);
                                updateProfileImage(false);
                                photoSaved = true;
                            }

                            // The stored picture is deleted only now that the server has accepted
                            // the removal, and the flag is cleared so a later save does not repeat
                            // it.
                            if (deletePhoto) {
                                deletePhoto = false;
                                ImageUtils.deleteIfExists(profileFile);
                                updateProfileImage(true);
                            }
                            getActivity().onBackPressed();
                            break;
                    }
                    break;
            }
            // A failed load closes the screen after its error dialog, since the form would
            // otherwise show empty fields; a failed save keeps the user on the form to retry.
            if (result != resultSuccess) {
                if (mode == 0) {
                    getActivity().onBackPressed();
                }
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = LoadingDialog.newInstance(null, "Loading...");
            loadingDialog.show(getActivity().getSupportFragmentManager(), "loading");
        }
    }
}
