/*
 * Runs the launch screen. It records any deep-link target from the intent's path, starts the log
 * upload service when logs are stored, and connects a location client whose callbacks save fixes
 * and, once permission is settled, move on to waitForSettings. waitForSettings continues at once
 * when the settings file exists, otherwise it polls AppState.loadState each second. openMainScreen
 * waits two seconds before starting Activity_Base with the push and deep-link extras and then
 * closes itself. handler and pollRunnable are shared with onPause and onResume, which stop and
 * restart the poll.
 */
package com.galvadex.cityexplorer;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvadex.cex.database.DatabaseManager;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.LocationHelper;
import com.galvadex.cex.utils.UserActionIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class Activity_Splash extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Non-null only while settings are being polled; set to null once the poll reaches a final
     * state, so onPause and onResume skip it afterwards.
     */
    Runnable pollRunnable;
    Handler handler;

    Location lastLocation;

    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;

    /**
     * Matched in onRequestPermissionsResult to resume startup after the permission prompt.
     */
    private int permissionRequestCode = 101;

    /**
     * Hides the spinner and offers either exit or recreate; recreate reruns onCreate and the whole
     * startup sequence.
     */
    private void showConnectionError() {
        loadingLayout.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setTitle("Server Connection Fail")
                .setMessage("Unable to connect to server. Please check your internet connection.")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        recreate();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Stores each field of the fix through LocationHelper, boxing the float values with
     * Float.valueOf.
     */
    private void saveLocation(Location location) {
        LocationHelper.saveAccuracy(this, Float.valueOf(location.getAccuracy()));
        LocationHelper.saveAltitude(this, location.getAltitude());
        LocationHelper.saveBearing(this, Float.valueOf(location.getBearing()));
        LocationHelper.saveLatitude(this, location.getLatitude());
        LocationHelper.saveLongitude(this, location.getLongitude());
        LocationHelper.saveProvider(this, location.getProvider());
        LocationHelper.saveSpeed(this, Float.valueOf(location.getSpeed()));
        LocationHelper.saveTime(this, location.getTime());


        Log.i("location splash", "lat " + location.getLatitude() + ", Lon " + location .getLongitude());
    }

    /**
     * Each call creates a new handler and runnable; the first check runs one second after the
     * call.
     */
    private void waitForSettings() {
        if (!AppUtils.fileExists(this, "appsetting")) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setText("Retrieving settings...");

            handler = new Handler();
            // Polls every second: -1 means still loading, 1 means ready, anything else is a failure
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (AppState.loadState == -1) {
                        handler.postDelayed(this, 1000);
                    } else if (AppState.loadState == 1) {
                        handler.removeCallbacks(pollRunnable);
                        handler = null;
                        openMainScreen();
                    } else {
                        handler.removeCallbacks(pollRunnable);
                        handler = null;
                        showConnectionError();
                    }
                }
            };
            handler.postDelayed(pollRunnable, 1000);
        } else {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        loadingText.setText("Starting...");

        // The timer's ticks are ignored; only onFinish acts, two seconds after start.
        new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Intent i = new Intent(Activity_Splash.this, Activity_Base.class);
                // Each push extra is forwarded, or an empty string when the launching intent lacks
                // it.
                i.putExtra("push_title", getIntent().hasExtra("push_title") ? getIntent().getStringExtra("push_title") : "");
                i.putExtra("push_text", getIntent().hasExtra("push_text") ? getIntent().getStringExtra("push_text") : "");
                i.putExtra("push_item_id", getIntent().hasExtra("push_item_id") ? getIntent().getStringExtra("push_item_id") : "");
                i.putExtra("push_feed_id", getIntent().hasExtra("push_feed_id") ? getIntent().getStringExtra("push_feed_id") : "");
                i.putExtra("push_item_img", getIntent().hasExtra("push_item_img") ? getIntent().getStringExtra("push_item_img") : "");

                i.putExtra("url_scheme_type", schemeType);
                i.putExtra("url_scheme_outlet_id", outletId);
                i.putExtra("url_scheme_promo_id", promoId);

                // CLEAR_TOP with SINGLE_TOP reuses an existing Activity_Base and drops activities
                // above it instead of stacking a new one; finish removes the splash from the back
                // stack.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }.start();
    }

    LinearLayout loadingLayout;
    TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadingLayout = (LinearLayout) findViewById(R.id.splash_layout_loading);
        loadingText = (TextView) findViewById(R.id.splash_loading_txt);

        // onResume reads prefs, so it must be set here, before onResume runs.
        prefs = getSharedPreferences("com.galvadex.cex", MODE_PRIVATE);

        AppState state = new AppState(this);

        outletId = "";
        promoId = "";
        // A deep link's first two path segments give a type and an id. For example, /o/42 sets
        // schemeType "o" and outletId "42", and /p/7 sets promoId "7". Any other type records only
        // schemeType, and fewer than two segments leave all three values empty.
        Uri data = getIntent().getData();
        if (data != null) {
            String host = data.getHost();
            List<String> params = data.getPathSegments();
            if (params.size() > 1) {
                String type = params.get(0);
                String id = params.get(1);

                schemeType = type;
                if (type.equals("o") || type.equals("m")) {
                    outletId = id;
                } else if (type.equals("p")) {
                    promoId = id;
                }

                Log.i("url scheme", host + "/" + type + "/" + id);
            }
        }

        SQLiteDatabase database = DatabaseManager.getDatabase(this);
        LogDao logDao = new LogDao(database);
        // Stored log rows cause UserActionIntentService to be started at launch.
        if (logDao.hasLogs()) {
            startService(new Intent(this, UserActionIntentService.class));
        }

        // The client is only built here; onStart connects it and onDestroy disconnects it.
        buildApiClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        apiClient.disconnect();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues whether or not the permission was granted, and no location updates are
        // requested on this path.
        if (requestCode == permissionRequestCode) {
            waitForSettings();
        }
    }

    SharedPreferences prefs = null;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. The first resume ever sets selectedPosition to -1 and enables the
        // login skip button, then stores the flag as false; later resumes set -2.
        if (prefs.getBoolean("Appfirstrun", true)) {
            Fragment_NavigationDrawer.selectedPosition = -1;
            LoginFragment.showSkipButton = true;
            prefs.edit().putBoolean("Appfirstrun", false).commit();
        } else {
            Fragment_NavigationDrawer.selectedPosition = -2;
        }

        // Restarts a poll that onPause stopped; removing callbacks first keeps two copies from
        // being queued.
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        apiClient.connect();
    }

    synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    private void requestLocation() {
        // The prompt appears only when both fine and coarse are denied; with either granted,
        // updates are requested using the locationRequest built in onConnected.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, permissionRequestCode);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

            waitForSettings();

            // The cached last fix, if any, is saved at once; later fixes arrive through
            // onLocationChanged.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {
                saveLocation(lastLocation);
            }
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // High accuracy with a 100 ms interval, built before requestLocation because it is passed
        // to requestLocationUpdates.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(100L);

        requestLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A fresh client replaces the failed one so that the next onStart connects it, and startup
        // continues without location.
        apiClient.disconnect();
        buildApiClient();
        waitForSettings();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        saveLocation(location);
    }

    String outletId = "";
    String promoId = "";
    String schemeType = "";
}
