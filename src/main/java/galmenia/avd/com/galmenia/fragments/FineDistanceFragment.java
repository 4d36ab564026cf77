/*
 * Looks up a penalty from a distance and a driven speed chosen on two seek bars. Each bar's
 * listener writes its derived number into a TextView, and updateFine parses those two texts back
 * and asks AppData.getInstance().getTachoFine for a matching Station, so the texts are the state
 * the listeners and the lookup share. A found Station fills the three summary rows; when none is
 * found, the rows are hidden and a no-fine message is shown. onCreateView also colors the labels,
 * values and both bars from AppConfig's brand settings. The host activity must implement the empty
 * OnFragmentInteractionListener, or attaching fails.
 */
package galmenia.avd.com.galmenia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Station;

public class FineDistanceFragment extends Fragment {
    /**
     * Holds the host activity from onAttach until onDetach clears it.
     */
    private OnFragmentInteractionListener fragmentListener;
    private View rootView;
    private TextView description;
    private TextView fineValue;
    private TextView drivingBanValue;
    private TextView pointsValue;
    /**
     * Text holds the integer that the driven-speed bar maps to; updateFine reads it back with
     * Integer.parseInt, so it must stay a plain integer.
     */
    private TextView drivenSpeedValue;
    /**
     * Text holds the distance derived from the distance bar; like the speed text, it is parsed
     * back as an integer by updateFine.
     */
    private TextView distanceValue;
    private SeekBar distanceBar;
    private SeekBar drivenSpeedBar;

    /**
     * The three summary rows are always shown or hidden together through setSummaryVisibility.
     */
    LinearLayout summaryLayout1;
    LinearLayout summaryLayout2;
    LinearLayout summaryLayout3;

    /**
     * Reads speed and distance from the value texts, not from the bars, so callers must set those
     * texts first, as both listeners do. Integer.parseInt throws NumberFormatException if either
     * text is not a plain integer.
     */
    private void updateFine() {
        int drivenSpeed = Integer.parseInt(drivenSpeedValue.getText().toString());
        int distance = Integer.parseInt(distanceValue.getText().toString());

        Station station = AppData.getInstance().getTachoFine(drivenSpeed, distance);

        // No matching station means no penalty: the rows are hidden and the description gets the
        // no-fine string. The old fine, ban and points texts are left as they were, but they are
        // not visible.
        if (station == null){
            setSummaryVisibility(View.INVISIBLE);
            description.setText(com.avd.galmenia.R.string.keine_strafe);
        }
        else{
            setSummaryVisibility(View.VISIBLE);
            description.setText(station.getName());
            fineValue.setText(station.getFine());
            drivingBanValue.setText(station.getDrivingBan());
            // A points value of 0 is shown as a dash rather than a number.
            pointsValue.setText(station.getPoints() == 0 ? "-" : String.valueOf(station.getPoints()));
        }
    }


    /**
     * Creates the fragment without an arguments bundle; all view state is built in onCreateView.
     */
    public static FineDistanceFragment newInstance() {
        return new FineDistanceFragment();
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
        rootView = inflater.inflate(com.avd.galmenia.R.layout.fragment_fine_distance, container, false);

        distanceValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistanceValue);
        drivenSpeedValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue);

        summaryLayout1 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary1);
        summaryLayout2 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary2);
        summaryLayout3 = (LinearLayout) rootView.findViewById(com.avd.galmenia.R.id.llSummary3);
        // Hidden until the first lookup finds a station, so empty summary rows never show.
        setSummaryVisibility(View.INVISIBLE);
        description = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDescription);
        fineValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txFineValue);
        drivingBanValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivingBanValue);
        pointsValue = (TextView) rootView.findViewById(com.avd.galmenia.R.id.txPointsValue);

        distanceBar = (SeekBar) rootView.findViewById(com.avd.galmenia.R.id.sbDistance);
        drivenSpeedBar = (SeekBar) rootView.findViewById(com.avd.galmenia.R.id.sbDrivenSpeed);

        distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Distance runs opposite to the bar: progress 0 shows 125. With the max of 124 set
                // in styleSeekBar, the far end shows 1.
                distanceValue.setText("" + (125 - progress));
                updateFine();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        drivenSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress is shifted by one, so with the max of 249 set in styleSeekBar the speed
                // spans 1 to 250.
                drivenSpeedValue.setText("" + (progress + 1));
                updateFine();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // With dark text, labels are black and values white. Otherwise labels take the brand color
        // and values are black. Color.parseColor throws IllegalArgumentException if backgroundColor is
        // not a valid hex color.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txFine)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivingBan)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txPoints)).setTextColor(Color.BLACK);
            fineValue.setTextColor(Color.WHITE);
            drivingBanValue.setTextColor(Color.WHITE);
            pointsValue.setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistance)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistanceValue)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistanceValueUnit)).setTextColor(Color.BLACK);
            // Passing true gives the distance bar the car icon as thumb and is also what sets its
            // max to 124.
            styleSeekBar(distanceBar, Color.BLACK, true);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeed)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue)).setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValueUnit)).setTextColor(Color.BLACK);
            ((ImageView) rootView.findViewById(com.avd.galmenia.R.id.ivCarRight)).setColorFilter(Color.BLACK);
            // Passing false gives the speed bar a round thumb and a max of 249.
            styleSeekBar(drivenSpeedBar, Color.BLACK, false);
        } else {
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txFine)).setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivingBan)).setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txPoints)).setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            fineValue.setTextColor(Color.BLACK);
            drivingBanValue.setTextColor(Color.BLACK);
            pointsValue.setTextColor(Color.BLACK);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistance)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistanceValue)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDistanceValueUnit)).setTextColor(Color.WHITE);
            styleSeekBar(distanceBar, Color.WHITE, true);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeed)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValue)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(com.avd.galmenia.R.id.txDrivenSpeedValueUnit)).setTextColor(Color.WHITE);
            ((ImageView) rootView.findViewById(com.avd.galmenia.R.id.ivCarRight)).setColorFilter(Color.WHITE);
            styleSeekBar(drivenSpeedBar, Color.WHITE, false);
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
            fragmentListener = (FineDistanceFragment.OnFragmentInteractionListener) activity;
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
     * is a ScaleDrawable. Otherwise a cast throws ClassCastException, and a missing layer fails at
     * setColorFilter with a NullPointerException. SRC_IN keeps each drawable's shape and paints it
     * in the given color.
     */
    public void styleSeekBar(SeekBar bar, int color, boolean bCar) {
        // set progress color
        LayerDrawable progress = (LayerDrawable) bar.getProgressDrawable();
        ScaleDrawable scaleDrawable = ((ScaleDrawable) progress
                .findDrawableByLayerId(android.R.id.progress));
        scaleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        int iMax = 0;
        if (bCar) {
            // getActivity() must be non-null here, which holds when this is called from
            // onCreateView.
            Drawable thumb = getActivity().getResources().getDrawable(com.avd.galmenia.R.drawable.icon_pkw);
            thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            bar.setThumb(thumb);
            // Max 124 pairs with the 125 - progress mapping to give distances from 125 down to 1.
            iMax = 124;
        } else {
            // A 50 by 50 pixel circle, tinted in the same color as the progress.
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setIntrinsicHeight(50);
            oval.setIntrinsicWidth(50);
            oval.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            bar.setThumb(oval);
            // Max 249 pairs with the progress + 1 mapping to give speeds from 1 to 250.
            iMax = 249;
        }
        bar.setMax(iMax);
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
    public interface OnFragmentInteractionListener { }
}
