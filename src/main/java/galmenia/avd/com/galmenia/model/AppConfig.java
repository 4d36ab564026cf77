/*
 * Holds the app configuration in one shared instance whose public fields are filled from the first
 * element of a JSON array. load first runs validate, which requires every element to carry ten
 * top-level keys. It then reads the sections into new nested objects in a fixed order: brand,
 * homescreen, breakdown, SOS, club, vehicles, settings, accident. A JSONException partway through
 * is only printed, so sections read before it get new objects while later ones keep their earlier
 * values, or stay null on the first load. Callers reach the data through getInstance and need a
 * load before the section fields hold anything.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	/**
	 * Created by getInstance on first use and not reassigned afterwards, so every caller sees the
	 * values from the most recent load.
	 */
	private static AppConfig instance;
	
	/**
	 * Section fields stay null until load gets past their section. Each pass builds new objects
	 * rather than changing the old ones.
	 */
	public Tenant brand;
	public Homescreen homescreen;
	public Breakdown breakdown;
	public Sos sos;
	public Club club;
	public VehiclesConfig vehicles;
	public SettingsConfig settings;
	public Accident accident;
	
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
        return instance;
	}
	
	/**
	 * Accepts a non-null array only if every element is an object holding all ten top-level keys.
	 * Any Exception or Error raised during the check yields false. An empty array passes, but load
	 * then throws on element 0 and leaves every field unchanged.
	 */
	private static synchronized boolean validate(JSONArray data) {
		if (data == null)
			return false;

		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);

				if (o != null) {
					o.getString("Homescreen");
					o.getString("SOS");
					o.getString("Galmenia");
					o.getString("Einstellungen");
					o.getString("Fahrzeugdaten");
					o.getString("Mandant");
					o.getString("Webservice_Version");
					o.getString("Club");
					o.getString("Webservice");
					o.getString("Unfall");
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		catch (Error e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Returns without any signal when validation fails, so callers cannot tell whether the fields
	 * changed. Only element 0 is read, even when the array holds more.
	 */
	public void load(Context context, JSONArray data) {
		if (!validate(data)) return;

		try
		{
			// mandanten
			JSONObject mandant = data.getJSONObject(0).getJSONObject("Mandant");

			brand = new Tenant();
			brand.name = mandant.getString("Name");
			// Farbe_Hintergrund is the only brand key with a fallback. Every other get call here
			// throws JSONException when its key is missing, which ends parsing at that point.
			brand.backgroundColor = mandant.optString("Farbe_Hintergrund", "CC0010"); // use default if not present
			brand.darkForeground = parseBoolean(mandant.getString("Farbe_VordergrundDunkel"));
			brand.logoUrl = mandant.getString("Logo_Link");
			brand.webUrl = mandant.getString("Web_Link");

			// homescreen
			JSONObject homescreen_json = data.getJSONObject(0).getJSONObject("Homescreen");

			homescreen = new Homescreen();
			homescreen.startPage = homescreen_json.getInt("Startseite");

			// Pages are appended in array order to the new Homescreen, so entries that repeat the
			// same Seite and Feld are all kept.
			for (int s = 0; s < homescreen_json.getJSONArray("Seiten").length(); s++) {
				JSONObject p = homescreen_json.getJSONArray("Seiten").getJSONObject(s);

				homescreen.pages.add(new HomescreenPage(
					p.getInt("Seite"),
					p.getInt("Feld"),
					p.getString("Funktion"),
					p.getString("FunktionCode"),
					parseBoolean(p.getString("KZWeblink")),
					p.getString("Weblink")));
			}

			// breakdown
			JSONObject breakdown = data.getJSONObject(0).getJSONObject("Galmenia");

			this.breakdown = new Breakdown();
			this.breakdown.showHelp = parseBoolean(breakdown.getString("Anzeige_Hilfeleistung"));
			this.breakdown.showDestination = parseBoolean(breakdown.getString("Anzeige_Zielort"));
			this.breakdown.showManualDestination = parseBoolean(breakdown.getString("Manuelle_Eingabe_Zielorte"));
			this.breakdown.hotlineNumber = breakdown.getString("Hotline_Nummer");
			this.breakdown.helpUrl = breakdown.getString("Hilfe_Url");
			this.breakdown.showCause = parseBoolean(breakdown.getString("Anzeige_Pannenursache"));
			this.breakdown.showReset = parseBoolean(breakdown.getString("Fahrzeug_Reset"));

			// isNull is true both for a missing key and for a JSON null, and either case leaves
			// helpList empty. Zielorte is read with getBoolean instead of parseBoolean.
			if (!breakdown.isNull("Hilfeleistungen")) {
				for (int s = 0; s < breakdown.getJSONArray("Hilfeleistungen").length(); s++) {
					JSONObject h = breakdown.getJSONArray("Hilfeleistungen").getJSONObject(s);

					this.breakdown.helpList.add(new ServiceItem(h.getInt("ID"), h.getString("Name"), h.getBoolean("Zielorte")));
				}
			}

			// sos
			JSONObject sos = data.getJSONObject(0).getJSONObject("SOS");

			this.sos = new Sos();
			this.sos.countdownSeconds = sos.getInt("Countdown_Sekunden");
			// Anzeige_SOS may be absent, and then it counts as false.
			this.sos.showSos = parseBoolean(sos.optString("Anzeige_SOS", "false"));

			// club
			JSONObject club = data.getJSONObject(0).getJSONObject("Club");

			this.club = new Club();
			this.club.url = club.getString("Url");

			// vehicle config
			JSONObject vehicles = data.getJSONObject(0).getJSONObject("Fahrzeugdaten");

			this.vehicles =  new VehiclesConfig();
			// Max_Anzahl_Fahrzeuge and Fahrzeugarten are both required; Fahrzeugarten must be an
			// array, each entry giving one VehicleTypeConfig in order.
			this.vehicles.maxVehicles = vehicles.getInt("Max_Anzahl_Fahrzeuge");

			for (int v = 0; v < vehicles.getJSONArray("Fahrzeugarten").length(); v++) {
				JSONObject vt = vehicles.getJSONArray("Fahrzeugarten").getJSONObject(v);

				this.vehicles.vehicleTypes.add(new VehicleTypeConfig(
						vt.getString("Name"),
						vt.getString("Icon"),
						parseBoolean(vt.getString("Anzeige_Kraftstoff")),
						parseBoolean(vt.getString("Anzeige_Getriebe")),
						parseBoolean(vt.getString("Anzeige_Gewicht"))));
			}
			
			// settings
			JSONObject settings = data.getJSONObject(0).getJSONObject("Einstellungen");

			this.settings = new SettingsConfig();
			this.settings.passwordHint = settings.getString("Kundenpassworthinweis");
			this.settings.termsUrl = settings.getString("Nutzungsbedingungen_Url");
			this.settings.imprint = settings.getString("Impressum");
			this.settings.registrationEnabled = parseBoolean(settings.getString("Registrierung"));
			this.settings.passwordRequirement = parseBoolean(settings.getString("Passwortanforderung"));
			this.settings.freeMode = parseBoolean(settings.getString("Freier_Modus"));
			
			// accident
			JSONObject accident = data.getJSONObject(0).getJSONObject("Unfall");
			
			this.accident = new Accident();
			this.accident.showFileNumber = parseBoolean(accident.getString("Anzeige_Aktenzeichen"));
			this.accident.showAlcohol = parseBoolean(accident.getString("Anzeige_Alkohol"));
			this.accident.showPersonInjury = parseBoolean(accident.getString("Anzeige_Personenschaden"));
			this.accident.showDamageType = parseBoolean(accident.getString("Anzeige_Schadensart"));
			this.accident.showPoliceReport = parseBoolean(accident.getString("Anzeige_Polizeimeldung"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches only the exact lowercase text "true". For example "True", "1", "yes" or null all
	 * give false.
	 */
	public boolean parseBoolean(String value) {
		return (value != null && "true".equals(value));
	}
	
	// --- nested classes ---
	public class Tenant {
		public String name;
		public String backgroundColor;
		public boolean darkForeground;
		public String logoUrl;
		public String webUrl;
	}
	
	/**
	 * Like the other nested classes this is an inner class, so each instance needs an enclosing
	 * AppConfig; load creates them through this.
	 */
	public class Homescreen {
		/**
		 * Comes from getInt on Startseite, so it is non-null once load gets past the homescreen
		 * section.
		 */
		public Integer startPage;
		public List<HomescreenPage> pages = new ArrayList<>();
		
		/**
		 * Scans pages in list order and returns the weblink of the first page whose functionCode
		 * is "120" and whose isWeblink is true, or "" when none matches. Example: a page with code
		 * "120" but isWeblink false is passed over, and the scan continues to the next page.
		 */
		public String getMotormilesLink() {
			for (HomescreenPage page: pages) {
				if (page.functionCode.equals("120") && page.isWeblink) {
					return page.weblink;
				}
			}
			
			return "";
		}
	};
	
	public class HomescreenPage {
		public Integer page;
		public Integer field;
		/**
		 * Filled from the Funktion key.
		 */
		public String title;
		public String functionCode;
		public boolean isWeblink;
		public String weblink;
		
		public HomescreenPage(Integer page, Integer field, String title, String functionCode, boolean isWeblink, String weblink) {
			this.page = page;
			this.field = field;
			this.title = title;
			this.functionCode = functionCode;
			this.isWeblink = isWeblink;
			this.weblink = weblink;
		}
	};
	
	public class Breakdown {
		public boolean showHelp;
		public boolean showDestination;
		public boolean showManualDestination;
		public String hotlineNumber;
		public String helpUrl;
		public boolean showCause;
		public boolean showReset;
		/**
		 * Empty unless Hilfeleistungen holds an array. Each entry adds one ServiceItem, in array
		 * order.
		 */
		public List<ServiceItem> helpList = new ArrayList<>();
	};
	
	public class Sos {
		public Integer countdownSeconds;
		public boolean showSos;
	};
	
	public class Club {
		public String url;
	};
	
	public class VehiclesConfig {
		public Integer maxVehicles;
		public List<VehicleTypeConfig> vehicleTypes = new ArrayList<>();
	};
	
	public class VehicleTypeConfig {
		public String name;
		public String icon;
		public boolean showFuel;
		public boolean showGearbox;
		public boolean showWeight;
		
		public VehicleTypeConfig(String name, String icon, boolean showFuel, boolean showGearbox, boolean showWeight) {
			this.name = name;
			this.icon = icon;
			this.showFuel = showFuel;
			this.showGearbox = showGearbox;
			this.showWeight = showWeight;
		}
	};
	
	public class SettingsConfig {
		public String passwordHint;
		public String termsUrl;
		public String imprint;
		public boolean registrationEnabled;
		public boolean passwordRequirement;
		public boolean freeMode;
	};
	
	public class Accident {
		public boolean showFileNumber;
		public boolean showAlcohol;
		public boolean showPersonInjury;
		public boolean showDamageType;
		public boolean showPoliceReport;
	}
}
