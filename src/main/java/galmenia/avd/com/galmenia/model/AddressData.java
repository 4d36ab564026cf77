package galmenia.avd.com.galmenia.model;

/**
 * A postal address with an optional company, contact person and phone number.
 */
public class AddressData
{
	public String street;
	public String zipCode;
	public String city;
	public String country;
	public String isoCountryCode;
	public String companyName;
	public String contactPerson;
	public String phone;
}
