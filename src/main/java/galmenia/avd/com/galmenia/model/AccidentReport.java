package galmenia.avd.com.galmenia.model;

import android.content.Context;

import com.avd.galmenia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Form data of one accident report. The helper classes are non-static inner classes, so
 * serializing one of them also serializes its enclosing report.
 */
public class AccidentReport implements Serializable
{
	public GeoLocation accidentLocation;
	public String accidentDate;
	public String accidentTime;
	public String accidentPlace;

	public Witness driver;
	public LicenseClasses licenseInfoA = new LicenseClasses();
	public LicenseClasses licenseInfoB = new LicenseClasses();
	public List<Witness> witnesses = new ArrayList<>();

	public List<String> photoPaths = new ArrayList<>();
	public List<String> sketchPaths = new ArrayList<>();
	public List<String> documentPaths = new ArrayList<>();

	public String reportNumber;
	public String insurerName;
	public String policyNumber;
	public String damageDescription;

	public String weatherCondition;
	public String roadCondition;
	public String lightCondition;
	public String trafficCondition;

	/**
	 * This stays null until assigned, and reset sets it back to null.
	 */
	public String reportId = null;

	public Integer collisionCount = 0;
	public String policeNotes = "";
	public String witnessNotes = "";
	public String otherNotes = "";
	
	public List<Integer> photoIds = new ArrayList<>();     
	public List<Integer> sketchIds = new ArrayList<>();

	public Integer partyCount = 0;
	public Integer witnessCount = 0;
	public Integer injuredCount = 0;

	/**
	 * The report number that schaden/New answered. Non-empty once the report was sent, which makes every
	 * accident screen read-only.
	 */
	public String sketchDescription = "";
	public String damageNotes = "";
	public String parkingNote = "";
	public String circumstances = "";

	public Integer damageLevelA = 0;
	public Integer damageLevelB = 0;
	public Integer vehicleDamaged = 0;

	public Integer ownerCount = 0;

	/**
	 * Unlike the other counters, this starts as null and reset restores null, not 0.
	 */
	public Integer severity = null;

	public String injuryNotes = "";

	/**
	 * Class constructor.
	 *
	 * @param context the current context
	 */
	public AccidentReport(Context context)
	{
		// The constructor runs reset, which overrides several field initializers. For example,
		// parkingNote and circumstances end up null rather than "". It also stores -1 as the saved
		// accident id each time a report is created.
		reset(context);
	}

	/**
	 * Initialize the accident location.
	 */
	public void initLocation()
	{
		accidentLocation = new GeoLocation();
	}

	/**
	 * Reset accident report data.
	 *
	 * @param context the current context
	 */
	@SuppressWarnings("EmptyCatchBlock")
	public void reset(Context context)
	{
		// Location and driver stay null until initLocation or initDriver is called.
		accidentLocation = null;
		driver = null;
		licenseInfoA = new LicenseClasses();
		licenseInfoB = new LicenseClasses();
		witnesses = new ArrayList<>();
		// Stored files are deleted before each list is replaced, otherwise their names would be
		// lost. Entries are treated as file names in the app's private files directory. Each
		// failure is ignored, so the remaining files are still removed.
		for (String photo : photoPaths)
		{
			try
			{
				context.deleteFile(photo);
			}
			catch (Exception e)
			{
			}
		}
		photoPaths = new ArrayList<>();
		for (String sketch : sketchPaths)
		{
			try
			{
				context.deleteFile(sketch);
			}
			catch (Exception e)
			{
			}
		}
		sketchPaths = new ArrayList<>();
		for (String document : documentPaths)
		{
			try
			{
				context.deleteFile(document);
			}
			catch (Exception e)
			{
			}
		}
		documentPaths = new ArrayList<>();
		insurerName = "";
		policyNumber = "";
		damageDescription = "";
		weatherCondition = "";
		roadCondition = "";
		lightCondition = "";
		trafficCondition = "";
		policeNotes = "";
		injuryNotes = "";
		photoIds = new ArrayList<>();
		witnessNotes = "";
		sketchIds = new ArrayList<>();
		otherNotes = "";
		damageLevelA = 0;
		damageLevelB = 0;
		collisionCount = 0;
		sketchDescription = "";
		accidentDate = "";
		accidentPlace = "";
		reportNumber = "";
		damageNotes = "";
		severity = null;
		accidentTime = "";
		partyCount = 0;
		vehicleDamaged = 0;
		ownerCount = 0;
		// These two become null, whereas the other text fields become "".
		parkingNote = null;
		circumstances = null;
		reportId = null;
		witnessCount = 0;
		injuredCount = 0;
		AppData.getInstance().saveAccidentId(context, -1);
	}

	/**
	 * Update witness data.
	 *
	 * @param number          the witness number
	 * @param firstName       the first name
	 * @param lastName        the last name
	 * @param houseNumber     the house number
	 * @param street          the street
	 * @param city            the city
	 * @param phone           the phone
	 * @param mail            the mail address
	 * @param isPassenger     flag indicating that the witness is passenger
	 */
	public void updateWitness(Integer number, String firstName, String lastName, String houseNumber, String street, String city, String phone, String mail, boolean isPassenger)
	{
		// number is a zero-based index into witnesses. A value outside 0..size-1 throws
		// IndexOutOfBoundsException, and null throws on unboxing.
		Witness witness = witnesses.get(number);
		witness.firstName = firstName;
		witness.lastName = lastName;
		witness.houseNumber = houseNumber;
		witness.street = street;
		witness.city = city;
		witness.phone = phone;
		witness.email = mail;
		witness.passenger = isPassenger;
	}

	/**
	 * Set licence data for party A.
	 *
	 * @param number     the licence number
	 * @param issuedBy   the licence issued by
	 * @param issued     the date of issued
	 * @param expired    the date of expiry
	 */
	public void setLicenseInfoA(String number, String issuedBy, String issued, String expired)
	{
		licenseInfoA.licenseNumber = number;
		licenseInfoA.issueAuthority = issuedBy;
		licenseInfoA.issueDate = issued;
		licenseInfoA.expiryDate = expired;
	}

	/**
	 * Add a witness to the accident report.
	 *
	 * @param firstName       the first name
	 * @param lastName        the last name
	 * @param houseNumber     the house number
	 * @param street          the street
	 * @param city            the city
	 * @param phone           the phone
	 * @param email           the mail address
	 * @param isPassenger     flag indicating that the witness is passenger
	 */
	public void addWitness(String firstName, String lastName, String houseNumber, String street, String city, String phone, String email, boolean isPassenger)
	{
		Witness witness = new Witness();
		witness.firstName = firstName;
		witness.lastName = lastName;
		witness.houseNumber = houseNumber;
		witness.street = street;
		witness.city = city;
		witness.phone = phone;
		witness.email = email;
		witness.passenger = isPassenger;

		// The new witness is appended, so its index for updateWitness is witnesses.size() - 1.
		witnesses.add(witness);
	}

	/**
	 * Initialize driver for party A.
	 */
	public void initDriver()
	{
		driver = new Witness();
	}

	/**
	 * Set licence data for party B.
	 *
	 * @param number      the license number
	 * @param issuedBy    the licensed by
	 * @param issued      the date of licence issue
	 * @param expired     the date of licence expiry
	 */
	public void setLicenseInfoB(String number, String issuedBy, String issued, String expired)
	{
		licenseInfoB.licenseNumber = number;
		licenseInfoB.issueAuthority = issuedBy;
		licenseInfoB.issueDate = issued;
		licenseInfoB.expiryDate = expired;
	}

	/**
	 * Check if mandatory driver data is missing.
	 *
	 * @return true if mandatory driver data is missing
	 */
	public boolean isDriverDataMissing()
	{
		// All seven fields must be non-null and non-empty. Whitespace-only text counts as present.
		return ((driver == null)
				|| (driver.firstName == null) || driver.firstName.isEmpty()
				|| (driver.lastName == null) || driver.lastName.isEmpty()
				|| (driver.street == null) || driver.street.isEmpty()
				|| (driver.houseNumber == null) || driver.houseNumber.isEmpty()
				|| (driver.city == null) || driver.city.isEmpty()
				|| (driver.phone == null) || driver.phone.isEmpty()
				|| (driver.email == null) || driver.email.isEmpty());
	}

	/**
	 * Generate licenses description for party A.
	 *
	 * @return the licenses description
	 */
	public String describeLicenseA()
	{
		// Classes are listed in the fixed order AM to L. For example, am and b set gives "AM, B",
		// and no class set gives "".
		String klassen = "";
		if (licenseInfoA.am)
		{
			klassen = klassen + "AM, ";
		}
		if (licenseInfoA.a1)
		{
			klassen = klassen + "A1, ";
		}
		if (licenseInfoA.a2)
		{
			klassen = klassen + "A2, ";
		}
		if (licenseInfoA.a)
		{
			klassen = klassen + "A, ";
		}
		if (licenseInfoA.b)
		{
			klassen = klassen + "B, ";
		}
		if (licenseInfoA.b96)
		{
			klassen = klassen + "B96, ";
		}
		if (licenseInfoA.be)
		{
			klassen = klassen + "BE, ";
		}
		if (licenseInfoA.c1)
		{
			klassen = klassen + "C1, ";
		}
		if (licenseInfoA.c1e)
		{
			klassen = klassen + "C1E, ";
		}
		if (licenseInfoA.c)
		{
			klassen = klassen + "C, ";
		}
		if (licenseInfoA.ce)
		{
			klassen = klassen + "CE, ";
		}
		if (licenseInfoA.d1)
		{
			klassen = klassen + "D1, ";
		}
		if (licenseInfoA.d1e)
		{
			klassen = klassen + "D1E, ";
		}
		if (licenseInfoA.d)
		{
			klassen = klassen + "D, ";
		}
		if (licenseInfoA.de)
		{
			klassen = klassen + "DE, ";
		}
		if (licenseInfoA.t)
		{
			klassen = klassen + "T, ";
		}
		if (licenseInfoA.l)
		{
			klassen = klassen + "L, ";
		}

		// Every entry ends in ", ", so this cuts the trailing separator: "AM, B, " becomes "AM,
		// B".
		if (klassen.contains(","))
		{
			klassen = klassen.substring(0, klassen.lastIndexOf(","));
		}

		return klassen;
	}

	/**
	 * Generate licenses description for party B.
	 *
	 * @return the licenses description
	 */
	public String describeLicenseB()
	{
		// Same format and order as describeLicenseA, read from licenseInfoB.
		String klassen = "";
		if (licenseInfoB.am)
		{
			klassen = klassen + "AM, ";
		}
		if (licenseInfoB.a1)
		{
			klassen = klassen + "A1, ";
		}
		if (licenseInfoB.a2)
		{
			klassen = klassen + "A2, ";
		}
		if (licenseInfoB.a)
		{
			klassen = klassen + "A, ";
		}
		if (licenseInfoB.b)
		{
			klassen = klassen + "B, ";
		}
		if (licenseInfoB.b96)
		{
			klassen = klassen + "B96, ";
		}
		if (licenseInfoB.be)
		{
			klassen = klassen + "BE, ";
		}
		if (licenseInfoB.c1)
		{
			klassen = klassen + "C1, ";
		}
		if (licenseInfoB.c1e)
		{
			klassen = klassen + "C1E, ";
		}
		if (licenseInfoB.c)
		{
			klassen = klassen + "C, ";
		}
		if (licenseInfoB.ce)
		{
			klassen = klassen + "CE, ";
		}
		if (licenseInfoB.d1)
		{
			klassen = klassen + "D1, ";
		}
		if (licenseInfoB.d1e)
		{
			klassen = klassen + "D1E, ";
		}
		if (licenseInfoB.d)
		{
			klassen = klassen + "D, ";
		}
		if (licenseInfoB.de)
		{
			klassen = klassen + "DE, ";
		}
		if (licenseInfoB.t)
		{
			klassen = klassen + "T, ";
		}
		if (licenseInfoB.l)
		{
			klassen = klassen + "L, ";
		}

		if (klassen.contains(","))
		{
			klassen = klassen.substring(0, klassen.lastIndexOf(","));
		}

		return klassen;
	}

	/**
	 * Helper class to store geo location details.
	 */
	public class GeoLocation implements Serializable
	{
		public Double latitude;
		public Double longitude;
		/**
		 * This primitive is 0 until set, while latitude and longitude stay null.
		 */
		public float accuracy;
		public String provider;
		public String street;
		public String houseNumber;
		public String city;
		public String zipCode;
		public String district;
		public String country;
		public String countryCode;
		public String countryIso;
	}

	/**
	 * Helper class to store witness details.
	 */
	public class Witness implements Serializable
	{
		/**
		 * The "" defaults matter because formatForMail calls isEmpty on every field. A null
		 * assigned through addWitness or updateWitness would throw there.
		 */
		public String firstName = "";
		public String lastName = "";
		public String city = "";
		public String street = "";
		public String houseNumber = "";
		public String phone = "";
		public String email = "";
		public boolean passenger = false;

		/**
		 * Generate formatted witness data for mail receipt.
		 *
		 * @param context   the current context
		 * @param count     the witness number
		 *
		 * @return the witness data
		 */
		public String formatForMail(Context context, int count)
		{
			// Empty parts are left out. For example, street "Main", houseNumber "" and city "Town"
			// give the address "Main, Town".
			String name = "";
			if (!firstName.isEmpty())
			{
				name = firstName;
			}
			if (!lastName.isEmpty())
			{
				if (name.isEmpty())
				{
					name = lastName;
				}
				else
				{
					name = name + " " + lastName;
				}
			}

			String address = "";
			if (!street.isEmpty())
			{
				address = street;
			}
			if (!houseNumber.isEmpty())
			{
				if (address.isEmpty())
				{
					address = houseNumber;
				}
				else
				{
					address = address + " " + houseNumber;
				}
			}
			if (!city.isEmpty())
			{
				if (address.isEmpty())
				{
					address = city;
				}
				else
				{
					address = address + ", " + city;
				}
			}

			// For a passenger, the count is followed by ", " and the passenger label. With count 2
			// the argument becomes "2, " plus that label.
			String witnessInfo = context.getString(R.string.accident_mail_secondary_header_witness_header, count + (passenger ? ", " + context.getString(R.string.accident_mail_witness_passenger) : ""));

			witnessInfo += name.isEmpty() ? "" : context.getString(R.string.accident_mail_personal_data_name, name);
			witnessInfo += address.isEmpty() ? "" : context.getString(R.string.accident_mail_personal_data_address, address);
			witnessInfo += phone.isEmpty() ? "" : context.getString(R.string.accident_mail_personal_data_phone, phone);
			witnessInfo += email.isEmpty() ? "" : context.getString(R.string.accident_mail_personal_data_mail, email);

			return witnessInfo;
		}

	}

	/**
	 * Helper class to store driving license details.
	 */
	public class LicenseClasses implements Serializable
	{
		public String licenseNumber = "";
		public String issueAuthority = "";
		public String issueDate = "";
		public String expiryDate = "";

		public boolean am = false;
		public boolean a1 = false;
		public boolean a2 = false;
		public boolean a = false;
		public boolean b = false;
		public boolean b96 = false;
		public boolean be = false;
		public boolean c1 = false;
		public boolean c1e = false;
		public boolean c = false;
		public boolean ce = false;
		public boolean d1 = false;
		public boolean d1e = false;
		public boolean d = false;
		public boolean de = false;
		public boolean t = false;
		public boolean l = false;

		/**
		 * Generate driving licences description.
		 *
		 * @return the driving licences description
		 */
		public String describeClasses()
		{
			// Same class order and ", " format as describeLicenseA and describeLicenseB.
			String result = "";

			if (am)
			{
				result += "AM, ";
			}

			if (a1)
			{
				result += "A1, ";
			}

			if (a2)
			{
				result += "A2, ";
			}

			if (a)
			{
				result += "A, ";
			}

			if (b)
			{
				result += "B, ";
			}

			if (b96)
			{
				result += "B96, ";
			}

			if (be)
			{
				result += "BE, ";
			}

			if (c1)
			{
				result += "C1, ";
			}

			if (c1e)
			{
				result += "C1E, ";
			}

			if (c)
			{
				result += "C, ";
			}

			if (ce)
			{
				result += "CE, ";
			}

			if (d1)
			{
				result += "D1, ";
			}

			if (d1e)
			{
				result += "D1E, ";
			}

			if (d)
			{
				result += "D, ";
			}

			if (de)
			{
				result += "DE, ";
			}

			if (t)
			{
				result += "T, ";
			}

			if (l)
			{
				result += "L, ";
			}

			if (!result.isEmpty())
			{
				result = result.substring(0, result.lastIndexOf(","));
			}

			return result;
		}
	}

}
