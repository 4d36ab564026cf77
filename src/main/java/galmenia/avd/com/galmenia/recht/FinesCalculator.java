package galmenia.avd.com.galmenia.recht;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.fragments.FineDistanceFragment;
import galmenia.avd.com.galmenia.fragments.FineSpeedFragment;
import galmenia.avd.com.galmenia.fragments.FineWeightFragment;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

/**
 * Fines calculators for speed, distance and overload, one page each.
 */
public class FinesCalculator extends AppCompatActivity implements
        FineSpeedFragment.OnFragmentInteractionListener,
        FineDistanceFragment.OnFragmentInteractionListener,
        FineWeightFragment.FineWeightFragmentListener {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // override closing transition
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fines_calculator);
        // override opening transition
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // set backgroundcolor
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.finesCalculator);
        relativeLayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // color statusbar if possible
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        int textColor = AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE;
        ((TextView) findViewById(R.id.finesCalculatorHeader)).setTextColor(textColor);
        PagerTabStrip tabs = (PagerTabStrip) findViewById(R.id.finesTabs);
        tabs.setTextColor(textColor);
        tabs.setTabIndicatorColor(textColor);

        final String[] titles = getResources().getStringArray(R.array.fines_calculator_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.finesPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return FineSpeedFragment.newInstance();
                    case 1:
                        return FineDistanceFragment.newInstance();
                    default:
                        return FineWeightFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }
}
