/*
 * Lets the user choose a breakdown cause from a picker screen and type a free-text description,
 * both kept in the shared breakdown record from AppData. onResume fills the views from that record
 * through loadData, and onPause and the back button write them back through saveData, which also
 * persists the record. Tapping the cause view starts PickerActivity with request code 0, and
 * onActivityResult copies the picked text and id into the record. Because onActivityResult runs
 * just before onResume, the new pick is then loaded into the view. Background, status bar and
 * label colours follow the brand settings in AppConfig.
 */
package galmenia.avd.com.galmenia.breakdown;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.BreakdownData;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class CauseInputActivity extends android.support.v7.app.AppCompatActivity 
{
    private static final String TAG = CauseInputActivity.class.getSimpleName();
    private TextView causeView;
    private EditText causeDetailView;

    /**
     * Takes the cause exactly as shown, so it holds whatever loadData or a picker result put
     * there. The description is trimmed before storing. causeId is not touched here; only
     * onActivityResult sets it.
     */
    private void saveData()
    {
        BreakdownData breakdownData  = AppData.getInstance().getBreakdown();
        breakdownData.cause = causeView.getText().toString();
        breakdownData.description = causeDetailView.getText().toString().trim();
        AppData.getInstance().saveBreakdown(this);
    }
    
    private void loadData()
    {
        BreakdownData breakdownData  = AppData.getInstance().getBreakdown();
        causeView.setText(breakdownData.cause);
        // Emptying the field first means a null description leaves it blank instead of keeping
        // earlier text.
        causeDetailView.setText(null);
        if(breakdownData.description != null)
            causeDetailView.append(breakdownData.description);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo(TAG, "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		BreakdownData breakdownData  = AppData.getInstance().getBreakdown();
		// Code 0 matches the request started from the cause view. A cancelled picker leaves cause
		// and causeId as they were, but the record is still saved below. If the id extra is
		// missing, causeId becomes -1.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			breakdownData.cause = data.getStringExtra(getString(R.string.picker_content));
			breakdownData.causeId = data.getIntExtra(getString(R.string.picker_content2), -1);
        }
		AppData.getInstance().saveBreakdown(this);
	}

    @Override
    public void onBackPressed() {
        // Saves before super so the typed text is stored before the activity closes.
        saveData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cause_input);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.causeActivity);
        // The brand colour is kept without the leading "#", so it is added here before parsing;
        // Color.parseColor throws on a string it cannot read.
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        StatusBarHelper.setStatusBarColor(this, getResources(),
                findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        causeView = (TextView) findViewById(R.id.textView_CauseInput_Cause);
        causeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(v.getContext(), PickerActivity.class);
                // The headline extra carries a string resource id, an int, rather than the title
                // text.
                intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_CAUSE);
                // onActivityResult recognises the reply by this request code 0.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        causeDetailView = (EditText) findViewById(R.id.editText_CauseInput_CauseDetail);

        // Dark foreground means black labels on a light brand background; otherwise the labels are
        // white.
        if(AppConfig.getInstance().brand.darkForeground == true){
            final TextView tv = (TextView) findViewById(R.id.causeHeader);
            tv.setTextColor(Color.BLACK);
            final TextView tv_headCause = (TextView) findViewById(R.id.textView_Cause);
            tv_headCause.setTextColor(Color.BLACK);
            final TextView tv_causeDetail = (TextView) findViewById(R.id.textView_CauseDetail);
            tv_causeDetail.setTextColor(Color.BLACK);
        }else {
            final TextView tv = (TextView) findViewById(R.id.causeHeader);
            tv.setTextColor(Color.WHITE);
            final TextView tv_headCause = (TextView) findViewById(R.id.textView_Cause);
            tv_headCause.setTextColor(Color.WHITE);
            final TextView tv_causeDetail = (TextView) findViewById(R.id.textView_CauseDetail);
            tv_causeDetail.setTextColor(Color.WHITE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // Up navigation does not call saveData itself; the save happens in onPause as the
                // activity is left.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Saving on pause also covers leaving by Up navigation or opening the picker, where
        // onBackPressed is not called.
        saveData();
        super.onPause();
    }


    @Override
    protected void onResume() {
        // Loading on every resume shows a cause chosen in the picker, since onActivityResult has
        // already updated the record.
        loadData();
        super.onResume();
    }

}
