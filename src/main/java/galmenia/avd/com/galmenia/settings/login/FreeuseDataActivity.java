/*
 * Collects a free-use user's first name, last name and phone number and logs on with them. The
 * login button runs doneClicked, which checks the fields, stores them in the shared AppData user
 * with state FREEUSE, and sends a log-off. onResponse then chains each step from the response of
 * the one before: log-off, log-on, configuration request, and a success dialog whose button opens
 * MainActivity. A rejected logon sets state UNDEFINED and shows the server's message. Going back
 * while the state is UNDEFINED saves whatever was typed and sends another login. Background,
 * status bar and text colors come from the AppConfig brand.
 */
package galmenia.avd.com.galmenia.settings.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import org.json.JSONArray;

import galmenia.avd.com.galmenia.MainActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.AppData.UserState;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.AuthWebService;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;
import pass.common.WsConnector;

public class FreeuseDataActivity extends AppCompatActivity implements ResponseCallback
{
    /**
     * Used only as the log tag in onResponse.
     */
    private String TAG = "FREEUSEDATAACTIVITY";

    private Button loginButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;

    /**
     * Shown at 0 when doneClicked starts the logon sequence. Hidden at 100 when the sequence ends,
     * either in the error dialog or in the success dialog.
     */
    private ProgressBar progressBar;

    /**
     * Uses the decor view's window token, so it does not depend on which field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            // Hides the keyboard if it is showing; otherwise nothing changes.
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Replaces each field's text with the value stored on the AppData user. It is called from
     * onCreate and again from onResume, so edits made before the activity was paused are
     * overwritten by the saved values. It relies on getUser returning a user, and unlike
     * doneClicked it never calls initUser.
     */
    private void fillFields() {
        final UserData user = AppData.getInstance().getUser();

        firstNameField.setText(null);
        firstNameField.append(user.firstName);
        lastNameField.setText(null);
        lastNameField.append(user.lastName);
        phoneField.setText(null);
        phoneField.append(user.phone);
    }

    @Override
    public void onResponse(String webservice, boolean success, Object result) {
        Logger.logInfo(TAG, "service: " + webservice + " result: " + success);
        if ("auth/LogOff".equals(webservice)) {
            AuthWebService auth = new AuthWebService(this);

            // The log-off outcome is not checked, so a failed log-off still goes on to the log-on.
            auth.sendLogin(this);
        }
        else if ("auth/LogOn".equals(webservice)) {
            if (success) {
                // Persisting FREEUSE here, before the configuration request, means the saved state
                // stays FREEUSE even if that later request fails.
                AppData.getInstance().setUserState(UserState.USERSTATE_FREEUSE);
                AppData.getInstance().saveUser(this);

                InfoWebService info = new InfoWebService(this);

                info.requestConfiguration(this);
            }
            else {
                // A rejected logon resets the state to undefined and persists it.
                AppData.getInstance().setUserState(UserState.USERSTATE_UNDEFINED);
                AppData.getInstance().saveUser(this);

                // On failure, the result carries the text shown as the dialog message.
                final String message =(String)result;

                // All view changes are posted through runOnUiThread, so they reach the main thread
                // whichever thread delivers the response.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(100);
                        progressBar.setVisibility(View.INVISIBLE);

                        final ConfirmDialog dialog = new ConfirmDialog(FreeuseDataActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                message,
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        // OK only closes the dialog, leaving the user on the form with the entered
                        // data to correct it.
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });
            }
        }
        else if ("info/mandantkonfiguration".equals(webservice)) {
            // Configuration is loaded before the dialog appears and before its button leads on to
            // MainActivity; a failed request keeps the configuration loaded before.
            if (success && result instanceof JSONArray) {
                AppConfig.getInstance().load(this, (JSONArray) result);
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.INVISIBLE);

                    final ConfirmDialog dialog = new ConfirmDialog(FreeuseDataActivity.this,
                            getResources().getString(R.string.POPUP_HINT_TITLE),
                            getResources().getString(R.string.FREEUSE_LOGON_SUCCESSFUL),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    dialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(FreeuseDataActivity.this, MainActivity.class);
                            // With CLEAR_TOP, a MainActivity already in the task has the
                            // activities above it finished, this form included, so back does not
                            // return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }
        else {
            // Responses for any service name not matched above end here.
            WsConnector.bindActivity(this);
        }
    }

    /**
     * Cancel takes the same path as the back key, including the re-login when the state is
     * UNDEFINED.
     */
    public void cancelClicked(View view) {
        onBackPressed();
    }

    public void doneClicked(View view) {
        // All three fields must be non-empty. Whitespace counts as content, so a phone of " "
        // passes this check.
        if (firstNameField.getText().toString() == null || firstNameField.getText().toString().equals("") ||
                lastNameField.getText().toString() == null || lastNameField.getText().toString().equals("") ||
                phoneField.getText().toString() == null || phoneField.getText().toString().equals("")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(FreeuseDataActivity.this,
                            getResources().getString(R.string.POPUP_MISSING_DATA_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_DATA_TEXT),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    dialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }
        else {
            // A user record is created through initUser only when AppData has none yet.
            UserData user = AppData.getInstance().getUser();

            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }

            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.phone = phoneField.getText().toString();
            // Clearing these keeps a member number and password saved earlier for a mandant logon
            // from staying on a free-use user.
            user.memberNumber = "";
            user.password = "";

            AppData.getInstance().setUserState(UserState.USERSTATE_FREEUSE);
            AppData.getInstance().saveUser(this);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            // Only the log-off is sent here. The log-on follows from the auth/LogOff branch of
            // onResponse.
            new AuthWebService(this).sendLogOff(this);
        }
    }

    @Override
    public void onBackPressed() {

        // The UNDEFINED branch runs, for example, after onResponse has handled a rejected logon.
        // It stores the three visible fields and leaves member number and password as the user
        // record holds them.
        UserData user = AppData.getInstance().getUser();

        // no user state set: keep the entered data and log on again

        if(AppData.getInstance().getUserState() == UserState.USERSTATE_UNDEFINED) {

            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }

            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.phone = phoneField.getText().toString();

            AppData.getInstance().saveUser(this);
            AuthWebService auth = new AuthWebService(this);
            // The login goes out before super.onBackPressed finishes the activity, and null is
            // passed rather than this activity as the callback.
            auth.sendLogin(null);
        }

        hideKeyboard();
        super.onBackPressed();

        // Plays the reverse of the slide-in set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_freeuse_data);

        // slide in animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);


        // custom color on background

        RelativeLayout background = (RelativeLayout)findViewById(R.id.freeuseData);
        // backgroundColor is hex without the leading '#'. Color.parseColor throws
        // IllegalArgumentException on a value it cannot parse.
        background.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // adjust the support action bar

        if (getSupportActionBar() != null){
            // The action bar is hidden, so the header and buttons in the layout take its place.
            getSupportActionBar().hide();
        }

        // custom color on status bar

        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));


        // custom button

        loginButton = (Button)findViewById(R.id.loginButton);

        // The button is wired here in code to doneClicked, the same method that handles the done
        // action.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked(v);
            }
        });

        // custom input fields

        firstNameField = (EditText)findViewById(R.id.editText_vorname);
        // All three fields must be found before fillFields runs, because it writes into each of
        // them.
        lastNameField = (EditText)findViewById(R.id.editText_nachname);
        phoneField = (EditText)findViewById(R.id.editText_rufnummer);

        progressBar = (ProgressBar)findViewById(R.id.progressBar_freeuse_data);
        // Stays hidden until a logon starts in doneClicked.
        progressBar.setVisibility(View.INVISIBLE);

        // On a first start, the fields are filled twice, here and again in onResume, which always
        // follows onCreate.
        fillFields();

        // custom font color

        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.freeuseDataHeader)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.textView_vorname)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.textView_nachname)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.textView_rufnummer)).setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.loginButton)).setTextColor(Color.BLACK);
        }
        else {
            ((TextView) findViewById(R.id.freeuseDataHeader)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.textView_vorname)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.textView_nachname)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.textView_rufnummer)).setTextColor(Color.WHITE);
            ((Button) findViewById(R.id.loginButton)).setTextColor(Color.WHITE);
        }
    }

    /**
     * The home item navigates up with NavUtils to the parent activity. Every other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The fields are refreshed before super.onResume, so the stored values are in place when
        // the activity becomes active.
        fillFields();

        super.onResume();
    }
}
