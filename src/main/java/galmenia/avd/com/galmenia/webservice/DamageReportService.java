/*
 * Builds JSON request bodies for breakdown reports, accident reports and damage-case messages,
 * posts them through the inherited WsConnector, and turns the server's answers into callback
 * notifications. Each public request method first stores the caller's callback with setCallback
 * and then calls sendPost with a service path. The base class therefore holds the callback as
 * shared state, and onResult later reads it back through getCallback. When a get or new-report
 * answer carries a positive case number, onResult stores it in the AppData singleton, and the
 * message methods read that number back from AppData. Accident reports also embed photos, which
 * encodeImage loads from app-private files, scales and turns into Base64 PNG text.
 */
package galmenia.avd.com.galmenia.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.avd.galmenia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.utils.Logger;

import pass.common.ResponseCallback;
import pass.common.WsConnector;

/**
 * Web service client for damage reports: sends breakdown and accident reports to the server
 * and exchanges messages for the current damage case.
 */
public class DamageReportService extends WsConnector
{
    /**
     * Tag passed to every Logger call in this class.
     */
    private String logTag = "ServiceSchaden";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());

    /**
     * constructor
     * @param ctx Application context
     */
    public DamageReportService(Context ctx)
    {
        super(ctx);
    }

    /**
     * Returns null for a null input; otherwise parses with a fresh formatter for the given pattern
     * in the default locale. Because the ParsePosition overload of SimpleDateFormat.parse is used,
     * text that does not match yields null instead of throwing, and any text left after the
     * pattern is matched is ignored.
     */
    private Date parseDate(String dateString, String dateFormat)
    {
        if(dateString == null)
                return null;

        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);

        return dateFormatter.parse(dateString, pos);

    }

    /**
     * Turns the licence-class flags into an array of class codes in a fixed order, one entry per
     * flag that is set; for example, flags b and be give ["B","BE"]. A null argument gives an
     * empty array, so the Klassen and UGKlassen keys are still sent as arrays.
     */
    private JSONArray toLicenseJson(AccidentReport.LicenseClasses classes) {
        JSONArray array = new JSONArray();

        if (classes == null)
            return array;

        if (classes.a) array.put("A");
        if (classes.a1) array.put("A1");
        if (classes.a2) array.put("A2");
        if (classes.am) array.put("AM");
        if (classes.b) array.put("B");
        if (classes.b96) array.put("B96");
        if (classes.be) array.put("BE");
        if (classes.c1) array.put("C1");
        if (classes.c1e) array.put("C1E");
        if (classes.c) array.put("C");
        if (classes.ce) array.put("CE");
        if (classes.d1) array.put("D1");
        if (classes.de) array.put("DE");
        if (classes.d1e) array.put("D1E");
        if (classes.d) array.put("D");
        if (classes.t) array.put("T");
        if (classes.l) array.put("L");

        return array;
    }

    /**
     * Loads the file with the specified name and encode it as base64 encoded string that can be send to the server.
     * @param fileName Filename of the image to encode
     * @return A base64 encoded string containing the image or null if an error occurred.
     */
    private String encodeImage(String fileName){

        try{
            // openFileInput reads from the app's private files directory, and the file must hold a
            // byte array written with Java object serialization, not raw image bytes; a missing
            // file or a different stored object type throws and ends in the catch below.
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);

            byte[] photoData = (byte[])ois.readObject();
            if(photoData == null || photoData.length == 0)
                return null;

            // BitmapFactory returns null for bytes it cannot decode; the following getWidth call
            // then throws, and the catch turns that into a null result.
            Bitmap bmImage = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

            int origWidth = bmImage.getWidth();
            int origHeight = bmImage.getHeight();
            // The longer side is fit to 500 pixels and the shorter one follows the aspect ratio
            // with integer division. Example: 1600x1200 is landscape, so height = 500*1200/1600 =
            // 375, giving 500x375; 900x1200 takes the else branch, so width = 500*900/1200 = 375;
            // a square 800x800 also takes the else branch and becomes 500x500. Smaller images are
            // enlarged the same way, so 200x100 becomes 500x250.
            int finalWidth  = 500;
            int finalHeight = 500;

            if (origWidth>origHeight)
            {
                finalHeight = finalWidth*origHeight/origWidth;
            }
            else
            {
                finalWidth = finalHeight*origWidth/origHeight;
            }
            Logger.logInfo(logTag, "Scaled Image " + fileName + " from " + origWidth + "x" + origHeight + " to " + finalWidth + "x" + finalHeight);
            bmImage = Bitmap.createScaledBitmap(bmImage, finalWidth, finalHeight, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on the output; Base64.DEFAULT
            // output contains line breaks every 76 characters.
            bmImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        }
        catch (Exception ex){
            // Any failure, including decoding or scaling errors, is logged and the method returns
            // null, which the callers treat as a photo to skip.
            Logger.logErrorWithException(logTag, "Could not encode Image.", ex);
        }

        return null;
    }

    /**
     * Callback from WsConnector to notify about a response from the server.
     * @param response Response body from the server
     * @param resultCode Result code indicating the network result of the call
     */
    @Override
    public void onResult(String response, ResultCode resultCode)
    {
        // resultObject starts as the raw body string; only a successful schaden/Get replaces it
        // with the parsed JSON object, so callbacks receive a String for every other service.
        Object resultObject = response;
        AppData appData = AppData.getInstance();
        ResponseStatus responseStatus = parseResponse(response);
        // Without a connection or with an HTTP error the body (or the exception text) is no answer.
        if (resultCode != ResultCode.WS_RESPONSE_RESULT_CODE_OK && responseStatus == ResponseStatus.WS_RESPONSE_OK)
            responseStatus = ResponseStatus.WS_RESPONSE_ERROR;

        // A logout status triggers a logoff request with no callback, but processing continues and
        // the stored callback is still notified below with success set to false.
        if(responseStatus == ResponseStatus.WS_RESPONSE_LOGOUT)
        {
            //Send a logoff to the server
            AuthWebService authService = new AuthWebService(context);
            authService.sendLogOff(null);
        }

        if("schaden/Get".equals(getServiceName()))
        {
            if(responseStatus == ResponseStatus.WS_RESPONSE_OK)
            {
                JSONObject jObj = parseJsonObject(response);
                resultObject = jObj;
                // optInt yields 0 when SchadenNr is absent or not numeric, and a number that is
                // not positive leaves the stored case number unchanged.
                int accidentId = jObj.optInt("SchadenNr", 0);
                if(accidentId > 0)
                {
                    appData.saveAccidentId(context, accidentId);
                }
            }
        }
        else if("schaden/New".equals(getServiceName()))
        {
            if(responseStatus == ResponseStatus.WS_RESPONSE_OK)
            {
                int accId = 0;
                try
                {
                    // The new-report answer is read as a bare integer after trimming surrounding
                    // whitespace; text such as "abc" throws, is logged and leaves accId at 0, so
                    // nothing is stored, but the callback below still reports success with the raw
                    // body.
                    accId = Integer.parseInt(response.trim());
                }
                catch(NumberFormatException ex)
                {
                    Logger.logError(logTag, "No SchadenID present in response: " + ex.getLocalizedMessage());
                }
                if(accId > 0)
                {
                    appData.saveAccidentId(context, accId);
                }
            }
        }

        // A null result object, such as one from a null response body, is always reported as a
        // failure with no data, whatever the parsed status was.
        if(resultObject == null)
        {
            if (getCallback() != null)  getCallback().onResponse(getServiceName(), false, null);
        }
        else
        {
            // Success is true only for an OK status; when the status was forced to error above
            // because of the network or HTTP result, the body is still handed over.
            if (getCallback() != null)  getCallback().onResponse(getServiceName(), responseStatus == ResponseStatus.WS_RESPONSE_OK, resultObject);
        }
    }


    /**
     * Request the message list for the current accident id.
     * @param callback Callback for the async operation. Can be null!
     */
    public void fetchMessages(ResponseCallback callback)
    {
        // Delegates with 0 as the last synchronized message id; the callback is set here and again
        // inside fetchMessage, so the second call just stores the same value.
        setCallback(callback);

        fetchMessage(callback, 0);
    }

    /**
     * Request the message list for the current accident id.
     * @param callback Callback for the async operation. Can be null!
     * @param lastSyncId last message id synchronized at server
     */
    public void fetchMessage(ResponseCallback callback, int lastSyncId)
    {
        setCallback(callback);

        AppData appData = AppData.getInstance();

        // Java assertions run only when enabled; with them off, a case number of 0 is sent as is
        // instead of stopping the call.
        assert (appData.getAccidentId() > 0) : "SchadenNr. must be known to be able to fetch messages";

        //create JSON object to send
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("SchadenNr", appData.getAccidentId());
            // appData.getUser() must be non-null here, because only JSONException is caught around
            // these puts.
            jsonObject.put("EingangNr", appData.getUser().memberNumber);
            jsonObject.put("MessageID", lastSyncId);
        }
        catch(JSONException ex)
        {
            // A JSON error is only logged; the request is still posted with whatever keys were set
            // before it.
            Logger.logError(logTag, "JSON Exception: " + ex.getLocalizedMessage());
        }


        //send the request to the service
        sendPost("schaden/GetMessages", jsonObject);
    }

    /**
     * Sends a new breakdown report to the server.
     */
    public void createDamage(ResponseCallback callback,
                             int causeId,
                             String recallNumber,
                             String entryNumber,
                             Car.CarType carType,
                             int modelId,
                             String licenceNumber,
                             String registrationDate,
                             String color,
                             String hsn,
                             String tsn,
                             String description,
                             int countryId,
                             String fuel,
                             int automatic,
                             String email,
                             String weight,
                             String driverFirstName,
                             String driverLastName,
                             String driverStreet,
                             String driverZip,
                             String driverCity,
                             String driverDistrict,
                             String driverRemark,
                             long latE6,
                             long longE6,
                             int paketId,
                             String destinationName,
                             String destinationStreet,
                             String destinationZip,
                             String destinationCity,
                             String destinationContact,
                             String destinationTel,
                             long destinationLatE6,
                             long destinationLongE6)
    {
        setCallback(callback);

        // Vehicle type codes are PKW 1, KRAD 2, WOMO 3, LKW 4 and BUS 6. Any other type, including
        // a null carType, keeps the default 1 here, while sendAccidentReport uses 0 in that case.
        int vehicleTypeId = 1;
        if (carType != Car.CarType.PKW)
        {
            if (carType == Car.CarType.KRAD) vehicleTypeId = 2;
            else if (carType == Car.CarType.WOMO) vehicleTypeId = 3;
            else if (carType == Car.CarType.LKW) vehicleTypeId = 4;
            else if (carType == Car.CarType.BUS) vehicleTypeId = 6;
        }

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("UrsacheID", causeId);

            jsonObject.put("RueckrufNr", recallNumber);
            jsonObject.put("EingangNr", entryNumber);
            jsonObject.put("FahrzeugArtID", vehicleTypeId);
            jsonObject.put("FahrzeugTypID", modelId);
            jsonObject.put("Kennzeichen", licenceNumber);

            // Only a non-empty date text is parsed. If parsing fails, parseDate returns null, and
            // JSONObject.put with a null value removes the key, so Erstzulassung is left out. A
            // null String argument elsewhere, such as a null color, drops its key the same way.
            if ((registrationDate != null) && (!registrationDate.equals(""))) {
                jsonObject.put("Erstzulassung", parseDate(registrationDate, "EEE MMM d HH:mm:ss zz yyyy"));
            }

            jsonObject.put("Farbe", color);
            jsonObject.put("HSN", hsn);
            jsonObject.put("TSN", tsn);
            jsonObject.put("SchadenBeschreibung", description);
            jsonObject.put("LandID", countryId);
            jsonObject.put("Kraftstoff", fuel);
            jsonObject.put("KZAutomatik", automatic);
            jsonObject.put("EMail", email);
            jsonObject.put("Gewicht", weight);
            jsonObject.put("FahrerVorname", driverFirstName);
            jsonObject.put("FahrerNachname", driverLastName);
            jsonObject.put("Strasse", driverStreet);
            jsonObject.put("PLZ", driverZip);
            jsonObject.put("Ort", driverCity);
            jsonObject.put("Ortsteil", driverDistrict);
            jsonObject.put("Bemerkung", driverRemark);
            jsonObject.put("LatE6", latE6);
            jsonObject.put("LongE6", longE6);
            jsonObject.put("LeistungID", paketId);
            jsonObject.put("ZielortName", destinationName);
            jsonObject.put("ZielortStrasse", destinationStreet);
            jsonObject.put("ZielortPLZ", destinationZip);
            jsonObject.put("ZielortOrt", destinationCity);
            jsonObject.put("ZielortAnsprechpartner", destinationContact);
            jsonObject.put("ZielortTelefon", destinationTel);
            jsonObject.put("ZielortLatE6", destinationLatE6);
            jsonObject.put("ZielortLongE6", destinationLongE6);

        }
        catch (JSONException ex)
        {
            // If a put fails, the later keys are missing but the partly filled body is still
            // posted.
            Logger.logError(logTag, "JSON Exception: " + ex.getLocalizedMessage());
        }

        if(countryId > 0)
        {
            try{ jsonObject.put("LandID", countryId); }catch(JSONException ex)
            {
                Logger.logError(logTag, "JSON Exception: " + ex.getLocalizedMessage());
            }
        }

        //send the request to the service
        sendPost("schaden/New", jsonObject);
    }


    /**
     * Sends a message for the current accident to the server
     * @param callback Callback for the async operation. Can be null!
     * @param message Message text to send
     */
    public void sendMessage(ResponseCallback callback, String message)
    {
        setCallback(callback);

        AppData appData = AppData.getInstance();

        assert (appData.getAccidentId() > 0) : "SchadenNr. must be known to be able to send messages";

        //create JSON object to send
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("SchadenNr", appData.getAccidentId());
            // A null message removes the Message key, so the request then carries only the case
            // number and possibly the member number.
            jsonObject.put("Message", message);
        }
        catch(JSONException ex)
        {
            Logger.logError(logTag, "JSON Exception: " + ex.getLocalizedMessage());
        }



        // The member number is added only for the free-use and undefined user states; for any
        // other state the server gets just the case number and the text.
        if(appData.getUserState() == AppData.UserState.USERSTATE_FREEUSE ||
           appData.getUserState() == AppData.UserState.USERSTATE_UNDEFINED)
        {
            try{ jsonObject.put("EingangNr", appData.getUser().memberNumber); }catch(JSONException ex)
            {
                Logger.logError(logTag, "JSON Exception: " + ex.getLocalizedMessage());
            }
        }

        //send the object to the service
        sendPost("schaden/NewMessage", jsonObject);
    }

    /**
     * Sends a new accident report including its images to the server.
     */
    public void sendAccidentReport(ResponseCallback callback, UserData user, Car car, AccidentReport report)
    {
        setCallback(callback);

        // Uses the same type codes as createDamage, except that any unlisted or null type becomes
        // 0.
        int vehicleTypeId = 1;
        if (car.type != Car.CarType.PKW)
        {
            if (car.type == Car.CarType.KRAD) vehicleTypeId = 2;
            else if (car.type == Car.CarType.WOMO) vehicleTypeId = 3;
            else if (car.type == Car.CarType.LKW) vehicleTypeId = 4;
            else if (car.type == Car.CarType.BUS) vehicleTypeId = 6;
            else
            {
               vehicleTypeId = 0;
            }
        }

        // The automatic flag is 0 only when car.drive equals the manual-transmission string
        // resource; any other text, including null, gives 1.
        int automatic = !context.getString(R.string.TRANSMISSION_MANUAL).equals(car.drive) ? 1 : 0;

        // report_ holds the accident details and is nested under UnfallInfo in post, which is the
        // body that is actually sent.
        JSONObject report_ = new JSONObject();
        JSONObject post = new JSONObject();

        try {
            report_.put("HergangID", report.severity);
            report_.put("HergangText", report.accidentTime);
            report_.put("KZPolizei", report.collisionCount);
            report_.put("Aktenzeichen", report.damageNotes);
            report_.put("KZHaftpflicht", report.injuredCount);
            report_.put("KZVollkasko", report.partyCount);
            report_.put("KZTeilkasko", report.witnessCount);

            // a value of 2 is not transmitted
            if (report.damageLevelA != null && report.damageLevelA != 2) report_.put("PersonSchaden", report.damageLevelA);
            if (report.damageLevelB != null && report.damageLevelB != 2) report_.put("AndereSachSchaden", report.damageLevelB);

            int vnDamageCode = 0;   // sum of the selected damage codes
            // For example, photoIds 1 and 4 give 5; an empty list gives 0, and the key is then
            // omitted.
            for (int c : report.photoIds) vnDamageCode += c;
            if (vnDamageCode != 0) report_.put("VNBeschaedigungCode", vnDamageCode);

            report_.put("VNBeschaedigung", report.witnessNotes);

            // The opponent driver, the opponent licence and UnfallgegnerVorhanden=true are sent
            // only when isDriverDataMissing is false; otherwise only the flag false is set.
            // report.licenseInfoB must be non-null in this branch.
            if (!report.isDriverDataMissing()) {
                report_.put("UGVorname", report.driver.firstName);
                report_.put("UGNachname", report.driver.lastName);
                report_.put("UGStrasse", report.driver.city);
                report_.put("UGPLZ", report.driver.street);
                report_.put("UGOrt", report.driver.houseNumber);
                report_.put("UGTelefon", report.driver.phone);
                report_.put("UGEMail", report.driver.email);

                JSONObject licenseB = new JSONObject();
                licenseB.put("UGNummer", report.licenseInfoB.licenseNumber);
                licenseB.put("UGAusgestelltDurch", report.licenseInfoB.issueAuthority);
                licenseB.put("UGGueltigAb", report.licenseInfoB.issueDate);
                licenseB.put("UGGueltigBis", report.licenseInfoB.expiryDate);
                licenseB.put("UGKlassen", toLicenseJson(report.licenseInfoB)); // JSONArray

                report_.put("UGFuehrerschein", licenseB); // JSONObject

                report_.put("UnfallgegnerVorhanden", true); // bool
            } else {
                report_.put("UnfallgegnerVorhanden", false); // bool
            }

            report_.put("UGKennzeichen", report.weatherCondition);
            report_.put("UGHSN", report.policeNotes);
            report_.put("UGTSN", report.injuryNotes);

            report_.put("UGVersicherung", report.lightCondition);
            report_.put("UGVersicherungNr", report.trafficCondition);
            report_.put("UGGrueneKarteNr", report.circumstances);

            // Follows the same rule as the damage levels: null or 2 leaves UGVorsteuerabzug out.
            if (report.ownerCount != null && report.ownerCount != 2) report_.put("UGVorsteuerabzug", report.ownerCount);

            int ugDamageCode = 0;
            // Summed the same way as the own-vehicle codes; a total of zero omits
            // UGBeschaedigungCode.
            for (Integer c : report.sketchIds) ugDamageCode += c;
            if (ugDamageCode != 0) report_.put("UGBeschaedigungCode", ugDamageCode);

            report_.put("UGBeschaedigung", report.otherNotes);

            // post stores a reference to report_, so keys added to report_ after this line, such
            // as GrueneKarteNr, Fuehrerschein, Zeugen and the image arrays, still appear in the
            // sent body.
            post.put("UnfallInfo", report_); // JSONObject
            // The member number fills both RueckrufNr and EingangNr.
            post.put("RueckrufNr", user.memberNumber);
            post.put("EingangNr", user.memberNumber);

            // Versicherungsdaten des eigenen Fahrzeugs
            post.put("Versicherung", report.insurerName);
            post.put("VersicherungNr", report.policyNumber);

            // Fahrzeugdaten des eigenen Fahrzeugs
            post.put("FahrzeugArtID", vehicleTypeId); // 1: PKW, 2: KRAD, 3: WOMO, 4: LKW, 6: BUS
            post.put("FahrzeugTypID", car.modelId);
            post.put("Kennzeichen", car.licensePlate);
            // Handles the registration date the same way as createDamage: an unparsable date drops
            // the key.
            if ((car.registrationDate != null) && (!car.registrationDate.equals(""))) {
                post.put("Erstzulassung", parseDate(car.registrationDate, "EEE MMM d HH:mm:ss zz yyyy"));
            }
            post.put("Farbe", car.color);
            post.put("SchadenBeschreibung", "");
            post.put("Kraftstoff", car.fuel);
            post.put("KZAutomatik", automatic); // int 0/1
            // HSN and TSN fall back to empty strings, so these keys are always present, whereas a
            // null color or fuel removes its key.
            post.put("HSN", car.hsn != null ? car.hsn : "");
            post.put("TSN", car.tsn != null ? car.tsn : "");

            report_.put("GrueneKarteNr", report.parkingNote);

            // Uses the same null-or-2 omission rule for Vorsteuerabzug.
            if (report.vehicleDamaged != null && report.vehicleDamaged != 2) report_.put("Vorsteuerabzug", report.vehicleDamaged);

            post.put("EMail", user.email);

            JSONObject licenseA = new JSONObject();
            // report.licenseInfoA must be non-null; unlike licenseInfoB, it is read whatever the
            // driver-data check says.
            licenseA.put("Nummer", report.licenseInfoA.licenseNumber);
            licenseA.put("AusgestelltDurch", report.licenseInfoA.issueAuthority);
            licenseA.put("GueltigAb", report.licenseInfoA.issueDate);
            licenseA.put("GueltigBis", report.licenseInfoA.expiryDate);
            licenseA.put("Klassen", toLicenseJson(report.licenseInfoA)); // JSONArray

            report_.put("Fuehrerschein", licenseA); // JSONObject

            post.put("Gewicht", car.weight);
            post.put("FahrerVorname", user.firstName);
            post.put("FahrerNachname", user.lastName);

            // Without an accident location, the address and coordinate keys are all absent from the
            // body.
            if (report.accidentLocation != null) {
                post.put("Strasse", report.accidentLocation.street);
                post.put("PLZ", report.accidentLocation.zipCode);
                post.put("Ort", report.accidentLocation.city);
                post.put("Ortsteil", report.accidentLocation.district);
                // longValue drops any fractional part of the stored coordinates before they are
                // sent.
                post.put("LatE6", report.accidentLocation.latitude.longValue());
                post.put("LongE6", report.accidentLocation.longitude.longValue());
            }

            JSONArray witnesses = new JSONArray();
            // report.witnesses must not be null; an empty list gives an empty Zeugen array, and
            // Insasse carries each witness's passenger flag.
            for (AccidentReport.Witness witness : report.witnesses) {
                JSONObject entry = new JSONObject();
                entry.put("Vorname", witness.firstName);
                entry.put("Nachname", witness.lastName);
                entry.put("Strasse", witness.city);
                entry.put("PLZ", witness.street);
                entry.put("Ort", witness.houseNumber);
                entry.put("Telefon", witness.phone);
                entry.put("EMail", witness.email);
                entry.put("Insasse", witness.passenger);
                witnesses.put(entry);
            }
            report_.put("Zeugen", witnesses);

            // Fotos
            JSONArray images = new JSONArray();
            // Opposite and own vehicle pictures go into the same BilderUnfall array, opposite ones
            // first. FileName is the local file name.
            for (String file : report.documentPaths)
            {
                JSONObject image = new JSONObject();
                image.put("FileName", file);
                String data = encodeImage(file);
                // A photo that cannot be encoded is left out, and the report is sent without it.
                if(data == null) continue;
                image.put("ImageData", data);
                images.put(image);
            }
            // These images follow the same encode-and-skip rule as the loop above and are appended
            // after those entries.
            for (String file : report.sketchPaths)
            {
                JSONObject image = new JSONObject();
                image.put("FileName", file);
                String data = encodeImage(file);
                if(data == null) continue;
                image.put("ImageData", data);
                images.put(image);
            }
            report_.put("BilderUnfall", images);

            // Dokumente
            JSONArray personImages = new JSONArray();
            // Person pictures are sent separately under BilderPersonendaten. They are scaled the
            // same way as the vehicle pictures.
            for (String file : report.photoPaths)
            {
                JSONObject image = new JSONObject();
                image.put("FileName", file);
                String data = encodeImage(file);
                if(data == null) continue;
                image.put("ImageData", data);
                personImages.put(image);
            }
            report_.put("BilderPersonendaten", personImages);

            try {
                // The stored accident's reportId is used as a directory path, and the sketch is
                // read from accidentSketch.png inside it; without a reportId, the
                // BildUnfallhergang key is omitted.
                if (AppData.getInstance().getAccident().reportId != null) {
                    File imagePath = new File(AppData.getInstance().getAccident().reportId, "accidentSketch.png");
                    // Unlike encodeImage, this file holds plain image bytes that are decoded
                    // directly from the stream, and the sketch is sent at its stored size without
                    // scaling.
                    Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(imagePath));

                    JSONObject image = new JSONObject();
                    // The server receives the fixed name Unfallhergang.png instead of a local file
                    // name.
                    image.put("FileName", "Unfallhergang.png");

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                    if (encoded == null)
                        return;

                    image.put("ImageData", encoded);

                    report_.put("BildUnfallhergang", image);
                }
            } catch (FileNotFoundException e) {
                // A missing sketch file is logged, and the report is still sent without
                // BildUnfallhergang.
                Logger.logErrorWithException(logTag, "Could not load accident sketch picture", e);
            }
        } catch (JSONException e) {
            // A JSON error stops filling the body at that point, but the partly built post is
            // still sent below.
            Logger.logError(logTag, "JSON Exception: " + e.getLocalizedMessage());
        }

        Logger.logInfo(logTag, "Sending accident report");

        //send the request to the service
        sendPost("schaden/New", post);
    }
}
