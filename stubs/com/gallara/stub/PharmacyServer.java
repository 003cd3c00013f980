// Stand-in for the pharmacy's web service: a small HTTP server on localhost that answers
// the app's Volley and Retrofit requests from the data in stubs/pharmacy-data.json.
package com.gallara.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class PharmacyServer {
    private static final Set<String> PATHS = Set.of("/settings", "/location/image", "/patients",
            "/pocketprofile", "/refill/pickupoptions", "/refill/submit", "/refill/disclaimers");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Map<Integer, PharmacyServer> RUNNING = new ConcurrentHashMap<>();

    /** The request bodies that /refill/submit accepted, in order. */
    public final List<JsonObject> refills = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final int port;
    private final HttpServer http;
    private final JsonObject data = readData();
    private final JsonObject pharmacy = data.getAsJsonObject("pharmacy");

    /** The account that a request's security token names, and the person it was given to. */
    private record Caller(JsonObject account, String person) {}

    /** Answered as {"isError":true,"errorMessage":...} with this HTTP status. */
    private static class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    public static synchronized PharmacyServer start(int port) throws IOException {
        PharmacyServer server = RUNNING.get(port);
        if (server == null) RUNNING.put(port, server = new PharmacyServer(port));
        return server;
    }

    private PharmacyServer(int port) throws IOException {
        this.port = port;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        RUNNING.remove(port, this);
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Pharmacy stand-in listening on http://localhost:" + port);
    }

    static JsonObject readData() {
        try {
            return new JsonParser().parse(Files.readString(Path.of("stubs/pharmacy-data.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The account's patient with this ID, or null. */
    static JsonObject patient(JsonObject account, String patientID) {
        for (JsonObject p : list(account, "patients")) if (str(p, "PatientID").equals(patientID)) return p;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!PATHS.contains(path)) throw new Failure(404, "No such endpoint: " + path);
            String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            JsonObject body = new JsonParser().parse(text).getAsJsonObject();
            answer = answer(path, body, caller(body.get(path.startsWith("/refill/") ? "securityToken" : "SecurityToken")));
        } catch (Failure f) {
            status = f.status;
            answer = obj("isError", true, "errorMessage", f.getMessage());
        } catch (IOException | RuntimeException e) {
            status = e instanceof IOException ? 500 : 400;
            answer = obj("isError", true, "errorMessage", e.toString());
        }
        byte[] out = GSON.toJson(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, JsonObject body, Caller caller) throws IOException {
        switch (path) {
            case "/settings": return settings(body, caller);
            case "/location/image":
                byte[] image = Files.readAllBytes(Path.of(str(pharmacy, "imageFile")));
                return obj("response", new String(image, ISO_8859_1));
            case "/patients": return patients(caller);
            case "/pocketprofile":
                JsonObject patient = patient(caller.account(), str(body, "PatientID"));
                if (patient == null) throw new Failure(404, "Unknown patient");
                return obj("Profile", patient.get("Profile"));
            case "/refill/pickupoptions":
                JsonObject holder = checkPrescriptions(body, caller, 200);
                return obj("isError", false, "errorMessage", null,
                        "pickupTimeUtc", later("pickupLeadMinutes"),
                        "deliveryPhoneNumber", str(holder, "Phone"), "deliveryAddress", str(holder, "Address"),
                        "deliveryCity", str(holder, "City"), "deliveryStateCode", str(holder, "StateCode"),
                        "deliveryZipCode", str(holder, "ZipCode"), "deliveryDisclaimer", str(pharmacy, "deliveryDisclaimer"));
            case "/refill/submit": return submit(body, caller);
            default: return disclaimers(body); // "/refill/disclaimers"
        }
    }

    /** Finds the account by its token; the token's person must be one of the account's patients. */
    private Caller caller(JsonElement token) {
        JsonObject t = token != null && token.isJsonObject() ? token.getAsJsonObject() : new JsonObject();
        for (JsonObject account : list(data, "accounts")) {
            String person = t.has("pioneerPersonID") ? str(t, "pioneerPersonID") : str(account, "personID");
            if (str(account, "token").equals(str(t, "token")) && patient(account, person) != null) {
                return new Caller(account, person);
            }
        }
        throw new Failure(401, "Unknown security token");
    }

    private JsonObject settings(JsonObject body, Caller caller) {
        String version = str(body, "AppVersion"), latest = str(pharmacy, "latestVersion");
        JsonObject info = obj("IsVersionAvailable", compareVersions(version, latest) < 0,
                "IgnoreAllowed", compareVersions(version, str(pharmacy, "minimumVersion")) >= 0,
                "Date", str(pharmacy, "versionDate"), "LatestVersionID", latest,
                "HtmlBody", str(pharmacy, "updateHtml"), "AppStoreUrl", str(pharmacy, "appStoreUrl"));
        JsonObject beacons = obj("BeaconRegions", pharmacy.get("beaconRegions"),
                "NotificationIntervalSeconds", str(pharmacy, "notificationIntervalSeconds"));
        return obj("LatestVersionInfo", info, "BeaconSettings", beacons,
                "PioneerPersonID", caller.person(), "LocationImageID", str(pharmacy, "imageID"));
    }

    /** The account's patients, the caller's own person first. */
    private JsonObject patients(Caller caller) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : list(caller.account(), "patients")) {
            list.add(obj("PatientID", str(p, "PatientID"), "FirstName", str(p, "FirstName"), "LastName", str(p, "LastName")));
        }
        list.sort(Comparator.comparing(p -> !str(p, "PatientID").equals(caller.person())));
        return obj("Patients", list);
    }

    private JsonObject submit(JsonObject body, Caller caller) {
        checkPrescriptions(body, caller, 400);
        boolean pickup = !body.has("isPickup") || body.get("isPickup").getAsBoolean();
        long given = body.has("pickupTimeGiven") ? body.get("pickupTimeGiven").getAsLong() : 0;
        String time = !pickup ? later("deliveryLeadMinutes") : given != 0 ? date(given) : later("pickupLeadMinutes");
        refills.add(body);
        return obj("isError", false, "pickupTime", time);
    }

    private JsonObject disclaimers(JsonObject body) {
        JsonArray wanted = body.getAsJsonArray("disclaimerTypeIDs"), found = new JsonArray();
        for (JsonElement d : pharmacy.getAsJsonArray("disclaimers")) {
            if (wanted.contains(d.getAsJsonObject().get("disclaimerTypeID"))) found.add(d);
        }
        return obj("isError", false, "disclaimers", found);
    }

    /** The patient who holds the first prescription; fails with this status if any is unknown. */
    private JsonObject checkPrescriptions(JsonObject body, Caller caller, int status) {
        List<JsonObject> prescriptions = list(body, "prescriptions");
        if (prescriptions.isEmpty()) throw new Failure(status, "No prescriptions were given");
        for (JsonObject rx : prescriptions) {
            String number = str(rx, "rxNumber");
            if (holder(caller.account(), number) == null) throw new Failure(status, "Prescription " + number + " was not found");
        }
        return holder(caller.account(), str(prescriptions.get(0), "rxNumber"));
    }

    /** The account's patient who holds the prescription, or null. */
    private static JsonObject holder(JsonObject account, String rxNumber) {
        for (JsonObject p : list(account, "patients")) {
            for (JsonObject rx : list(p.getAsJsonObject("Profile"), "Prescriptions")) {
                if (str(rx, "RxNumber").equals(rxNumber)) return p;
            }
        }
        return null;
    }

    /** Now plus the pharmacy's lead time under this key, as a date. */
    private String later(String minutesKey) {
        return date(System.currentTimeMillis() + pharmacy.get(minutesKey).getAsLong() * 60_000L);
    }

    /** A time as the service writes it: "/Date(<epoch ms>)/". */
    private static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    /** Compares dotted version numbers part by part, numerically; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** The objects in the array under this key (none when it is absent). */
    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> objects = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) objects.add(e.getAsJsonObject());
        return objects;
    }

    /** The string value of a key, or "" when it is absent or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A JSON object from alternating keys and values (strings, numbers, booleans, JSON or null). */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }
}
