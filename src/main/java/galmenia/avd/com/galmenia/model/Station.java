package galmenia.avd.com.galmenia.model;

/**
 * Each constructor fills a different subset of fields. The rest keep 0, null or false, so callers
 * should only use the getters their constructor fills.
 */
public class Station {
	private int id, sortOrder, ranking;
	private String name, city, street, label, extra;
	private double longitude, latitude;
	private boolean open, flagged, closed;


	/**
	 * The result argument is stored as the street.
	 */
	public Station(String name, int id, String city, String result, int sortOrder, int ranking, double latitude, double longitude) {
		this.name = name;
		this.id = id;
		this.city = city;
		this.street = result;
		this.sortOrder = sortOrder;
		this.ranking = ranking;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Station(String name, int id, String city, String street, boolean flagged, boolean open, double latitude, double longitude) {
		this.name = name;
		this.city = city;
		this.id = id;
		this.street = street;
		this.flagged = flagged;
		this.open = open;
		this.longitude = longitude;
		this.latitude = latitude;

	}

	/**
	 * Argument order differs: city comes before id here, unlike the first two constructors.
	 */
	public Station(String name, String city, int id, String street, int sortOrder, int ranking, boolean open, boolean closed) {
		this.name = name;
		this.city = city;
		this.id = id;
		this.street = street;
		this.sortOrder = sortOrder;
		this.ranking = ranking;
		this.open = open;
		this.closed = closed;
	}

	public Station(String label, String name, String city, int id, String street, String extra) {

		this.label = label;
		this.name = name;
		this.city = city;
		this.id = id;
		this.street = street;
		this.extra = extra;
	}

	public int getMinValue() {
		return sortOrder;
	}

	public boolean isSecondary() {
		return closed;
	}

	public boolean isPrimary() {
		return open;
	}

	public int getMaxValue() {
		return ranking;
	}

	public String getCity() {
		return city;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getId() {
		return id;
	}

	public String getStreet() {
		return street;
	}

	public String getExtra() {
		return extra;
	}

	public boolean isTrailer() {
		return flagged;
	}
}
