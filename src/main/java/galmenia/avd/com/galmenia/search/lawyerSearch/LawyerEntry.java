/*
 * Plain serializable record for one lawyer search result, filled from the web response and handed
 * to the details screen under KEY_LA.
 */
package galmenia.avd.com.galmenia.search.lawyerSearch;

import java.io.Serializable;

public class LawyerEntry implements Serializable
{
    public String lawyerId;
    public String name;
    public String type;
    public double distance;
    public double latitude;
    public double longitude;
    public String street;
    public String zipCode;
    public String city;
    public String country;
}
