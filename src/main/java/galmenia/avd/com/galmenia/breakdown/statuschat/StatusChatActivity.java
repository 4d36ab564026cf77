/*
 * Hosts a StatusChatPageFragment in fragment_container on a brand-coloured screen.
 * ChatHistoryManager gets this activity as its context before any fragment is created. On first
 * creation the fragment is added with the intent extras as its arguments; after recreation the
 * restored one is looked up instead. The back button unregisters the fragment's listener before
 * leaving.
 */
package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class StatusChatActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Stays null when the layout has no fragment_container, which is why onBackPressed checks it.
     */
    StatusChatPageFragment chatFragment;

    @Override
    public void onBackPressed() {
        // Balances registerListener from the page's onResume.
        if (chatFragment != null) chatFragment.unregisterListener();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_chat);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        RelativeLayout breakdownlayout = (RelativeLayout) findViewById(R.id.statuschat);
        breakdownlayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        StatusBarHelper.setStatusBarColor(this, getResources(),
                findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        // Set before the fragment is created or restored, so the page has a context to use.
        ChatHistoryManager.getInstance().setContext(this);
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the fragment itself. Adding another
            // would stack a second one, so the restored one is taken.
            if (savedInstanceState != null) {
                chatFragment = (StatusChatPageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                chatFragment = new StatusChatPageFragment();
                // The intent extras become the fragment's arguments.
                chatFragment.setArguments(this.getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, chatFragment).commit();
            }

            // The header colour is set only when the container exists, since this branch sits
            // inside that check.
            if(AppConfig.getInstance().brand.darkForeground == true){
                final TextView tv = (TextView) findViewById(R.id.statuschatHeader);
                tv.setTextColor(Color.BLACK);
            }else {
                final TextView tv = (TextView) findViewById(R.id.statuschatHeader);
                tv.setTextColor(Color.WHITE);
            }
        }
    }
}
