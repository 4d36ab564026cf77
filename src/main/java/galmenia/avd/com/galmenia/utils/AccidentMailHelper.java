/*
 * Builds an HTML accident report mail from the shared accident, user and car data held by AppData,
 * and hands it to an Android share chooser together with picture attachments. sendAccidentMail is
 * the only public entry point. It fills one string list per report section through
 * addTextIfNotEmpty, then joins each section and adds a section header only when that section has
 * content. Pictures stored in app-private files as serialized byte arrays are decoded by
 * addPictureFromFile and rewritten as JPEGs to external storage by saveAccidentPicture. Those
 * files are collected in one list and turned into FileProvider URIs. The attachment steps run only
 * when write-storage permission is granted.
 */
package galmenia.avd.com.galmenia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.avd.galmenia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Option;
import galmenia.avd.com.galmenia.model.OptionCatalog;

/**
 * Holds only static methods and keeps no state between calls, so each send rebuilds the text and
 * the attachment list from AppData.
 */
public class AccidentMailHelper
{
	/**
	 * Writes the bitmap as a JPEG into Galmenia/Unfallbilder on external storage and appends
	 * the target File to accidentPictureFiles. Write errors are printed and otherwise ignored.
	 */
	private static void saveAccidentPicture(int number, String title, List<File> accidentPictureFiles, Bitmap bitmap)
	{
		String baseDir = Environment.getExternalStorageDirectory().toString();
		File avdDir = new File(baseDir + "/Galmenia/Unfallbilder");
		avdDir.mkdirs();

		// A positive number is appended to the title and the sketch passes -1 to get none: title
		// "X" with number 2 gives "X2.jpg", with -1 gives "X.jpg".
		String fileName = title + (number > 0 ? number : "") + ".jpg";
		// The File is listed before anything is written, so it stays in the list even when
		// compression below throws; the caller later turns every listed File into an attachment
		// URI.
		accidentPictureFiles.add(new File(avdDir, fileName));
		// A file of the same name left by an earlier send is removed before the new picture is
		// written.
		if (accidentPictureFiles.get(accidentPictureFiles.size() - 1).exists()) accidentPictureFiles.get(accidentPictureFiles.size() - 1).delete();
		try
		{
			FileOutputStream out = new FileOutputStream(accidentPictureFiles.get(accidentPictureFiles.size() - 1));
			// 90 is the JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Dereferences the current accident, its accidentLocation, licenseInfoA, licenseInfoB,
	 * witnesses and id and path lists, the user and the current car with no null checks, so all of
	 * these must be set before calling.
	 */
	public static void sendAccidentMail(Context context)
	{
		AccidentReport accident = AppData.getInstance().getAccident();
		Logger.logInfo("AccidentDataSendHelper", "sendAccident: " + accident.sketchDescription);

		// Stays empty unless one of the two accident fields below has text; the header choice
		// further down depends on this.
		String dateTime = "";
		// Each list collects formatted lines for one mail section; the lists are joined into
		// single strings only after all data is gathered.
		List<String> ownPersonalData = new ArrayList<>();
		List<String> ownCarData = new ArrayList<>();
		List<String> ownInsuranceData = new ArrayList<>();
		List<String> ownDriverData = new ArrayList<>();
		List<String> oppositePersonalData = new ArrayList<>();
		List<String> oppositeCarData = new ArrayList<>();
		List<String> oppositeInsuranceData = new ArrayList<>();
		List<String> oppositeDriverData = new ArrayList<>();
		List<String> witnessData = new ArrayList<>();

		// Accumulates the opening block: header line, a break, then the first-values lines.
		String accidentData = "";
		String pictures = "";

		// Joins date and time as "date, time" when both are non-empty. Otherwise it uses
		// whichever one is present. When neither is present, dateTime stays empty and the header
		// variant without a time is used.
		if (accident.accidentPlace != null && !accident.accidentPlace.isEmpty() && accident.accidentDate != null && !accident.accidentDate.isEmpty())
		{
			dateTime = accident.accidentPlace + ", " + accident.accidentDate;
		}
		else if (accident.accidentPlace != null && !accident.accidentPlace.isEmpty())
		{
			dateTime = accident.accidentPlace;
		}
		else if (accident.accidentDate != null && !accident.accidentDate.isEmpty())
		{
			dateTime = accident.accidentDate;
		}

		// Builds "street houseNumber, city" from whichever parts are present: "Main", "5" and
		// "Town" give "Main 5, Town"; only "Town" gives "Town".
		String address = "";
		if(accident.accidentLocation.street != null && !accident.accidentLocation.street.isEmpty()) address = accident.accidentLocation.street;
		if(accident.accidentLocation.houseNumber != null && !accident.accidentLocation.houseNumber.isEmpty())
		{
			if(address.isEmpty()) address = accident.accidentLocation.houseNumber;
			else address += " " + accident.accidentLocation.houseNumber;
		}
		if(accident.accidentLocation.city != null && !accident.accidentLocation.city.isEmpty())
		{
			if(!address.isEmpty()) address += ", " + accident.accidentLocation.city;
			else address = accident.accidentLocation.city;
		}

		// The no-time header template takes only the address, the other takes dateTime and
		// address.
		if(dateTime.isEmpty())
		{
			accidentData += context.getString(R.string.accident_mail_header_no_time, address);
		}
		else
		{
			accidentData += context.getString(R.string.accident_mail_header, dateTime, address);
		}

		accidentData += "<br />";

		accidentData += context.getString(R.string.accident_mail_first_values_avd, accident.sketchDescription);

		if (accident.damageNotes != null && !accident.damageNotes.isEmpty())
		{
			// A non-empty damageNotes is shown in parentheses only when collisionCount is 1. For
			// any other count, or none, the answer is the plain "no" string and the notes are dropped.
			String policeCall = (Integer.valueOf(1).equals(accident.collisionCount) ? ("Ja (" + accident.damageNotes + ")") : context.getString(R.string.accident_mail_common_no));
			accidentData += context.getString(R.string.accident_mail_first_values_police_called, policeCall);
		}
		else
		{
			// With no notes the answer depends on collisionCount alone: 1 gives yes, anything else
			// or null gives no.
			accidentData += context.getString(R.string.accident_mail_first_values_police_called, context.getString(Integer.valueOf(1).equals(accident.collisionCount) ? R.string.accident_mail_common_yes : R.string.accident_mail_common_no));
		}

		// These fields are three-way codes: 1 maps to yes, 2 to unknown, and any other value or
		// none to no.
		accidentData += context.getString(R.string.accident_mail_first_values_personal_damage, context.getString(Integer.valueOf(1).equals(accident.damageLevelA) ? R.string.accident_mail_common_yes : (Integer.valueOf(2).equals(accident.damageLevelA) ? R.string.accident_mail_common_unknown : R.string.accident_mail_common_no)));
		accidentData += context.getString(R.string.accident_mail_first_values_property_damage, context.getString(Integer.valueOf(1).equals(accident.damageLevelB) ? R.string.accident_mail_common_yes : (Integer.valueOf(2).equals(accident.damageLevelB) ? R.string.accident_mail_common_unknown : R.string.accident_mail_common_no)));

		// The label is added only when severity is the id of a known option. An unknown id is
		// skipped.
		for (Option option : OptionCatalog.options)
			if (accident.severity != null && option.id == accident.severity)
				accidentData += context.getString(R.string.accident_mail_first_values_damage_type, option.label);

		// Joins first and last name with one space, or uses whichever one is non-empty.
		String name = "";
		if (AppData.getInstance().getUser().firstName != null && !AppData.getInstance().getUser().firstName.isEmpty())
		{
			name = AppData.getInstance().getUser().firstName;
		}
		if (AppData.getInstance().getUser().lastName != null && !AppData.getInstance().getUser().lastName.isEmpty())
		{
			if (name.isEmpty()) name = AppData.getInstance().getUser().lastName;
			else name += " " + AppData.getInstance().getUser().lastName;
		}

		addTextIfNotEmpty(context, ownPersonalData, R.string.accident_mail_personal_data_name, name);
		addTextIfNotEmpty(context, ownPersonalData, R.string.accident_mail_personal_data_phone, AppData.getInstance().getUser().phone);
		addTextIfNotEmpty(context, ownPersonalData, R.string.accident_mail_personal_data_mail, AppData.getInstance().getUser().email);
		// Added unconditionally with the same 1 yes, 2 unknown, otherwise no mapping, so the own
		// personal section always has at least this line and its header always appears.
		ownPersonalData.add(context.getString(R.string.accident_mail_personal_data_vat, context.getString(accident.vehicleDamaged == 1 ? R.string.accident_mail_common_yes : (accident.vehicleDamaged == 2 ? R.string.accident_mail_common_unknown : R.string.accident_mail_common_no))));
		// A user state not listed in these cases adds no status line.
		switch (AppData.getInstance().getUserState())
		{
			case USERSTATE_MEMBER:
				ownPersonalData.add(context.getString(R.string.accident_mail_personal_data_avd_status, context.getString(R.string.accident_mail_personal_data_avd_status_member)));
				break;
			case USERSTATE_AVDMEMBER:
				ownPersonalData.add(context.getString(R.string.accident_mail_personal_data_avd_status, context.getString(R.string.accident_mail_personal_data_avd_status_avd_member)));
				break;
			case USERSTATE_FREEUSE:
				ownPersonalData.add(context.getString(R.string.accident_mail_personal_data_avd_status, context.getString(R.string.accident_mail_personal_data_avd_status_freeuse)));
				break;
			case USERSTATE_MANDANT:
				ownPersonalData.add(context.getString(R.string.accident_mail_personal_data_avd_status, context.getString(R.string.accident_mail_personal_data_avd_status_mandant)));
				break;
		}

		// Each vehicle line appears only when its value is non-empty, so a car with no data leaves
		// the vehicle section and its header out.
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_hsn, AppData.getInstance().getCurrentCar(context).hsn);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_tsn, AppData.getInstance().getCurrentCar(context).tsn);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_model, AppData.getInstance().getCurrentCar(context).model);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_licence_plate, AppData.getInstance().getCurrentCar(context).licensePlate);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_date, AppData.getInstance().getCurrentCar(context).registrationDate);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_color, AppData.getInstance().getCurrentCar(context).color);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_weight, AppData.getInstance().getCurrentCar(context).weight);
		addTextIfNotEmpty(context, ownCarData, R.string.accident_mail_vehicle_fuel, AppData.getInstance().getCurrentCar(context).fuel);

		addTextIfNotEmpty(context, ownInsuranceData, R.string.accident_mail_insurance, accident.insurerName);
		addTextIfNotEmpty(context, ownInsuranceData, R.string.accident_mail_insurance_number, accident.policyNumber);
		addTextIfNotEmpty(context, ownInsuranceData, R.string.accident_mail_insurance_green_card, accident.parkingNote);

		// Builds a comma-separated list of the insurance types whose count field is 1:
		// injuredCount 1 and partyCount 1 with witnessCount 0 give the liability label, ", ", then
		// the comprehensive label.
		String insuranceDamageType = "";
		if (accident.injuredCount == 1) insuranceDamageType = context.getString(R.string.accident_mail_common_liability);
		if (accident.witnessCount == 1) insuranceDamageType = (insuranceDamageType.isEmpty() ? context.getString(R.string.accident_mail_common_part_insurance) : (insuranceDamageType + ", " + context.getString(R.string.accident_mail_common_part_insurance)));
		if (accident.partyCount == 1) insuranceDamageType = (insuranceDamageType.isEmpty() ? context.getString(R.string.accident_mail_common_comprehensive) : (insuranceDamageType + ", " + context.getString(R.string.accident_mail_common_comprehensive)));

		addTextIfNotEmpty(context, ownInsuranceData, R.string.accident_mail_insurance_damage_type, insuranceDamageType);

		addTextIfNotEmpty(context, ownDriverData, R.string.accident_mail_driving_licence_number, accident.licenseInfoA.licenseNumber);
		addTextIfNotEmpty(context, ownDriverData, R.string.accident_mail_driving_licence_classes, accident.licenseInfoA.describeClasses());
		addTextIfNotEmpty(context, ownDriverData, R.string.accident_mail_driving_licence_issued_by, accident.licenseInfoA.issueAuthority);
		addTextIfNotEmpty(context, ownDriverData, R.string.accident_mail_driving_licence_valid_from, accident.licenseInfoA.issueDate);
		addTextIfNotEmpty(context, ownDriverData, R.string.accident_mail_driving_licence_valid_to, accident.licenseInfoA.expiryDate);

		// Without a driver the other party gets no personal lines at all.
		if (accident.driver != null)
		{
			name = "";
			if (accident.driver.firstName != null && !accident.driver.firstName.isEmpty()) name = accident.driver.firstName;
			if (accident.driver.lastName != null && !accident.driver.lastName.isEmpty())
			{
				if (name.isEmpty()) name = accident.driver.lastName;
				else name += " " + accident.driver.lastName;
			}
			addTextIfNotEmpty(context, oppositePersonalData, R.string.accident_mail_personal_data_name, name);

			address = "";
			if (accident.driver.street != null && !accident.driver.street.isEmpty()) address = accident.driver.street;
			if (accident.driver.houseNumber != null && !accident.driver.houseNumber.isEmpty())
			{
				if (address.isEmpty()) address = accident.driver.houseNumber;
				else address += " " + accident.driver.houseNumber;
			}
			if (accident.driver.city != null && !accident.driver.city.isEmpty())
			{
				if (address.isEmpty()) address = accident.driver.city;
				else address += ", " + accident.driver.city;
			}

			addTextIfNotEmpty(context, oppositePersonalData, R.string.accident_mail_personal_data_address, address);
			addTextIfNotEmpty(context, oppositePersonalData, R.string.accident_mail_personal_data_phone, accident.driver.phone);
			addTextIfNotEmpty(context, oppositePersonalData, R.string.accident_mail_personal_data_mail, accident.driver.email);
			// Always added when a driver exists, so oppositePersonalData has at least one entry
			// here; the join further down relies on this count.
			oppositePersonalData.add(context.getString(R.string.accident_mail_personal_data_vat, context.getString(accident.ownerCount == 1 ? R.string.accident_mail_common_yes : (accident.ownerCount == 2 ? R.string.accident_mail_common_unknown : R.string.accident_mail_common_no))));
		}

		// Only five vehicle labels are filled for the other party; there are no registration date,
		// weight or fuel lines.
		addTextIfNotEmpty(context, oppositeCarData, R.string.accident_mail_vehicle_hsn, accident.policeNotes);
		addTextIfNotEmpty(context, oppositeCarData, R.string.accident_mail_vehicle_tsn, accident.injuryNotes);
		addTextIfNotEmpty(context, oppositeCarData, R.string.accident_mail_vehicle_model, accident.damageDescription);
		addTextIfNotEmpty(context, oppositeCarData, R.string.accident_mail_vehicle_licence_plate, accident.weatherCondition);
		addTextIfNotEmpty(context, oppositeCarData, R.string.accident_mail_vehicle_color, accident.roadCondition);

		addTextIfNotEmpty(context, oppositeInsuranceData, R.string.accident_mail_insurance, accident.lightCondition);
		addTextIfNotEmpty(context, oppositeInsuranceData, R.string.accident_mail_insurance_number, accident.trafficCondition);
		addTextIfNotEmpty(context, oppositeInsuranceData, R.string.accident_mail_insurance_green_card, accident.circumstances);

		addTextIfNotEmpty(context, oppositeDriverData, R.string.accident_mail_driving_licence_number, accident.licenseInfoB.licenseNumber);
		addTextIfNotEmpty(context, oppositeDriverData, R.string.accident_mail_driving_licence_classes, accident.licenseInfoB.describeClasses());
		addTextIfNotEmpty(context, oppositeDriverData, R.string.accident_mail_driving_licence_issued_by, accident.licenseInfoB.issueAuthority);
		addTextIfNotEmpty(context, oppositeDriverData, R.string.accident_mail_driving_licence_valid_from, accident.licenseInfoB.issueDate);
		addTextIfNotEmpty(context, oppositeDriverData, R.string.accident_mail_driving_licence_valid_to, accident.licenseInfoB.expiryDate);

		// Witnesses are numbered from 1 in list order and each formats its own block.
		for (int i = 0; i < accident.witnesses.size(); ++i)
		{
			AccidentReport.Witness witness = accident.witnesses.get(i);
			witnessData.add(witness.formatForMail(context, i + 1));
		}

		// damage position flags (powers of two) mapped to their labels
		Map<Integer, String> possibleDamagePlaces = new HashMap<>();
		possibleDamagePlaces.put(1, context.getString(R.string.hinten_links));
		possibleDamagePlaces.put(2, context.getString(R.string.hinten_mitte));
		possibleDamagePlaces.put(4, context.getString(R.string.hinten_rechts));
		possibleDamagePlaces.put(8, context.getString(R.string.seitlich_hinten_links));
		possibleDamagePlaces.put(16, context.getString(R.string.seitlich_hinten_rechts));
		possibleDamagePlaces.put(32, context.getString(R.string.auf_dem_dach));
		possibleDamagePlaces.put(64, context.getString(R.string.seitlich_vorne_links));
		possibleDamagePlaces.put(128, context.getString(R.string.seitlich_vorne_rechts));
		possibleDamagePlaces.put(256, context.getString(R.string.vorne_links));
		possibleDamagePlaces.put(512, context.getString(R.string.vorne_mitte));
		possibleDamagePlaces.put(1024, context.getString(R.string.vorne_rechts));

		String ownCarDamage = "";
		// Each id picks its label in list order and the labels are joined by ", ": ids 1 then 512
		// give the label for 1, ", ", then the label for 512.
		for (Integer key : accident.photoIds)
		{
			if (ownCarDamage.isEmpty()) ownCarDamage = possibleDamagePlaces.get(key);
			else ownCarDamage += ", " + possibleDamagePlaces.get(key);
		}
		// The joined labels are wrapped in the car-damage template only when at least one id was
		// present.
		if (!ownCarDamage.isEmpty())
			ownCarDamage = context.getString(R.string.accident_mail_car_damage, ownCarDamage);

		String ownCarDamageNotes = "";
		// Notes get a trailing break so the closing break of the section starts a new line.
		if (accident.witnessNotes != null && !accident.witnessNotes.isEmpty()) ownCarDamageNotes += accident.witnessNotes + "<br />";

		String oppositeCarDamage = "";
		// Same label lookup as for the own car, driven by sketchIds for the other vehicle.
		for (Integer key : accident.sketchIds)
		{
			if (oppositeCarDamage.isEmpty()) oppositeCarDamage = possibleDamagePlaces.get(key);
			else oppositeCarDamage += ", " + possibleDamagePlaces.get(key);
		}
		if (!oppositeCarDamage.isEmpty())
			oppositeCarDamage = context.getString(R.string.accident_mail_car_damage, oppositeCarDamage);

		String oppositeCarDamageNotes = "";
		if (accident.otherNotes != null && !accident.otherNotes.isEmpty()) oppositeCarDamageNotes += accident.otherNotes + "<br />";

		String accidentDescription = "";
		// accidentTime fills the description subsection.
		if (accident.accidentTime != null && !accident.accidentTime.isEmpty()) accidentDescription += accident.accidentTime + "<br />";

		List<File> accidentPictureFiles = new ArrayList<>();
		ArrayList<Uri> accidentPictures = new ArrayList<>();
		// Attachments are collected only when storage may be written. Otherwise no files are written
		// and the pictures section is left out.
		if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
		{
			// Numbering restarts at 1 for each of the three path lists; the different titles keep
			// file names from colliding.
			int number = 1;
			for (String key : accident.sketchPaths)
			{
				// The counter advances even when the picture fails to load, so file numbers can
				// have gaps.
				addPictureFromFile(context, number, context.getString(R.string.accident_mail_common_accident_picture_own), accidentPictureFiles, key);
				number++;

			}
			number = 1;
			for (String key : accident.documentPaths)
			{
				addPictureFromFile(context, number, context.getString(R.string.accident_mail_common_accident_picture_opposite), accidentPictureFiles, key);
				number++;
			}
			number = 1;
			for (String key : accident.photoPaths)
			{
				addPictureFromFile(context, number, context.getString(R.string.accident_mail_common_accident_person_picture), accidentPictureFiles, key);
				number++;
			}

			// The sketch is read as accidentSketch.png from the directory named by reportId and
			// saved with -1, so its file name carries no number; a missing file only prints the
			// stack trace and the sketch is left out.
			if (AppData.getInstance().getAccident().reportId != null)
			{
				try
				{
					File path = new File(AppData.getInstance().getAccident().reportId, "accidentSketch.png");
					Bitmap accidentSketch = BitmapFactory.decodeStream(new FileInputStream(path));
					saveAccidentPicture(-1, context.getString(R.string.accident_mail_common_accident_sketch), accidentPictureFiles, accidentSketch);
				} catch (FileNotFoundException e) { e.printStackTrace(); }
			}

			// Files are exposed through the provider with authority package name plus
			// ".fileprovider"; a file that cannot be mapped is skipped, so accidentPictures can be
			// shorter than accidentPictureFiles.
			for (File f : accidentPictureFiles)
			{
				try
				{
					accidentPictures.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f));
				} catch (Exception ignore) {}
			}
		}

		// The attachment note appears only when at least one URI was produced.
		if (!accidentPictures.isEmpty()) pictures = context.getString(R.string.accident_mail_see_attachment);

		// Lines within a section are joined with no separator of their own.
		String ownPersonal = "";
		for (String s : ownPersonalData) ownPersonal += s;

		String ownCar = "";
		for (String s : ownCarData) ownCar += s;

		String ownInsurance = "";
		for (String s : ownInsuranceData) ownInsurance += s;

		String ownDriver = "";
		for (String s : ownDriverData) ownDriver += s;

		String oppositePersonal = "";
		// Requires more than the single always-added line, so a driver with no name, address,
		// phone or email produces no personal section for the other party.
		if (oppositePersonalData.size() > 1)
		{
			for (String s : oppositePersonalData) oppositePersonal += s;
		}

		String oppositeCar = "";
		for (String s : oppositeCarData) oppositeCar += s;

		String oppositeInsurance = "";
		for (String s : oppositeInsuranceData) oppositeInsurance += s;

		String oppositeDriver = "";
		for (String s : oppositeDriverData) oppositeDriver += s;

		// Entries are joined with "<br />" and the trailing one is cut off: two entries "a" and
		// "b" give "a<br />b".
		String witnesses = "";
		for (String s : witnessData) witnesses += s + "<br />";
		if (!witnesses.isEmpty()) witnesses = witnesses.substring(0, witnesses.length() - "<br />".length());

		// ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of URIs. The read-URI grant lets the
		// receiving app open the FileProvider files, and NEW_TASK allows starting from a
		// non-Activity context.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String msg = accident.sketchDescription;
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.accident_mail_subject, msg));
		emailIntent.setType("text/html");

		// The list may be empty when permission was missing or no picture could be saved.
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, accidentPictures);

		accidentData += "<br />";

		// The own-data main header is always written; each subheader and its closing break appear
		// only when that subsection has text.
		String emailText =
				accidentData +
				context.getString(R.string.accident_mail_primary_header_own_data_header) +
				(ownPersonal.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_personal_data)) +
				ownPersonal + (ownPersonal.isEmpty() ? "" : "<br />") +
				(ownCar.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_vehicle_header)) +
				ownCar + (ownCar.isEmpty() ? "" : "<br />") +
				(ownInsurance.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_insurance_header)) +
				ownInsurance + (ownInsurance.isEmpty() ? "" : "<br />") +
				(ownDriver.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_driving_licence_header)) +
				ownDriver + (ownDriver.isEmpty() ? "" : "<br />");

		emailText += "<br />";

		// The other-party main header and its final break appear only when at least one of the
		// four subsections has text.
		emailText +=
				(oppositePersonal.isEmpty() && oppositeCar.isEmpty() && oppositeInsurance.isEmpty() && oppositeDriver.isEmpty() ? "" : context.getString(R.string.accident_mail_primary_header_opposite_data_header)) +
				(oppositePersonal.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_personal_data)) +
				oppositePersonal + (oppositePersonal.isEmpty() ? "" : "<br />") +
				(oppositeCar.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_vehicle_header)) +
				oppositeCar + (oppositeCar.isEmpty() ? "" : "<br />") +
				(oppositeInsurance.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_insurance_header)) +
				oppositeInsurance + (oppositeInsurance.isEmpty() ? "" : "<br />") +
				(oppositeDriver.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_driving_licence_header)) +
				oppositeDriver + (oppositeDriver.isEmpty() ? "" : "<br />") +
				(oppositePersonal.isEmpty() && oppositeCar.isEmpty() && oppositeInsurance.isEmpty() && oppositeDriver.isEmpty() ? "" : "<br />");

		// A non-empty witness block is followed by two breaks.
		emailText += (witnesses.isEmpty() ? "" : context.getString(R.string.accident_mail_primary_header_witnesses_header)) +
				witnesses + (witnesses.isEmpty() ? "" : "<br />") + (witnesses.isEmpty() ? "" : "<br />");

		// The accident-data main header appears when any of the six parts below is non-empty; each
		// subheader depends only on its own parts.
		emailText += (ownCarDamage.isEmpty() && ownCarDamageNotes.isEmpty() && oppositeCarDamage.isEmpty()
				&& oppositeCarDamageNotes.isEmpty() && accidentDescription.isEmpty()
				&& pictures.isEmpty() ? "" : context.getString(R.string.accident_mail_primary_header_accident_data_header)) +
				(ownCarDamage.isEmpty() && ownCarDamageNotes.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_own_car_damage_header))+
				ownCarDamage + ownCarDamageNotes + (ownCarDamage.isEmpty() && ownCarDamageNotes.isEmpty() ? "" : "<br />") +
				(oppositeCarDamage.isEmpty() && oppositeCarDamageNotes.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_opposite_car_damage_header)) +
				oppositeCarDamage + oppositeCarDamageNotes + (oppositeCarDamage.isEmpty() && oppositeCarDamageNotes.isEmpty() ? "" : "<br />") +
				(accidentDescription.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_accident_description_header)) +
				accidentDescription + (accidentDescription.isEmpty() ? "" : "<br />") +
				(pictures.isEmpty() ? "" : context.getString(R.string.accident_mail_secondary_header_accident_pictures_header)) +
				pictures;

		// Html.fromHtml converts the assembled markup into styled text for the mail body.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));

		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.senden_mit)));
	}

	/**
	 * Expects the app-private file named key to contain one serialized byte array holding encoded
	 * image data. A null or empty array is skipped. Any exception, such as a missing file or a
	 * different stored type, is printed and the picture is skipped.
	 */
	private static void addPictureFromFile(Context context, int number, String title, List<File> accidentPictureFiles, String key)
	{
		try
		{
			FileInputStream fis = context.openFileInput(key);
			byte[] byteArray = (byte[]) new ObjectInputStream(fis).readObject();
			if (byteArray != null && byteArray.length > 0)
			{
				Bitmap accidentPicture = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				saveAccidentPicture(number, title, accidentPictureFiles, accidentPicture);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Null and empty values both add nothing; otherwise the value is the single format argument of
	 * the string resource.
	 */
	private static void addTextIfNotEmpty(Context context, List<String> list, int stringId, String value)
	{
		if(value != null && !value.isEmpty())
			list.add(context.getString(stringId, value));
	}
}
