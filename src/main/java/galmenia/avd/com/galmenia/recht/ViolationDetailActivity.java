/*
 * Lists every Station recorded for one offence category, which ViolationsActivity passes in the
 * category extra. The category selects the stations from StationIndex and also becomes the header
 * text, and the screen takes its colours from the brand config.
 */
package galmenia.avd.com.galmenia.recht;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.Station;
import galmenia.avd.com.galmenia.model.StationIndex;
import galmenia.avd.com.galmenia.custom.ViolationDetailAdapter;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class ViolationDetailActivity extends AppCompatActivity {

    ListView violationsList;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // override closing transition
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violation_detail);
        // override opening transition
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        // set backgroundcolor
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.violationsDetail);
        relativeLayout.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        // color statusbar if possible
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        violationsList = (ListView) findViewById(R.id.lvViolationsDetail);


        // The intent must carry extras with a category string. The stations come from the static
        // index that ViolationsActivity.onResponse fills.
        List<Station> results = StationIndex.getStations(getIntent().getExtras().getString("category"));
        // The list is copied into an array of exactly its size because the adapter takes
        // Station[].
        ViolationDetailAdapter adapter = new ViolationDetailAdapter(this, results.toArray(new Station[results.size()]));
        violationsList.setAdapter(adapter);

        ((TextView) findViewById(R.id.violationsDetailHeader)).setText(getIntent().getExtras().getString("category"));

        // set headerline to black if brand.darkText is true
        if (AppConfig.getInstance().brand.darkForeground){
            ((TextView) findViewById(R.id.violationsDetailHeader)).setTextColor(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.violationsDetailHeader)).setTextColor(Color.WHITE);
        }
    }
}
