/*
 * Maps a home-screen function code to a tile image and a click action. bindTile compares the code
 * string with each TileFunction code, plus the bare code "99". On a match it attaches a listener
 * that starts an activity, opens a URL, calls into MainActivity or launches another app, and it
 * returns the matching drawable. A code with no branch, including null, leaves the tile without a
 * new listener and returns null. URLs and the fine-catalogue choice are read from AppConfig when
 * the tile is tapped, not when it is bound.
 */
package galmenia.avd.com.galmenia.homescreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.MainActivity;
import galmenia.avd.com.galmenia.WebViewActivity;
import galmenia.avd.com.galmenia.accident.AccidentActivity;
import galmenia.avd.com.galmenia.breakdown.BreakdownActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.AccidentHelpActivity;
import galmenia.avd.com.galmenia.notfallhilfe.FirstAidActivity;
import galmenia.avd.com.galmenia.notfallhilfe.PasswordActivity;
import galmenia.avd.com.galmenia.recht.RoadSignsActivity;
import galmenia.avd.com.galmenia.recht.ViolationsActivity;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStationSearchActivity;
import galmenia.avd.com.galmenia.search.lawyerSearch.LawyerSearchActivity;
import galmenia.avd.com.galmenia.search.parkingSpaceSearch.ParkingSpaceSearchActivity;
import galmenia.avd.com.galmenia.settings.Settings;

/**
 * Class contains all data of the tiles that should be shown on the home screen of the application.
 */
public class HomeScreenTiles {

    /**
     * For each different function that shall be added as a tile, there is a different code.
     */
    private enum TileFunction {

        /**
         * Each constant's code is compared with bindTile's function argument, and all 21 constants
         * have a branch there; "99" is handled as a bare string with no constant.
         */
        GALMENIA("100"),
        SOS("101"),
        CLUB("102"),
        EINSTELLUNGEN("103"),
        TANKSTELLEN("104"),
        ERSTE_HILFE("105"),
        NOTFALLDATEN("106"),
        ORT_SENDEN("107"),
        LICHT("108"),
        WEB("109"),
        UNFALL("110"),
        BUSSGELD("111"),
        RECHT_NEWS("112"),
        ANWAELTE("113"),
        PARKEN("114"),
        SCHILDER("115"),
        UNFALL_HILFE("116"),
        SCHUTZRANZEN("117"),
        AVD_MAGAZIN("118"),
        VORTEILSSCHECKS("119"),
        MOTORMILES("120");

        private String code;

        /**
         * Constructor of the {@link TileFunction}
         * @param code a String with the code
         */
        TileFunction(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

    }

    /**
     * Function is used to bind a tile to a name
     * @param tile an image view (needaed to create an on click listener on the given view)
     * @param function a String with the function code
     * @param context a Context for loading the bitmap from the resources
     * @return a Drawable fullfilling the arguments
     */
    public static Drawable bindTile(ImageView tile, String function, final Context context) {

        // These stay null and 0 unless a branch matches, and a null resources is what makes the
        // method return null. Every branch assigns both, so the final return can load the
        // drawable.
        Resources resources = null;
        int id = 0;

        // equals is called on the constant's code, so a null function matches nothing and cannot
        // throw here.
        if (TileFunction.GALMENIA.getCode().equals(function)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BreakdownActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_panne;

        } else if (TileFunction.EINSTELLUNGEN.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Settings.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_einstellungen;

        } else if (TileFunction.ERSTE_HILFE.getCode().equals(function)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FirstAidActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_erstehilfe;

        } else if (TileFunction.AVD_MAGAZIN.getCode().equals(function)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // Several tiles open WebViewActivity; the "functionCode" extra carries this
                    // tile's own code so the launches can be told apart.
                    intent.putExtra("functionCode", TileFunction.AVD_MAGAZIN.getCode());
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_magazin;

        } else if (TileFunction.CLUB.getCode().equals(function)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The context is cast inside the click, so a context that is not a
                    // MainActivity fails only when the tile is tapped. No just dismisses. Yes
                    // opens the club URL from AppConfig in an external viewer and then dismisses.
                    final ConfirmDialog popup = new ConfirmDialog((MainActivity) context,
                            context.getResources().getString(R.string.POPUP_HINT_TITLE),
                            context.getResources().getString(R.string.POPUP_WEBSITE_AVD),
                            context.getResources().getString(R.string.POPUP_BUTTON_NO),
                            context.getResources().getString(R.string.POPUP_BUTTON_YES));
                    popup.setNoListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                        }
                    });

                    popup.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url = AppConfig.getInstance().club.url;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));

                            context.startActivity(intent);
                            popup.dismiss();
                        }
                    });

                    popup.show();
                }
            });
            resources = context.getResources();
            id = R.drawable.tile_homescreen_club;

        } else if ("99".equals(function)) {

            // Code "99" gets the info image but no click listener, so the view keeps whatever
            // listener it had before, if any.
            resources = context.getResources();
            id = R.drawable.tile_homescreen_info;

        } else if (TileFunction.NOTFALLDATEN.getCode().equals(function)) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PasswordActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_notfalldaten;

        } else if (TileFunction.SOS.getCode().equals(function)) {

            // The SOS, share-location and light tiles call methods of MainActivity, so for these
            // codes the context must be that activity.
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).showFirstPage();
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_sos;

        } else if (TileFunction.ORT_SENDEN.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).shareLocation();
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_share;

        } else if (TileFunction.LICHT.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).requestCameraAndToggle();
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_light;

        } else if (TileFunction.WEB.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open the configured website
                    String url = AppConfig.getInstance().brand.webUrl;

                    // The URL is read on each tap, so a changed configuration applies without
                    // binding the tile again.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_web;

        } else if (TileFunction.UNFALL.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, AccidentActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_unfall;
        } else if (TileFunction.UNFALL_HILFE.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, AccidentHelpActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_unfall_hilfe;

        } else if (TileFunction.TANKSTELLEN.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FillingStationSearchActivity.class);
                    context.startActivity(intent);
                }
            });
            resources = context.getResources();
            id = R.drawable.tile_homescreen_tanken;

        } else if (TileFunction.PARKEN.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ParkingSpaceSearchActivity.class);
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_parken;

        } else if (TileFunction.ANWAELTE.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Open lawyer search
                    Intent i = new Intent(context, LawyerSearchActivity.class);
                    context.startActivity(i);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_anwaelte;

        } else if (TileFunction.BUSSGELD.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Without a weblink for this code the violation catalogue opens instead.
                    boolean weblink = false;
                    // The loop does not stop at the first match, so if several pages carry the
                    // fine code, the last page's isWeblink decides. For example, pages flagged
                    // true then false open ViolationsActivity.
                    for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages) {
                        if (TileFunction.BUSSGELD.getCode().equals(page.functionCode)) {
                            weblink = page.isWeblink;
                        }
                    }
                    Intent intent = new Intent(context, weblink ? WebViewActivity.class : ViolationsActivity.class);
                    // Both possible targets get the same extra, whichever activity the flag
                    // selected.
                    intent.putExtra("functionCode", TileFunction.BUSSGELD.getCode());
                    context.startActivity(intent);

                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_bussgeld;

        } else if (TileFunction.SCHILDER.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(context, RoadSignsActivity.class);
                    context.startActivity(i);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_schilder;

        } else if (TileFunction.SCHUTZRANZEN.getCode().equals(function)) {

            // Opens another app by package name through launchPackage, which falls back to a store
            // page when the app cannot be launched.
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open app
                    launchPackage(context, "de.schutzranzen.autofahrer");
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_schutzranzen;

        } else if (TileFunction.RECHT_NEWS.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("functionCode", TileFunction.RECHT_NEWS.getCode());
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_news;

        } else if (TileFunction.VORTEILSSCHECKS.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("functionCode", TileFunction.VORTEILSSCHECKS.getCode());
                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_coupons;

        } else if (TileFunction.MOTORMILES.getCode().equals(function)) {

            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = AppConfig.getInstance().homescreen.getMotormilesLink();

                    // if empty, use default link
                    if (url.isEmpty()) {
                        url = AppConfig.getInstance().club.url;
                    }

                    // With the empty-link fallback, this tile and the club tile's Yes button can
                    // open the same address.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    context.startActivity(intent);
                }
            });

            resources = context.getResources();
            id = R.drawable.tile_homescreen_motormiles;
        }
        // return drawable if available, otherwise null

        return (resources == null) ? null : resources.getDrawable(id);
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity, for
     * example when it is not installed. In that case a market: view intent asks a store app to
     * show the package. FLAG_ACTIVITY_NEW_TASK is added on both paths, so startActivity also works
     * from a context that is not an activity.
     */
    private static void launchPackage(Context context, String packageName) {

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }

        context.startActivity(launchIntent);
    }

}
