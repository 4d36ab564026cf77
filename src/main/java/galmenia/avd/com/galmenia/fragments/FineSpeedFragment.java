/*
 * Computes a speeding penalty from vehicle-type and inside/outside toggles, an allowed-speed bar
 * snapped to steps of ten, and a driven-speed bar whose progress counts speed above the allowed
 * value. updateAllowedSpeed snaps the allowed speed and derives the driven bar's range from
 * AppData.getSpeedFineAmount plus a tolerance. It then re-places the driven speed so its absolute
 * value survives where the new range allows. updateFineResult subtracts a tolerance and the
 * allowed speed from the driven speed and looks up a Station with AppData.getSpeedFine. The two
 * value TextViews and the isCar/isInside flags are the state both methods share; the texts are
 * parsed back as integers after any trailing "+" is removed.
 */
package galmenia.avd.com.galmenia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Station;

public class FineSpeedFragment extends Fragment {

    /**
     * Holds the host activity from onAttach until onDetach clears it.
     */
    private OnFragmentInteractionListener fragmentListener;
    private View rootView;
    private TextView description;
    private TextView fineLabel;
    private TextView fineValue;
    private TextView drivingBanLabel;
    private TextView drivingBanValue;
    private TextView pointsLabel;
    private TextView pointsValue;
    /**
     * Shows the snapped allowed speed, which both update methods parse back as an integer.
     */
    private TextView allowedSpeedValue;
    /**
     * Shows the allowed speed plus the driven bar's progress, with "+" appended when the bar is at
     * its max. Readers strip the "+" before parsing.
     */
    private TextView drivenSpeedValue;
    private SeekBar allowedSpeedBar;
    private SeekBar drivenSpeedBar;
    /**
     * Set by the two segment groups and passed to AppData in both lookups. The inside default
     * pairs with the allowed bar's initial max of 70.
     */
    boolean isCar = true;
    boolean isInside = true;
    private SegmentedGroup carTypeGroup;
    private SegmentedGroup positionTypeGroup;

    LinearLayout summaryLayout1;
    LinearLayout summaryLayout2;
    LinearLayout summaryLayout3;

    /**
     * Must run whenever the allowed speed or the vehicle type changes, because it sets the allowed
     * text and the driven bar's range that updateFineResult reads.
     */
    private void updateAllowedSpeed() {
        int iMax = Integer.parseInt(allowedSpeedValue.getText().toString());
        int iProgress = 0;

        // Positions 0 to 9 all mean 5, with the bar parked at 0. From 10 on, the progress is
        // rounded down to a multiple of ten, so 57 becomes 50. When the snapped position differs,
        // setProgress re-enters this method through the bar's listener, and that second pass snaps
        // to the same value and does not notify again.
        if (allowedSpeedBar.getProgress() < 10) {
            iProgress = 5;
            allowedSpeedBar.setProgress(0);
        } else {
            iProgress = allowedSpeedBar.getProgress() - allowedSpeedBar.getProgress() % 10;
            allowedSpeedBar.setProgress(iProgress);
        }


        // Starts from the AppData value for the vehicle and location, then adds the snapped
        // allowed speed.
        double allowedMax = AppData.getInstance().getSpeedFineAmount(isCar, isInside);
        allowedMax += iProgress;
        // The round-up adds 1 and relies on the later int cast. For example, 3.3 becomes 4.3 and
        // then 4, while an exact 6.0 stays 6.
        double iZusatz = 3;
        // Zuschlag: 3 Km/h, bei mehr als 100 Km/h 3%
        if (allowedMax > 100) {
            iZusatz = allowedMax * 0.03;
            // Bei Nachkommastellen wird immer aufgerundet.
            if (iZusatz - ((int) iZusatz) > 0) {
                iZusatz = iZusatz + 1;
            }
        }
        iMax = (int) allowedMax + (int) iZusatz;
        // The driven bar counts speed above the allowed value, so its max is the total minus
        // iProgress. For example, with 60 from AppData and an allowed speed of 50: allowedMax is
        // 110, the tolerance 3.3 rounds to 4, iMax is 114, and the max becomes 64.
        drivenSpeedBar.setMax(iMax - iProgress);
        allowedSpeedValue.setText("" + iProgress);
        // Compares absolute speeds. A driven speed at or below the new allowed speed cannot be
        // kept, so the bar goes to 0 and the display equals the allowed speed.
        if (Integer.parseInt(drivenSpeedValue.getText().toString().replace("+", "")) <= Integer.parseInt(allowedSpeedValue.getText().toString())){
            // Wenn nicht mehr Zulässig, auf 0 zurück setzen
            drivenSpeedBar.setProgress(0);
            // The text is rewritten here too, because setProgress notifies the bar's listener only
            // when the value changes. In this branch, "+" appears only when the driven bar's max
            // is 0.
            if (drivenSpeedBar.getProgress() != drivenSpeedBar.getMax()) {
                drivenSpeedValue.setText("" + (drivenSpeedBar.getProgress() + Integer.parseInt(allowedSpeedValue.getText().toString())) + "");
            } else {
                drivenSpeedValue.setText("" + (drivenSpeedBar.getProgress() + Integer.parseInt(allowedSpeedValue.getText().toString())) + "+");
            }
        }
        else{
            // Keeps the absolute driven speed by setting its offset above the new allowed speed,
            // and SeekBar clamps that offset to the max. For example, a driven 150 over an allowed
            // 50 with max 64 ends at progress 64, shown as "114+".
            drivenSpeedBar.setProgress(Integer.parseInt(drivenSpeedValue.getText().toString().replace("+", "")) - Integer.parseInt(allowedSpeedValue.getText().toString()));
            if (drivenSpeedBar.getProgress() != drivenSpeedBar.getMax()) {
                drivenSpeedValue.setText("" + (drivenSpeedBar.getProgress() + Integer.parseInt(allowedSpeedValue.getText().toString())) + "");
            } else {
                drivenSpeedValue.setText("" + (drivenSpeedBar.getProgress() + Integer.parseInt(allowedSpeedValue.getText().toString())) + "+");
            }
        }
        // Runs on every call, so the result always reflects the new allowed speed and range.
        updateFineResult();
    }


    /**
     * Turns the shown driven speed into its excess over the allowed speed, after deducting a
     * tolerance, then fetches the matching Station.
     */
    private void updateFineResult() {
        int drivenSpeed = Integer.parseInt(drivenSpeedValue.getText().toString().replace("+", ""));
        double drivenSpeedZusatz = 3;
        // Tolerance is 3 below 100 and 3% from 100 on, rounded up by the same add-then-cast step.
        // For example, 130 gives 3.9 and then 4, so with an allowed speed of 100 the excess is 130
        // - 4 - 100 = 26.
        if (drivenSpeed < 100) {
            drivenSpeedZusatz = 3;
        } else {
            drivenSpeedZusatz = 0.03 * drivenSpeed;
        }

        // Bei Nachkommastellen wird immer aufgerundet.
        if (drivenSpeedZusatz - ((int) drivenSpeedZusatz) > 0) {
            drivenSpeedZusatz += 1.0;
        }
        // From here, drivenSpeed holds the excess, which can be zero or negative.
        drivenSpeed = drivenSpeed - ((int) drivenSpeedZusatz) - Integer.parseInt(allowedSpeedValue.getText().toString());


        if (drivenSpeed > 0) {
            setSummaryVisibility(View.VISIBLE);
            // The formatted string receives the excess as its argument.
            description.setText(getString(com.avd.galmenia.R.string.geschwindigkeitsueberschreitung, drivenSpeed));
        } else {
            setSummaryVisibility(View.INVISIBLE);
            description.setText(com.avd.galmenia.R.string.keine_strafe);
        }

        // The lookup runs even without an excess, passing zero or a negative value. A null result
        // shows dashes in all three fields, and these stay hidden unless the excess was positive.
        Station station = AppData.getInstance().getSpeedFine(isCar, isInside, drivenSpeed);
        if (station == null){
            fineValue.setText("-");
            pointsValue.setText("-");
            drivingBanValue.setText("-");
        }
        else {
           fineValue.setText(station.getFine());
           drivingBanValue.setText(station.getDrivingBan());
           // A points value of 0 is shown as a dash rather than a number.
           pointsValue.setText(station.getPoints() == 0 ? "-" : String.valueOf(station.getPoints()));
        }

    }


    /**
     * Creates the fragment without an arguments bundle; all view state is built in onCreateView.
     */
    public static FineSpeedFragment newInstance() {
        return new FineSpeedFragment();
    }

    private void setSummaryVisibility(int visibility){
        summaryLayout1.setVisibility(visibility);
        summaryLayout2.setVisibility(visibility);
        summaryLayout3.setVisibility(visibility);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.avd.galmenia.R.layout.fragment_fine_speed, container, false);

        carTypeGroup = (SegmentedGroup) rootView.findViewById(com.avd.galmenia.R.id.seggrCarType);
        // Each vehicle-type change recomputes the allowed speed, the driven range and the fine. An
        // id outside the two cases leaves isCar unchanged but still recomputes.
        carTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case com.avd.galmenia.R.id.segCar:
                        isCar = true;
                        break;
                    case com.avd.galmenia.R.id.segLkw:
                        isCar = false;
                        break;
                }
                updateAllowedSpeed();
            }
        });

        positionTypeGroup = (SegmentedGroup) rootView.findViewById(com.avd.galmenia.R.id.seggrPositionType);
        positionTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only isInside and the allowed bar's range change here: 70 inside, 130 outside.
                // No recomputation is called, so the new flag is first read by the next
                // updateAllowedSpeed call.
                switch (checkedId) {
                    case com.avd.galmenia.R.id.segInside:
                        isInside = true;
                        allowedSpeedBar.setMax(70);
                        break;
                    case com.avd.galmenia.R.id.segOutside:
                        isInside = false;
                        allowedSpeedBar.setMax(130);
                        break;
                }
            }
        });

        fineLabel = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txFine);
        fineValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txFineValue);

        drivingBanLabel = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivingBan);
        drivingBanValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivingBanValue);

        pointsLabel = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txPoints);
        pointsValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txPointsValue);

        description = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDescription);

        summaryLayout1 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary1);
        summaryLayout2 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary2);
        summaryLayout3 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary3);
        // Hidden until updateFineResult finds a positive excess.
        setSummaryVisibility(View.INVISIBLE);

        drivenSpeedValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue);
        allowedSpeedValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeedValue);

        allowedSpeedBar = (SeekBar) rootView.findViewById(com.avd.galmenia.R.id.sbAllowedSpeed);
        // The initial range of 70 matches the default inside location.
        allowedSpeedBar.setMax(70);
        drivenSpeedBar = (SeekBar) rootView.findViewById(com.avd.galmenia.R.id.sbDrivenSpeed);
        // Starting range only; each run of updateAllowedSpeed replaces it with the computed one.
        drivenSpeedBar.setMax(250);
        allowedSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                updateAllowedSpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Placed after the listener and after every view lookup above, because if the progress
        // changes, the listener runs updateAllowedSpeed, which reads and writes those views. That
        // run snaps 5 back to bar position 0 and shows 5. The driven bar's listener is not
        // attached yet, so updateAllowedSpeed's own setText calls fill the driven text.
        allowedSpeedBar.setProgress(5);
        drivenSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // At its max the bar shows the speed with a trailing "+" to mark the top of the
                // range; updateFineResult strips it before parsing.
                if (progress == drivenSpeedBar.getMax()) {
                    drivenSpeedValue.setText(progress + Integer.parseInt(allowedSpeedValue.getText().toString()) + "+");
                } else {
                    drivenSpeedValue.setText(progress + Integer.parseInt(allowedSpeedValue.getText().toString()) + "");
                }
                // Recomputed on every move, so the excess and the fields follow the bar.
                updateFineResult();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // With dark text, labels, texts and bars are black, and segment groups are tinted black
        // and white. Otherwise labels and segment groups use the brand color, and Color.parseColor
        // throws IllegalArgumentException if backgroundColor is not a valid hex color.
        if (AppConfig.getInstance().brand.darkForeground) {
            fineLabel.setTextColor(Color.BLACK);
            drivingBanLabel.setTextColor(Color.BLACK);
            pointsLabel.setTextColor(Color.BLACK);

            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeed)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeedValue)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeedValueUnit)).setTextColor(Color.BLACK);
            styleSeekBar(allowedSpeedBar, Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeed)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValueUnit)).setTextColor(Color.BLACK);

            styleSeekBar(drivenSpeedBar, Color.BLACK);
            carTypeGroup.setTintColor(Color.BLACK, Color.WHITE);
            positionTypeGroup.setTintColor(Color.BLACK, Color.WHITE);
        } else {
            fineLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            drivingBanLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            pointsLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeed)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeedValue)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txAllowedSpeedValueUnit)).setTextColor(Color.WHITE);
            styleSeekBar(allowedSpeedBar, Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeed)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValueUnit)).setTextColor(Color.WHITE);

            styleSeekBar(drivenSpeedBar, Color.WHITE);
            carTypeGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            positionTypeGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            fragmentListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Expects the bar's progress drawable to be a LayerDrawable whose android.R.id.progress layer
     * is a ScaleDrawable; otherwise a cast or setColorFilter throws. SRC_IN paints both the
     * progress and the thumb in the given color.
     */
    public void styleSeekBar(SeekBar bar, int color) {
        // set progress color
        LayerDrawable progress = (LayerDrawable) bar.getProgressDrawable();
        ScaleDrawable scaleDrawable = ((ScaleDrawable) progress
                .findDrawableByLayerId(android.R.id.progress));
        scaleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // set thumb color
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        // The thumb is a 50 by 50 pixel circle, built fresh for each bar.
        oval.setIntrinsicHeight(50);
        oval.setIntrinsicWidth(50);
        oval.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        bar.setThumb(oval);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference taken in onAttach.
        fragmentListener = null;
    }

    /**
     * Declares no methods; onAttach only requires that the host implement it.
     */
    public interface OnFragmentInteractionListener {
    }
}
