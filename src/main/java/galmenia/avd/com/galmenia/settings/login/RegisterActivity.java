/*
 * Collects registration data, checks it on the device, and sends a register request to the server.
 * On the done button, doneClicked checks in order for empty required fields, unequal passwords and
 * the password pattern, and shows a dialog for the first check that fails. Only when all checks
 * pass does it copy the names and member number onto the shared AppData user and call
 * AuthWebService.sendRegister. onResponse hides the progress bar and shows a success or error
 * dialog; both dialogs leave through onBackPressed. Going back while the user state is
 * USERSTATE_UNDEFINED saves the name and member number fields and sends a login without a
 * callback. The same three fields are refilled from the user on create and on resume.
 */
package galmenia.avd.com.galmenia.settings.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;
import galmenia.avd.com.galmenia.utils.DatePickerHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.AuthWebService;

import pass.common.ResponseCallback;
import pass.common.WsConnector;

/**
 * Receives the register reply through ResponseCallback because it passes itself to
 * AuthWebService.sendRegister.
 */
public class RegisterActivity extends AppCompatActivity implements ResponseCallback {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText birthdayField;
    private EditText zipField;
    private EditText memberNumberField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordRepeatField;
    private EditText emailField;

    private ProgressBar progressBar;


    private final String logTag = "REGISTERACTIVITY";


    @Override
    public void onResponse(String service, boolean ok, Object result) {

        // The progress bar is hidden for every reply, before the service name is checked.
        Logger.logInfo(logTag, "service: " + service + " result: " + ok);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Both outcomes save the user again and give the dialog button the same back action, so
        // the screen closes on success and on failure alike.
        if ("auth/Register".equals(service)) {
            if (ok) {
                // notify user that registration was successful
                AppData.getInstance().saveUser(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(RegisterActivity.this,
                                getResources().getString(R.string.POPUP_HINT_TITLE),
                                getResources().getString(R.string.MEMBER_REGISTER_SUCCESSFUL), null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // onBackPressed runs before dismiss and can itself send a login
                                // when the user state is still USERSTATE_UNDEFINED.
                                onBackPressed();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                // notify user of invalid registration
                AppData.getInstance().saveUser(this);
                // The failure result is cast to String, so anything other than a String or null
                // throws ClassCastException.
                final String errorMessage = (String)result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(RegisterActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                errorMessage, null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        } else {
            // Any other service only rebinds this activity to WsConnector.
            WsConnector.bindActivity(this);
        }
    }

    /**
     * The checks run in a fixed order and only the first failing one reports: first the empty
     * required fields, then unequal passwords, then the password pattern. The required fields are
     * first and last name, zip, member number, password, repeated password and email.
     */
    public void doneClicked(View view){
        if (firstNameField.getText().toString().equals("") || lastNameField.getText().toString().equals("") ||
                zipField.getText().toString().equals("") || memberNumberField.getText().toString().equals("") || passwordField.getText().toString().equals("") ||
                passwordRepeatField.getText().toString().equals("") || emailField.getText().toString().equals("")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(RegisterActivity.this,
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
        } else if (!passwordField.getText().toString().equals(passwordRepeatField.getText().toString())) { // check if passwords are identical
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(RegisterActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_DIFFERENT_PASSWORDS), null,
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
        } else if (!isPasswordValid()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(RegisterActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_PASSWORD_CONVENTION), null,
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
        } else {
            // get user infos filled in by user
            UserData user = AppData.getInstance().getUser();
            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }
            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.memberNumber = memberNumberField.getText().toString();

            // The stored phone and password become empty strings. The typed password is only
            // passed to the request, and MemberDataActivity will show those two fields empty on
            // its next resume.
            user.phone = "";
            user.password = "";
            AppData.getInstance().saveUser(this);
            progressBar.setProgress(0);
            // Made visible at 0 and hidden again when onResponse receives any reply.
            progressBar.setVisibility(View.VISIBLE);
            AuthWebService ws = new AuthWebService(this);

            // Username, password, zip and email are read straight from the fields, not from the
            // user. The birthday text is parsed with FormUtils.parseDate and passed as its
            // getTime() value.
            ws.sendRegister(this, user.lastName, user.memberNumber, usernameField.getText().toString(), passwordField.getText().toString(),
                    FormUtils.parseDate(birthdayField.getText().toString()).getTime(), zipField.getText().toString(), emailField.getText().toString());
        }

    }

    /**
     * The three lookaheads require at least one digit, one lowercase ASCII letter and one
     * uppercase ASCII letter, and the whole string must be 8 to 30 characters without line breaks.
     * "Secret12" passes, "secret12" fails for lack of an uppercase letter, and a 31-character
     * password fails on length.
     */
    public boolean isPasswordValid(){
        return passwordField.getText().toString().matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Only the names and member number are refilled; the other fields keep what was typed.
     * Clearing first and then appending leaves the cursor after the restored text.
     */
    private void fillFieldsFromUser()
    {
        UserData user = AppData.getInstance().getUser();

        firstNameField.setText(null);
        firstNameField.append(user.firstName);
        lastNameField.setText(null);
        lastNameField.append(user.lastName);
        memberNumberField.setText(null);
        memberNumberField.append(user.memberNumber);
    }

    @Override
    public void onBackPressed() {
        UserData user = AppData.getInstance().getUser();
        // As in MemberDataActivity, the typed values are saved and a login sent only in
        // USERSTATE_UNDEFINED. Here only the names and member number are copied.
        if (AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_UNDEFINED) {
            if (user == null) {
                user = AppData.getInstance().initUser(this);
            }
            user.firstName = firstNameField.getText().toString();
            user.lastName = lastNameField.getText().toString();
            user.memberNumber = memberNumberField.getText().toString();
            AppData.getInstance().saveUser(this);

            AuthWebService ws = new AuthWebService(this);
            // With a null callback the reply to this login is not delivered to this closing
            // activity.
            ws.sendLogin(null);
        }

        // The keyboard is hidden before the activity finishes, while its window still exists.
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.registerData);
        // The colour string gets a "#" prepended; Color.parseColor throws IllegalArgumentException
        // on an invalid value.
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));


        Button doneButton = (Button)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                doneClicked(v);
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.progressBar_register);
        progressBar.setVisibility(View.INVISIBLE);
        
        firstNameField = (EditText)findViewById(R.id.editText_vorname);
        lastNameField = (EditText)findViewById(R.id.editText_nachname);
        birthdayField = (EditText)findViewById(R.id.editText_birthday);
        //prevent keyboard coming up
        birthdayField.setInputType(InputType.TYPE_NULL);
        // Shows the date picker as soon as the field gains focus, since typed input is disabled.
        birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    DatePickerHelper.showDatePicker(v, null);
                }

            }
        });
        // A second tap on a field that already has focus does not change focus, so the click
        // listener is needed to open the picker again.
        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerHelper.showDatePicker(v, null);
            }
        });
        zipField = (EditText)findViewById(R.id.editText_plz);
        memberNumberField = (EditText)findViewById(R.id.editText_mitgliedsnummer);
        usernameField = (EditText)findViewById(R.id.editText_benutzername);
        passwordField = (EditText)findViewById(R.id.editText_password);
        passwordRepeatField = (EditText)findViewById(R.id.editText_passwordReapeat);
        emailField = (EditText)findViewById(R.id.editText_email);


        // Runs only after every field has been looked up, because it writes into three of them.
        fillFieldsFromUser();

        // Text defaults to white and turns black when the brand sets darkForeground; the header is
        // coloured the same in both branches.
        int textColor = Color.WHITE;
        if (AppConfig.getInstance().brand.darkForeground) {
            textColor = Color.BLACK;
            ((TextView) findViewById(R.id.registerHeader)).setTextColor(textColor);
        } else {
            ((TextView) findViewById(R.id.registerHeader)).setTextColor(textColor);
        }
        ((TextView) findViewById(R.id.textView_vorname)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_nachname)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_birthday)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_plz)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_mitgliedsnummer)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_benutzername)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_password)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_passwordRepeat)).setTextColor(textColor);
        ((TextView) findViewById(R.id.textView_email)).setTextColor(textColor);

        ((Button) findViewById(R.id.doneButton)).setTextColor(textColor);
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
        // Refilling here keeps the names and member number in step with the shared user whenever
        // the screen comes back.
        fillFieldsFromUser();
        super.onResume();
    }
}
