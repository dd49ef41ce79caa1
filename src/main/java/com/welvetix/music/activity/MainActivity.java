/*
 * Runs the startup checks in a fixed chain and opens the first real screen only after they pass.
 * onCreate checks connectivity and validates the app key. If both pass, getPermittion gets storage
 * permission, checkBlocked pings the remote API, getConfig fetches and stores the app
 * configuration, and goToMainPage picks Login or MainPage from the saved skip-login flag. Each
 * step starts the next one from its success path. Each failure stops the chain on a dialog that
 * either only exits or offers a retry that re-runs the same step. privateToken is set once in
 * onCreate and tells the config request whether a saved token pair exists.
 */
package com.welvetix.music.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welvetix.music.R;
import com.welvetix.music.plug.GlobalUtils;
import com.welvetix.music.smart.SmartConfig;
import com.welvetix.music.smart.SmartConn;
import com.welvetix.music.smart.SmartPreferences;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Menu {

    /**
     * Request code shared by requestPermition and onRequestPermissionsResult, so the storage
     * request's answer can be recognised.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private SmoothProgressBar progressBar;
    private SmartPreferences smartPreferences;
    private Resources res;
    /**
     * Stays true unless both the saved token and its secret are non-empty; getConfig passes it to
     * SmartConfig.
     */
    private boolean privateToken = true;
    /**
     * Only assigned on API 23 and above; below that it stays false, but getPermittion never reads
     * it there.
     */
    private boolean getPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        smartPreferences = new SmartPreferences(this);
        ActivitySecurity nganjukUtils = new ActivitySecurity(this);
        String nganjukKey = res.getString(R.string.com_welvetix_music_key);
        progressBar = findViewById(R.id.progressBar);
        TextView appVer = findViewById(R.id.appVer);
        String versionName = "1.0";
        // Shows, for example, "<app name> v1.0", taken from the fixed versionName just above.
        appVer.setText(res.getString(R.string.nama_app) + " v" + versionName);
        String token = smartPreferences.getToken();
        String tokenScret = smartPreferences.getTokenScret();
        // Null and empty are both treated as absent; showLoginFailed in Login stores empty
        // strings, so a failed login also leaves privateToken true.
        if (token != null && !token.isEmpty() && tokenScret != null && !tokenScret.isEmpty()) {
            privateToken = false;
        }
        // Order matters here: no permission prompt or network call is made while offline or when
        // appValidator rejects the key read from resources.
        if (!globalUtils.isOnline()) {
            dialogNotOnline();
        } else if (!nganjukUtils.appValidator(nganjukKey)) {
            dialogUnauthorized();
        } else {
            getPermittion();
        }
    }

    private void goToMainPage() {
        // The Login checkbox writes this flag; while it is false every start goes through Login,
        // which may auto-login from saved credentials.
        boolean skipLogin = smartPreferences.getSkipLogin();
        Intent intent;
        if(skipLogin){
            intent = new Intent(this, MainPage.class);
        } else {
            intent = new Intent(this, Login.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    }

    private void checkBlocked() {
        final String smartUrl = "https://api.4shared.com/dev/ping.jsp";
        new SmartConn(this, smartUrl, null, new SmartConn.Response() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(String data) {
                // Only a reply containing PONG counts; a null, empty or different body shows the
                // blocked dialog, whose retry calls checkBlocked again.
                if (data == null || data.isEmpty() || !StringUtils.contains(data, "PONG")) {
                    dialogBlocked();
                } else {
                    getConfig();
                }
            }
        }).execute();
    }

    private void dialogBlocked() {
        // Stops the indeterminate animation so the bar no longer suggests that work is running
        // while the dialog waits.
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.shared_blocked));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                checkBlocked();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        // Showing a dialog for an activity that is finishing or destroyed makes the window manager
        // throw, and the ping can return after the user has left.
        if(!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void getConfig() {
        SmartConfig smartConfig = new SmartConfig(this, privateToken, new SmartConfig.Response() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(String data) {
                try {
                    if (data == null || data.isEmpty()) {
                        dialogGetConfig();
                    } else {
                        JSONObject json = new JSONObject(data);
                        // Success needs an explicit false "error": {"error":false,...} is saved
                        // and moves on, while a missing or null key, {"error":true}, an empty body
                        // or unparsable text all show the retry dialog. A value that isn't a
                        // boolean makes getBoolean throw and lands in the catch.
                        if (!json.has("error") || json.isNull("error")) {
                            dialogGetConfig();
                        } else {
                            boolean error = json.getBoolean("error");
                            if (!error) {
                                // The whole JSON object is stored before goToMainPage, so the
                                // config is saved before any later screen opens.
                                smartPreferences.updateConfig(json);
                                goToMainPage();
                            } else {
                                dialogGetConfig();
                            }
                        }
                    }
                } catch (JSONException e) {
                    dialogGetConfig();
                }
            }
        });
        smartConfig.execute();
    }

    private void dialogGetConfig() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.failed_configuration));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getConfig();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        if(!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void dialogNotOnline() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.noinet));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        // Neither Back nor a tap outside can dismiss it, so exit is the only way out while
        // offline.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if(!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void dialogUnauthorized() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.unauthorized));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        // As with the offline dialog, exit is the only choice the user is given.
        alert.setCancelable(false);
        if(!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void getPermittion() {
        // Runtime permission checks exist only from API 23; on older versions permission comes
        // with installation, so the chain goes straight to checkBlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermission = ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getPermission == false) {
            requestPermition();
        } else {
            checkBlocked();
        }
    }

    private void requestPermition() {
        // Asks for read together with write storage; the answer arrives in
        // onRequestPermissionsResult, so the chain resumes there and not here.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permittion_error = false;
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // One denied entry is enough to stop: the loop breaks at the first denial, so
                // results [GRANTED, DENIED] show the dialog and skip checkBlocked.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            dialogPermittion();
                            permittion_error = true;
                            break;
                        }
                    }
                } else {
                    // An interrupted request gives no results, so nothing was granted.
                    dialogPermittion();
                    permittion_error = true;
                }
                break;
        }
        // Only a fully granted storage request continues the chain to the ping.
        if (permittion_error == false) {
            checkBlocked();
        }
    }

    private void dialogPermittion() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.permittionerror));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                requestPermition();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        if(!isDestroyed() && !isFinishing())
            alert.show();
    }


}
