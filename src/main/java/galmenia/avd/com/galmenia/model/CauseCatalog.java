/*
 * Stores a list of causes as JSON text under the preference key "Ursachen" and parses it lazily
 * into Brand objects held in a static list. save checks that each element has ID and Bezeichnung.
 * It writes with apply, which returns before the write reaches disk. save does not reset the list,
 * so a list already loaded stays in use after a later save. getCauses builds the list on its first
 * call.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pass.common.WsConnector;

public class CauseCatalog {
    private static List<Brand> causes;

    public static boolean save(Context context, JSONArray data) {
        if (!validate(data)) {
            return false;
        }

        AppData.getPreferences(context).edit().putString("Ursachen", data.toString()).apply();
        return true;
    }

    private static synchronized boolean validate(JSONArray data) {
        if (data == null)
            return false;

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);

                if (o != null) {
                    o.getInt("ID");
                    o.getString("Bezeichnung");
                }
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    private static synchronized void load(Context context) {
        causes = new ArrayList<>();
        String causesJson = AppData.getPreferences(context).getString("Ursachen", null);

        if (causesJson == null) return;
        JSONArray data = WsConnector.parseJsonArray(causesJson);
        if (data == null) return;

        for (int i = 0; i < data.length(); i++) {
            JSONObject result = data.optJSONObject(i);

            if (result != null)
            {
                Brand e = new Brand();
                // A missing ID becomes -1 and a missing Bezeichnung an empty string; non-object
                // elements are skipped.
                e.id = result.optInt("ID", -1);
                e.name = result.optString("Bezeichnung", "");
                causes.add(e);
            }
        }
    }

    /**
     * Returns a new array on each call, filled from the shared list. The array is empty when
     * nothing is stored.
     */
    public Brand[] getCauses(Context context) {
        if (causes == null)
            load(context);

        return causes.toArray(new Brand[causes.size()]);
    }
}
