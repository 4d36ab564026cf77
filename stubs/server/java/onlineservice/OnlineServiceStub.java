/*
 * Stand-in for the club's online service (https://onlineservice.example/prod/api/), the server that the
 * app's webservice classes (AuthWebService, InfoWebService, DamageReportService on pass.common.WsConnector)
 * talk to. A small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port.
 * Its data are the plain files in stubs/data (JSON, PNG). Every answer is computed from the request and
 * those data: auth/LogOn checks the registered user of the section sent and hands out a token, the other
 * calls check that token, auth/Register stores the online access (in memory), radius searches filter and
 * sort by distance, damage reports get numbers and keep their messages (InfoEndpoints, DamageCases).
 */
package onlineservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public final class OnlineServiceStub {

    static final String API_PATH = "/prod/api/";
    static final String IMAGE_PATH = "/bilder/";

    /** Body text of the client's logout status (WsConnector.parseResponse). */
    static final String AUTH_NEEDED = "An error occured Authentication needed";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();

    private final JsonObject users;
    private final JsonArray mandants;
    private final String dbStand;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final InfoEndpoints info;
    private final DamageCases damages;

    /** A logged-on client: the token handed out and who it belongs to. */
    static final class Session {
        final String token;
        final String section;
        final JsonObject member;   // MG and AVDUSER
        final JsonObject mandant;  // AS

        Session(String token, String section, JsonObject member, JsonObject mandant) {
            this.token = token;
            this.section = section;
            this.member = member;
            this.mandant = mandant;
        }
    }

    /** A request the service refuses; the client gets {"isCallbackError":true,"errors":[message]}. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /** One answer: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement element) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("isCallbackError", true);
            JsonArray errors = new JsonArray();
            errors.add(message);
            o.add("errors", errors);
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One received request: method, service path below /prod/api/, raw query, body and caller. */
    final class Call {
        final String method;
        final String service;
        final String rawQuery;
        final String bodyText;
        final String authorization;
        final String host;

        Call(HttpExchange exchange, String service, String bodyText) {
            this.method = exchange.getRequestMethod();
            this.service = service;
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            this.bodyText = bodyText;
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.host = exchange.getRequestHeaders().getFirst("Host");
        }

        /** The JSON object sent; an empty body counts as an empty object. */
        JsonObject body() {
            if (bodyText.trim().isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement e = JsonParser.parseString(bodyText);
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ex) {
                // answered below
            }
            throw new Refusal("Die Anfrage enthält keine gültigen Daten.");
        }

        /** The session of the token sent, or null. */
        Session session() {
            return authorization == null ? null : sessions.get(authorization);
        }

        /** "http://host:port" as the client reached this server. */
        String origin() {
            return "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port());
        }
    }

    private OnlineServiceStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.users = readJson(dataDir, "benutzer.json").getAsJsonObject();
        this.mandants = readJson(dataDir, "mandanten.json").getAsJsonArray();
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(dataDir.resolve("fahrzeuge.json")));
        crc.update(Files.readAllBytes(dataDir.resolve("ursachen.json")));
        this.dbStand = String.format("%08x", crc.getValue());
        this.info = new InfoEndpoints(dataDir);
        this.damages = new DamageCases(dataDir, info);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "online-service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(API_PATH, this::handleApi);
        server.createContext(IMAGE_PATH, this::handleImage);
    }

    /** Loads the data of dataDir and starts the server on a free port of 127.0.0.1. */
    public static OnlineServiceStub start(String dataDir) throws IOException {
        OnlineServiceStub stub = new OnlineServiceStub(Paths.get(dataDir).toAbsolutePath());
        stub.server.start();
        return stub;
    }

    /** The base URL for the system property ws.url, e.g. "http://127.0.0.1:PORT/prod/api/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The JSON text of the damage report received under this number, or null (what the service keeps). */
    public String receivedReport(int number) {
        return damages.report(number);
    }

    int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        OnlineServiceStub stub = start(args.length > 0 ? args[0] : "stubs/data");
        System.out.println(stub.baseUrl());
    }

    static JsonElement readJson(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        Reply reply;
        String service = exchange.getRequestURI().getRawPath().substring(API_PATH.length());
        try {
            Call call = new Call(exchange, service, readBody(exchange));
            reply = route(call);
        } catch (Refusal r) {
            reply = Reply.error(200, r.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, "Interner Fehler des Online-Service: " + e);
        }
        System.out.println("[OnlineServiceStub] " + exchange.getRequestMethod() + " " + service
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "")
                + " -> " + reply.status);
        send(exchange, reply);
    }

    /** Serves the PNG files directly inside the data folder, e.g. /bilder/background.png. */
    private void handleImage(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String name = exchange.getRequestURI().getPath().substring(IMAGE_PATH.length());
        Path file = dataDir.resolve(name);
        if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z0-9_.-]+\\.png") || !Files.isRegularFile(file)) {
            send(exchange, Reply.error(404, "Bild nicht gefunden: " + name));
            return;
        }
        send(exchange, new Reply(200, "image/png", Files.readAllBytes(file)));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call c) {
        String s = c.service;
        boolean get = "GET".equals(c.method);
        boolean post = "POST".equals(c.method);

        // calls without a token
        if (s.equals("auth/LogOn") && post) return logOn(c);
        if (s.equals("auth/LogOff") && post) return logOff(c);
        if (s.equals("auth/Register") && post) return register(c);
        if (s.equals("auth/IsAuthenticated") && (get || post)) return isAuthenticated(c);

        if (s.equals("auth/LogOn") || s.equals("auth/LogOff") || s.equals("auth/Register")) {
            return Reply.error(405, "Methode " + c.method + " ist für " + s + " nicht erlaubt.");
        }
        if (!knownService(s)) {
            return Reply.error(404, "Unbekannter Dienst: " + s);
        }

        // every other call needs the token of a logon; without it the client gets its logout status
        // (HTTP 401 without a WWW-Authenticate challenge)
        Session session = c.session();
        if (session == null) {
            return Reply.error(401, AUTH_NEEDED);
        }

        if (s.equals("user/vertrag") && post) return contract(session);

        if (s.equals("info/mandantkonfiguration") && post) return Reply.json(info.configuration(c, session));
        if (s.equals("info/Fahrzeuge") && post) return Reply.json(info.vehicles());
        if (s.equals("info/Fahrzeugsuche") && post) return Reply.json(info.vehicleSearch(c.body()));
        if (s.equals("info/Ursachen") && post) return Reply.json(info.causes());
        if (s.equals("info/Unfallarten") && post) return Reply.json(info.accidentTypes());
        if (s.equals("info/MandantZielorte") && post) return Reply.json(info.destinations(c.body(), session));
        if (s.equals("info/Umkreissuche") && post) return Reply.json(info.radiusSearch(c.body(), c.rawQuery));
        if (s.equals("info/Bussgeldkatalog") && get) return Reply.json(info.fineCatalog());
        if (s.equals("info/Verkehrszeichenkatalog") && post) return Reply.json(info.roadSigns(c.body()));
        if (s.startsWith("info/Tankstelle/") && get) return Reply.json(info.fillingStation(s.substring("info/Tankstelle/".length())));
        if (s.startsWith("info/Parken/") && get) return Reply.json(info.parking(s.substring("info/Parken/".length())));
        if (s.startsWith("info/Anwalt/") && get) return Reply.json(info.lawyer(s.substring("info/Anwalt/".length())));

        if (s.equals("schaden/New") && post) return Reply.text(String.valueOf(damages.create(c.body())));
        if (s.equals("schaden/NewMessage") && post) return Reply.json(damages.newMessage(c.body()));
        if (s.equals("schaden/GetMessages") && post) return Reply.json(damages.messages(c.body()));
        if (s.equals("schaden/Get") && post) return Reply.json(damages.get(c.body()));
        if (s.equals("schaden/feedback") && get) return Reply.json(damages.feedback(c.rawQuery));

        return Reply.error(405, "Methode " + c.method + " ist für " + s + " nicht erlaubt.");
    }

    private static boolean knownService(String s) {
        return s.equals("user/vertrag") || s.equals("info/mandantkonfiguration") || s.equals("info/Fahrzeuge")
                || s.equals("info/Fahrzeugsuche") || s.equals("info/Ursachen") || s.equals("info/Unfallarten")
                || s.equals("info/MandantZielorte") || s.equals("info/Umkreissuche") || s.equals("info/Bussgeldkatalog")
                || s.equals("info/Verkehrszeichenkatalog") || s.startsWith("info/Tankstelle/") || s.startsWith("info/Parken/")
                || s.startsWith("info/Anwalt/") || s.equals("schaden/New") || s.equals("schaden/NewMessage")
                || s.equals("schaden/GetMessages") || s.equals("schaden/Get") || s.equals("schaden/feedback");
    }

    // ------------------------------------------------------------------ auth

    /** auth/LogOn: checks Secret and the user of the section, answers {Token, DBStand, ...}. */
    private Reply logOn(Call c) {
        JsonObject body = c.body();
        String secret = str(body, "Secret");
        String section = str(body, "Section");
        String username = str(body, "Username").trim();
        String password = str(body, "Password");

        if (!secret.equals(str(users, "Secret"))) {
            throw new Refusal("Diese App ist für den Online-Service nicht freigeschaltet.");
        }

        JsonObject member = null;
        JsonObject mandant = null;
        synchronized (users) {
            switch (section) {
                case "NM":
                    break;
                case "MG":
                    if (username.isEmpty() || password.isEmpty()) {
                        throw new Refusal("Bitte geben Sie Ihre Mitgliedsnummer und Ihr Passwort ein.");
                    }
                    member = memberBy("MGNR", username);
                    if (member == null || str(member, "Passwort").isEmpty() || !str(member, "Passwort").equals(password)) {
                        throw new Refusal("Mitgliedsnummer oder Passwort ist nicht korrekt.");
                    }
                    break;
                case "AVDUSER":
                    if (username.isEmpty() || password.isEmpty()) {
                        throw new Refusal("Bitte geben Sie Ihren Benutzernamen und Ihr Passwort ein.");
                    }
                    member = memberBy("Benutzername", username);
                    if (member == null || !str(member, "Passwort").equals(password)) {
                        throw new Refusal("Benutzername oder Passwort ist nicht korrekt.");
                    }
                    break;
                case "AS":
                    if (username.isEmpty() || password.isEmpty()) {
                        throw new Refusal("Bitte geben Sie Ihre Kundennummer und Ihr Passwort ein.");
                    }
                    mandant = mandantFor(username, password);
                    if (mandant == null) {
                        throw new Refusal("Kundennummer oder Passwort ist nicht korrekt.");
                    }
                    break;
                default:
                    throw new Refusal("Unbekannter Anmeldebereich '" + section + "'.");
            }
            if (member != null && member.has("Gesperrt") && member.get("Gesperrt").getAsBoolean()) {
                throw new Refusal("Ihr Zugang ist gesperrt. Bitte wenden Sie sich an die Mitgliederbetreuung.");
            }
        }

        // a new logon replaces the session of the token sent with it
        if (c.authorization != null) {
            sessions.remove(c.authorization);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Session session = new Session(token.toString(), section, member, mandant);
        sessions.put(session.token, session);

        JsonObject answer = new JsonObject();
        answer.addProperty("Token", session.token);
        answer.addProperty("DBStand", dbStand);
        answer.addProperty("Section", section);
        if (member != null) {
            answer.addProperty("Name", str(member, "Vorname") + " " + str(member, "Nachname"));
        } else if (mandant != null) {
            answer.addProperty("Name", str(mandant.getAsJsonObject("Mandant"), "Name"));
        }
        return Reply.json(answer);
    }

    /** auth/LogOff: ends the session of the token sent. */
    private Reply logOff(Call c) {
        Session ended = c.authorization == null ? null : sessions.remove(c.authorization);
        JsonObject answer = new JsonObject();
        answer.addProperty("Abgemeldet", ended != null);
        return Reply.json(answer);
    }

    /** auth/IsAuthenticated: whether the token sent belongs to a session. */
    private Reply isAuthenticated(Call c) {
        Session session = c.session();
        if (session == null) {
            return Reply.error(401, AUTH_NEEDED);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Authentifiziert", true);
        answer.addProperty("Section", session.section);
        return Reply.json(answer);
    }

    /** auth/Register: gives a known member (MGNR and last name) an online access (username, password). */
    private Reply register(Call c) {
        JsonObject body = c.body();
        String mgnr = str(body, "MGNR").trim();
        String name = str(body, "Name").trim();
        String username = str(body, "Username").trim();
        String password = str(body, "Password");
        String birthDate = str(body, "BirthDate");

        if (mgnr.isEmpty() || name.isEmpty() || username.isEmpty() || password.isEmpty()) {
            throw new Refusal("Bitte füllen Sie Mitgliedsnummer, Name, Benutzername und Passwort aus.");
        }
        if (!password.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$")) {
            throw new Refusal("Das Passwort muss 8 bis 30 Zeichen lang sein und Groß- und Kleinbuchstaben sowie eine Ziffer enthalten.");
        }
        if (!birthDate.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                format.parse(birthDate);
            } catch (ParseException e) {
                throw new Refusal("Das Geburtsdatum ist ungültig.");
            }
        }

        synchronized (users) {
            JsonObject member = memberBy("MGNR", mgnr);
            if (member == null) {
                throw new Refusal("Die Mitgliedsnummer " + mgnr + " ist uns nicht bekannt.");
            }
            if (!str(member, "Nachname").equalsIgnoreCase(name)) {
                throw new Refusal("Name und Mitgliedsnummer passen nicht zusammen.");
            }
            if (!str(member, "Benutzername").isEmpty()) {
                throw new Refusal("Für diese Mitgliedsnummer besteht bereits ein Online-Zugang.");
            }
            if (memberBy("Benutzername", username) != null) {
                throw new Refusal("Der Benutzername " + username + " ist bereits vergeben.");
            }
            member.addProperty("Benutzername", username);
            member.addProperty("Passwort", password);
            if (!str(body, "PLZ").isEmpty()) member.addProperty("PLZ", str(body, "PLZ"));
            if (!str(body, "EMail").isEmpty()) member.addProperty("EMail", str(body, "EMail"));
            if (!birthDate.isEmpty()) member.addProperty("Geburtsdatum", birthDate);
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("MGNR", Long.parseLong(mgnr.replaceAll("\\D", "")));
        answer.addProperty("Benutzername", username);
        answer.addProperty("Registriert", true);
        return Reply.json(answer);
    }

    /** user/vertrag: the membership number of the logged-on member, 0 without a membership. */
    private Reply contract(Session session) {
        JsonObject answer = new JsonObject();
        if (session.member != null) {
            answer.addProperty("MGNR", Long.parseLong(str(session.member, "MGNR")));
            answer.addProperty("Name", str(session.member, "Vorname") + " " + str(session.member, "Nachname"));
            answer.addProperty("Vertrag", "Mitgliedschaft");
        } else {
            answer.addProperty("MGNR", 0);
        }
        return Reply.json(answer);
    }

    private JsonObject memberBy(String key, String value) {
        for (JsonElement e : users.getAsJsonArray("Mitglieder")) {
            JsonObject m = e.getAsJsonObject();
            if (!value.isEmpty() && str(m, key).equalsIgnoreCase(value)) {
                return m;
            }
        }
        return null;
    }

    private JsonObject mandantFor(String customerNumber, String password) {
        for (JsonElement e : mandants) {
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("Zugaenge")) {
                JsonObject access = a.getAsJsonObject();
                if (str(access, "Kundennummer").equals(customerNumber) && str(access, "Passwort").equals(password)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON helpers

    /** The value under key as text; "" when missing or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The value under key as a number; null when missing, null or not numeric. */
    static Double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
