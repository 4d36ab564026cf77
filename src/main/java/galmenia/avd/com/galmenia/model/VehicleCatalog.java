/*
 * Caches vehicle type records as JSON text under CACHE_KEY through save, and parses them lazily
 * into a static types list and a list of distinct manufacturers. getTypeId, getTypes and getModels
 * are instance methods, but they share the static lists and each one calls load when types is
 * still null. save writes with commit and does not reset types, so a list already loaded stays in
 * use after a later save. Lookups compare manufacturer, model and type ignoring case.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pass.common.WsConnector;

public class VehicleCatalog {
    private static List<VehicleType> types;
    /**
     * Distinct manufacturer names in first-seen order, rebuilt at the end of each load. When load
     * returns early because nothing is stored or the text does not parse, this field is not
     * reassigned.
     */
    private static List<String> manufacturers;

    public static final String CACHE_KEY = "f";

    public static boolean save(Context context, JSONArray data) {
        if (!validate(data)) {
            return false;
        }

        // Nothing is stored and false is returned when no preferences object is available.
        if (AppData.getPreferences(context) != null) {
            AppData.getPreferences(context).edit().putString(CACHE_KEY, data.toString()).commit();
            return true;
        }

        return false;
    }

    private static synchronized boolean validate(JSONArray data) {
        if (data == null)
            return false;

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);

                if (o != null) {
                    o.getString("Hersteller");
                    // Every element must have Hersteller and Typ and a TypID readable as an int.
                    // Baureihe and the KZ flags are not checked.
                    o.getInt("TypID");
                    o.getString("Typ");
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        catch (Error e) {
            return false;
        }

        return true;
    }

    private static synchronized void load(Context context) {
        types = new ArrayList<>();
        String vehicleTypeJson = AppData.getPreferences(context).getString(CACHE_KEY, null);

        if (vehicleTypeJson == null) return;
        JSONArray data = WsConnector.parseJsonArray(vehicleTypeJson);
        if (data == null) return;

        for (int i = 0; i < data.length(); i++) {
            JSONObject result = data.optJSONObject(i);

            if (result != null)
            {
                VehicleType vt = new VehicleType();
                vt.manufacturer = result.optString("Hersteller", "");
                vt.typeId = result.optInt("TypID", -1);
                vt.type = result.optString("Typ", "");
                // A missing Baureihe stays null. A present but empty one is replaced by the
                // localized R.string.andere text, so getModels lists it under that name.
                vt.model = result.optString("Baureihe", null);
                // Each KZ flag defaults to 1 when its key is missing.
                vt.kzPkw = result.optInt("KZPKW", 1);
                vt.kzLkw = result.optInt("KZLKW", 1);
                vt.kzBus = result.optInt("KZBUS", 1);
                vt.kzKrad = result.optInt("KZKRAD", 1);
                vt.kzWomo = result.optInt("KZWOMO", 1);

                if ("".equals(vt.model)) {
                    vt.model = context.getString(R.string.andere);
                }

                types.add(vt);
            }
        }

        manufacturers = new ArrayList<>();
        // contains uses exact equals, so "ABC" and "abc" both end up in the list even though
        // lookups ignore case.
        for (VehicleType type: types)
        {
            if (!manufacturers.contains(type.manufacturer))
                manufacturers.add(type.manufacturer);
        }
    }

    /**
     * Returns the typeId of the first entry, in stored order, that matches all three values
     * ignoring case. It returns -1 when manufacturer is null or nothing matches. Example: a call
     * with "abc", "x", "y" finds a stored entry with manufacturer "ABC", model "X" and type "Y".
     */
    public int getTypeId(Context context, String manufacturer, String model, String type) {
        if (types == null)
            load(context);

        if (types != null) {
            if (manufacturer == null)
                return -1;

            for (VehicleType vehicleType: types) {
                if (manufacturer.equalsIgnoreCase(vehicleType.manufacturer) && model.equalsIgnoreCase(vehicleType.model) && type.equalsIgnoreCase(vehicleType.type))
                    return vehicleType.typeId;
            }
        }

        return -1;
    }

    public List<VehicleType> getTypes(Context context) {
        if (types == null)
            load(context);

        return types;
    }

    /**
     * Collects each model of the manufacturer once, in stored order. It returns null rather than
     * an empty list when manufacturer is null or has no entries. Example: entries (ABC, X), (abc,
     * X), (ABC, Y) with "Abc" give [X, Y]. Models that differ only in case are both kept.
     */
    public List<String> getModels(Context context, String manufacturer) {
        if (types == null)
            load(context);

        if (types != null) {
            if (manufacturer == null)
                return null;
            List<String> return_modelNames = new ArrayList<>();
            for (VehicleType vehicleType : types) {
                if (manufacturer.equalsIgnoreCase(vehicleType.manufacturer) && !(return_modelNames.contains(vehicleType.model)))
                    return_modelNames.add(vehicleType.model);
            }

            if (return_modelNames.size() == 0)
                return null;
            else
                return return_modelNames;
        }
        return null;
    }

    /**
     * Plain record filled by load: typeId is -1 when TypID is missing, and model may be null.
     */
    public static class VehicleType {
        public String manufacturer;
        public int typeId;
        public String type;
        public String model;
        public int kzPkw;
        public int kzLkw;
        public int kzBus;
        public int kzKrad;
        public int kzWomo;
    }
}
