/*
 * Fills the home-screen page with index 2 as a grid of up to six tiles taken from AppConfig.
 * onCreateView inflates the shared fragment_main layout, setupTiles hides all six tiles and
 * reveals those the config binds to page 2, and dark-foreground branding then tints them black.
 * The host activity must implement the empty OnFragmentInteractionListener, checked in onAttach,
 * and the reference is held only until onDetach. Optional "param1" and "param2" arguments are read
 * in onCreate.
 */
package galmenia.avd.com.galmenia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.homescreen.HomeScreenTiles;
import galmenia.avd.com.galmenia.model.AppConfig;

public class Tile2Fragment extends Fragment {
  private String paramOne;
  private String paramTwo;

  private OnFragmentInteractionListener listener;


  private View rootView;

  ImageView tile1;
  ImageView tile2;
  ImageView tile3;
  ImageView tile4;
  ImageView tile5;
  ImageView tile6;

  /**
   * Each config entry for page 2 with field 1 to 6 binds one tile through HomeScreenTiles.bindTile
   * and shows it. Tiles without an entry stay invisible but keep their space in the layout. Other
   * fields are skipped, and a duplicate field keeps the last entry.
   */
  private void setupTiles() {
    tile1 = (ImageView) rootView.findViewById(R.id.homescreen_tile_1);
    tile1.setVisibility(View.INVISIBLE);
    tile2 = (ImageView) rootView.findViewById(R.id.homescreen_tile_2);
    tile2.setVisibility(View.INVISIBLE);
    tile3 = (ImageView) rootView.findViewById(R.id.homescreen_tile_3);
    tile3.setVisibility(View.INVISIBLE);
    tile4 = (ImageView) rootView.findViewById(R.id.homescreen_tile_4);
    tile4.setVisibility(View.INVISIBLE);
    tile5 = (ImageView) rootView.findViewById(R.id.homescreen_tile_5);
    tile5.setVisibility(View.INVISIBLE);
    tile6 = (ImageView) rootView.findViewById(R.id.homescreen_tile_6);
    tile6.setVisibility(View.INVISIBLE);

    for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages) {
      if (page.page == 2) {
        switch (page.field) {
          case 1:
            tile1.setImageDrawable(HomeScreenTiles.bindTile(tile1, page.functionCode, getActivity()));
            tile1.setVisibility(View.VISIBLE);
            break;
          case 2:
            tile2.setImageDrawable(HomeScreenTiles.bindTile(tile2, page.functionCode, getActivity()));
            tile2.setVisibility(View.VISIBLE);
            break;
          case 3:
            tile3.setImageDrawable(HomeScreenTiles.bindTile(tile3, page.functionCode, getActivity()));
            tile3.setVisibility(View.VISIBLE);
            break;
          case 4:
            tile4.setImageDrawable(HomeScreenTiles.bindTile(tile4, page.functionCode, getActivity()));
            tile4.setVisibility(View.VISIBLE);
            break;
          case 5:
            tile5.setImageDrawable(HomeScreenTiles.bindTile(tile5, page.functionCode, getActivity()));
            tile5.setVisibility(View.VISIBLE);
            break;
          case 6:
            tile6.setImageDrawable(HomeScreenTiles.bindTile(tile6, page.functionCode, getActivity()));
            tile6.setVisibility(View.VISIBLE);
            break;
        }

      }
    }
  }



  public static Tile2Fragment newInstance() {
    return new Tile2Fragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_main, container, false);
    // Must run before the tinting below, since it assigns tile1 to tile6.
    setupTiles();
    if (AppConfig.getInstance().brand.darkForeground) {
      tile1.setColorFilter(Color.BLACK);
      tile2.setColorFilter(Color.BLACK);
      tile3.setColorFilter(Color.BLACK);
      tile4.setColorFilter(Color.BLACK);
      tile5.setColorFilter(Color.BLACK);
      tile6.setColorFilter(Color.BLACK);
    }
    return rootView;
  }

  /**
   * Fails at attach time with a ClassCastException naming the activity if the activity does not
   * implement the interface.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are optional; without them both fields stay null.
    if (getArguments() != null) {
      paramOne = getArguments().getString("param1");
      paramTwo = getArguments().getString("param2");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the reference keeps the detached fragment from holding on to the activity.
    listener = null;
  }

  public interface OnFragmentInteractionListener {
  }
}
