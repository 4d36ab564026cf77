/*
 * Launch screen that logs in, checks whether the server's data revision changed, fetches the
 * client configuration and then opens MainActivity. Every web call reports back through
 * onResponse, which dispatches on the call name and starts the next request. This forms two
 * chains: vehicles then causes when the revision differs, and configuration then destinations then
 * accident types. dbRevision and dbUpdated are shared between these responses. The revision is
 * stored only after the cause catalog is saved, so an interrupted update is retried on the next
 * launch.
 */
package galmenia.avd.com.galmenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.avd.galmenia.R;

import org.json.JSONArray;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.VehicleCatalog;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.OptionCatalog;
import galmenia.avd.com.galmenia.model.CauseCatalog;
import galmenia.avd.com.galmenia.model.AddressCatalog;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.webservice.AuthWebService;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

public class Splashscreen extends AppCompatActivity implements ResponseCallback {

    /**
     * Overwritten by each catalog response rather than accumulated, so it reflects whichever
     * response was handled last.
     */
    boolean dbUpdated = false;
    /**
     * Server revision plus a language suffix; the LogOn response sets it and the causes step
     * stores it.
     */
    private String dbRevision;

    private void checkAuthentication() {

        final AuthWebService authWebService = new AuthWebService(this);
        authWebService.sendLogin(this);
    }

    /**
     * The flags start MainActivity on a fresh task stack, and finish() drops the splash so back
     * does not return here.
     */
    private void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onResponse(String call, boolean success, Object result) {
        if ("auth/IsAuthenticated".equals(call)) {
            // Only a String result counts as authenticated; anything else falls back to a fresh
            // login.
            if (success && result != null && (result instanceof String)) {
                openMainActivity();
            } else {
                new AuthWebService(this).sendLogin(this);
            }
        } else if ("auth/LogOn".equals(call)){
            if(success && result != null) {
                JSONObject res = (JSONObject) result;
                // A missing DBStand gives null and skips the catalog check, but the configuration
                // request below is still sent.
                dbRevision = res.optString("DBStand", null);
                if(dbRevision != null) {
                    // The language suffix makes a change of app language count as a new revision,
                    // so the catalogs are reloaded.
                    dbRevision += getResources().getString(R.string.ws_language);
                    String oldRevision = AppData.getInstance().getDbStand(this);
                    Logger.logInfo("SPLASHSCREEN", "handleResultsOfCall: " + dbRevision + ", current " + oldRevision);

                    if (!oldRevision.equals(dbRevision)) {
                        dbUpdated = true;
                        // Starts the vehicles-then-causes chain, which runs alongside the
                        // configuration request below.
                        new InfoWebService(this).requestVehicles(this);
                    }
                }
                Logger.logInfo("SPLASHSCREEN", "DBStand " + dbRevision);
                new InfoWebService(this).requestConfiguration(this);
            } else {
                final String message = (String) result;
                // A non-empty server message shows the hint dialog with a login reset option; a
                // null or empty one shows the network error dialog.
                this.runOnUiThread(message != null && !message.equals("") ? new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(Splashscreen.this,
                                getResources().getString(R.string.POPUP_HINT_TITLE), message,
                                getResources().getString(R.string.POPUP_BUTTON_RESET_LOGIN),
                                getResources().getString(R.string.POPUP_BUTTON_OK));
                        // Clears the stored user and state, then starts the login again.
                        dialog.setNoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppData.getInstance().setUserState(AppData.UserState.USERSTATE_UNDEFINED);
                                AppData.getInstance().resetUser(Splashscreen.this);
                                checkAuthentication();
                                dialog.dismiss();
                            }
                        });
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }: new Runnable(){
                    public void run(){
                        final ConfirmDialog dialog = new ConfirmDialog(Splashscreen.this,
                                getResources().getString(R.string.AVD_NETWORK_ERROR_TITLE),
                                getResources().getString(R.string.AVD_NETWORK_ERROR),
                                null, getResources().getString(R.string.POPUP_BUTTON_CLOSE)
                        );
                        dialog.setYesListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                // Closing the network error dialog ends the whole process.
                                System.exit(0);
                                dialog.dismiss();
                            }

                        });
                        dialog.show();
                    }
                });
            }
        } else if ("info/mandantkonfiguration".equals(call)) {
            // Anything other than a JSONArray is treated as a network failure.
            if (!success || !(result instanceof JSONArray)) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(Splashscreen.this,
                                getResources().getString(R.string.AVD_NETWORK_ERROR_TITLE),
                                getResources().getString(R.string.AVD_NETWORK_ERROR),
                                null, getResources().getString(R.string.POPUP_BUTTON_CLOSE)
                        );
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                System.exit(0);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                return;
            }
            dbUpdated = true;
            // The configuration must be loaded before MainActivity opens, since its onCreate reads
            // AppConfig.
            AppConfig.getInstance().load(this, (JSONArray)result);
            openMainActivity();
            // Sent while the splash is finishing; its responses still arrive in this instance's
            // onResponse.
            new InfoWebService(this).requestDestinations(this);
        } else if ("info/Fahrzeuge".equals(call)) {
            if(result != null && success) {
                // The causes request follows even if the vehicle save returned false.
                dbUpdated = VehicleCatalog.save(this, (JSONArray)result);
                new InfoWebService(this).requestCauses(this);
            } else {
                dbUpdated = false;
            }
        } else if ("info/Ursachen".equals(call)) {
            // Reset to true here, so whether the revision is stored depends only on this response
            // and the cause save.
            dbUpdated = true;
            if(result == null || !success || !CauseCatalog.save(this, (JSONArray)result)) {
                dbUpdated = false;
            }
            if(dbUpdated) {
                Logger.logInfo("SPLASHSCREEN", "updated DB. New revision: " + dbRevision);
                // Storing the revision last means a failed causes step keeps the old revision, and
                // the next launch fetches the catalogs again.
                AppData.getInstance().setDbStand(this, dbRevision);
            }
        } else if ("info/MandantZielorte".equals(call)) {
            if(result != null && success) {
                dbUpdated = AddressCatalog.save(this, (JSONArray)result);
                // Accident types are requested even when saving the destinations failed.
                new InfoWebService(this).requestAccidentTypes(this);
            } else {
                dbUpdated = false;
            }
        } else if ("info/Unfallarten".equals(call)) {
            dbUpdated = true;
            if(result == null || !success || !OptionCatalog.load(this, (JSONArray)result)) {
                dbUpdated = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        AppData.getInstance().load(this);

        // A member without membership data is reset to the undefined state
        if(AppData.getInstance().getUserState() != null && AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MEMBER
                && (AppData.getInstance().getUser().memberNumber == null || AppData.getInstance().getUser().memberNumber.isEmpty())){
            AppData.getInstance().getUser().memberNumber = "";
            AppData.getInstance().getUser().password = "";
            AppData.getInstance().saveUser(this);
            AppData.getInstance().setUserState(AppData.UserState.USERSTATE_UNDEFINED);
        }

        Handler handler = new Handler();

        // The 100 ms delay lets the layout appear first. The handler already posts to the main
        // thread, so runOnUiThread runs checkAuthentication at once.
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() { checkAuthentication(); }
                });
            }
        }, 100);
    }
}
