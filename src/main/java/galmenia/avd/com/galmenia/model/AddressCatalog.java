/*
 * Keeps a list of address records as raw JSON text in the app preferences and turns it into
 * AddressData objects on demand. save checks that each array element is an object holding all
 * seven keys, writes the text under CACHE_KEY and drops the in-memory list. The next getAddresses
 * call then rebuilds the list through load. The list lives in one static field shared by every
 * caller.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pass.common.WsConnector;

public class AddressCatalog {
    /**
     * Null means not built yet. load always replaces it with a new list, even when nothing is
     * stored.
     */
    private static List<AddressData> addresses;
    public static final String CACHE_KEY = "t";

    /**
     * Returns the same list instance on every call until save clears it. The list is empty when
     * nothing is stored or the stored text does not parse.
     */
    public static List<AddressData> getAddresses(Context context) {
        if (addresses == null) {
            load(context);
        }
        return addresses;
    }

    public static boolean save(Context context, JSONArray data) {
        if (!validate(data)) {
            return false;
        }

        // commit writes synchronously. A list already loaded is dropped, so the next
        // getAddresses reads the new one.
        AppData.getPreferences(context).edit().putString(CACHE_KEY, data.toString()).commit();
        addresses = null;
        return true;
    }

    private static synchronized boolean validate(JSONArray data) {
        if (data == null)
            return false;

        try {
            // A single missing key throws and rejects the whole array. An empty array passes and
            // later yields an empty list.
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);

                if (o != null) {
                    o.getString("Strasse");
                    o.getString("PLZ");
                    o.getString("Ort");
                    o.getString("Land");
                    o.getString("Firmenname");
                    o.getString("Ansprechpartner");
                    o.getString("Telefon");
                }
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    private static synchronized void load(Context context) {
        addresses = new ArrayList<>();
        String addressJson = AppData.getPreferences(context).getString(CACHE_KEY, null);

        if (addressJson == null) return;
        JSONArray data = WsConnector.parseJsonArray(addressJson);
        if (data == null) return;

        for (int i = 0; i < data.length(); i++) {
            // Non-object elements are skipped and missing keys become empty strings, so load
            // rejects no object element.
            JSONObject result = data.optJSONObject(i);

            if (result != null)
            {
                AddressData e = new AddressData();
                e.street = result.optString("Strasse", "");
                e.zipCode = result.optString("PLZ", "");
                e.city = result.optString("Ort", "");
                e.country = result.optString("Land", "");
                e.companyName = result.optString("Firmenname", "");
                e.contactPerson = result.optString("Ansprechpartner", "");
                e.phone = result.optString("Telefon", "");
                addresses.add(e);
            }
        }
    }
}
