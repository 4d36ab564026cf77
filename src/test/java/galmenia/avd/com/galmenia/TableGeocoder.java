/*
 * Robolectric swaps these methods in for those of android.location.Geocoder, so the app's address
 * lookups run against ADDRESSES. Both lookups scan the table in order and turn each picked row
 * into an Address through address(). The coordinate columns are parsed from strings by distance()
 * and address() on every call, and the table is the only state.
 */
package galmenia.avd.com.galmenia;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plays the device's geocoder for every Geocoder the app creates: answers from a small table of addresses
 * (reverse: the nearest entry; forward: the entries whose street, postcode or city the query names).
 */
@Implements(Geocoder.class)
public class TableGeocoder {

    /** Street, postcode, city, country, country code, latitude, longitude. */
    static final String[][] ADDRESSES = {
            {"Trankgasse 7", "50667", "Köln", "Deutschland", "DE", "50.9425", "6.9580"},
            {"Stockenstraße 4", "53113", "Bonn", "Deutschland", "DE", "50.7350", "7.1028"},
            {"Stephansplatz 1", "1010", "Wien", "Österreich", "AT", "48.2085", "16.3731"},
    };

    /**
     * Makes the static Geocoder.isPresent() report a geocoder, so the app's checks for one always
     * pass.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The strict < keeps the earlier row on a tie. maxResults is never read, so exactly one
        // address always comes back. Example: (50.94, 6.96) is about 0.003 degrees from Köln and
        // 0.25 from Bonn, so the Köln row is returned.
        String[] nearest = ADDRESSES[0];
        for (String[] a : ADDRESSES) {
            if (distance(a, latitude, longitude) < distance(nearest, latitude, longitude)) nearest = a;
        }
        List<Address> result = new ArrayList<>();
        result.add(address(nearest));
        return result;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<>();
        for (String[] a : ADDRESSES) {
            // Lower-casing with a fixed German locale keeps matching independent of the device
            // locale; postcodes are digits and are compared as they are. Matching is by substring,
            // so "50667 Köln" picks the Köln row and "Bonn-Beuel" the Bonn row. Rows are added in
            // table order, at most maxResults of them.
            String query = locationName.toLowerCase(Locale.GERMAN);
            if ((query.contains(a[0].toLowerCase(Locale.GERMAN)) || query.contains(a[1]) || query.contains(a[2].toLowerCase(Locale.GERMAN)))
                    && result.size() < maxResults) {
                result.add(address(a));
            }
        }
        return result;
    }

    private static double distance(String[] a, double latitude, double longitude) {
        return Math.hypot(Double.parseDouble(a[5]) - latitude, Double.parseDouble(a[6]) - longitude);
    }

    private static Address address(String[] a) {
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, a[0]);
        address.setAddressLine(1, a[1] + " " + a[2]);
        address.setThoroughfare(a[0]);
        address.setPostalCode(a[1]);
        address.setLocality(a[2]);
        address.setCountryName(a[3]);
        address.setCountryCode(a[4]);
        address.setLatitude(Double.parseDouble(a[5]));
        address.setLongitude(Double.parseDouble(a[6]));
        return address;
    }
}
