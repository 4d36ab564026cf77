/*
 * Keeps the app's saved state in one shared instance backed by a private SharedPreferences file:
 * user data, a car list, the breakdown and accident records, a fuel filter, favourite filling
 * stations and downloaded traffic sign images, each serialized with SerializationUtil under its
 * own key. load must run before the getters are used: it reads each blob, writes a fresh default
 * for the breakdown, accident, filling stations, user and cars when one is absent or unreadable,
 * rebuilds three fine lookup tables from string resources, and indexes the stored signs by caption
 * and title. Getters hand out the in-memory objects, callers change them in place, and the
 * matching save method writes the whole object back. Small settings such as the current car index,
 * the accident id, the privacy flag and the background image live only in preferences and are read
 * or written on each call.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.avd.galmenia.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStation;
import galmenia.avd.com.galmenia.utils.Logger;

/**
 * The single instance is created when the class loads and the private constructor does nothing, so
 * every field stays null or zero until load fills it; accidentId is 0 until then, not the -1
 * default that load reads.
 */
public class AppData {
    /**
     * Preference key for the background image URL, shared by setBackgroundImage and
     * getBackgroundImage.
     */
    private final String backgroundImageKey = "backgroundimage";
    private final static AppData instance = new AppData();
    /**
     * The three fine tables are static but rebuilt from string resources on every load, so their
     * labels follow the resources of the Context passed to that load.
     */
    private static List<Station> speedFines;
    private static List<Station> tachoFines;
    private static List<Station> loadFines;
    /**
     * Changed in memory by toggleFillingStation and written back only by saveFillingStations.
     */
    private static ArrayList<FillingStation> fillingStations;
    /**
     * Outer key is a sign's caption, inner key its title, value the images in stored order.
     * getSigns and getCategories match the caption as the country and the title as the category.
     * load builds it and addSigns updates it, so both addSigns and the getters need load to have
     * run.
     */
    private static Map<String, HashMap<String, List<HelpImage>>> signsByCountry;

    /**
     * Stored in UserData.userState and serialized with the user; initUser starts each new user at
     * USERSTATE_UNDEFINED.
     */
    public enum UserState implements Serializable {
        USERSTATE_UNDEFINED,
        USERSTATE_MEMBER,
        USERSTATE_AVDMEMBER,
        USERSTATE_FREEUSE,
        USERSTATE_MANDANT
    }

    /**
     * Lower-cased caption mapped to a timestamp string, read from "trafficSignsUpdate"; load
     * replaces it with an empty object when that key is absent or not valid JSON.
     */
    private JSONObject signTimestamps;
    /**
     * -1 means no accident id: load reads "SCHADENID" with that default and resetAccident writes
     * -1 back.
     */
    private int accidentId;
    /**
     * Indexed by the CURRENTCARID preference, which getCurrentCar, resetCar, nextCar and
     * previousCar read from preferences on each call.
     */
    private ArrayList<Car> cars = null;
    private UserData user = null;
    /**
     * Created lazily by getFuel when nothing usable was loaded from "tanken"; unlike the other
     * records, load writes no default for it.
     */
    private DefaultFilter fuel = null;
    private BreakdownData breakdown = null;
    private AccidentReport accident = null;
    private String selectedCountry = null;
    private String selectedCategory = null;
    private String addressText = null;
    private String coordinatesText = null;

    private AppData() {
    }

    /**
     * Each table is built independently into its own static list, replacing the earlier one, so
     * the call order here does not matter.
     */
    private void loadFineTables(Context con) {
        initSpeedFines(con);
        initTachoFines(con);
        initLoadFines(con);
    }

    /**
     * The index is built before load() returns, so getSigns, getCategories and addSigns always
     * see it whole.
     */
    private void loadSignIndex(final Context context) {
        // The index is rebuilt from the stored "signs" blob on each call; an absent or unreadable
        // blob leaves it empty instead of making load fail.
        new Runnable() {
            @Override
            public void run() {
                // A new map replaces the old one, so only what the "signs" blob holds is indexed
                // after this runs.
                signsByCountry = new HashMap<>();
                List<HelpImage> signs = new ArrayList<HelpImage>();
                String signsJson = getPreferences(context).getString("signs", null);
                if (signsJson != null) {
                    //deserialize
                    Object o = SerializationUtil.deserialize(signsJson);
                    // A null result or any object that is not an ArrayList leaves signs empty,
                    // which yields an empty index.
                    boolean failed = (o == null);
                    try {
                        if (!failed & (o instanceof ArrayList<?>)) {
                            signs = (ArrayList<HelpImage>) o;
                        }
                    } catch (ClassCastException e) {
                        Logger.logError("STATICAPPDATA", "Could not cast read cars into arraylist.. resetting cars data");
                    }

                }

                // Groups by caption, then title, creating each inner map and list on first use.
                // Example: two signs with caption DE and title A and one with caption AT and title
                // B give {DE: {A: [s1, s2]}, AT: {B: [s3]}}, each list keeping the stored order.
                for (HelpImage s : signs) {
                    if (signsByCountry.containsKey(s.getCaption())) {
                        if (!signsByCountry.get(s.getCaption()).containsKey(s.getTitle())) {
                            signsByCountry.get(s.getCaption()).put(s.getTitle(), new ArrayList<HelpImage>());
                        }
                        signsByCountry.get(s.getCaption()).get(s.getTitle()).add(s);
                    } else {
                        signsByCountry.put(s.getCaption(), new HashMap<String, List<HelpImage>>());
                        signsByCountry.get(s.getCaption()).put(s.getTitle(), new ArrayList<HelpImage>());
                        signsByCountry.get(s.getCaption()).get(s.getTitle()).add(s);
                    }
                }
            }
        }.run();
    }

    /**
     * Thirty-eight rows in four blocks, one for each combination of the two boolean arguments,
     * each block walking up through contiguous integer bands and ending with an open band that
     * runs to 9999, the sentinel getSpeedFineAmount compares getMaxValue against. getSpeedFine
     * returns the first row whose flags and band match, so bands inside a block must not overlap.
     */
    private void initSpeedFines(Context con) {
        // A fresh list on each call, so repeated loads do not duplicate rows.
        speedFines = new ArrayList<Station>();
        //Fahreignis
        speedFines.add(new Station(con.getString(R.string.bis_10_kmh), "10€", 0, "-", 1, 10, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 11, 15), "20€", 0, "-", 11, 15, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 16, 20), "30€", 0, "-", 16, 20, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 21, 25), "70€", 1, "-", 21, 25, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 26, 30), "80€", 1, "-", 26, 30, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 31, 40), "120€", 1, "-", 31, 40, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 41, 50), "160€", 2, con.getString(R.string.einen_monat), 41, 50, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 51, 60), "240€", 2, con.getString(R.string.einen_monat), 51, 60, true, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 61, 70), "440€", 2, con.getString(R.string.monat_mit_zahl, 2), 61, 70, true, false));
        speedFines.add(new Station(con.getString(R.string._ber_kmh, 70), "600€", 2, con.getString(R.string.monat_mit_zahl, 3), 71, 9999, true, false));
        speedFines.add(new Station(con.getString(R.string.bis_10_kmh), "15€", 0, "-", 1, 10, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 11, 15), "25€", 0, "-", 11, 15, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 16, 20), "35€", 0, "-", 16, 20, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 21, 25), "80€", 1, "-", 21, 25, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 26, 30), "100€", 1, "-", 26, 30, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 31, 40), "160€", 2, con.getString(R.string.einen_monat), 31, 40, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 41, 50), "200€", 2, con.getString(R.string.einen_monat), 41, 50, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 51, 60), "280€", 2, con.getString(R.string.monat_mit_zahl, 2), 51, 60, true, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 61, 70), "480€", 2, con.getString(R.string.monat_mit_zahl, 3), 61, 70, true, true));
        speedFines.add(new Station(con.getString(R.string._ber_kmh, 70), "680€", 2, con.getString(R.string.monat_mit_zahl, 3), 71, 9999, true, true));
        //kein Fahreignis
        speedFines.add(new Station(con.getString(R.string.bis_10_kmh), "10€", 0, "-", 1, 10, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 11, 15), "25€", 0, "-", 11, 15, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 16, 20), "70€", 1, "-", 16, 20, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 21, 25), "80€", 1, "-", 21, 25, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 26, 30), "95€", 1, "-", 26, 30, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 31, 40), "160€", 2, con.getString(R.string.monat_mit_zahl, 2), 31, 40, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 41, 50), "240€", 2, con.getString(R.string.monat_mit_zahl, 2), 41, 50, false, false));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 51, 60), "440€", 2, con.getString(R.string.monat_mit_zahl, 2), 51, 60, false, false));
        speedFines.add(new Station(con.getString(R.string._ber_kmh, 61), "600€", 2, con.getString(R.string.monat_mit_zahl, 2), 61, 9999, false, false));
        speedFines.add(new Station(con.getString(R.string.bis_10_kmh), "20€", 0, "-", 1, 10, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 11, 15), "30€", 0, "-", 11, 15, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 16, 20), "80€", 1, "-", 16, 20, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 21, 25), "95€", 1, "-", 21, 25, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 26, 30), "140€", 2, con.getString(R.string.einen_monat), 26, 30, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 31, 40), "200€", 2, con.getString(R.string.einen_monat), 31, 40, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 41, 50), "280€", 2, con.getString(R.string.monat_mit_zahl, 2), 41, 50, false, true));
        speedFines.add(new Station(con.getString(R.string.zwischen_kmh, 51, 60), "480€", 2, con.getString(R.string.monat_mit_zahl, 3), 51, 60, false, true));
        speedFines.add(new Station(con.getString(R.string._ber_kmh, 61), "680€", 2, con.getString(R.string.monat_mit_zahl, 3), 61, 9999, false, true));
    }

    /**
     * These rows use a different Station constructor. Here min/max bound the driven speed, and the
     * two doubles bound the ratio computed in getTachoFine. The first matching row wins, so the
     * 0..80 row and the 81..250 row with [0.5, 1.0) must not overlap the bands below them.
     */
    private void initTachoFines(Context con) {
        tachoFines = new ArrayList<Station>();

        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_tachowertes, "1/2"), 0, "25€", "-", 0, 80, 0.0, 1.0));
        tachoFines.add(new Station(con.getString(R.string.zwischen_tachowert, "1/4", "1/2"), 0, "35€", "-", 81, 250, 0.5, 1.0));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "5/10"), 1, "75€", "-", 81, 100, 0.4, 0.5));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "4/10"), 1, "100€", "-", 81, 100, 0.3, 0.4));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "3/10"), 1, "160€", "-", 81, 100, 0.2, 0.3));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "2/10"), 1, "240€", "-", 81, 100, 0.1, 0.2));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "1/10"), 1, "320€", "-", 81, 100, 0.0, 0.1));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "5/10"), 1, "75€", "-", 101, 130, 0.4, 0.5));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "4/10"), 1, "100€", "-", 101, 130, 0.3, 0.4));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "3/10"), 2, "160€", con.getString(R.string.einen_monat), 101, 130, 0.2, 0.3));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "2/10"), 2, "240€", con.getString(R.string.monat_mit_zahl, 2), 101, 130, 0.1, 0.2));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "1/10"), 2, "320€", con.getString(R.string.monat_mit_zahl, 3), 101, 130, 0.0, 0.1));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "5/10"), 1, "100€", "-", 131, 250, 0.4, 0.5));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "4/10"), 1, "180€", "-", 131, 250, 0.3, 0.4));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "3/10"), 2, "240€", con.getString(R.string.einen_monat), 131, 250, 0.2, 0.3));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "2/10"), 2, "320€", con.getString(R.string.monat_mit_zahl, 2), 131, 250, 0.1, 0.2));
        tachoFines.add(new Station(con.getString(R.string.weniger_als_des_halben_tachowertes, "1/10"), 2, "400€", con.getString(R.string.monat_mit_zahl, 3), 131, 250, 0.0, 0.1));
    }

    /**
     * Nineteen rows in three blocks, one for each of the boolean pairs (false, false), (true,
     * false) and (false, true); no row uses (true, true). Neighbouring bands share an endpoint,
     * such as 5 to 10 then 10 to 15, but getLoadFine compares one bound with > and the other with
     * >=, so a shared endpoint can fall into only one band.
     */
    private void initLoadFines(Context con) {
        loadFines = new ArrayList<Station>();

        loadFines.add(new Station(con.getString(R.string._2_bis_5_prozent_berladen), 0, "30€", "-", false, false, 1, 5));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 5, 10), 1, "80€", "-", false, false, 5, 10));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 10, 15), 1, "110€", "-", false, false, 10, 15));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 15, 20), 1, "140€", "-", false, false, 15, 20));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 20, 25), 1, "190€", "-", false, false, 20, 25));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 25, 30), 1, "285€", "-", false, false, 25, 30));
        loadFines.add(new Station(con.getString(R.string.mehr_als_berladen, 30), 1, "380€", "-", false, false, 30, 9999));
        loadFines.add(new Station(con.getString(R.string._2_bis_5_prozent_berladen), 0, "35€", "-", true, false, 1, 5));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 5, 10), 1, "140€", "-", true, false, 5, 10));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 10, 15), 1, "235€", "-", true, false, 10, 15));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 15, 20), 1, "285€", "-", true, false, 15, 20));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 20, 25), 1, "380€", "-", true, false, 20, 25));
        loadFines.add(new Station(con.getString(R.string.mehr_als_berladen, 25), 1, "425€", "-", true, false, 25, 9999));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 5, 10), 0, "10€", "-", false, true, 5, 10));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 10, 15), 0, "30€", "-", false, true, 10, 15));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 15, 20), 0, "35€", "-", false, true, 15, 20));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 20, 25), 1, "95€", "-", false, true, 20, 25));
        loadFines.add(new Station(con.getString(R.string.mehr_als_prozent_berladen, 25, 30), 1, "140€", "-", false, true, 25, 30));
        loadFines.add(new Station(con.getString(R.string.mehr_als_berladen, 30), 1, "235€", "-", false, true, 30, 9999));
    }

    /**
     * Each call opens the private "avdpannenhilfe" preferences file and wraps it in a new
     * PreferencesWrapper; every read and write in this class goes through here, so all keys live
     * in that one file.
     */
    public static SharedPreferences getPreferences(Context con) {

        SharedPreferences pref = con.getSharedPreferences("avdpannenhilfe", Context.MODE_PRIVATE);
        return new pass.common.PreferencesWrapper(pref, con);
    }

    /**
     * Returns the eagerly created singleton; load must still run before the data getters return
     * anything but null.
     */
    public static AppData getInstance() {

        return instance;
    }

    /**
     * Replaces the list with five empty cars and writes it under "cars" right away, so the stored
     * list and the in-memory one agree from the first start.
     */
    private void initCars(Context con) {
        int carCount = 5;
        cars = new ArrayList<Car>();
        for (int i = 0; i < carCount; i++) {
            cars.add(new Car());
        }
        String carsJson = SerializationUtil.serialize(cars);
        getPreferences(con).edit().putString("cars", carsJson).apply();
    }

    /**
     * New default object, kept in the field and written to its key before being returned;
     * initAccident, initFillingStations and initUser follow the same pattern.
     */
    private BreakdownData initBreakdown(Context con) {
        breakdown = new BreakdownData();
        String breakdownJson = SerializationUtil.serialize(breakdown);
        getPreferences(con).edit().putString("breakdown", breakdownJson).apply();
        return breakdown;
    }

    /**
     * Unlike the other defaults, AccidentReport is built with the Context.
     */
    private AccidentReport initAccident(Context con) {
        accident = new AccidentReport(con);
        String accidentJson = SerializationUtil.serialize(accident);
        getPreferences(con).edit().putString("accident", accidentJson).apply();
        return accident;
    }

    /**
     * An empty list is stored so the "fillingstations" key exists and toggleFillingStation has a
     * list to work on.
     */
    private List<FillingStation> initFillingStations(Context con){
        fillingStations = new ArrayList<FillingStation>();
        String fillingStationsJson = SerializationUtil.serialize(fillingStations);
        getPreferences(con).edit().putString("fillingstations", fillingStationsJson).apply();
        return fillingStations;
    }

    /**
     * Takes no speed: it returns getMinValue of the first row in the matching flag block whose
     * getMaxValue is the 9999 sentinel, that is, the lower edge of the open-ended band for that
     * block. Both booleans must match the row's isPrimary and isSecondary exactly.
     */
    public int getSpeedFineAmount(boolean isCar, boolean isInside) {
        List<Station> fineList = speedFines;

        for (Station f : fineList) {
            if (f.isSecondary() != isInside) {
                continue;
            }
            if (f.isPrimary() != isCar) {
                continue;
            }
            if (f.getMaxValue() != 9999) {
                continue;
            }
            // The open band is the last row of each block, so this is reached only after the other
            // rows of the block are skipped.
            return f.getMinValue();
        }
        // Reached when no row carries the requested flags together with the 9999 sentinel.
        return 0;
    }

    /**
     * Scans the tacho table in table order and returns the first row whose speed band and ratio
     * band both hold, or null, which callers must handle.
     */
    public Station getTachoFine(int drivenSpeed, int distance) {
        List<Station> fineList = tachoFines;
        // The ratio is distance divided by half of drivenSpeed, computed in double, so an odd
        // value is not truncated. Example: drivenSpeed 100 and distance 20 give 20 / 50 = 0.4,
        // which falls in the [0.4, 0.5) row of the 81..100 band. A drivenSpeed of 0 gives an
        // infinite or NaN ratio that no row matches, so the result is null.
        double dis = (double) distance / ((double) drivenSpeed / 2);
        // Both speed bounds are inclusive: getMinValue <= drivenSpeed <= getMaxValue.
        for (Station f : fineList) {
            if (f.getMaxValue() >= drivenSpeed) {
                if (f.getMinValue() <= drivenSpeed) {
                    // A row's latitude is an inclusive lower bound and its longitude an exclusive
                    // upper bound on the ratio, so the bands meet without overlap. A ratio of 1.0
                    // or more matches no row. Example: drivenSpeed 120 and distance 40 give
                    // 0.667, which the 81..250 row with [0.5, 1.0) matches.
                    if (f.getLongitude() > dis) {
                        if (f.getLatitude() <= dis) {
                            return f;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the load table in order and returns the first row whose flags fit and whose band holds
     * percentage, or null when none does.
     */
    public Station getLoadFine(int percentage, boolean isOwner, boolean isCar) {
        List<Station> fineList = loadFines;

        for (Station f : fineList) {

            // isCar must match isPrimary exactly. When it is true, rows in that block are
            // told apart only by their percentage range.
            if (f.isPrimary() != isCar) {
                continue;
            }
            // the owner flag (isTrailer) only matters when the vehicle is not a car
            if (f.isTrailer() != isOwner) {
                if (!isCar) {
                    continue;
                }
            }
            // The band's upper bound, getLongitude, is inclusive and its lower bound, getLatitude,
            // exclusive. Example: percentage 10 matches a row with latitude 5 and longitude 10 (10
            // > 5 and 10 <= 10) but not the next row with latitude 10, because 10 > 10 is false.
            if (f.getLongitude() >= percentage) {
                if (percentage > f.getLatitude()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first row whose two flags equal isCar and isInside and whose inclusive band
     * holds value; a value outside every band of that block gives null.
     */
    public Station getSpeedFine(boolean isCar, boolean isInside, int value) {
        List<Station> fineList = speedFines;

        for (Station f : fineList) {
            if (f.isSecondary() != isInside) {
                continue;
            }
            if (f.isPrimary() != isCar) {
                continue;
            }
            if (f.getMaxValue() >= value) {
                if (f.getMinValue() <= value) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Updates the field and writes the id plus the current time of day as HH:mm:ss, with no date,
     * in two separate apply calls. hasAccidentId turns true at once in memory unless schadenId is
     * -1.
     */
    public void saveAccidentId(Context ctx, int schadenId) {
        Logger.logInfo("STATICAPPDATA", "SchadenID: " + schadenId);
        SharedPreferences pref = getPreferences(ctx);
        this.accidentId = schadenId;
        Date dt = new Date();
        // Uses the device's default locale and time zone, so the stored string is local wall-clock
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        pref.edit().putInt("SCHADENID", this.accidentId).apply();
        pref.edit().putString("SCHADENDATE", sdf.format(dt)).apply();
    }

    /**
     * Read back by isPrivacyAccepted, which answers false until this has been called.
     */
    public void setPrivacyAccepted(Context con, Boolean b) {
        getPreferences(con).edit().putBoolean("privacy", b).apply();
    }

    public void setBackgroundImage(Context con, String url) {
        getPreferences(con).edit().putString(backgroundImageKey, url).apply();
    }

    /**
     * Reads the stored list, drops each entry matching a new sign by file name, caption and title,
     * appends the new signs, writes the whole list back, and then applies the same replacement to
     * the in-memory index.
     */
    public void addSigns(Context context, ArrayList<HelpImage> signs) {
        ArrayList<HelpImage> allSigns = new ArrayList<HelpImage>();
        // The stored list is read from preferences, not rebuilt from the index, so the blob stays
        // the single source that the next load indexes.
        String signsJson = getPreferences(context).getString("signs", null);
        if (signsJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(signsJson);
            boolean failed = (o == null);
            try {
                if (!failed & (o instanceof ArrayList<?>)) {
                    allSigns = (ArrayList<HelpImage>) o;
                }
            } catch (ClassCastException e) {
                Logger.logError("STATICAPPDATA", "Could not cast read cars into arraylist.. resetting cars data");
            }

        }
        // A stored entry with the file name of a new sign under the same caption and title is
        // replaced, as in the index below.
        for (HelpImage s : signs) {
            // Walks backwards so that removing index i does not shift entries still to be checked;
            // each matching old entry is removed, not just the first.
            for (int i = allSigns.size() - 1; i >= 0; i--) {
                HelpImage old = allSigns.get(i);
                if (old.getFileName().equals(s.getFileName()) && old.getCaption().equals(s.getCaption()) && old.getTitle().equals(s.getTitle())) {
                    allSigns.remove(i);
                }
            }
        }
        // New signs go to the end, so a replaced sign moves from its old position to the end of
        // the stored list; duplicates inside signs itself are all kept.
        allSigns.addAll(signs);
        String allSignsJson = SerializationUtil.serialize(allSigns);
        getPreferences(context).edit().putString("signs", allSignsJson).apply();

        // Needs signsByCountry from load. A sign with an unseen caption or title gets a new map or
        // list; otherwise the first entry in its list with the same file name is removed before
        // the sign is appended.
        for (HelpImage s : signs) {
            if (signsByCountry.containsKey(s.getCaption())) {
                if (!signsByCountry.get(s.getCaption()).containsKey(s.getTitle())) {
                    signsByCountry.get(s.getCaption()).put(s.getTitle(), new ArrayList<HelpImage>());
                } else {
                    // break ends the loop right after remove, so the shift of later indexes cannot
                    // skip an entry.
                    for(int i = 0; i < signsByCountry.get(s.getCaption()).get(s.getTitle()).size();i++){
                        if(signsByCountry.get(s.getCaption()).get(s.getTitle()).get(i).getFileName().equals(s.getFileName())){
                            signsByCountry.get(s.getCaption()).get(s.getTitle()).remove(i);
                            break;
                        }
                    }
                }
            } else {
                signsByCountry.put(s.getCaption(), new HashMap<String, List<HelpImage>>());
                signsByCountry.get(s.getCaption()).put(s.getTitle(), new ArrayList<HelpImage>());
            }
            // Runs on every branch, so the new sign is always appended after any removal and each
            // list ends with the newest signs.
            signsByCountry.get(s.getCaption()).get(s.getTitle()).add(s);
        }
    }

    public void setSelectedCountry(String s) {
        this.selectedCountry = s;
    }

    /**
     * user is set by load or initUser, so calling this before either throws NullPointerException;
     * the change stays in memory until saveUser.
     */
    public void setUserState(UserState state) {
        this.user.userState = state;
    }

    /**
     * Stations are matched by id. An existing one is removed and a new one appended. The
     * change stays in memory until saveFillingStations runs.
     */
    public void toggleFillingStation(FillingStation station){
        // Comparison is by id.equals, so each station in the list needs a non-null id.
        for(int i = 0;i<fillingStations.size();i++){
            if(fillingStations.get(i).id.equals(station.id)){ //remove toggle
                fillingStations.remove(i);
                return;
            }
        }
        fillingStations.add(station); //add toggle
    }

    /**
     * Finds the caption that equals country, then the title that equals category, by scanning
     * entries; since map keys are unique at most one list can match. Returns a new array holding
     * that list, or an empty array when either key is absent.
     */
    public HelpImage[] getSigns(String category, String country) {
        Logger.logInfo("STATICAPPDATA", "Getting signs for category '"+category+"' and country '"+country+"'");
        for (Map.Entry<String, HashMap<String, List<HelpImage>>> entry : signsByCountry.entrySet()) {
            // Entries with an empty caption or title are skipped by both getSigns and
            // getCategories.
            if (entry.getKey().isEmpty()) {
                continue;
            }
            if (!entry.getKey().equals(country)) {
                continue;
            }
            for (Map.Entry<String, List<HelpImage>> entry2 : entry.getValue().entrySet()) {
                if (entry2.getKey().isEmpty()) {
                    continue;
                }
                if (!entry2.getKey().equals(category)) {
                    continue;
                }
                List<HelpImage> signList = entry2.getValue();
                return signList.toArray(new HelpImage[signList.size()]);
            }
        }
        return new HelpImage[0];
    }

    /**
     * Returns null until setBackgroundImage has stored a URL.
     */
    public String getBackgroundImage(Context context) {
        return getPreferences(context).getString(backgroundImageKey, null);
    }

    public UserData getUser() {
        return user;
    }

    public void setDbStand(Context con, String stand) {
        getPreferences(con).edit().putString("DBStand", stand).apply();
    }

    public void setSelectedCategory(String category) {
        this.selectedCategory = category;
    }

    /**
     * Answers an empty string when setDbStand has never run.
     */
    public String getDbStand(Context context) {
        return getPreferences(context).getString("DBStand", "");
    }

    /**
     * Returns the stored timestamp for the lower-cased caption. When none exists it builds a
     * fallback from the current moment with only the year changed to 2000, stores it in the
     * in-memory object so later calls return the same string, and returns it; preferences are not
     * written here, but the next saveSignTimestamp saves it with the rest.
     */
    public String getSignTimestamp(String caption){
        String timeStamp = null;
        if(signTimestamps != null)
            timeStamp = signTimestamps.optString(caption.toLowerCase(),null);
        if(timeStamp == null){
            // The Z pattern letter gives the numeric zone offset, such as +0100; the format uses
            // the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Calendar gc = Calendar.getInstance();
            gc.set(Calendar.YEAR, 2000);
            try {
                // signTimestamps is never null after load, which always assigns it, so this put
                // relies on load having run.
                signTimestamps.put(caption.toLowerCase(), format.format(gc.getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return format.format(gc.getTime());
        }
        return timeStamp;
    }

    public BreakdownData getBreakdown() {
        return breakdown;
    }

    /**
     * Stamps the caption with the current time and writes the whole JSON object under
     * "trafficSignsUpdate", so timestamps for other captions, including fallbacks made by
     * getSignTimestamp, are saved as well.
     */
    public void saveSignTimestamp(Context con, String caption){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = new Date();
        String datetime = format.format(date);
        try {
            // Captions are lower-cased in both getSignTimestamp and here, so lookups ignore case;
            // a failed put is ignored and the previous object is still written.
            signTimestamps.put(caption.toLowerCase(),datetime);
        } catch (JSONException e) {
        }
        Logger.logInfo("STATICAPPDATA", "Create new Traffic Sign timestamp: " + datetime);
        getPreferences(con).edit().putString("trafficSignsUpdate", signTimestamps.toString()).apply();
    }

    public AccidentReport getAccident() {
        return accident;
    }

    /**
     * Reads the index from preferences on each call (default 0) and returns that slot of the
     * in-memory list, which callers change in place and persist with saveCars. The index must lie
     * within 0 to cars.size() - 1 or get throws IndexOutOfBoundsException.
     */
    public Car getCurrentCar(Context con) {

        int currentId = getPreferences(con).getInt("CURRENTCARID", 0);
        return cars.get(currentId);
    }

    public void setViolationFilter(Context con, String filter) {
        getPreferences(con).edit().putString("violationFilter", filter).apply();
    }

    /**
     * Returns one RoadSign per non-empty title under the caption equal to country, built from the
     * title and up to its first three images with null for missing ones; further images are not
     * passed. Order follows HashMap iteration, not insertion. Example: a title with two images
     * yields RoadSign(title, img0, img1, null).
     */
    public RoadSign[] getCategories(String country) {
        Logger.logInfo("STATICAPPDATA", "Getting categories for country '"+country+"'");
        List<RoadSign> signs = new ArrayList<RoadSign>();
        for (Map.Entry<String, HashMap<String, List<HelpImage>>> entry : signsByCountry.entrySet()) {
            if (entry.getKey().isEmpty()) {
                continue;
            }
            if (!entry.getKey().equals(country)) {
                continue;
            }
            for (Map.Entry<String, List<HelpImage>> entry2 : entry.getValue().entrySet()) {
                if (entry2.getKey().isEmpty()) {
                    continue;
                }
                List<HelpImage> signList = entry2.getValue();
                // An empty list can remain after addSigns or the loader, and it yields no
                // RoadSign.
                if (signList.isEmpty()) {
                    continue;
                }
                RoadSign roadSign = null;
                if (signList.size() == 1) {
                    roadSign = new RoadSign(entry2.getKey(), signList.get(0), null, null);
                } else if (signList.size() == 2) {
                    roadSign = new RoadSign(entry2.getKey(), signList.get(0), signList.get(1), null);
                } else {
                    roadSign = new RoadSign(entry2.getKey(), signList.get(0), signList.get(1), signList.get(2));
                }
                signs.add(roadSign);
            }
        }
        return signs.toArray(new RoadSign[signs.size()]);
    }

    /**
     * Default 0 matches the first car slot created by initCars.
     */
    public int getCurrentCarId(Context con) {

        return getPreferences(con).getInt("CURRENTCARID", 0);
    }

    /**
     * Returns the live list, so a caller's changes show up here and are persisted only by
     * saveFillingStations.
     */
    public ArrayList<FillingStation> getFillingStations() {
        return fillingStations;
    }

    /**
     * Linear scan; returns the first station whose id equals stationId, or null.
     */
    public FillingStation findFillingStation(String stationId){
        for(FillingStation st : fillingStations){
            if(st.id.equals(stationId)){
                return st;
            }
        }
        return null;
    }

    /**
     * Stored as given under "DBPW" and read back by getDbPassword, which answers an empty string
     * when nothing is stored.
     */
    public void setDbPassword(Context con, String pw) {
        getPreferences(con).edit().putString("DBPW", pw).apply();
    }

    public String getViolationFilter(Context con) {
        return getPreferences(con).getString("violationFilter", null);
    }

    /**
     * Created on the first call when load found nothing usable under "tanken"; the new filter is
     * not persisted until saveFuel.
     */
    public DefaultFilter getFuel() {
        if (fuel == null) {
            fuel = new DefaultFilter();
        }
        return fuel;
    }

    public int getAccidentId() {
        return this.accidentId;
    }

    public void resetCurrentCarId(Context con) {

        getPreferences(con).edit().putInt("CURRENTCARID", 0).apply();
    }

    /**
     * Like setUserState, needs user set by load or initUser.
     */
    public UserState getUserState() {
        return this.user.userState;
    }

    /**
     * Increments the stored index without any bounds check; callers must keep it within the car
     * list's size so getCurrentCar and resetCar can index the list.
     */
    public void nextCar(Context con) {
        int currentId = getPreferences(con).getInt("CURRENTCARID", 0);
        currentId++;
        getPreferences(con).edit().putInt("CURRENTCARID", currentId).apply();
    }

    /**
     * Decrements without a bounds check; stepping back from 0 stores -1, which getCurrentCar
     * cannot index.
     */
    public void previousCar(Context con) {

        int currentId = getPreferences(con).getInt("CURRENTCARID", 0);
        currentId--;
        getPreferences(con).edit().putInt("CURRENTCARID", currentId).apply();
    }

    /**
     * Compares against -1, the no-id value that load's default and resetAccident both use.
     */
    public boolean hasAccidentId() {

        return !(this.accidentId == -1);
    }

    /**
     * The breakdown location can no longer be changed once the case has been sent.
     */
    public boolean isLocationLocked() {
        return hasAccidentId();
    }

    public void setAddressText(String text) {
        this.addressText = text;
    }

    public void setCoordinatesText(String text) {
        this.coordinatesText = text;
    }

    /**
     * Public so resetUser can create a user; writes the new user in the undefined state under
     * "user" at once, replacing whatever was stored there.
     */
    public UserData initUser(Context con) {
        user = new UserData();
        user.userState = UserState.USERSTATE_UNDEFINED;
        String userJson = SerializationUtil.serialize(user);
        getPreferences(con).edit().putString("user", userJson).apply();
        return user;
    }

    /**
     * Order: sign timestamps, breakdown, accident, filling stations, fuel, user, cars, then the
     * fine tables, the sign index and the accident id. A record field is replaced only when its
     * blob deserializes to the expected type; otherwise it keeps its earlier value, so on a first
     * load it stays null and the matching init method writes a default.
     */
    public void load(Context con) {
        SharedPreferences pref = getPreferences(con);
        try{
            // getString answers null when the key is absent, and constructing a JSONObject from
            // null or malformed text throws; the broad catch covers both and starts from an empty
            // object.
            signTimestamps = new JSONObject(pref.getString("trafficSignsUpdate", null));
        }catch(Exception e){
            signTimestamps = new JSONObject();
        }
        String breakdownJson = pref.getString("breakdown", null);
        if (breakdownJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(breakdownJson);
            // instanceof is false for null, so this check alone rejects both a failed and a
            // wrong-typed result.
            if (o != null && (o instanceof BreakdownData)) {
                breakdown = (BreakdownData) o;
            }
        }

        // initBreakdown overwrites the stored blob, so an unreadable one is replaced by a fresh
        // default; the accident, filling stations, user and cars blocks below do the same.
        if (breakdown == null) {
            initBreakdown(con);
        }

        String accidentJson = pref.getString("accident", null);
        if (accidentJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(accidentJson);
            if (o != null && (o instanceof AccidentReport)) {
                accident = (AccidentReport) o;
            }
        }

        if (accident == null) {
            initAccident(con);
        }

        String fillingStationsJson = pref.getString("fillingstations", null);
        if (fillingStationsJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(fillingStationsJson);
            boolean failed = (o == null);
            try {
                if (!failed & (o instanceof ArrayList<?>)) {
                    fillingStations = (ArrayList<FillingStation>) o;
                }
            } catch (ClassCastException e) {
                Logger.logError("STATICAPPDATA", "Could not cast read cars into arraylist.. resetting cars data");
            }

        }

        if (fillingStations == null) {
            initFillingStations(con);
        }

        // No default is written here; getFuel creates one on demand.
        String tankenJson = pref.getString("tanken", null);
        if (tankenJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(tankenJson);
            if (o != null && (o instanceof DefaultFilter)) {
                this.fuel = (DefaultFilter) o;
            }
        }

        String userJson = pref.getString("user", null);
        if (userJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(userJson);
            if (o != null && (o instanceof UserData)) {
                user = (UserData) o;
            }
        }

        if (user == null) {
            initUser(con);
        }

        String carsJson = pref.getString("cars", null);
        if (carsJson != null) {
            //deserialize
            Object o = SerializationUtil.deserialize(carsJson);
            boolean failed = (o == null);
            try {
                if (!failed & (o instanceof ArrayList<?>)) {
                    cars = (ArrayList<Car>) o;
                }
            } catch (ClassCastException e) {
                Logger.logError("STATICAPPDATA", "Could not cast read cars into arraylist.. resetting cars data");
            }

        }

        if (cars == null) {
            //init
            initCars(con);
        }
        // The fine tables are rebuilt from resources on each load, and the sign index is rebuilt
        // from the stored "signs" blob, discarding any earlier in-memory index.
        loadFineTables(con);
        loadSignIndex(con);
        // Read last with -1 as the default, so hasAccidentId is false until saveAccidentId has
        // stored an id.
        accidentId = pref.getInt("SCHADENID", -1);
    }

    public void saveUser(Context con) {
        String userJson = SerializationUtil.serialize(user);
        getPreferences(con).edit().putString("user", userJson).apply();
    }

    /**
     * Blanks the name, phone and address fields and saves the user; userState is kept. When load
     * has not run, initUser creates and stores a user first.
     */
    public void resetUser(Context con) {
        if(user == null){
            user = AppData.getInstance().initUser(con);
        }
        user.lastName = "";
        user.firstName = "";
        user.phone = "";
        user.street = "";
        user.city = "";
        saveUser(con);
    }

    /**
     * Each save method serializes the current in-memory object and overwrites its key; nothing is
     * merged with what is stored.
     */
    public void saveCars(Context con) {
        String carsJson = SerializationUtil.serialize(cars);
        getPreferences(con).edit().putString("cars", carsJson).apply();
    }

    public void saveBreakdown(Context con) {
        String breakdownJson = SerializationUtil.serialize(breakdown);
        getPreferences(con).edit().putString("breakdown", breakdownJson).apply();
    }

    public void saveFuel(Context con) {
        String fuelJson = SerializationUtil.serialize(fuel);
        getPreferences(con).edit().putString("tanken", fuelJson).apply();
    }

    public void saveAccident(Context con) {
        String accidentJson = SerializationUtil.serialize(accident);
        getPreferences(con).edit().putString("accident", accidentJson).apply();
    }

    public void saveFillingStations(Context con) {
        String fillingStationsJson = SerializationUtil.serialize(fillingStations);
        getPreferences(con).edit().putString("fillingstations", fillingStationsJson).apply();
    }

    public boolean isPrivacyAccepted(Context con) {
        return getPreferences(con).getBoolean("privacy", false);
    }

    /**
     * Clears the accident id and starts a new empty breakdown, both persisted; the AccidentReport
     * in the accident field is left unchanged.
     */
    public void resetAccident(Context con) {
        this.accidentId = -1;
        getPreferences(con).edit().putInt("SCHADENID", this.accidentId).apply();
        breakdown = new BreakdownData();
        AppData.getInstance().saveBreakdown(con);
    }

    /**
     * Replaces the current slot with an empty Car and persists the whole list; the stored index
     * must be valid, as for getCurrentCar.
     */
    public void resetCar(Context con) {
        int currentID = getPreferences(con).getInt("CURRENTCARID", 0);
        cars.set(currentID, new Car());
        saveCars(con);
    }

    /**
     * Answers an empty string when setDbPassword has never run.
     */
    public String getDbPassword(Context con) {
        return getPreferences(con).getString("DBPW", "");
    }
}
