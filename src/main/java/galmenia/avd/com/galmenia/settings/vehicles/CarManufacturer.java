/*
 * First step of the vehicle picker, listing the distinct catalog manufacturers and routing a tap
 * either to CarLine or straight to CarModel. Unless oppositeCarSelection is set in the extras, a
 * manufacturer is listed only if one of its entries has the kz flag for the current car's type set
 * to 1. On a tap, VehicleCatalog.getModels decides the route. A single model equal to the
 * R.string.andere text skips the line step and is passed on as the line itself. A RESULT_OK from
 * either child finishes this screen with RESULT_OK, closing the chain.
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

public class CarManufacturer extends AppCompatActivity {
	private ListView manufacturerList;
	
    private final VehicleCatalog repository = new VehicleCatalog();
    
    /**
     * Filled at the end of onCreate and indexed by list position in the click listener.
     */
    List<String> manufacturers = null;

	/* Bundle Extras:
	   - Boolean: 	OppositeCarSelection
	 */
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded; a cancelled child leaves the manufacturer list open.
        if(resultCode == RESULT_OK) {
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
		setContentView(R.layout.activity_car_manufacturer);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		RelativeLayout background = (RelativeLayout)findViewById(R.id.car_manufacturer);
		background.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		
        if(getSupportActionBar() != null) getSupportActionBar().hide();
        
		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

	   	TextView header;
		int textColor;
		if(AppConfig.getInstance().brand.darkForeground)
		{
			header = (TextView)findViewById(R.id.manufacturerHeader);
			textColor = Color.BLACK;
		}
		else 
		{
			header = (TextView)findViewById(R.id.manufacturerHeader);
			textColor = Color.WHITE;
		}
		header.setTextColor(textColor);
		
		manufacturerList = (ListView) findViewById(R.id.listView_manufacturer);
		
		manufacturerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				String manufacturer = manufacturers.get(position);

				List<String> allLines = repository.getModels(CarManufacturer.this, manufacturer);

				// Because && binds tighter than ||, each half carries its own null check. Example:
				// ["A","B"] or ["A"] go to CarLine, and a one-element list holding the andere text
				// goes to CarModel.
				if(allLines != null && allLines.size() > 1 || allLines != null && allLines.size() == 1 && !getString(R.string.andere).equals(allLines.get(0)))
				{
					intent = new Intent(view.getContext(), CarLine.class);
					intent.putExtra("oppositeCarSelection", getIntent().getExtras().getBoolean("oppositeCarSelection"));
					intent.putExtra(getString(R.string.car_manufacturer), manufacturer);
				}
				else if(allLines != null && allLines.size() == 1 && getString(R.string.andere).equals(allLines.get(0)))
				{
					intent = new Intent(view.getContext(), CarModel.class);
					intent.putExtra(getString(R.string.car_manufacturer), manufacturer);
					intent.putExtra(getString(R.string.car_line), allLines.get(0));
					intent.putExtra("oppositeCarSelection", getIntent().getExtras().getBoolean("oppositeCarSelection"));
				}
				// A null or empty model list leaves intent null, so the tap does nothing.
				if(intent != null)
				{
					startActivityForResult(intent, 0);
					CarManufacturer.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
			}
		});
		

		Car car = AppData.getInstance().getCurrentCar(this);
		List<String> manufacturers_Set = new ArrayList<String>();
		
		boolean ignoreCarSelection = getIntent().getExtras().getBoolean("oppositeCarSelection");

		for(VehicleCatalog.VehicleType vehicle : repository.getTypes(this))
		{
			// No manufacturer filter here; duplicates are dropped by exact string match, keeping
			// first-seen catalog order.
			if(!manufacturers_Set.contains(vehicle.manufacturer) &&
					(ignoreCarSelection ||
					(car.type == CarType.PKW && vehicle.kzPkw == 1) ||
					(car.type == CarType.LKW && vehicle.kzLkw == 1) ||
					(car.type == CarType.BUS && vehicle.kzBus == 1) ||
					(car.type == CarType.KRAD && vehicle.kzKrad == 1) ||
					(car.type == CarType.WOMO && vehicle.kzWomo == 1))
					)
			{
				manufacturers_Set.add(vehicle.manufacturer);
			}
		}

		manufacturers = manufacturers_Set;
		// The empty braces make an anonymous TextSizeAdapter subclass with no overrides.
		manufacturerList.setAdapter(new TextSizeAdapter<String>(this, android.R.layout.simple_list_item_1, manufacturers) {  });
	}
}
