package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;

import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

/**
 * Lists all persons. In edit mode, rows can be added and removed, and the changes are written to
 * the database only on save.
 */
public class PersData_SelectPersonActivity extends Activity {

	private PersDataConnector db;

	/** user can add and delete list items*/
	private boolean editMode = false;

	ListView persons;
	ScrollView scrollView;
	LinearLayout saveCancelLayout;
	/**
	 * names and IDs are parallel lists, and the adapter reads both by position.
	 */
	ArrayList<String> names = new ArrayList<String>(0); ;
	/**
	 * -1 marks a row added in edit mode that has no database entry yet.
	 */
	ArrayList<Integer> IDs = new ArrayList<Integer>(0);
	ArrayList<Integer> deletedElements = new ArrayList<Integer>(0);
	int ownIndex=-1;

	Button changemode;
	PersonListAdapter adapter;

	private class PersonListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		PersonListAdapter(Context c){
			mInflater = LayoutInflater.from(c);
		}

		public String getname(int num){
			return names.get(num);
		}


		@Override
		public int getCount() {
			return names.size();
		}
		@Override
		public Object getItem(int position) {
			return getname(position);
		}
		@Override
		public long getItemId(int position) {
			return IDs.get(position);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.persdata_selectperson_listitem, null);
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.persData_selectperson_listitem_Textview1);
				holder.text2 = (TextView) convertView.findViewById(R.id.persData_selectperson_listitem_Textview2);
				holder.image = (ImageView) convertView.findViewById(R.id.persData_selectperson_listitem_Imageview);
				holder.delete = (ImageView) convertView.findViewById(R.id.persData_selectperson_listitem_Delete);


				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text1.setText(getname(position));

			// Marks the row of the person flagged as "ich".
			if(ownIndex == position)
				holder.text2.setText(PersData_SelectPersonActivity.this.getString(R.string.persData_selectpeson_thatsme));
			else
				holder.text2.setText("");

			if(editMode){
				holder.image.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
			}
			else{
				holder.image.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
			}

			// Set on every bind, because recycled row views would otherwise keep the listener of
			// an earlier position.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removelistItem(position);
					
				}
			});

			return convertView;
		}

		private class ViewHolder{
			TextView text1;
			TextView text2;
			ImageView image;
			ImageView delete;
		}

	}
	
	private void reload(){
		Cursor result = db.queryAllPersons();

		int count =  result.getCount();

		// Both lists are replaced, and the adapter reads the fields and so sees the new lists.
		names = new ArrayList<String>(count);
		IDs = new ArrayList<Integer>(count);

		String unknown = getString(R.string.persData_selectpeson_noName);
		ownIndex = -1;

		if(count >0){
			result.moveToFirst();
			for(int s=0;s<count;s++)
			{
				String n =null,vn=null;
				int id=-1;
				boolean ich = false;
				vn = FormUtils.getStringColumn(result, "vorname");
				n = FormUtils.getStringColumn(result, "nachname");
				id = FormUtils.getIntColumn(result, "_id");
				ich = FormUtils.getBooleanColumn(result, "ich");
				String name = "";
				if(vn != null)
					name = name + vn;
				// A space is added only after a non-empty first name, so "Anna" plus null gives
				// "Anna". If both parts are null, the noName text is used.
				if(name.length() > 0)
					name = name + " ";

				if(n != null)
					name = name + n;

				if(name.equals(""))
					name = unknown;
				names.add(s,name);
				IDs.add(s,id);
				// If several persons are flagged, the last one wins.
				if(ich)
					ownIndex = s;

				result.moveToNext();
			}
		}
		result.close();
		adapter.notifyDataSetChanged();
		resizeList();
	}
	
	private void removelistItem(int position){
		// The ID is only recorded here. The person is deleted when saveChanges runs.
		int id = IDs.get(position);
		if(id >= -1)
			deletedElements.add(id);

		IDs.remove(position);

		names.remove(position);
		if(position < ownIndex)
			ownIndex--;
		else if(position == ownIndex)
			ownIndex = -1;

		adapter.notifyDataSetChanged();
		resizeList();
	}

	private void setEditModeEnabled(boolean editmodeStatus){		
		editMode = editmodeStatus;

		Button b = (Button) findViewById(R.id.persData_selectperson_addbutton);

		if(editmodeStatus){
			b.setVisibility(View.VISIBLE);
			saveCancelLayout.setVisibility(View.VISIBLE);
			changemode.setVisibility(View.GONE);
			// In edit mode, rows do not open the person and only offer their delete icon.
			persons.setOnItemClickListener(null);
		}
		else{
			b.setVisibility(View.GONE);
			saveCancelLayout.setVisibility(View.GONE);
			changemode.setVisibility(View.VISIBLE);

			persons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent starter = new Intent(PersData_SelectPersonActivity.this,PersDataActivity.class);
					Bundle ex = new Bundle();
					ex.putInt("PersonID",IDs.get(position));
					starter.putExtras(ex);
					startActivity(starter);			
				}
			});
		}
		// Redraws the rows so they switch between the image and the delete icon.
		adapter.notifyDataSetChanged();
	}

	private void resizeList(){
		int itemHeight = 80;// fixed height of one row

		ViewGroup.LayoutParams params = persons.getLayoutParams();
		// Height in pixels is 80 per row plus 20 plus the dividers, for example 3 rows with 2 px
		// dividers give 240 + 20 + 4 = 264.
		params.height = itemHeight*adapter.getCount() + 20;// plus a fixed margin

		params.height += (persons.getDividerHeight() * (adapter.getCount() - 1));
		persons.setLayoutParams(params);
		persons.requestLayout();
	}

	private void addlistItem(){
		String empty = getString(R.string.persData_selectpeson_noName);		
		names.add(empty);
		IDs.add(-1);
		adapter.notifyDataSetChanged();
		resizeList();
	}

	private void saveChanges(){
		// New rows are inserted before deletions are run.
		for(int s=0;s<IDs.size();s++){
			if(IDs.get(s) == -1)
			{
				long id  = db.insertEmptyPerson();
				// The new row ID is narrowed from long to int.
				IDs.set(s, (int) id);
			}
		}
		for(int s=0;s <deletedElements.size(); s++){
			db.deletePerson(deletedElements.get(s));
		}

		deletedElements.clear();
		
		// Rebuilds the list from the database, which also replaces the placeholder names of
		// inserted rows.
		reload();
	}

	private void cancelChanges(){
		// Reloading from the database brings back removed rows and drops rows that were added but
		// not saved.
		reload();
		//auf die alten daten umstellen
		//löscht das array der zum löschen markierten personen
		deletedElements.clear();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.persdata_selectperson);
		// Leaving the list also closes the password screen that opened it.
		setResult(RESULT_OK);

		db = new PersDataConnector(this);
		db.open();

		scrollView = ((ScrollView) findViewById(R.id.scrollView));

		persons = (ListView) findViewById(R.id.persData_selectperson_list);

		saveCancelLayout = (LinearLayout)findViewById(R.id.persData_selectperson_SaveCancle);

		Button save = (Button)saveCancelLayout.findViewWithTag("SaveButton");
		Button cancle = (Button)saveCancelLayout.findViewWithTag("CancleButton");

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges();
				setEditModeEnabled(false);
			}
		});

		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelChanges();
				setEditModeEnabled(false);
			}
		});

		changemode = (Button) findViewById(R.id.persdata_selectperson_changeModeButton);
		changemode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEditModeEnabled(true);
			}
		});

		Button add = (Button) findViewById(R.id.persData_selectperson_addbutton);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addlistItem();
			}
		});

		// The adapter must exist before setEditModeEnabled, which calls notifyDataSetChanged on
		// it.
		adapter = new PersonListAdapter(this);

		// if there are no persons, edit mode will be turned on
		setEditModeEnabled(db.countPersons() == 0);

		persons.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// The list is reloaded on every return outside edit mode, so changes made on the person
		// screen show up here; in edit mode it keeps the rows added and removed but not yet saved.
		if(!editMode)
			reload();
	}

}
