/*
 * Last step of the vehicle picker: lists the distinct catalog types for the manufacturer and line
 * passed in the intent, and stores the tapped one. With oppositeCarSelection set, "manufacturer
 * type" goes into the AppData accident report's damageDescription and that report is saved.
 * Otherwise it goes into the current car with an id from VehicleCatalog.getTypeId, and the cars
 * are saved. Either way the screen finishes with RESULT_OK, which makes CarLine and
 * CarManufacturer finish as well.
 */
package galmenia.avd.com.galmenia.settings.vehicles;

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
import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.Car.CarType;
import galmenia.avd.com.galmenia.model.VehicleCatalog;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class CarModel extends AppCompatActivity {
	private ListView modelList;
	
    private final VehicleCatalog repository = new VehicleCatalog();
       
    /**
     * Filled at the end of onCreate and indexed by list position in the click listener.
     */
    List<String> models = null;

    /**
     * manufacturer and line come from the extras in onCreate; the listener needs both to build the
     * stored text and to look up the type id.
     */
    String manufacturer;
    String line;
    
	/* Bundle Extras:
	   - String: 	Manufacturer
 	   - String: 	Line
	   - Boolean: 	OppositeCarSelection
	 */
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_model);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		RelativeLayout background = (RelativeLayout)findViewById(R.id.car_model);
		background.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		
        if(getSupportActionBar() != null) getSupportActionBar().hide();
        
		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		TextView header;
		int textColor;
		if(AppConfig.getInstance().brand.darkForeground)
		{
			header = (TextView)findViewById(R.id.modelHeader);
			textColor = Color.BLACK;
		}
		else 
		{
			header = (TextView)findViewById(R.id.modelHeader);
			textColor = Color.WHITE;
		}
		header.setTextColor(textColor);
		
		modelList = (ListView) findViewById(R.id.listView_model);

		modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String model = models.get(position);
				
				// The flag is read again from the same starting intent at tap time, so it matches
				// the filter used to build the list.
				boolean ignoreCarSelection = getIntent().getExtras().getBoolean("oppositeCarSelection");
				
				if(ignoreCarSelection)
				{
					AccidentReport report = AppData.getInstance().getAccident();
					
					// For example, manufacturer "X" and type "Y" give "X Y"; policeNotes and
					// injuryNotes are set to null in the same step.
					report.damageDescription = manufacturer + " " + model;
					report.policeNotes = null;
					report.injuryNotes = null;

					AppData.getInstance().saveAccident(CarModel.this);
				}
				else
				{
					// Uses manufacturer, line and the tapped type to find the catalog id stored as
					// modelId.
					int modelID = repository.getTypeId(CarModel.this, manufacturer, line, model);
				
					Car car = AppData.getInstance().getCurrentCar(CarModel.this);
	
					car.model = manufacturer + " " + model;
					car.modelId = modelID;
					// hsn and tsn are set to null whenever a catalog type is chosen.
					car.hsn = null;
					car.tsn = null;
	
					AppData.getInstance().saveCars(view.getContext());
				}
				

				// Returns the starting intent with RESULT_OK, which the parents' onActivityResult
				// turns into their own finish.
				CarModel.this.setResult(RESULT_OK, CarModel.this.getIntent());
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		manufacturer = extras.getString(getString(R.string.car_manufacturer));
		line = extras.getString(getString(R.string.car_line));
		Car car = AppData.getInstance().getCurrentCar(this);
		List<String> models_Set = new ArrayList<String>();
		
		boolean ignoreCarSelection = getIntent().getExtras().getBoolean("oppositeCarSelection");
		
		for(VehicleCatalog.VehicleType vehicle : repository.getTypes(this))
		{
			// Line is compared with the catalog's model field, but the list is built from its type
			// field; both text matches ignore case, while the duplicate check is exact.
			if(manufacturer.equalsIgnoreCase(vehicle.manufacturer) && line.equalsIgnoreCase(vehicle.model) && !models_Set.contains(vehicle.type) &&
					(ignoreCarSelection ||
					(car.type == CarType.PKW && vehicle.kzPkw == 1) ||
					(car.type == CarType.LKW && vehicle.kzLkw == 1) ||
					(car.type == CarType.BUS && vehicle.kzBus == 1) ||
					(car.type == CarType.KRAD && vehicle.kzKrad == 1) ||
					(car.type == CarType.WOMO && vehicle.kzWomo == 1))
					)
			{
				models_Set.add(vehicle.type);
			}
		}
		models = models_Set;

		modelList.setAdapter(new TextSizeAdapter(this, android.R.layout.simple_list_item_1, models));
	}
}
