package galmenia.avd.com.galmenia.notfallhilfe.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Inflates one row view per column, shows the first cursor row in them, and reads the edited texts
 * back in collectValues.
 */
public class CursorRowBinder
{
	protected int rowCount;  			// Total number of rows
	int[] layoutIds;   					// IDs of row layouts. Maybe just one (if all rows have the same layout) or several
	int captionViewId;  				// ID of the caption view within each row
	int valueViewId;    				// ID of the value view within each row
	protected View[] rowViews;			// the rows of the view hierarchy	
	protected View[] valueViews;		// the views where value data are shown, may be edit views
	View rootView;						// the viewgroup all newly inflated row views are put into
	protected int[] columnIndices;		// column indices in the cursor  
	protected String[] columnNames;		// names of the columns in the cursor
	String[] captions;
	protected Context context;
	protected int[] inputTypes; 
	protected boolean hideEmpty = false;
	LayoutInflater inflater;	
	Cursor cursor;


	/**
	 * Removes old children first, so repeated setup calls do not stack rows. The number of rows
	 * follows rowLayouts.length.
	 */
	private void inflateRows(ViewGroup vg, int[] rowLayouts, int[] inputType, int valueViewId)
	{
		vg.removeAllViews();
		int rowCount = rowLayouts.length;
		rowViews = new View[rowCount];
		valueViews = new View[rowCount];
		rootView = vg;
		
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			View newRowView =inflater.inflate(rowLayouts[rowIndex], null);
			View newValueView = newRowView.findViewById(valueViewId);
			vg.addView(newRowView);
			rowViews[rowIndex] = newRowView;	
			valueViews[rowIndex] = newValueView;
		}
	}

	protected void putRowValue(Context context, ContentValues values,
			View rowValue, Cursor rowCursor, int colIndex, String dbColumnName, int rowIndex)
	{				
		TextView myValue = (TextView) rowValue;
		String newValue = myValue.getText().toString(); 
		values.put(dbColumnName, newValue);
	}
	
	/**
	 * A single layout with rowCount > 1 is repeated, e.g. rowCount 3 and {L} become {L, L, L}.
	 * rowCount 0 means one row per layout.
	 */
	protected void setup(Context context, 
			ViewGroup vg,
			int rowCount,
			int[] rowLayouts,
			int overviewTitleViewId,
			int detailsViewId,
			int[] inputType)
	{
		if ((rowCount > 1) && (rowLayouts.length == 1))
		{
			this.layoutIds = new int[rowCount];
			int layoutId = rowLayouts[0];
			for (int i = 0; i < rowCount; i++)
				layoutIds[i] = layoutId;
		}
		else
			this.layoutIds = rowLayouts;
		
		if (rowCount == 0)
			rowCount = rowLayouts.length;
		this.rowCount = rowCount;
		this.captionViewId = overviewTitleViewId;
		this.valueViewId = detailsViewId;
		this.context = context;
		this.inputTypes = inputType;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		inflateRows(vg, layoutIds, inputTypes, valueViewId);
	}

	protected void bindRows(Context context,
			View[] rowViews, 
			View[] valueViews, 
			Cursor cursor,
			int[] columnIndices,
			String[] rowBezeichnung,
			int[] rowInputType,
			boolean hideEmpty)
	{
		int rowCount = rowViews.length;
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			// A null rowInputType leaves every view's input type unchanged. Otherwise it needs an
			// entry for each row.
			int inputType = rowInputType==null ? 0 : rowInputType[rowIndex];
			bindRow(context, rowViews[rowIndex], valueViews[rowIndex], cursor, columnIndices[rowIndex], rowIndex, inputType);
		}
	}
	

	/**
	 * Bindet die RowView an die Cursorzeile
	 * @param rowView		Die View dieser Zeile aus der Viewhierarchy
	 * @param rowValue		Die View, in der der Wert angezeigt wird
	 * @param cursor		Der Cursor auf die aktuelle Zeile
	 * @param colIndex		Index der Spalte im Cursor
	 * @param rowIndex		Die wievielte Zeile diese View einnimmt
	 * @param inputType		Eingabetyp der Wert-View, 0 laesst ihn unveraendert
	 */
	protected void bindRow(Context context, View rowView, View rowValue, Cursor cursor, int colIndex, int rowIndex, int inputType)
	{
		// An empty cursor binds "". The cursor must already be positioned, which refresh does.
		String value = "";
		
		if (cursor.getCount() > 0)
		{
			value = cursor.getString(colIndex);
		}
		// Hidden rows are made visible again when a value appears, so rebinding works in both
		// directions.
		if (this.hideEmpty && ((value == null) || (value.equals(""))))
		{
			rowView.setVisibility(View.GONE);
			((TextView) rowValue).setText(value);
		}
		else
		{			
			rowView.setVisibility(View.VISIBLE);
			TextView theRowContent = (TextView) rowValue;
			if (inputType != 0)
				theRowContent.setInputType(inputType);
			theRowContent.setText(value);
		}		
	}

	public void bind(Cursor cursor,
			String[] columnNames,
			String[] captions,
			boolean hideEmpty) throws Exception {
		
		// Extra entries beyond rowCount are ignored. An unknown column name makes
		// getColumnIndexOrThrow throw.
		if ((columnNames.length < rowCount) || (captions.length < rowCount))
			throw new Exception("Eines der uebergebenen Felder rowDBColumnName oder rowCaption ist zu klein.");
		
		this.cursor = cursor;
		this.columnNames = columnNames;
		this.captions = captions;
		this.hideEmpty = hideEmpty;
		
		columnIndices = new int[rowCount];
		
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			columnIndices[rowIndex] = cursor.getColumnIndexOrThrow(columnNames[rowIndex]);
		}
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			TextView tv = (TextView) rowViews[rowIndex].findViewById(captionViewId); 
			tv.setText(this.captions[rowIndex]);
		}
							
		refresh();
	}
	
	public void refresh()
	{
		cursor.moveToFirst();
		// An empty cursor leaves the views as last bound. bind must have run first.
		if (cursor.getCount() < 1) return;
		bindRows(context, rowViews, valueViews, cursor, columnIndices, captions, inputTypes, hideEmpty);
	}


	/**
	 * Setzt Werte aus den Feldern in Content values
	 */
	public ContentValues collectValues() {
		ContentValues result = new ContentValues();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			putRowValue(context, result, valueViews[rowIndex], cursor, columnIndices[rowIndex], columnNames[rowIndex], rowIndex);
		}			
		return result;
	}
}
