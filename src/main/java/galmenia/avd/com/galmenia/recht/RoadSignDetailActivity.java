package galmenia.avd.com.galmenia.recht;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.custom.RoadSignAdapter;
import galmenia.avd.com.galmenia.utils.AddressFormatter;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

/**
 * Lists the stored signs of the category given as "cat" for the country code given as "iso".
 */
public class RoadSignDetailActivity extends AppCompatActivity {

    private ListView signsList;
    private AddressFormatter countryHelper = new AddressFormatter();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // override closing transition
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_sign_detail);
        // override opening transition
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        // set backgroundcolor
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.roadSignDetail);
        relativeLayout.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        // color statusbar if possible
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // signs are stored under the country name, as in RoadSignsActivity.loadSigns
        String category = getIntent().getStringExtra("cat");
        String country = countryHelper.getCountryName(countryHelper.indexOfCode(getIntent().getStringExtra("iso")));

        TextView header = (TextView) findViewById(R.id.roadSignDetailHeader);
        header.setText(category);
        if (AppConfig.getInstance().brand.darkForeground){
            header.setTextColor(Color.BLACK);
        } else {
            header.setTextColor(Color.WHITE);
        }

        signsList = (ListView) findViewById(R.id.lvRoadSigns);
        RoadSignAdapter adapter = new RoadSignAdapter(this, AppData.getInstance().getSigns(category, country));
        signsList.setAdapter(adapter);
    }
}
