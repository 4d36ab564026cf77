/*
 * Collects a member's name, phone, username and password, stores them on the shared AppData user,
 * and logs the member in through a chain of server requests. The login button saves the user and
 * sends a logoff. onResponse receives each reply and dispatches on the service name: a logoff
 * reply starts the login, and a successful login starts the configuration request. The
 * configuration reply shows a success dialog that leads to MainActivity. Inside onResponse, UI
 * changes are posted through runOnUiThread. The input fields are refilled from the AppData user on
 * create and on every resume, so edits saved by other screens show up here.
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
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.AuthWebService;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;
import pass.common.WsConnector;

/**
 * Passes itself as the ResponseCallback for every AuthWebService and InfoWebService call it makes,
 * so all replies come back to onResponse.
 */
public class MemberDataActivity extends AppCompatActivity implements ResponseCallback {
    private Button loginButton;
    private Button registerButton;
    private Button requestPwButton;
    private EditText usernameField;
    private EditText passwordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;

    private ProgressBar progressBar;
    private String logTag = "MEMBERDATAACTIVITY";

    @Override
    public void onResponse(final String service, boolean ok, Object result) {
        Logger.logInfo(logTag, "service: " + service + " result: " + ok);
        // A finished logoff moves straight on to the login whatever its ok flag is, so a failed
        // logoff does not stop the logon.
        if ("auth/LogOff".equals(service)) {
            AuthWebService ws = new AuthWebService(this);
            // Passing this makes the login reply come back here as "auth/LogOn".
            ws.sendLogin(this);

        } else
        if ("auth/LogOn".equals(service)) {
            if (ok) {
                // The state set to USERSTATE_AVDMEMBER in attemptLogin is raised to
                // USERSTATE_MEMBER and saved before the configuration is requested.
                AppData.getInstance().setUserState(AppData.UserState.USERSTATE_MEMBER);
                AppData.getInstance().saveUser(this);
                // The progress bar stays visible on success; it is hidden only when the
                // configuration reply arrives.
                InfoWebService configService = new InfoWebService(this);
                configService.requestConfiguration(this);
            } else {
                // Resetting to USERSTATE_UNDEFINED and saving means a later back press will resend
                // the login with whatever the fields hold then.
                AppData.getInstance().setUserState(AppData.UserState.USERSTATE_UNDEFINED);
                AppData.getInstance().saveUser(this);
                // On failure the result must be a String message (or null), otherwise this cast
                // throws ClassCastException.
                final String errorMessage = (String)result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is set to 100 and then hidden, matching the 0 set when the
                        // request started.
                        progressBar.setProgress(100);
                        progressBar.setVisibility(View.INVISIBLE);
                        final ConfirmDialog dialog = new ConfirmDialog(MemberDataActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                errorMessage, null,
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
        } else
        if ("info/mandantkonfiguration".equals(service)) {
            // A failed request keeps the configuration loaded before.
            if (ok && result instanceof JSONArray) {
                AppConfig.getInstance().load(this, (JSONArray)result);
            }
            // The success dialog is shown even when the configuration could not be loaded, because
            // the logon itself already succeeded.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.INVISIBLE);
                    final ConfirmDialog dialog = new ConfirmDialog(MemberDataActivity.this,
                            getResources().getString(R.string.POPUP_HINT_TITLE),
                            getResources().getString(R.string.MEMBER_LOGON_SUCCESSFUL), null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));
                    dialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent startIntent = new Intent(MemberDataActivity.this, MainActivity.class);
                            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task
                            // is brought to the front and the activities above it, including this
                            // one, are finished.
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startIntent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            WsConnector.bindActivity(this);
        }
    }

    /**
     * Starts a logon only when all five fields are non-empty; a field holding only spaces counts
     * as filled.
     */
    private void attemptLogin(View view) {
        if(!firstNameField.getText().toString().isEmpty() &&
                !lastNameField.getText().toString().isEmpty() &&
                !phoneField.getText().toString().isEmpty() &&
                !usernameField.getText().toString().isEmpty() &&
                !passwordField.getText().toString().isEmpty())
        {
            // A user is created on demand, so the assignments below never act on null.
            UserData user = AppData.getInstance().getUser();
            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }
            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.phone = phoneField.getText().toString();
            user.username = usernameField.getText().toString();
            user.password = passwordField.getText().toString();
            // Marks the user state before any request is sent; onResponse later replaces it with
            // USERSTATE_MEMBER or USERSTATE_UNDEFINED.
            AppData.getInstance().setUserState(AppData.UserState.USERSTATE_AVDMEMBER);
            AppData.getInstance().saveUser(this);
            // Shown at 0 here and hidden again only in the LogOn failure branch or the
            // configuration branch of onResponse.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            // log off first; the LogOff response starts the new logon
            AuthWebService ws = new AuthWebService(this);
            ws.sendLogOff(this);
        }
        else
        {
            // Called from a click handler on the UI thread, so runOnUiThread runs the block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(MemberDataActivity.this,
                            getResources().getString(R.string.POPUP_MISSING_DATA_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_DATA_TEXT), null,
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
    }

    /**
     * Hides the keyboard if it is showing; otherwise nothing changes.
     */
    private void hideKeyboard() {
        // The decor view's token is used, so the keyboard is hidden whichever field currently has
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Requires AppData to already hold a user; unlike attemptLogin, it does not create one.
     */
    private void fillFieldsFromUser()
    {
        UserData user = AppData.getInstance().getUser();

        firstNameField.setText(user.firstName);
        lastNameField.setText(user.lastName);

        usernameField.setText(user.username);
        passwordField.setText(user.password);
        phoneField.setText(user.phone);
    }

    /**
     * Only in USERSTATE_UNDEFINED are the typed values saved and a login sent, so leaving after a
     * failed logon still tries once more with the current input.
     */
    @Override
    public void onBackPressed() {
        UserData user = AppData.getInstance().getUser();
        if (AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_UNDEFINED) {
            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }
            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.phone = phoneField.getText().toString();

            user.username = usernameField.getText().toString();
            user.password = passwordField.getText().toString();
            AppData.getInstance().saveUser(this);

            AuthWebService ws = new AuthWebService(this);
            // A null callback means the reply to this login does not reach onResponse, because the
            // activity is closing.
            ws.sendLogin(null);
        }

        // The keyboard is hidden before super.onBackPressed finishes the activity, while the
        // window token is still valid.
        hideKeyboard();
        super.onBackPressed();
        // Called right after the finish so the slide-right animation replaces the default
        // transition, mirroring the slide-left used in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_data);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.memberData);
        // backgroundColor is expected as a hex string without the leading "#"; Color.parseColor
        // throws IllegalArgumentException if the result is not a valid colour.
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                attemptLogin(v);
            }
        });

        registerButton = (Button)findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(MemberDataActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        requestPwButton = (Button)findViewById(R.id.requestChangePWButton);
        requestPwButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(MemberDataActivity.this, RequestPWActivity.class);
                startActivity(i);
            }
        });

        
        // The fields must be looked up before fillFieldsFromUser runs below, since it writes into
        // them.
        firstNameField = (EditText)findViewById(R.id.editText_vorname);
        lastNameField = (EditText)findViewById(R.id.editText_nachname);
        
        usernameField = (EditText)findViewById(R.id.editText_benutzername);
        passwordField = (EditText)findViewById(R.id.editText_password);
        phoneField = (EditText)findViewById(R.id.editText_rufnummer);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_member_data);
        // Hidden until attemptLogin starts a request.
        progressBar.setVisibility(View.INVISIBLE);


        fillFieldsFromUser();
        // Labels and buttons default to white and switch to black when the brand asks for a dark
        // foreground; the header gets the same colour in both branches.
        int textColor = Color.WHITE;
        if (AppConfig.getInstance().brand.darkForeground) {
            textColor = Color.BLACK;
            ((TextView) findViewById(R.id.memberDataHeader)).setTextColor(textColor);
        } else {
            ((TextView) findViewById(R.id.memberDataHeader)).setTextColor(textColor);
        }
        ((TextView) findViewById(R.id.textView_vorname)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_nachname)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_rufnummer)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_benutzername)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_password)).setTextColor(textColor);

        ((Button) findViewById(R.id.loginButton)).setTextColor(textColor);
        ((Button) findViewById(R.id.registerButton)).setTextColor(textColor);
        ((Button) findViewById(R.id.requestChangePWButton)).setTextColor(textColor);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Refills the fields every time the screen returns, for example after RegisterActivity
        // changed the first and last names on the shared user.
        fillFieldsFromUser();
        super.onResume();
    }
}
