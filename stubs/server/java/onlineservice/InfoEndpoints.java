/*
 * Part of the stand-in for the club's online service (see OnlineServiceStub): the info/... calls.
 * Configuration, catalogues and radius searches, each computed from the request and the files in stubs/data.
 */
package onlineservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static onlineservice.OnlineServiceStub.num;
import static onlineservice.OnlineServiceStub.str;

final class InfoEndpoints {

    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final Pattern FILTER = Pattern.compile("^\\s*(\\w+)/(\\w+)\\s+eq\\s+'((?:[^']|'')*)'\\s*$");

    private final Path dataDir;
    private final JsonObject configuration;
    private final JsonArray destinations;
    private final JsonArray vehicles;
    private final JsonArray causes;
    private final JsonArray accidentTypes;
    private final JsonArray fillingStations;
    private final JsonArray parkings;
    private final JsonArray lawyers;
    private final JsonArray fines;
    private final JsonArray roadSigns;
    private final JsonObject countries;

    InfoEndpoints(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        configuration = OnlineServiceStub.readJson(dataDir, "mandantkonfiguration.json").getAsJsonObject();
        destinations = OnlineServiceStub.readJson(dataDir, "zielorte.json").getAsJsonArray();
        vehicles = OnlineServiceStub.readJson(dataDir, "fahrzeuge.json").getAsJsonArray();
        causes = OnlineServiceStub.readJson(dataDir, "ursachen.json").getAsJsonArray();
        accidentTypes = OnlineServiceStub.readJson(dataDir, "unfallarten.json").getAsJsonArray();
        fillingStations = OnlineServiceStub.readJson(dataDir, "tankstellen.json").getAsJsonArray();
        parkings = OnlineServiceStub.readJson(dataDir, "parkplaetze.json").getAsJsonArray();
        lawyers = OnlineServiceStub.readJson(dataDir, "anwaelte.json").getAsJsonArray();
        fines = OnlineServiceStub.readJson(dataDir, "bussgeldkatalog.json").getAsJsonArray();
        roadSigns = OnlineServiceStub.readJson(dataDir, "verkehrszeichen.json").getAsJsonArray();
        countries = OnlineServiceStub.readJson(dataDir, "laender.json").getAsJsonObject();
    }

    /**
     * info/mandantkonfiguration: the club's configuration; links given as "/path" point to this server as
     * the client reached it, and a mandant logon gets its own Mandant section (name, colours, web link) and
     * its own pages ("Seiten") in place of the club's pages with the same function code.
     */
    JsonObject configuration(OnlineServiceStub.Call call, OnlineServiceStub.Session session) {
        JsonObject config = configuration.deepCopy();
        JsonObject mandant = config.getAsJsonObject("Mandant");
        if (session.mandant != null) {
            for (java.util.Map.Entry<String, JsonElement> e : session.mandant.getAsJsonObject("Mandant").entrySet()) {
                mandant.add(e.getKey(), e.getValue().deepCopy());
            }
            JsonArray pages = config.getAsJsonObject("Homescreen").getAsJsonArray("Seiten");
            if (session.mandant.has("Seiten")) {
                for (JsonElement own : session.mandant.getAsJsonArray("Seiten")) {
                    for (int i = 0; i < pages.size(); i++) {
                        if (str(pages.get(i).getAsJsonObject(), "FunktionCode").equals(str(own.getAsJsonObject(), "FunktionCode"))) {
                            pages.set(i, own.deepCopy());
                        }
                    }
                }
            }
        }
        if (str(mandant, "Logo_Link").startsWith("/")) {
            mandant.addProperty("Logo_Link", call.origin() + str(mandant, "Logo_Link"));
        }
        JsonObject webservice = config.getAsJsonObject("Webservice");
        if (str(webservice, "Url").startsWith("/")) {
            webservice.addProperty("Url", call.origin() + str(webservice, "Url"));
        }
        return config;
    }

    /** info/Fahrzeuge: the model catalogue (without the HSN/TSN keys). */
    JsonArray vehicles() {
        JsonArray result = new JsonArray();
        for (JsonElement e : vehicles) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.remove("Schluessel");
            result.add(v);
        }
        return result;
    }

    /** info/Fahrzeugsuche: the models registered under the HSN and TSN sent. */
    JsonArray vehicleSearch(JsonObject body) {
        String hsn = str(body, "HSN").trim();
        String tsn = str(body, "TSN").trim();
        if (hsn.isEmpty() || tsn.isEmpty()) {
            throw new OnlineServiceStub.Refusal("Bitte geben Sie HSN und TSN an.");
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : vehicles) {
            for (JsonElement k : e.getAsJsonObject().getAsJsonArray("Schluessel")) {
                if (str(k.getAsJsonObject(), "HSN").equalsIgnoreCase(hsn) && str(k.getAsJsonObject(), "TSN").equalsIgnoreCase(tsn)) {
                    JsonObject v = e.getAsJsonObject().deepCopy();
                    v.remove("Schluessel");
                    v.addProperty("HSN", str(k.getAsJsonObject(), "HSN"));
                    v.addProperty("TSN", str(k.getAsJsonObject(), "TSN"));
                    result.add(v);
                }
            }
        }
        if (result.size() == 0) {
            throw new OnlineServiceStub.Refusal("Zu HSN " + hsn + " und TSN " + tsn + " wurde kein Fahrzeug gefunden.");
        }
        return result;
    }

    /** info/Ursachen: breakdown causes. */
    JsonArray causes() {
        return causes.deepCopy();
    }

    /** info/Unfallarten: kinds of accident. */
    JsonArray accidentTypes() {
        return accidentTypes.deepCopy();
    }

    /** Whether a breakdown cause / accident kind with this id exists (used by schaden/New). */
    boolean hasCause(int id) {
        return containsId(causes, id);
    }

    boolean hasAccidentType(int id) {
        return containsId(accidentTypes, id);
    }

    private static boolean containsId(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("ID").getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * info/MandantZielorte: destinations for a tow. A mandant logon gets its own destinations first, and
     * with zielorte_restricted only those; every other logon gets the club's destinations.
     */
    JsonArray destinations(JsonObject body, OnlineServiceStub.Session session) {
        boolean restricted = body.has("zielorte_restricted") && body.get("zielorte_restricted").isJsonPrimitive()
                && "true".equals(body.get("zielorte_restricted").getAsString());
        JsonArray result = new JsonArray();
        if (session.mandant != null) {
            result.addAll(session.mandant.getAsJsonArray("Zielorte").deepCopy());
            if (restricted) {
                return result;
            }
        }
        result.addAll(destinations.deepCopy());
        return result;
    }

    /**
     * info/Umkreissuche[?$filter=Kategorie/Feld eq 'Wert']: the filling stations (with the price of the
     * fuel "typ"), parking places or lawyers ("kat") within "rad" km of ("lat","lng"), nearest first, each
     * with its distance in km ("Entfernung").
     */
    JsonArray radiusSearch(JsonObject body, String rawQuery) {
        String kind = str(body, "kat");
        Double lat = num(body, "lat");
        Double lng = num(body, "lng");
        Double radius = num(body, "rad");
        if (lat == null || lng == null || radius == null) {
            throw new OnlineServiceStub.Refusal("Für die Umkreissuche fehlen Position oder Radius.");
        }
        if (radius <= 0) {
            throw new OnlineServiceStub.Refusal("Der Suchradius muss größer als 0 km sein.");
        }

        JsonArray source;
        String[] fields;
        String fuelKey = null;
        switch (kind) {
            case "Tankstelle":
                source = fillingStations;
                fields = new String[] {"ID", "Name", "Latitude", "Longitude", "Strasse", "Ort", "PLZ", "Marke"};
                fuelKey = fuelKey(str(body, "typ"));
                break;
            case "Parkplatz":
                source = parkings;
                fields = new String[] {"ID", "Name", "Typ", "Latitude", "Longitude", "Strasse", "PLZ", "Ort", "Land", "Frei"};
                break;
            case "Anwalt":
                source = lawyers;
                fields = new String[] {"ID", "Name", "Typ", "Latitude", "Longitude", "Strasse", "PLZ", "Ort", "Land"};
                break;
            default:
                throw new OnlineServiceStub.Refusal("Unbekannte Kategorie für die Umkreissuche: '" + kind + "'.");
        }
        String[] filter = parseFilter(rawQuery, kind);

        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : source) {
            JsonObject entry = e.getAsJsonObject();
            double distance = distanceKm(lat, lng, num(entry, "Latitude"), num(entry, "Longitude"));
            if (distance > radius) {
                continue;
            }
            if (filter != null && !str(entry, filter[0]).equalsIgnoreCase(filter[1])) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Entfernung", Math.round(distance * 1000.0) / 1000.0);
            if (fuelKey != null) {
                JsonObject prices = entry.getAsJsonObject("Preise");
                if (prices == null || !prices.has(fuelKey)) {
                    continue;
                }
                item.add("Preis", prices.get(fuelKey));
            }
            JsonObject place = new JsonObject();
            for (String f : fields) {
                if (entry.has(f)) {
                    place.add(f, entry.get(f).deepCopy());
                }
            }
            item.add(kind, place);
            hits.add(item);
        }
        hits.sort((a, b) -> Double.compare(a.get("Entfernung").getAsDouble(), b.get("Entfernung").getAsDouble()));

        JsonArray result = new JsonArray();
        for (JsonObject h : hits) {
            result.add(h);
        }
        return result;
    }

    /** The price key for a fuel type as the app sends it ("e5", "e10", "diesel"; empty means e5). */
    private static String fuelKey(String type) {
        switch (type.trim().toLowerCase(Locale.GERMAN)) {
            case "":
            case "e5":
            case "super":
                return "E5";
            case "e10":
                return "E10";
            case "diesel":
                return "Diesel";
            default:
                throw new OnlineServiceStub.Refusal("Unbekannte Kraftstoffsorte: '" + type + "'.");
        }
    }

    /** {field, value} of "$filter=Kind/Field eq 'Value'" in the raw query, or null without a filter. */
    private static String[] parseFilter(String rawQuery, String kind) {
        if (rawQuery == null) {
            return null;
        }
        for (String part : rawQuery.split("&")) {
            if (!part.startsWith("$filter=")) {
                continue;
            }
            String expression;
            try {
                expression = URLDecoder.decode(part.substring("$filter=".length()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new OnlineServiceStub.Refusal("Der Filter der Umkreissuche ist ungültig.");
            }
            Matcher m = FILTER.matcher(expression);
            if (!m.matches() || !m.group(1).equals(kind)) {
                throw new OnlineServiceStub.Refusal("Der Filter '" + expression + "' passt nicht zur Umkreissuche nach " + kind + ".");
            }
            return new String[] {m.group(2), m.group(3).replace("''", "'")};
        }
        return null;
    }

    /** Great-circle distance in km; an entry without a position is infinitely far away. */
    static double distanceKm(double lat1, double lng1, Double lat2, Double lng2) {
        if (lat2 == null || lng2 == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** info/Tankstelle/{ID}: prices per fuel and opening hours of one filling station. */
    JsonObject fillingStation(String rawId) {
        JsonObject entry = byId(fillingStations, rawId, "Die Tankstelle");
        JsonObject result = new JsonObject();
        result.addProperty("ID", str(entry, "ID"));
        result.addProperty("Name", str(entry, "Name"));
        result.addProperty("Marke", str(entry, "Marke"));
        for (java.util.Map.Entry<String, JsonElement> price : entry.getAsJsonObject("Preise").entrySet()) {
            result.add(price.getKey(), price.getValue().deepCopy());
        }
        if (entry.has("Oeffnungzeiten")) {
            result.add("Oeffnungzeiten", entry.getAsJsonArray("Oeffnungzeiten").deepCopy());
        }
        return result;
    }

    /** info/Parken/{ID}: free and total places and the fee of one car park. */
    JsonObject parking(String rawId) {
        JsonObject entry = byId(parkings, rawId, "Der Parkplatz");
        JsonObject result = new JsonObject();
        result.addProperty("ID", str(entry, "ID"));
        result.addProperty("Name", str(entry, "Name"));
        result.add("Frei", entry.get("Frei").deepCopy());
        result.add("Gesamt", entry.get("Gesamt").deepCopy());
        result.addProperty("Kosten", str(entry, "Kosten"));
        return result;
    }

    /** info/Anwalt/{ID}: phone and e-mail of one lawyer. */
    JsonObject lawyer(String rawId) {
        JsonObject entry = byId(lawyers, rawId, "Der Anwalt");
        JsonObject result = new JsonObject();
        result.addProperty("ID", str(entry, "ID"));
        result.addProperty("Name", str(entry, "Name"));
        result.addProperty("Tel", str(entry, "Tel"));
        result.addProperty("EMail", str(entry, "EMail"));
        return result;
    }

    private static JsonObject byId(JsonArray list, String rawId, String what) {
        String id;
        try {
            id = URLDecoder.decode(rawId, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            id = rawId;
        }
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), "ID").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new OnlineServiceStub.Refusal(what + " mit der Nummer '" + id + "' wurde nicht gefunden.");
    }

    /** info/Bussgeldkatalog: the fines, grouped by the app under "Tatbestand". */
    JsonArray fineCatalog() {
        return fines.deepCopy();
    }

    /**
     * info/Verkehrszeichenkatalog: the signs of the country "Land" (DE, AT) changed after
     * "LetzteAktualisierung", each with its country name and its image as Base64.
     */
    JsonArray roadSigns(JsonObject body) {
        String code = str(body, "Land").trim().toUpperCase(Locale.ROOT);
        if (!code.isEmpty() && !countries.has(code)) {
            throw new OnlineServiceStub.Refusal("Für das Land '" + code + "' gibt es keinen Verkehrszeichenkatalog.");
        }
        Instant since = Instant.EPOCH;
        String last = str(body, "LetzteAktualisierung").trim();
        if (!last.isEmpty()) {
            since = parseTimestamp(last);
        }

        JsonArray result = new JsonArray();
        for (JsonElement e : roadSigns) {
            JsonObject sign = e.getAsJsonObject();
            if (!code.isEmpty() && !str(sign, "Land").equals(code)) {
                continue;
            }
            Instant updated = LocalDateTime.parse(str(sign, "Aktualisiert")).atZone(ZONE).toInstant();
            if (!updated.isAfter(since)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Land", str(countries, str(sign, "Land")));
            JsonObject vz = new JsonObject();
            vz.addProperty("Nummer", str(sign, "Nummer"));
            vz.addProperty("Art", str(sign, "Art"));
            vz.addProperty("Bezeichnung", str(sign, "Bezeichnung"));
            vz.addProperty("Bild", image(str(sign, "Bilddatei")));
            vz.addProperty("Aktualisiert", str(sign, "Aktualisiert"));
            item.add("Verkehrszeichen", vz);
            result.add(item);
        }
        return result;
    }

    /** "yyyy-MM-dd'T'HH:mm:ssZ" as the app sends it (e.g. 2000-12-15T01:30:00+0100), or ISO with offset. */
    private static Instant parseTimestamp(String text) {
        try {
            return OffsetDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(text).toInstant();
            } catch (DateTimeParseException e2) {
                throw new OnlineServiceStub.Refusal("Der Zeitpunkt der letzten Aktualisierung '" + text + "' ist ungültig.");
            }
        }
    }

    private String image(String file) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(dataDir.resolve(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
