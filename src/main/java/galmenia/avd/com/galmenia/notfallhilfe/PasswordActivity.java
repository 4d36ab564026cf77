/*
 * Guards the personal-data screens with a password stored encrypted through AppData and AesCipher.
 * onCreate shows only the new and confirm fields when no stored password decrypts to a non-empty
 * value. Otherwise it shows the single password field, and the change button reveals the new and
 * confirm fields and sets changingPassword. doneClicked compares the input with the decrypted
 * stored password, then opens the person selection, saves a new password or picks a dialog. The
 * chosen dialog runs on the UI thread. When the person selection returns RESULT_OK, this screen
 * finishes too.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersData_SelectPersonActivity;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataConnector;
import galmenia.avd.com.galmenia.utils.AesCipher;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class PasswordActivity extends AppCompatActivity {

    private Button doneButton;
    private Button changePasswordButton;
    private EditText passwordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView descriptionView;

    /**
     * Boxed flag set to false in onCreate and to true by the change button; doneClicked unboxes
     * it, so onCreate must run first.
     */
    private Boolean changingPassword;

    AesCipher cipher;

    /**
     * Toggles rather than hides, so a hidden keyboard is shown and a shown one is hidden.
     */
    private void toggleKeyboard() {
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Any failure to read or decrypt yields "", which onCreate and doneClicked treat as no stored
     * password and so offer creating one.
     */
    private String getStoredPassword() {
        try {
            String enc = AppData.getInstance().getDbPassword(this);
            return cipher.decrypt(enc, PersDataConnector.CIPHER_KEY);
        } catch (Exception e) {
            Logger.logError("SEC", "Could not decrypt DB Password");
            return "";
        }
    }

    private void openPersData() {
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(new Intent(this, PersData_SelectPersonActivity.class), 1);
    }

    public void cancelClicked(View view) {
        onBackPressed();
    }

    /**
     * Each outcome either returns early or assigns action to a dialog runnable; only the runnable
     * paths reach runOnUiThread.
     */
    public void doneClicked(View view) {
        Runnable action;

        String storedPassword = getStoredPassword();

        // A non-empty stored password means the entry must be checked against it; otherwise this
        // is the create-password path.
        if (storedPassword != null && !storedPassword.equals("")) {
            // A correct password outside change mode opens the person selection directly, with no
            // dialog.
            if (passwordField.getText().toString().equals(storedPassword) && !changingPassword) {
                openPersData();
                return;
            } else if (!passwordField.getText().toString().equals(storedPassword) && !changingPassword) {
                action = new Runnable() {
                    public void run() {
                        final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_WRONG_PASSWORD), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                        d.setYesListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                };
            } else {
                if(!changingPassword) {
                    return;
                }
                // In change mode, the old password must match before the new one is considered.
                if (passwordField.getText().toString().equals(storedPassword)) {
                    // New and confirm must be equal and non-empty: "abc"/"abc" passes, while
                    // "abc"/"abd" and ""/"" show the different-passwords dialog.
                    if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()) && !newPasswordField.getText().toString().equals("") && !confirmPasswordField.getText().toString().equals("")) {

                        final String newPassword = newPasswordField.getText().toString();

                        // The connector is opened, given the old and new password, and closed in
                        // that order before the encrypted copy is saved.
                        PersDataConnector d = new PersDataConnector(this);
                        d.open();
                        d.setPassword(storedPassword, newPassword);
                        d.close();
                        // A failure to encrypt is only logged, and the flow still reaches the
                        // success dialog.
                        try {
                            AppData.getInstance().setDbPassword(this, cipher.encrypt(newPassword, PersDataConnector.CIPHER_KEY));
                        } catch (Exception e) {
                            Logger.logError("SEC", "Could not encrypt entered password");
                        }

                        action = new Runnable() {
                            public void run() {
                                final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_CHANGED_PASSWORD), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                                d.setYesListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Confirming the changed-password dialog opens the person
                                        // selection.
                                        openPersData();
                                        d.dismiss();
                                    }
                                });
                                d.show();
                            }
                        };
                    } else {
                        action = new Runnable() {
                            public void run() {
                                final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_DIFFERENT_PASSWORDS), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                                d.setYesListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        d.dismiss();
                                    }
                                });
                                d.show();
                            }
                        };
                    }
                } else {
                    // A wrong old password in change mode shows the
                    // POPUP_WRONG_PASSWORD_NEW_INSTALL text.
                    action = new Runnable() {
                        public void run() {
                            final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_WRONG_PASSWORD_NEW_INSTALL), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                            d.setYesListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                            d.show();
                        }
                    };
                }

            }
        } else {
            // Create path: the first field is hidden and not read, and new and confirm must be
            // equal and non-empty.
            if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()) && !newPasswordField.getText().toString().equals("") && !confirmPasswordField.getText().toString().equals("")) {

                try {
                    // Only the encrypted copy in AppData is written here; PersDataConnector is not
                    // called on this path.
                    AppData.getInstance().setDbPassword(this, cipher.encrypt(newPasswordField.getText().toString(), PersDataConnector.CIPHER_KEY));
                } catch (Exception e) {
                    Logger.logError("SEC", "Could not encrypt entered password");
                }

                action = new Runnable() {
                    public void run() {
                        final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_CREATED_PASSWORD), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                        d.setYesListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Confirming the created-password dialog goes straight to the
                                // person selection.
                                openPersData();
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                };
            } else {
                action = new Runnable() {
                    public void run() {
                        final ConfirmDialog d = new ConfirmDialog(PasswordActivity.this, getResources().getString(R.string.POPUP_HINT_TITLE), getResources().getString(R.string.POPUP_DIFFERENT_PASSWORDS), null, getResources().getString(R.string.POPUP_BUTTON_OK));
                        d.setYesListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                };
            }
        }

        // Every path that reaches this line has assigned action, one of the dialog runnables
        // above.
        runOnUiThread(action);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the person selection closes this screen; any other result leaves
        // the password screen open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        toggleKeyboard();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The cipher must exist before getStoredPassword runs further down in onCreate and later
        // in doneClicked.
        cipher = new AesCipher();

        RelativeLayout passwordLayout = ((RelativeLayout) findViewById(R.id.password));
        // The brand colour is stored without "#"; Color.parseColor throws IllegalArgumentException
        // if the result is not a valid colour.
        passwordLayout.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }



        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        changingPassword = false;

        doneButton = (Button) findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doneClicked(v);
            }
        });

        changePasswordButton = (Button) findViewById(R.id.changepwButton);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches to change mode: the first field is relabelled for the old password and
                // the new and confirm fields appear.
                changePasswordButton.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textView_pw1)).setText(R.string.altes_passwort);
                ((TextView) findViewById(R.id.textView_pw2)).setVisibility(View.VISIBLE);
                newPasswordField.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView_pw3)).setVisibility(View.VISIBLE);
                confirmPasswordField.setVisibility(View.VISIBLE);
                changingPassword = true;
            }
        });

        passwordField = (EditText) findViewById(R.id.editText_pw1);

        newPasswordField = (EditText) findViewById(R.id.editText_pw2);

        confirmPasswordField = (EditText) findViewById(R.id.editText_pw3);

        descriptionView = (TextView) findViewById(R.id.textView_description);

        int color;

        // One colour, black for a dark-foreground brand and white otherwise, is used for the
        // header, labels and both buttons.
        if(AppConfig.getInstance().brand.darkForeground) {
            color = Color.BLACK;
            ((TextView) findViewById(R.id.passwordHeader)).setTextColor(color);
        } else {
            color = Color.WHITE;
            ((TextView) findViewById(R.id.passwordHeader)).setTextColor(color);
        }

        ((TextView) findViewById(R.id.textView_description)).setTextColor(color);
        ((TextView) findViewById(R.id.textView_pw1)).setTextColor(color);
        ((TextView) findViewById(R.id.textView_pw2)).setTextColor(color);

        ((TextView) findViewById(R.id.textView_pw3)).setTextColor(color);

        ((Button) findViewById(R.id.doneButton)).setTextColor(color);
        ((Button) findViewById(R.id.changepwButton)).setTextColor(color);

        // no password stored yet: show only the fields for creating one
        String storedPassword = getStoredPassword();
        if (storedPassword == null || storedPassword.equals("")) {
            ((TextView) findViewById(R.id.textView_pw1)).setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            changePasswordButton.setVisibility(View.GONE);
            // The description text is made visible only in create mode.
            descriptionView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView_pw2)).setVisibility(View.VISIBLE);
            newPasswordField.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView_pw3)).setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
        }
    }
}
