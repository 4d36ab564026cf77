/*
 * Shows three login kinds and opens the matching data-entry screen when one is tapped. The list is
 * built from string resources in a fixed order, so positions 0, 1 and 2 in the click handler map
 * to the member, mandant and free-use screens. Choosing free use while AppData reports a member or
 * mandant user state first shows a ConfirmDialog, and the free-use screen starts only on yes.
 * Background, status bar, header and info icon colors follow the AppConfig brand, and the info
 * button opens InfoActivity on the settings help page.
 */
package galmenia.avd.com.galmenia.settings.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.InfoActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.custom.SettingsAdapter;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class SelectLogin extends AppCompatActivity {
	private ListView loginList;
	private ImageButton infoButton;

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the closing screen slides out to the right, mirroring
        // the left slide set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectlogin);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		RelativeLayout background = (RelativeLayout)findViewById(R.id.selectLogin);
		// backgroundColor is expected without the leading hash. Color.parseColor throws on a
		// malformed value, which aborts onCreate.
		background.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		
	    // The status bar gets the same brand color, parsed a second time, so it fails the same way
	    // on a bad value.
	    StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		loginList = (ListView) findViewById(R.id.loginSelection);
		
		// The order of this array defines the positions the switch below relies on; reordering it
		// without changing the cases opens the wrong screen.
		String[] loginTypes = 
		{
				getString(R.string.title_activity_member_data),
				getString(R.string.title_activity_mandant_data),
				getString(R.string.title_activity_freeuse_data)
		};
		
		SettingsAdapter adapter = new SettingsAdapter(this, loginTypes);
		loginList.setAdapter(adapter);
		loginList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stays null until a case assigns it; the default case returns, so startActivity
				// is never reached with null.
				Intent intent = null;
				switch(position)
				{
				case 0:
				{
					intent = new Intent(SelectLogin.this, MemberDataActivity.class);
					break;
				}
				case 1:
				{
					intent = new Intent(SelectLogin.this, MandantDataActivity.class);
					break;
				}
				case 2:
				{
					
					// With a member user state, free use is reached only through the dialog: No
					// just dismisses it, and Yes starts FreeuseDataActivity and then dismisses.
					if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MEMBER)
					{
						// onItemClick already runs on the UI thread, and runOnUiThread runs the
						// block at once in that case, so the dialog appears during the click.
						SelectLogin.this.runOnUiThread(new Runnable() {
							public void run()
							{
								final ConfirmDialog dialog = new ConfirmDialog(SelectLogin.this, getResources().getString(R.string.POPUP_FREEUSE_WARNING_TITLE),
										getResources().getString(R.string.DATA_ALREADY_MEMBER_TITLE), getResources().getString(R.string.POPUP_BUTTON_NO), getResources().getString(R.string.POPUP_BUTTON_YES));
								dialog.setNoListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.setYesListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(SelectLogin.this, FreeuseDataActivity.class);

										startActivity(intent);

										dialog.dismiss();
									}
								});
								dialog.show();
							}
						});
						
						// Returns instead of breaking so the shared startActivity below does not
						// open the free-use screen without confirmation.
						return;
					}
					else if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MANDANT)
					{
						SelectLogin.this.runOnUiThread(new Runnable() {
							public void run()
							{
								final ConfirmDialog dialog = new ConfirmDialog(SelectLogin.this, getResources().getString(R.string.POPUP_FREEUSE_WARNING_TITLE),
										getResources().getString(R.string.DATA_ALREADY_MANDANT_TITLE), getResources().getString(R.string.POPUP_BUTTON_NO), getResources().getString(R.string.POPUP_BUTTON_YES));
								dialog.setNoListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.setYesListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(SelectLogin.this, FreeuseDataActivity.class);

										startActivity(intent);

										dialog.dismiss();
									}
								});
								dialog.show();
							}
						});
						
						return;
					}
					// Any other user state opens the free-use screen directly.
					intent = new Intent(SelectLogin.this, FreeuseDataActivity.class);
					break;
				}
				default:
					return;
				}
	
				startActivity(intent);
            }
		});
		
		infoButton = (ImageButton)findViewById(R.id.loginInfo);
		infoButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { showHelp(); }});
		
		TextView header;
		int textColor;
		// Both branches look up the same header; only the color differs, black for a
		// dark-foreground brand and white otherwise, and the info icon is tinted to match.
		if(AppConfig.getInstance().brand.darkForeground)
		{
			header = (TextView)findViewById(R.id.selectloginHeader);
			textColor = Color.BLACK;
		}
		else
		{
			header = (TextView)findViewById(R.id.selectloginHeader);
			textColor = Color.WHITE;
		}
		header.setTextColor(textColor);
		((ImageButton)findViewById(R.id.loginInfo)).setColorFilter(textColor);
	}
	
	public void showHelp()
	{
		Intent intent = new Intent(this, InfoActivity.class);
		// The help page address is passed under the extra key "url".
		intent.putExtra("url", getResources().getString(R.string.HELP_PAGE_SETTINGS));
		startActivity(intent);
	}
}
