/*
 * Picks a localized instruction page and finds the emergency numbers for the current country. A
 * page path comes from two lookup tables, indexed by category and by a language index. The
 * language is taken from the device locale or from the LANGUAGE preference, depending on a flag
 * for each category. The country is taken from the SIM if it has one, written back to the COUNTRY
 * preference, and otherwise falls back to "DE". getContacts opens the bundled database, queries it
 * for that code and closes it again.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;

import galmenia.avd.com.galmenia.notfallhilfe.db.EmergencyDatabase;

public class EmergencyContacts {
    /**
     * One flag per category: true means the device locale decides the page language, false means
     * the LANGUAGE preference does.
     */
    private static boolean[] useDeviceLocaleTable = {true, true, true, true};
    /**
     * Row 0 serves language index 0 (English) and row 1 serves index 1 (German); each entry is the
     * position of that category's page in pageFiles.
     */
    private static int[][] languageIndexTable = { {1, 3, 5, 7}, { 0, 2, 4, 6} };
    private static String[] pageFiles = {
        "pages/car_crash_instructions_de.html",
        "pages/car_crash_instructions_en.html",
        "fire_de.html",
        "fire_en.html",
        "pages/firstaid_de.html",
        "pages/firstaid_en.html",
        "toxication_de.html",
        "toxication_en.html" };
    private static int getDeviceLanguageIndex() {
        return getLanguageCodeIndex(Locale.getDefault().getLanguage());
    }

    public static int getLanguageIndex(Context context) {
        return getLanguageCodeIndex(UserPrefs.getUserValue(context, PrefKey.LANGUAGE));
    }

    /**
     * Any code other than "de" yields 0, and that includes an unset preference.
     */
    private static int getLanguageCodeIndex(String code) {
        if ("en".equals(code))
            return 0;
        if ("de".equals(code))
            return 1;
        return 0; // default to english
    }

    public static String getPagePath(Context context, int category) {
        int index = getPageIndex(context, category);
        return pageFiles[index];
    }

    /**
     * category must be 0 to 3, otherwise the table lookup throws. Example: category 2 on a German
     * device gives language index 1; languageIndexTable[1][2] is 4, and pageFiles[4] is
     * "pages/firstaid_de.html".
     */
    private static int getPageIndex(Context context, int category) {
        int languageIndex = useDeviceLocaleTable[category]
                ? getDeviceLanguageIndex()
                : getLanguageIndex(context);

        return languageIndexTable[languageIndex][category];
    }

    public static boolean useLanguageOverride = false;
    public static boolean useCountryOverride = false;

    /**
     * A non-blank SIM country wins and is saved as COUNTRY; the stored value counts only when the
     * SIM value is blank. For example, a SIM reporting "at" yields "AT", which is saved.
     */
    public static String getCountryCode(Context context) {
        String simCountryCode = getSimCountry(context);

        String countryCode = UserPrefs.getUserValue(context, PrefKey.COUNTRY);

        if ((simCountryCode != null) && (simCountryCode.trim().length() > 0)) {
            countryCode = simCountryCode;
            UserPrefs.setUserValue(context, PrefKey.COUNTRY, countryCode);
        }

        if ((countryCode == null) || (countryCode.trim().length() == 0))
            countryCode = "DE";

        return countryCode;
    }

    /**
     * If the first lookup returns null, a second one is made with the COUNTRY preference; the
     * result can still be null if neither code has a row.
     */
    public static HashMap<String, String> getContacts(Context context) {

        EmergencyDatabase emergencyDatabase = new EmergencyDatabase(context);
        emergencyDatabase.open();

        HashMap<String, String> map = emergencyDatabase.getEmergencyNumbers(getCountryCode(context));

        if (map == null) {
            map = emergencyDatabase.getEmergencyNumbers(UserPrefs.getUserValue(context, PrefKey.COUNTRY));
        }

        emergencyDatabase.close();

        return map;
    }

    /**
     * A null ISO code becomes "DE" and any other code is upper-cased, so the result is never null.
     */
    private static String getSimCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode =  telephonyManager.getSimCountryIso();
        if (countryCode != null)
            countryCode = countryCode.toUpperCase();
        else
            countryCode = "DE";

        return countryCode;
    }
}
