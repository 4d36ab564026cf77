package galmenia.avd.com.galmenia.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar and the placeholder view that a layout keeps under it.
 */
public class StatusBarHelper {

    public static void setStatusBarColor(Activity activity, Resources resources, View statusBarBackground, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        // The layout reaches under the status bar and the placeholder takes the bar's height.
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        statusBarBackground.setBackgroundColor(color);
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.LayoutParams params = statusBarBackground.getLayoutParams();
        params.height = resources.getDimensionPixelSize(resId);
        statusBarBackground.setLayoutParams(params);
    }
}
