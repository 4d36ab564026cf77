/*
 * Lets the user pick a day from the last 60 days plus an hour and minute, then hands the choice
 * back to the calling screen. onCreate applies the brand background and status bar colour and
 * builds the three pickers through initPickers. It then tints them black or white through
 * reflection. The pickers start from the accident values stored in AppData or, when those are
 * empty, from today and the current time, and quick buttons routed to onPickerTimeClick jump to a
 * time some minutes ago. onBackPressed puts the chosen day label and an unpadded hour:minute
 * string into the result intent.
 */
package galmenia.avd.com.galmenia.utils;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;

public class TimePickerActivity extends AppCompatActivity {

    NumberPicker datePicker;
    NumberPicker hourPicker;
    NumberPicker minutePicker;
    /**
     * Labels from buildDateValues. The date picker's value is an index into this array, shared by
     * the formatter, the preselection in initPickers and onPickerTimeClick.
     */
    String[] dateValues;

    /**
     * Walks the picker's children to its first EditText, recolours both the wheel paint and that
     * text field, then stops. If reflection fails, the error is logged and the loop goes on to any
     * later EditText child, so the colour may stay unchanged.
     */
    private void setPickerTextColor(NumberPicker np, int color) {
        final int count = np.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = np.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // the wheel paint is private, so it is reached through reflection
                    Field selectorWheelPaintField = np.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(np)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    np.invalidate();
                    break;
                } catch (NoSuchFieldException e) {
                    Logger.logException("setNumberPickerTextColo", e);
                } catch (IllegalArgumentException e) {
                    Logger.logException("setNumberPickerTextColo", e);
                } catch (IllegalAccessException e) {
                    Logger.logException("setNumberPickerTextColo", e);
                }
            }
        }
    }


    private void initPickers() {
        datePicker = (NumberPicker) findViewById(R.id.datePicker);
        hourPicker= (NumberPicker) findViewById(R.id.hourPicker);
        minutePicker = (NumberPicker) findViewById(R.id.minutePicker);

        dateValues = buildDateValues();

        datePicker.setMinValue(0);
        datePicker.setMaxValue(dateValues.length - 1);
        datePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return dateValues[value];
            }
        });
        AccidentReport accident = AppData.getInstance().getAccident();
        Calendar cal = Calendar.getInstance();
        datePicker.setDisplayedValues(dateValues);
        // The stored accidentPlace is compared with the labels as plain text. When no label
        // matches, no value is set here and the picker keeps the value it already holds.
        if(accident.accidentPlace != null && !accident.accidentPlace.isEmpty()){
            int counter = 0;
            for (String date:dateValues) {
                if(date.equals(accident.accidentPlace)){
                    datePicker.setValue(counter);
                    break;
                }
                counter++;
            }
        }else{
            // The last index, 59, is today's label.
            datePicker.setValue(dateValues.length-1);
        }

        // With wrapping off, scrolling past today does not jump round to the oldest day.
        datePicker.setWrapSelectorWheel(false);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // accidentDate must be an integer, a colon, then an integer. The string built in
        // onBackPressed, such as 9:5, parses back to hour 9 and minute 5, while a value with no
        // colon makes the hour substring throw.
        if(accident.accidentDate != null && !accident.accidentDate.isEmpty()){
            minutePicker.setValue(Integer.parseInt(accident.accidentDate.substring(accident.accidentDate.indexOf(":")+1, accident.accidentDate.length())));
            hourPicker.setValue(Integer.parseInt(accident.accidentDate.substring(0, accident.accidentDate.indexOf(":"))));
        }else {
            minutePicker.setValue(cal.get(Calendar.MINUTE));
            hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        }
    }

    // the last 60 days up to today, oldest first
    private String[] buildDateValues() {
        // Labels are built in the device's default zone, like the time pickers and the yesterday
        // check in onPickerTimeClick.
        Calendar cal = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();

        List<String> days = new ArrayList<>();

        SimpleDateFormat _simpleDateFormatter = new SimpleDateFormat("EEEE, dd MMMM", new Locale("de", "DE"));
        // Stepping back 60 days and then adding one day before each format makes the first label
        // today minus 59 and the sixtieth label today.
        currentTime.add(Calendar.DAY_OF_MONTH, -60);

        for(int i = 0; i <60; i++) {
            currentTime.add(Calendar.DAY_OF_MONTH, 1);
            days.add(_simpleDateFormatter.format(currentTime.getTime()));
        }
        // The passed 59-slot array is too small for the 60 labels, so toArray returns a new array
        // with 60 entries.
        return days.toArray(new String[days.size() - 1]);
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // Returns the label text rather than the index, and initPickers later matches that text
        // against the labels.
        intent.putExtra(getString(R.string.timer_picker_date), datePicker.getDisplayedValues()[datePicker.getValue()]);

        // Hour and minute are not zero padded, so 9 and 5 give 9:5.
        intent.putExtra(getString(R.string.timer_picker_time), hourPicker.getValue()+":"+minutePicker.getValue());
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.timePickerActivity);
        // The brand colour is stored without the leading hash, and parseColor throws on a string
        // it cannot read.
        mainLayout.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        // set actionbar resources
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        StatusBarHelper.setStatusBarColor(this, this.getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+ AppConfig.getInstance().brand.backgroundColor));
        // END actionbar resources
        initPickers();

        // initPickers has to run first, because setPickerTextColor uses the picker fields it
        // assigns. darkForeground selects black text, otherwise white.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.timePickerHeader)).setTextColor(Color.BLACK);
            setPickerTextColor(datePicker, Color.BLACK);
            setPickerTextColor(hourPicker, Color.BLACK);
            setPickerTextColor(minutePicker, Color.BLACK);
        }else{
            ((TextView) findViewById(R.id.timePickerHeader)).setTextColor(Color.WHITE);
            setPickerTextColor(datePicker, Color.WHITE);
            setPickerTextColor(hourPicker, Color.WHITE);
            setPickerTextColor(minutePicker, Color.WHITE);
        }
    }

    /**
     * Each quick button's tag holds a whole number of minutes. The time is set to now minus that
     * amount, and the day is set to yesterday if the subtraction crossed midnight, otherwise
     * today. At 00:10 a tag of 30 gives 23:40 and index 58.
     */
    public void onPickerTimeClick(View argView){
        int minutes = Integer.parseInt(argView.getTag().toString());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes*-1);
        hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(cal.get(Calendar.MINUTE));
        if(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) {
            datePicker.setValue(dateValues.length-2);
        }else{
            datePicker.setValue(dateValues.length-1);
        }
    }
}
