/*
 * Opens a DatePickerDialog prefilled from the text of a Button, EditText or TextView. The chosen
 * date is written back into that view as day.month.year, then passed on to an optional listener.
 * FormUtils.parseDate turns the view's current text into the Calendar that sets the dialog's
 * starting date.
 */
package galmenia.avd.com.galmenia.utils;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

public class DatePickerHelper
{
	/**
	 * The view must be non-null, since its context opens the dialog and the date listener keeps it
	 * to write the result.
	 */
	public static void showDatePicker(View view, final DatePickerDialog.OnDateSetListener dateSetListener)
	{
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day)
			{
				// The picker's month is zero-based, hence +1; there is no zero padding, so day 5
				// with month 0 gives "5.1." followed by the year.
				String text = day + "." + (month + 1) + "." + year;
				// Button and EditText both extend TextView, so every branch ends in the same
				// setText call; any other view type gets no text.
				if(view instanceof Button)
				{
					((Button) view).setText(text);
				}
				else if(view instanceof EditText)
				{
					((EditText) view).setText(text);
				}
				else if(view instanceof TextView)
				{
					((TextView) view).setText(text);
				}
				// The outer listener is optional and runs after the text is set, receiving the
				// picker's raw zero-based month.
				if (dateSetListener != null)
				{
					dateSetListener.onDateSet(datePicker, year, month, day);
				}
			}
		};

		String dateString = "";
		if(view instanceof Button)
		{
			dateString = ((Button) view).getText().toString();
		}
		else if(view instanceof EditText)
		{
			dateString = ((EditText) view).getText().toString();
		}
		else if(view instanceof TextView)
		{
			dateString = ((TextView) view).getText().toString();
		}
		// For a view that is not a TextView, dateString stays empty and is still handed to
		// parseDate.
		Calendar cal = FormUtils.parseDate(dateString);
		DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}
}
