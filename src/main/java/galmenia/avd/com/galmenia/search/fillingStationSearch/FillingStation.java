/*
 * Plain value holder for one filling station built from a web-service result; Serializable so it
 * can travel as the "KEY_FS" Intent extra to the details screen.
 */
package galmenia.avd.com.galmenia.search.fillingStationSearch;

import java.io.Serializable;

public class FillingStation implements Serializable {
    public double distance;
    public double price;
    public String id;
    public String name;
    public double longitude;
    public double latitude;
    public String street;
    public String city;
    public String postalCode;
    public String brand;

}
