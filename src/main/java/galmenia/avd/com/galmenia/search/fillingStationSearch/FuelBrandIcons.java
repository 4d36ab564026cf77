/*
 * Looks up two drawable resources per fuel brand label: the map needle marker at index 0 and the
 * brand logo at index 1. Lookup is by exact, case-sensitive key; a null or unknown brand, or a
 * malformed entry, falls back to the generic pair stored under "Alle".
 */
package galmenia.avd.com.galmenia.search.fillingStationSearch;

import com.avd.galmenia.R;

import java.util.HashMap;
import java.util.Map;

public class FuelBrandIcons {
    /**
     * Each value must have exactly two entries, needle first and logo second; "Alle" and "All"
     * both map to the generic icons.
     */
    private static Map<String, Integer[]> icons = new HashMap<String, Integer[]>() {{
        put("Alle", new Integer[]{R.drawable.needle, R.drawable.icon_tanken});
        put("All", new Integer[]{R.drawable.needle, R.drawable.icon_tanken});
        put("Agip", new Integer[]{R.drawable.needle_agip, R.drawable.fuel_brand_agip});
        put("ARAL", new Integer[]{R.drawable.needle_aral, R.drawable.fuel_brand_aral});
        put("AVIA", new Integer[]{R.drawable.needle_avia, R.drawable.fuel_brand_avia});
        put("Calpam", new Integer[]{R.drawable.needle_calpam, R.drawable.fuel_brand_pam});
        put("ESSO", new Integer[]{R.drawable.needle_esso, R.drawable.fuel_brand_esso});
        put("JET", new Integer[]{R.drawable.needle_jet, R.drawable.fuel_brand_jet});
        put("OMV", new Integer[]{R.drawable.needle_omv, R.drawable.fuel_brand_omv});
        put("Shell", new Integer[]{R.drawable.needle_shell, R.drawable.fuel_brand_shell});
        put("Total", new Integer[]{R.drawable.needle_total, R.drawable.fuel_brand_total});
    }};

    public static int getBrandIconRes(String brand)
    {
        Integer[] icon = icons.get(brand);
        // An entry without exactly two icons is treated like an unknown brand.
        if(icon == null || icon.length != 2)
            icon = icons.get("Alle");

        return icon[1];
    }

    public static int getNeedleIconRes(String brand)
    {
        Integer[] icon = icons.get(brand);
        if(icon == null || icon.length != 2)
            icon = icons.get("Alle");

        return icon[0];
    }
}
