/*
 * Builds a home screen of six image tiles from the homescreen pages list in AppConfig. loadTiles
 * hides all six tiles first, then shows and binds only those that a page 1 entry places at field 1
 * to 6, using the drawable HomeScreenTiles.bindTile returns. Entries for other pages or other
 * field numbers are skipped, and tiles with no entry stay invisible. onCreateView calls loadTiles
 * before tinting, because the tile fields are only assigned there. The two string arguments are
 * read from the fragment arguments in onCreate.
 */
package galmenia.avd.com.galmenia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.homescreen.HomeScreenTiles;
import galmenia.avd.com.galmenia.model.AppConfig;

public class MainFragment extends android.support.v4.app.Fragment {


    /**
     * Set from the "param1" and "param2" arguments when arguments exist, and null otherwise.
     */
    private String argument1;
    private String argument2;
    private MainFragmentListener listener;

    ImageView tile1;
    ImageView tile2;
    ImageView tile3;
    ImageView tile4;
    ImageView tile5;
    ImageView tile6;

    private View rootView;

    /**
     * Hiding every tile first means only configured tiles appear. INVISIBLE keeps each tile's
     * layout space, so shown tiles stay at their grid positions.
     */
    private void loadTiles() {
        tile1 = (ImageView)rootView.findViewById(R.id.homescreen_tile_1);
        tile1.setVisibility(View.INVISIBLE);
        tile2 = (ImageView)rootView.findViewById(R.id.homescreen_tile_2);
        tile2.setVisibility(View.INVISIBLE);
        tile3 = (ImageView)rootView.findViewById(R.id.homescreen_tile_3);
        tile3.setVisibility(View.INVISIBLE);
        tile4 = (ImageView)rootView.findViewById(R.id.homescreen_tile_4);
        tile4.setVisibility(View.INVISIBLE);
        tile5 = (ImageView)rootView.findViewById(R.id.homescreen_tile_5);
        tile5.setVisibility(View.INVISIBLE);
        tile6 = (ImageView)rootView.findViewById(R.id.homescreen_tile_6);
        tile6.setVisibility(View.INVISIBLE);

        // Entries are applied in list order, so when two page 1 entries name the same field, the
        // later one's drawable replaces the earlier one.
        for(AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages){
            if(page.page == 1) {
                switch(page.field) {
                    case 1:
                        tile1.setImageDrawable(HomeScreenTiles.bindTile(tile1, page.functionCode, getActivity()));
                        tile1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tile2.setImageDrawable(HomeScreenTiles.bindTile(tile2,page.functionCode, getActivity()));
                        tile2.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tile3.setImageDrawable(HomeScreenTiles.bindTile(tile3,page.functionCode, getActivity()));
                        tile3.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        tile4.setImageDrawable(HomeScreenTiles.bindTile(tile4,page.functionCode, getActivity()));
                        tile4.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        tile5.setImageDrawable(HomeScreenTiles.bindTile(tile5,page.functionCode, getActivity()));
                        tile5.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        tile6.setImageDrawable(HomeScreenTiles.bindTile(tile6,page.functionCode, getActivity()));
                        tile6.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    public MainFragment() {
        // Required empty public constructor
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        loadTiles();


        // With a dark foreground all six tiles get a black colour filter, including the ones
        // loadTiles left hidden.
        if(AppConfig.getInstance().brand.darkForeground) {
            tile1.setColorFilter(Color.BLACK);
            tile2.setColorFilter(Color.BLACK);
            tile3.setColorFilter(Color.BLACK);
            tile4.setColorFilter(Color.BLACK);
            tile5.setColorFilter(Color.BLACK);
            tile6.setColorFilter(Color.BLACK);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // The hosting Activity must implement MainFragmentListener. Otherwise a
            // ClassCastException naming the activity is thrown.
            listener = (MainFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() may return null. In that case both arguments stay null.
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the Activity reference once the fragment is detached.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface MainFragmentListener {
    }

}
