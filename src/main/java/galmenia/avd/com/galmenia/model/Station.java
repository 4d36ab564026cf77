/*
 * Value holder for a name, points, fine and driving-ban text, built by four constructors that each
 * fill a different subset of fields. Fields a constructor does not set keep their defaults of 0,
 * false, 0.0 or null. isPrimary reports open, isSecondary reports closed and isTrailer reports
 * flagged.
 */
package galmenia.avd.com.galmenia.model;

public class Station {
	private int points, minValue, maxValue;
	private String name, fine, drivingBan, label, extra;
	private double longitude, latitude;
	private boolean open, flagged, closed;


	/**
	 * Range form: sets minValue, maxValue and the coordinates; open, closed and flagged stay
	 * false.
	 */
	public Station(String name, int points, String fine, String drivingBan, int minValue, int maxValue, double latitude, double longitude) {
		this.name = name;
		this.points = points;
		this.fine = fine;
		this.drivingBan = drivingBan;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Flag form: flagged backs isTrailer and open backs isPrimary; minValue and maxValue stay 0.
	 */
	public Station(String name, int points, String fine, String drivingBan, boolean flagged, boolean open, double latitude, double longitude) {
		this.name = name;
		this.fine = fine;
		this.points = points;
		this.drivingBan = drivingBan;
		this.flagged = flagged;
		this.open = open;
		this.longitude = longitude;
		this.latitude = latitude;

	}

	/**
	 * Argument order differs: fine comes before points here, unlike the first two constructors.
	 */
	public Station(String name, String fine, int points, String drivingBan, int minValue, int maxValue, boolean open, boolean closed) {
		this.name = name;
		this.fine = fine;
		this.points = points;
		this.drivingBan = drivingBan;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.open = open;
		this.closed = closed;
	}

	/**
	 * Only constructor that sets label and extra. extra is the text StationIndex.getOffenceNames
	 * searches for a vehicle type. The coordinates stay 0.0.
	 */
	public Station(String label, String name, String fine, int points, String drivingBan, String extra) {

		this.label = label;
		this.name = name;
		this.fine = fine;
		this.points = points;
		this.drivingBan = drivingBan;
		this.extra = extra;
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * Returns closed, which only the third constructor sets.
	 */
	public boolean isSecondary() {
		return closed;
	}

	public boolean isPrimary() {
		return open;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public String getFine() {
		return fine;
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

	public int getPoints() {
		return points;
	}

	public String getDrivingBan() {
		return drivingBan;
	}

	public String getExtra() {
		return extra;
	}

	public boolean isTrailer() {
		return flagged;
	}
}
