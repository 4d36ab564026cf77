/*
 * Lets the user pick a weight on a slider and two segmented options, then shows the fine, driving
 * ban and points that AppData returns for that combination. The flags isCar and isOwner and the
 * slider's progress make up the query state: the three change listeners each update their part of
 * it and then call updateSummary. updateSummary either fills the summary views from the returned
 * Station or hides the three summary rows when there is none. onCreateView binds every view before
 * the user can change anything, then colours labels, slider and segment groups from the brand
 * settings in AppConfig.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.avd.galmenia.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Station;

public class FineWeightFragment extends android.support.v4.app.Fragment {

    /**
     * Query flags passed to getLoadFine. They start as true and false until a segment listener
     * changes them.
     */
    boolean isCar = true;
    boolean isOwner = false;

    private View rootView;
    private SeekBar weightBar;
    private TextView weightValue;
    private TextView fineLabel;
    private TextView fineValue;
    private TextView drivingBanLabel;
    private TextView drivingBanValue;
    private TextView descriptionView;
    private TextView pointsLabel;
    private TextView pointsValue;
    private FineWeightFragmentListener listener;
    private SegmentedGroup ownerTypeGroup;
    private SegmentedGroup carTypeGroup;

    LinearLayout summary1;
    LinearLayout summary2;
    LinearLayout summary3;

    /**
     * Rebuilds the summary from the current slider progress and both flags. It runs after every
     * slider move and every segment change, so all views it touches must already be bound.
     */
    private void updateSummary() {
        Station s = AppData.getInstance().getLoadFine(weightBar.getProgress(),isOwner, isCar);
        // A null Station means no fine for this input. The description shows the no-fine text and
        // the three summary rows are hidden rather than left with stale values.
        if(s == null) {
            descriptionView.setText(R.string.keine_strafe);
            setSummaryVisibility(View.INVISIBLE);
            return;
        }

        // A previous null result may have hidden the rows, so they are shown again before being
        // filled.
        setSummaryVisibility(View.VISIBLE);

        descriptionView.setText(s.getName());
        fineValue.setText(s.getFine());
        drivingBanValue.setText(s.getDrivingBan());
        // Zero points are displayed as a dash. For example, 0 gives "-" and 2 gives "2".
        pointsValue.setText(s.getPoints()==0 ? "-" : String.valueOf(s.getPoints()));
    }

    public FineWeightFragment() {
        // Required empty public constructor
    }

    public static FineWeightFragment newInstance() {
        return new FineWeightFragment();
    }

    /**
     * Applies the same visibility to all three summary rows so they always appear or disappear
     * together.
     */
    private void setSummaryVisibility(int visibility) {
        summary1.setVisibility(visibility);
        summary2.setVisibility(visibility);
        summary3.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fine_weight, container, false);

        carTypeGroup = (SegmentedGroup)rootView.findViewById(R.id.seggrCarType);
        carTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the two handled leaves isCar unchanged, but the summary is
                // still recomputed.
                switch (checkedId ) {
                    case R.id.segCar:
                        isCar = true;
                        break;

                    case R.id.segLkw:
                        isCar = false;
                        break;
                }

                updateSummary();
            }
        });

        ownerTypeGroup = (SegmentedGroup)rootView.findViewById(R.id.seggrOwnerType);
        ownerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Driver selected means isOwner is false and owner selected means true. Other ids
                // leave the flag as it was.
                switch (checkedId ) {
                    case R.id.segDriver:
                        isOwner = false;
                        break;

                    case R.id.segOwner:
                        isOwner = true;
                        break;
                }

                updateSummary();
            }
        });

        fineLabel = (TextView) rootView.findViewById(R.id.txFine);
        fineValue = (TextView) rootView.findViewById(R.id.txFineValue);
        drivingBanLabel =  (TextView) rootView.findViewById(R.id.txDrivingBan);
        drivingBanValue =  (TextView) rootView.findViewById(R.id.txDrivingBanValue);
        pointsLabel =  (TextView) rootView.findViewById(R.id.txPoints);
        pointsValue =  (TextView) rootView.findViewById(R.id.txPointsValue);
        descriptionView = (TextView) rootView.findViewById(R.id.txDescription);
        summary1 = (LinearLayout) rootView.findViewById(R.id.llSummary1);
        summary2 = (LinearLayout) rootView.findViewById(R.id.llSummary2);
        summary3 =(LinearLayout) rootView.findViewById(R.id.llSummary3);
        // The summary rows start hidden and only appear once updateSummary finds a Station. This
        // call must come after the three summary fields are assigned.
        setSummaryVisibility(View.INVISIBLE);

        weightValue = (TextView) rootView.findViewById(R.id.txWeightValue);
        weightBar = (SeekBar) rootView.findViewById(R.id.sbWeight);
        // The slider covers 0 to 31, and the top value stands for 31 and above.
        weightBar.setMax(31);
        weightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At the maximum the label gets a trailing plus. For example, progress 31 shows
                // "31+" and progress 12 shows "12".
                if (progress == weightBar.getMax()) {
                    weightValue.setText(progress + "+");
                } else {
                    weightValue.setText(progress + "");
                }

                updateSummary();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Dark foreground draws labels, slider and segments in black with white as the second
        // segment colour. Otherwise the labels take the brand background colour, and the slider
        // and weight texts are white.
        if(AppConfig.getInstance().brand.darkForeground) {
            fineLabel.setTextColor(Color.BLACK);
            drivingBanLabel.setTextColor(Color.BLACK);
            pointsLabel.setTextColor(Color.BLACK);
            ((TextView)rootView.findViewById(R.id.txWeight)).setTextColor(Color.BLACK);
            ((TextView)rootView.findViewById(R.id.txWeightValue)).setTextColor(Color.BLACK);
            ((TextView)rootView.findViewById(R.id.txWeightValueUnit)).setTextColor(Color.BLACK);
            tintSeekBar(weightBar, Color.BLACK);
            carTypeGroup.setTintColor(Color.BLACK,Color.WHITE );
            ownerTypeGroup.setTintColor(Color.BLACK,Color.WHITE );
        } else {
            // backgroundColor is used without a leading '#'. A value Color.parseColor cannot read throws
            // IllegalArgumentException.
            fineLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            drivingBanLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            pointsLabel.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

            ((TextView)rootView.findViewById(R.id.txWeight)).setTextColor(Color.WHITE);
            ((TextView)rootView.findViewById(R.id.txWeightValue)).setTextColor(Color.WHITE);
            ((TextView)rootView.findViewById(R.id.txWeightValueUnit)).setTextColor(Color.WHITE);
            tintSeekBar(weightBar, Color.WHITE);
            carTypeGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            ownerTypeGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // The hosting Activity must implement FineWeightFragmentListener. Otherwise the cast
            // fails and a ClassCastException naming the activity is thrown.
            listener = (FineWeightFragmentListener) activity;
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
     * Expects the progress drawable to be a LayerDrawable whose progress layer is a ScaleDrawable;
     * any other drawable type makes a cast throw ClassCastException. Only the progress layer is
     * tinted, and the thumb is replaced by a new 50 by 50 oval tinted with the same colour.
     */
    public void tintSeekBar(SeekBar seekBar, int color) {
        LayerDrawable  layerDrawable = (LayerDrawable)seekBar.getProgressDrawable();
        ScaleDrawable drawable = (ScaleDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(50);
        circle.setIntrinsicWidth(50);
        circle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        seekBar.setThumb(circle);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the Activity so the detached fragment no longer holds it.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface FineWeightFragmentListener {
    }

}
