/*
 * Plain serializable record of one parking space, filled from a web service entry and passed to
 * the details activity as an intent extra.
 */
package galmenia.avd.com.galmenia.search.parkingSpaceSearch;

import java.io.Serializable;

public class ParkingSpace implements Serializable {

	public String id;
	public String name;
	public double latitude;
	public double longitude;
	public String street;
	public String zipCode;
	public String city;
	public String country;
	public String type;
	public double distance;
	public int freeSpaces;


}
