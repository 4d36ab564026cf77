package galmenia.avd.com.galmenia.webservice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.Logger;

import pass.common.ResponseCallback;
import pass.common.WsConnector;
import pass.common.WsConnector.ResponseStatus;
import pass.common.WsConnector.ResultCode;

/**
 * Klasse zur Abwicklung von Webservice Calls im Info Segment
 */
public class InfoWebService extends WsConnector
{
   private String logTag = InfoWebService.class.getSimpleName();

   /**
    * Konstruktor der {@link InfoWebService} Klasse.
    *
    * @param context the context.
    */
   public InfoWebService(Context context) { super(context); }

   /**
    * This function processes the result returned from the web service that was called by this class.
    *
    * @param result     this is the response that we got from the web service.
    * @param resultCode this is the result code (success or error) indicating the success or failure of the calling of
    *                   the web service.
    */
   @Override
   public void onResult(String result, ResultCode resultCode)
   {
      // Status is OK only when the result code is OK and parseResponse also reports OK.
      ResponseStatus status = ResponseStatus.WS_RESPONSE_OK;
      Object returnValue;

      if (resultCode != ResultCode.WS_RESPONSE_RESULT_CODE_OK) { status = ResponseStatus.WS_RESPONSE_ERROR; }
      else { status = parseResponse(result); }

      // Nothing was returned
      if (result == null)
      {
         // A null body is reported as failure with no value, whatever status was computed above.
         if (getCallback() != null) { getCallback().onResponse(getServiceName(), false, null); }
         return;
      }

      // If a single JSON object was only received (--> {...}), add [] braces so that it is correctly considered array
      // of one element ([{...}])
      if (!result.startsWith("["))
      {
         // {"id":1} becomes [{"id":1}], so parseJsonArray always gets an array. A body already
         // starting with '[' is left unchanged.
         result = "[" + result + "]";
      }

      // Parse the JSON array to a list of items
      returnValue = parseJsonArray(result);

      // Return the message if error occurred
      if (status == ResponseStatus.WS_RESPONSE_ERROR)
      {
         // On error the parsed value is replaced by the error message. Receivers must read the
         // value according to the success flag.
         returnValue = getErrorMessage();
      }

      // Without a callback the result is dropped.
      if (getCallback() != null)
      {
         getCallback().onResponse(getServiceName(), (status == ResponseStatus.WS_RESPONSE_OK), returnValue);
      }
   }

   /**
    * This function requests the configuration
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestConfiguration(final ResponseCallback callback)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendPost("info/mandantkonfiguration", null);
   }

   /**
    * This function requests the road signs
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestRoadSigns(final ResponseCallback callback, String land)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      final JSONObject param = new JSONObject();

      try
      {
         // org.json drops a key whose value is null, so a null land sends no "Land" field.
         param.put("Land", land);
         param.put("LetzteAktualisierung", AppData.getInstance().getSignTimestamp(land));
      }
      catch (JSONException e)
      {
         // A failed put is only printed. The request is still sent with the fields added up to
         // that point.
         e.printStackTrace();
      }

      Logger.logInfo(logTag, "RoadSignActivity Request: " + param);
      // Die Daten laden
      sendPost("info/Verkehrszeichenkatalog", param);
   }

   /**
    * Liest die Informationen mit Hilfe von HSN und TSN aus dem Datensatz
    *
    * @param callback
    * @param hsn
    * @param tsn
    */
   public void requestVehicleSearch(final ResponseCallback callback, String hsn, String tsn)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Parameter für die Übergabe an den WS
      final JSONObject param = new JSONObject();

      try
      {
         param.put("HSN", hsn);
         param.put("TSN", tsn);
      }
      catch (JSONException e)
      {
         // Only logged. The request is sent regardless, possibly without "TSN".
         Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
      }

      // Die Daten laden
      sendPost("info/Fahrzeugsuche", param);
   }

   /**
    * Liest alle Fahrzeuge aus dem Datensatz
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestVehicles(final ResponseCallback callback)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendPost("info/Fahrzeuge", null);
   }

   /**
    * Abfrage LADEN der Parkplätze im Umkreis
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestParkingSpaces(final ResponseCallback callback, double lat, double lng, int radius, String URLSuffix)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Parameter für die Übergabe an den WS
      final JSONObject param = new JSONObject();
      // URLSuffix is appended to the path with no separator. An empty suffix keeps the plain
      // "info/Umkreissuche" path.
      Logger.logInfo("PSWS", "Searching for parking spaces with radius: " + radius);

      try
      {
         // put(double) throws JSONException for NaN or infinite coordinates. The keys after the
         // failing one are then missing from the request.
         param.put("kat", "Parkplatz");
         param.put("lat", lat);
         param.put("lng", lng);
         param.put("rad", radius);
      }
      catch (JSONException e)
      {
         Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
      }

      // Die Daten laden
      sendPost("info/Umkreissuche" + URLSuffix, param);
   }

   /**
    * Liest die Daten für die Tankstellen aus dem Server
    *
    * @param callback
    * @param lat
    * @param lng
    * @param radius
    * @param type
    */
   public void requestFuelStations(final ResponseCallback callback, double lat, double lng, int radius, String type, String URLSuffix)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Parameter für die Übergabe an den WS
      final JSONObject param = new JSONObject();

      try
      {
         // A null type leaves the "typ" key out of the request.
         param.put("kat", "Tankstelle");
         param.put("typ", type);
         param.put("lat", lat);
         param.put("lng", lng);
         param.put("rad", radius);
      }
      catch (JSONException e)
      {
         Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
      }

      // The logged parameters are exactly what is sent, including any keys missing after a failed
      // put.
      Logger.logInfo("ServiceInfo", param.toString());

      // Die Daten laden
      sendPost("info/Umkreissuche" + URLSuffix, param);
   }

   /**
    * Liest die Daten für die Tankstellen mit der ID aus dem Server
    *
    * @param callback
    * @param ID
    */
   public void requestFuelStationDetails(final ResponseCallback callback, String ID)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendGet("info/Tankstelle/" + ID, null);
   }

   /**
    * Liest die Daten für die Anwälte aus dem Server
    *
    * @param callback Zurückkommende Nachricht des Servers
    * @param lat      Latitude Position
    * @param lng      Longitude Position
    * @param radius   Radius der Umkreissuche
    */
   public void requestLawyers(final ResponseCallback callback, double lat, double lng, int radius, String URLSuffix)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Parameter für die Übergabe an den WS
      final JSONObject param = new JSONObject();

      try
      {
         // Same radius search endpoint as parking spaces and fuel stations. Only "kat" and the
         // suffix differ.
         param.put("kat", "Anwalt");
         param.put("lat", lat);
         param.put("lng", lng);
         param.put("rad", radius);
      }
      catch (JSONException e)
      {
         Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
      }

      // Die Daten laden
      sendPost("info/Umkreissuche" + URLSuffix, param);
   }

   /**
    * Liest alle Ursachen aus dem Server aus
    *
    * @param callback Zurückkommende Nachricht des Servers
    */
   public void requestCauses(final ResponseCallback callback)
   {
      // The callback is set before sending because onResult reports to whatever callback is set
      // when the response arrives.
      setCallback(callback);
      sendPost("info/Ursachen", null);
   }

   /**
    * Liest die Daten für einzelne Parkhäuser aus dem Server aus
    *
    * @param callback  Zurückkommende Nachricht des Servers
    * @param objektnr  Objektnummer des Parkhauses
    */
   public void requestParkingDetails(final ResponseCallback callback, String objektnr)
   {
      setCallback(callback);
      // objektnr is appended to the path as is, without encoding.
      sendGet("info/Parken/" + objektnr, null);
   }

   /**
    * Liest alle Unfallarten aus dem Datensatz
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestAccidentTypes(final ResponseCallback callback)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendPost("info/Unfallarten", null);
   }

   /**
    * Frage ob ein Feedback für die übergebene Schadennummer eingegangen ist.
    *
    * @param callback     Das Callback-Objekt für die Verbindung WebService zu UI
    * @param damageNumber Schaden Nummer
    */
   public void requestDamageFeedback(final ResponseCallback callback, String damageNumber)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Logged before the check, so null and empty numbers are logged too.
      Logger.logInfo("ServiceInfo", "Requesting feedback for damage number '" + damageNumber + "'");

      // For a null or empty number nothing is sent. The callback set above then never receives a
      // response for this call.
      if ((damageNumber == null) || damageNumber.isEmpty())
      {
         return;
      }

      // Die Daten laden
      sendGet("schaden/feedback?schadennr=" + damageNumber, null);
   }

   /**
    * Diese Methode ruft die Zielorte des Mandanten ab
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestDestinations(final ResponseCallback callback)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      final JSONObject param = new JSONObject();

      try
      {
         // These values are fixed. No location from the caller goes into this request.
         param.put("zielorte_restricted", false);
         // Latitude
         param.put("LatE6", 2);
         // Longitude
         param.put("LongE6", 3);
         // Latitude Offset
         param.put("OffsetLatE6", 4);
         // Longitude Offset
         param.put("OffsetLongE6", 5);
      }
      catch (JSONException e)
      {
         Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
      }

      sendPost("info/MandantZielorte", param);
   }

   /** @brief Abfrage LADEN der Anwälte Details anhand der ObjektNr
    *
    * @param callback  Das Callback-Objekt für die Verbindung WebService zu UI
    * @param objektnr  Objektnummer des Anwaltes
    */
   public void requestLawyerDetails(final ResponseCallback callback, String objektnr)
   {
      // Callback Objekt gleich weiter leiten und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendGet("info/Anwalt/" + objektnr, null);
   }

   /**
    * Liesst alle Informationen des Bussgeldkataloges
    *
    * @param callback Das Callback-Objekt für die Verbindung WebService zu UI
    */
   public void requestFineCatalog(final ResponseCallback callback)
   {
      // Callback Objekt gleich weiter reichen und setzen für onResults
      setCallback(callback);
      // Die Daten laden
      sendGet("info/Bussgeldkatalog", null);
   }
}
