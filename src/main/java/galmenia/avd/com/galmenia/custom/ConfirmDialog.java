/*
 * Yes/no confirmation dialog with a header, body text and brand-coloured separator. The caller
 * builds it with the texts, attaches click listeners, and shows it; onCreate then binds the texts
 * and listeners to the layout's views. A null no-text produces a single-button dialog.
 */
package galmenia.avd.com.galmenia.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;

public class ConfirmDialog extends Dialog{
    public Activity activity;
    public TextView headerView, bodyView, yesButton, noButton;
    String headerText, bodyText, yesText, noText;
    private View.OnClickListener yesListener, noListener;

    /**
     * Parameter order is no-text before yes-text, the reverse of the fields below.
     */
    public ConfirmDialog(Activity a, String headerText, String bodyText, String noText, String yesText) {
        super(a);
        this.activity = a;
        this.headerText = headerText;
        this.bodyText = bodyText;
        this.yesText = yesText;
        this.noText = noText;
    }

    /**
     * Listeners are only read in onCreate, so they must be set before the dialog is first shown;
     * later calls have no effect on the buttons.
     */
    public void setNoListener(View.OnClickListener listener){
        noListener = listener;
    }

    public void setYesListener(View.OnClickListener listener) {
        yesListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        headerView = (TextView) findViewById(R.id.txtHeader);
        bodyView = (TextView) findViewById(R.id.txtBody);
        yesButton = (TextView) findViewById(R.id.txYes);
        noButton = (TextView) findViewById(R.id.txNo);

        headerView.setText(headerText);
        bodyView.setText(bodyText);

        // When noText is null the no button is hidden and its listener is never attached.
        if (noText != null) {
            noButton.setText(noText);
            noButton.setOnClickListener(noListener);
        } else {
            noButton.setVisibility(View.GONE);
        }

        yesButton.setText(yesText);
        yesButton.setOnClickListener(yesListener);

        // Black separator whenever the configuration or brand is missing, or the brand uses a dark
        // foreground.
        if (AppConfig.getInstance() == null || AppConfig.getInstance().brand == null || AppConfig.getInstance().brand.darkForeground) {
            findViewById(R.id.separator).setBackgroundColor(Color.BLACK);
        } else {
            // backgroundColor is stored without '#', so "FF0000" becomes "#FF0000". A malformed value
            // makes parseColor throw IllegalArgumentException.
            findViewById(R.id.separator).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }
    }
}
