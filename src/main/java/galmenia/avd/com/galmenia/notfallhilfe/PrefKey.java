/*
 * Names the stored user preferences; getPrefName gives the key string used for each constant in
 * SharedPreferences.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

public enum PrefKey {
    COUNTRY(3, "countrycode"),
    LANGUAGE(4, "languagecode"),
    CARDSENCRYPTEDTOKEN(5, "cardsencryptedtoken");

    private int numericCode;
    private String prefName;

    PrefKey(int numericCode, String prefName) {
        this.numericCode = numericCode;
        this.prefName = prefName;
    }

    public String getPrefName() {
        return prefName;
    }
}
