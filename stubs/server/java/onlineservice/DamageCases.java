/*
 * Part of the stand-in for the club's online service (see OnlineServiceStub): the schaden/... calls.
 * Breakdown and accident reports get consecutive numbers and are kept in memory with their messages;
 * the dispatcher's status messages follow the steps in stubs/data/schaden.json as time passes, and each
 * message from the app gets the dispatcher's acknowledgement.
 */
package onlineservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static onlineservice.OnlineServiceStub.num;
import static onlineservice.OnlineServiceStub.str;

final class DamageCases {

    static final String STATUS = "STATUS";
    static final String MESSAGE_INCOMING = "MESSAGE_INCOMING";
    static final String MESSAGE_OUTGOING = "MESSAGE_OUTGOING";

    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZONE);
    private static final DateTimeFormatter GERMAN = DateTimeFormatter.ofPattern("dd.MM.yyyy 'um' HH:mm 'Uhr'").withZone(ZONE);

    private final InfoEndpoints info;
    private final JsonObject settings;
    private final Map<Integer, Case> cases = new LinkedHashMap<>();
    private int nextNumber;

    /** One message of a case, numbered per case from 1. */
    private static final class Message {
        final int id;
        final String category;
        final String text;
        final Instant time;

        Message(int id, String category, String text, Instant time) {
            this.id = id;
            this.category = category;
            this.text = text;
            this.time = time;
        }
    }

    /** One reported breakdown ("Panne") or accident ("Unfall"). */
    private static final class Case {
        final int number;
        final String kind;
        final JsonObject report;
        final Instant received;
        final List<Message> messages = new ArrayList<>();
        int statusSteps;
        boolean completed;

        Case(int number, String kind, JsonObject report, Instant received) {
            this.number = number;
            this.kind = kind;
            this.report = report;
            this.received = received;
        }

        Message add(String category, String text, Instant time) {
            Message m = new Message(messages.size() + 1, category, text, time);
            messages.add(m);
            return m;
        }
    }

    DamageCases(Path dataDir, InfoEndpoints info) throws IOException {
        this.info = info;
        this.settings = OnlineServiceStub.readJson(dataDir, "schaden.json").getAsJsonObject();
        this.nextNumber = settings.get("ErsteSchadenNr").getAsInt();
    }

    /**
     * schaden/New: a breakdown report (with UrsacheID) or an accident report (with UnfallInfo). Checks the
     * cause or kind of accident and the images sent, keeps the report and answers its number.
     */
    synchronized int create(JsonObject body) {
        if (body.size() == 0) {
            throw new OnlineServiceStub.Refusal("Es wurden keine Schadendaten übermittelt.");
        }
        String kind;
        if (body.has("UnfallInfo")) {
            kind = "Unfall";
            if (!body.get("UnfallInfo").isJsonObject()) {
                throw new OnlineServiceStub.Refusal("Die Unfalldaten sind unvollständig.");
            }
            JsonObject accident = body.getAsJsonObject("UnfallInfo");
            Double type = num(accident, "HergangID");
            if (type != null && !info.hasAccidentType(type.intValue())) {
                throw new OnlineServiceStub.Refusal("Die Unfallart " + type.intValue() + " ist nicht bekannt.");
            }
            checkImages(accident, "BilderUnfall");
            checkImages(accident, "BilderPersonendaten");
            if (accident.has("BildUnfallhergang") && accident.get("BildUnfallhergang").isJsonObject()) {
                checkImage(accident.getAsJsonObject("BildUnfallhergang"));
            }
        } else {
            kind = "Panne";
            Double cause = num(body, "UrsacheID");
            if (cause == null || !info.hasCause(cause.intValue())) {
                throw new OnlineServiceStub.Refusal("Bitte wählen Sie eine gültige Pannenursache.");
            }
        }

        Case c = new Case(nextNumber++, kind, body.deepCopy(), Instant.now());
        cases.put(c.number, c);
        advance(c, c.received);
        return c.number;
    }

    private static void checkImages(JsonObject accident, String key) {
        if (!accident.has(key) || !accident.get(key).isJsonArray()) {
            return;
        }
        for (JsonElement e : accident.getAsJsonArray(key)) {
            checkImage(e.getAsJsonObject());
        }
    }

    private static void checkImage(JsonObject image) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(str(image, "ImageData"));
            if (data.length < 8 || (data[0] & 0xff) != 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') {
                throw new IllegalArgumentException("no PNG");
            }
        } catch (IllegalArgumentException e) {
            throw new OnlineServiceStub.Refusal("Das Bild " + str(image, "FileName") + " ist kein gültiges PNG-Bild.");
        }
    }

    /** schaden/NewMessage: keeps the app's message of a case and adds the dispatcher's acknowledgement. */
    synchronized JsonObject newMessage(JsonObject body) {
        Case c = find(body);
        String text = str(body, "Message").trim();
        if (text.isEmpty()) {
            throw new OnlineServiceStub.Refusal("Die Nachricht ist leer.");
        }
        Instant now = Instant.now();
        advance(c, now);
        if (c.completed) {
            throw new OnlineServiceStub.Refusal("Der Einsatz " + c.number + " ist bereits abgeschlossen.");
        }
        Message sent = c.add(MESSAGE_OUTGOING, text, now);
        c.add(MESSAGE_INCOMING, fill(str(settings, "AntwortZentrale"), c), now);

        JsonObject answer = new JsonObject();
        answer.addProperty("SchadenNr", c.number);
        answer.addProperty("MessageID", sent.id);
        return answer;
    }

    /**
     * schaden/GetMessages: the messages of a case after "MessageID" (0: all), oldest first, as
     * {SchadenNr, Abgeschlossen, LetzteMessageID, Nachrichten:[{MessageID, Art ("Status"/"Chat"), Eingehend, Text, Datum}]}.
     */
    synchronized JsonObject messages(JsonObject body) {
        Case c = find(body);
        advance(c, Instant.now());
        Double after = num(body, "MessageID");
        int lastSynced = after == null ? 0 : after.intValue();

        JsonArray list = new JsonArray();
        for (Message m : c.messages) {
            if (m.id > lastSynced) {
                JsonObject o = new JsonObject();
                o.addProperty("MessageID", m.id);
                o.addProperty("Art", "STATUS".equals(m.category) ? "Status" : "Chat");
                o.addProperty("Eingehend", !"MESSAGE_OUTGOING".equals(m.category));
                o.addProperty("Text", m.text);
                o.addProperty("Datum", ISO.format(m.time));
                list.add(o);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("SchadenNr", c.number);
        answer.addProperty("Abgeschlossen", c.completed);
        answer.addProperty("LetzteMessageID", c.messages.size());
        answer.add("Nachrichten", list);
        return answer;
    }

    /** schaden/Get: the state of one case. */
    synchronized JsonObject get(JsonObject body) {
        Case c = find(body);
        advance(c, Instant.now());
        String status = "";
        for (Message m : c.messages) {
            if (STATUS.equals(m.category)) {
                status = m.text;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("SchadenNr", c.number);
        answer.addProperty("Art", c.kind);
        answer.addProperty("Eingang", ISO.format(c.received));
        answer.addProperty("EingangNr", str(c.report, "EingangNr"));
        answer.addProperty("Kennzeichen", str(c.report, "Kennzeichen"));
        answer.addProperty("Ort", str(c.report, "Ort"));
        answer.addProperty("Status", status);
        answer.addProperty("Abgeschlossen", c.completed);
        answer.addProperty("AnzahlNachrichten", c.messages.size());
        return answer;
    }

    /** schaden/feedback?schadennr=N: the club's acknowledgement of an accident report (latest status for a breakdown). */
    synchronized JsonArray feedback(String rawQuery) {
        String number = "";
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (part.startsWith("schadennr=")) {
                    number = URLDecoder.decode(part.substring("schadennr=".length()), StandardCharsets.UTF_8).trim();
                }
            }
        }
        Case c = byNumber(number);
        advance(c, Instant.now());
        String text;
        if ("Unfall".equals(c.kind)) {
            text = fill(str(settings, "Rueckmeldung"), c);
        } else {
            text = c.messages.isEmpty() ? "" : c.messages.get(0).text;
            for (Message m : c.messages) {
                if (STATUS.equals(m.category)) {
                    text = m.text;
                }
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(text);
        return answer;
    }

    /** The report received under this number as JSON text, or null. */
    synchronized String report(int number) {
        Case c = cases.get(number);
        return c == null ? null : OnlineServiceStub.GSON.toJson(c.report);
    }

    /** The case of "SchadenNr"; an "EingangNr" sent must match the one of the report. */
    private Case find(JsonObject body) {
        Case c = byNumber(str(body, "SchadenNr").trim());
        String entry = str(body, "EingangNr").trim();
        String reported = str(c.report, "EingangNr").trim();
        if (!entry.isEmpty() && !reported.isEmpty() && !entry.equals(reported)) {
            throw new OnlineServiceStub.Refusal("Schadennummer und Eingangsnummer passen nicht zusammen.");
        }
        return c;
    }

    private Case byNumber(String number) {
        Case c = null;
        try {
            c = cases.get((int) Double.parseDouble(number));
        } catch (NumberFormatException e) {
            // answered below
        }
        if (c == null) {
            throw new OnlineServiceStub.Refusal(number.isEmpty()
                    ? "Es wurde keine Schadennummer übermittelt."
                    : "Der Einsatz mit der Nummer " + number + " ist nicht bekannt.");
        }
        return c;
    }

    /** Adds the status steps of the case's kind that are due at the given time. */
    private void advance(Case c, Instant now) {
        JsonArray steps = settings.getAsJsonObject("Status").getAsJsonArray(c.kind);
        while (!c.completed && c.statusSteps < steps.size()) {
            JsonObject step = steps.get(c.statusSteps).getAsJsonObject();
            Instant due = c.received.plusSeconds(step.get("NachSekunden").getAsLong());
            if (due.isAfter(now)) {
                break;
            }
            c.statusSteps++;
            c.add(STATUS, fill(str(step, "Text"), c), due);
            if (step.has("Abgeschlossen") && step.get("Abgeschlossen").getAsBoolean()) {
                c.completed = true;
            }
        }
    }

    /** Fills {SchadenNr}, {Ort}, {Kennzeichen} and {Datum} of a text with the case's data. */
    private static String fill(String text, Case c) {
        String place = str(c.report, "Ort").trim();
        String plate = str(c.report, "Kennzeichen").trim();
        return text.replace("{SchadenNr}", String.valueOf(c.number))
                .replace("{Ort}", place.isEmpty() ? "Ihren Standort" : place)
                .replace("{Kennzeichen}", plate.isEmpty() ? "ohne Kennzeichen" : plate)
                .replace("{Datum}", GERMAN.format(c.received));
    }
}
