/*
 * Middle step of a vehicle picker that lists the distinct catalog model names for the manufacturer
 * passed in the intent and hands the choice on to CarModel. onCreate reads the manufacturer and
 * the oppositeCarSelection flag from the extras. It filters VehicleCatalog.getTypes by
 * manufacturer, ignoring case, and also by the current car's type flags unless the flag is set. A
 * tap starts CarModel for a result, and a RESULT_OK coming back makes this screen finish with
 * RESULT_OK too, so the whole picker chain closes.
 */
package galmenia.avd.com.galmenia.settings.vehicles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.List;

import galmenia.avd.com.galmenia.custom.TextSizeAdapter;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.Car.CarType;
import galmenia.avd.com.galmenia.model.VehicleCatalog;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class CarLine extends AppCompatActivity {
	private ListView lineList;
	
    private final VehicleCatalog repository = new VehicleCatalog();
    
    /**
     * Filled at the end of onCreate; the click listener indexes it by list position, so it must
     * hold exactly what the adapter shows.
     */
    List<String> lines = null;
    
    /**
     * Read from the extras in onCreate and forwarded to CarModel by the click listener.
     */
    String manufacturer = null;
	/* Bundle Extras:
	   - String: 	Manufacturer
	   - Boolean: 	OppositeCarSelection
	 */
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded; backing out of CarModel leaves this list open for another
        // choice.
        if(resultCode == RESULT_OK) {
        	// The intent that started this screen is returned as the result data.
        	setResult(RESULT_OK, getIntent());
        	finish();
        }
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_line);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		RelativeLayout background = (RelativeLayout)findViewById(R.id.car_line);
		background.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		
        if(getSupportActionBar() != null) getSupportActionBar().hide();
        
		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		TextView header;
		int textColor;
		if(AppConfig.getInstance().brand.darkForeground)
		{
			header = (TextView)findViewById(R.id.lineHeader);
			textColor = Color.BLACK;
		}
		else 
		{
			header = (TextView)findViewById(R.id.lineHeader);
			textColor = Color.WHITE;
		}
		header.setTextColor(textColor);
		
		lineList = (ListView) findViewById(R.id.listView_line);
		
		lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String line = lines.get(position);

				Intent intent = new Intent(parent.getContext(), CarModel.class);
				intent.putExtra(getString(R.string.car_manufacturer), manufacturer);
				// Requires the starting intent to carry extras; getExtras() is dereferenced
				// directly.
				intent.putExtra("oppositeCarSelection", getIntent().getExtras().getBoolean("oppositeCarSelection"));
				intent.putExtra(getString(R.string.car_line), line);
				startActivityForResult(intent, 0);

				CarLine.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			}
		});
		
		// Uses the car_manufacturer string resource as the key, the same key CarManufacturer
		// writes.
		manufacturer = getIntent().getExtras().getString(getString(R.string.car_manufacturer));
		Car car = AppData.getInstance().getCurrentCar(this);
		List<String> linesSet = new ArrayList<String>();
		
		boolean ignoreCarSelection = getIntent().getExtras().getBoolean("oppositeCarSelection");
		
		// An entry qualifies when its manufacturer matches, its model is not yet listed, and
		// either the flag is set or the kz column for the current car type is 1. Example: for a
		// PKW car, an entry with kzPkw 0 and kzLkw 1 is skipped unless oppositeCarSelection is
		// true.
		for(VehicleCatalog.VehicleType vehicle : repository.getTypes(this))
		{
			// The duplicate check is an exact, case-sensitive contains on a list, so names keep
			// first-seen catalog order and differing case counts as different.
			if(manufacturer.equalsIgnoreCase(vehicle.manufacturer) && !linesSet.contains(vehicle.model) &&
					(ignoreCarSelection || 
					(car.type == CarType.PKW && vehicle.kzPkw == 1) ||
					(car.type == CarType.LKW && vehicle.kzLkw == 1) ||
					(car.type == CarType.BUS && vehicle.kzBus == 1) ||
					(car.type == CarType.KRAD && vehicle.kzKrad == 1) ||
					(car.type == CarType.WOMO && vehicle.kzWomo == 1))
					)
			{
				linesSet.add(vehicle.model);
			}
		}
		
		lines = linesSet;

		lineList.setAdapter(new TextSizeAdapter(this, android.R.layout.simple_list_item_1, lines));
	}
}
