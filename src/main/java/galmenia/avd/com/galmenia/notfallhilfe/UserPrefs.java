/*
 * Reads and writes strings under PrefKey names in the private "UserValues" preferences file. A
 * missing key reads as an empty string, and writes are committed asynchronously through apply.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {
    public static String getUserValue(Context context, PrefKey prefKey) {
        SharedPreferences sp = context.getSharedPreferences("UserValues", Context.MODE_PRIVATE);
        return sp.getString(prefKey.getPrefName(), "");
    }

    public static void setUserValue(Context context, PrefKey prefKey, String value)
    {
        SharedPreferences sp = context.getSharedPreferences("UserValues", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(prefKey.getPrefName(), value);
        editor.apply();
    }
}
