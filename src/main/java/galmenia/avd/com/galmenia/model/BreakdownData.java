package galmenia.avd.com.galmenia.model;

import java.io.Serializable;

/**
 * Breakdown case in progress: cause, requested service, own location and target location.
 * Coordinates are stored in millionths of a degree.
 */
public class BreakdownData implements Serializable
{
	public String cause;
	public String description;
	public Integer causeId;

	public String service;
	public Integer serviceId;
	public Integer damageType;

	public String locationStreet;
	public String locationZip;
	public String locationCity;
	public String locationDistrict;
	public String locationCountry;
	public String locationCountryCode;
	public String locationCountryIso;
	public Double locationLatitude;
	public Double locationLongitude;
	public float locationAccuracy;

	public String targetCompany;
	public String targetContactPerson;
	public String targetPhone;
	public String targetStreet;
	public String targetZip;
	public String targetCity;
	public String targetCountry;
	public String targetCountryCode;
	public String targetCountryIso;
	public Double targetLatitude;
	public Double targetLongitude;
}
