/*
 * STAND-IN: a small working replacement for the tenant's beacon server, which is not part of this
 * project and can't be had here. JDK only; run it as `java stubs/BeaconServer.java [port]` (default
 * 8443). It serves https on localhost with stubs/localhost.p12, reads its tenants, their users' mail
 * addresses and their beacons from stubs/tenants.txt, keeps everything else in memory, answers one
 * line of JSON per API request and prints one line per request (method, path, body).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BeaconServer {
    private static final Pattern JSON_STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    /**
     * One tenant of tenants.txt: whether it has a time card page, its users' mail addresses and its
     * beacons (key=value each).
     */
    static class Tenant {
        boolean timecardPage;
        final List<String> users = new ArrayList<>();
        final List<Map<String, String>> beacons = new ArrayList<>();
    }

    /** One user's registration on one device. */
    static class Registration {
        final String tenant;
        final String confirmCode;
        final String uniqueId = UUID.randomUUID().toString();
        boolean confirmed;

        Registration(String tenant, String confirmCode) {
            this.tenant = tenant;
            this.confirmCode = confirmCode;
        }
    }

    private final Map<String, Tenant> tenants;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> records = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public BeaconServer(Path dataFile) throws IOException {
        tenants = readTenants(dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BeaconServer beaconServer = new BeaconServer(Path.of("stubs", "tenants.txt"));
        beaconServer.start(port, Path.of("stubs", "localhost.p12"));
        System.out.println("Beacon server at " + beaconServer.baseUrl());
    }

    /** Starts serving on localhost; port 0 takes a free one. */
    public void start(int port, Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** What was posted to /{tenant}/api/{api} or punched on /{tenant}/timecard, oldest first. */
    public List<Map<String, String>> records(String tenant, String api) {
        return records.computeIfAbsent(tenant + "/" + api, k -> new CopyOnWriteArrayList<>());
    }

    private static Map<String, Tenant> readTenants(Path dataFile) throws IOException {
        Map<String, Tenant> tenants = new LinkedHashMap<>();
        Tenant tenant = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tenant")) {
                tenant = new Tenant();
                tenant.timecardPage = line.contains("timecard=true");
                tenants.put(words[1], tenant);
            } else if (words[0].equals("user")) {
                tenant.users.add(words[1].toLowerCase());
            } else if (words[0].equals("beacon")) {
                Map<String, String> beacon = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    beacon.put(pair[0], pair[1]);
                }
                tenant.beacons.add(beacon);
            }
        }
        return tenants;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (RuntimeException e) {
            // Any fault of the server itself: the app shows "try again".
            e.printStackTrace();
            send(exchange, "application/json", "{\"code\":500}\n");
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        String[] parts = path.split("/", 3);
        String tenantName = parts.length > 1 ? parts[1] : "";
        String action = parts.length > 2 ? parts[2] : "";
        Tenant tenant = tenants.get(tenantName);
        Map<String, String> fields = parseFields(body);
        String answer;
        if (tenant == null) {
            answer = "{\"code\":501}";
        } else if (action.equals("timecard")) {
            sendPage(exchange, punch(tenantName, exchange.getRequestURI().getRawQuery()));
            return;
        } else if (action.equals("locationhistory")) {
            sendPage(exchange, locationHistoryPage(tenantName));
            return;
        } else if (action.equals("api/beaconuser")) {
            records(tenantName, "beaconuser").add(fields);
            answer = registerUser(tenantName, tenant, fields);
        } else if (action.equals("admin/confirm")) {
            answer = confirm(tenantName, fields.get("beacon_confirm_code"));
        } else if (action.equals("api/beaconuserdelete")) {
            boolean removed = registrations.values().removeIf(registration -> registration.tenant.equals(tenantName)
                    && registration.uniqueId.equals(fields.get("unique_id")));
            answer = removed ? "{\"code\":0,\"data\":{}}" : "{\"code\":404}";
        } else if (action.equals("api/beacontype")) {
            answer = "{\"code\":0,\"data\":{\"beacon_info\":" + beaconInfo(tenantName, tenant) + "}}";
        } else if (action.equals("api/detectbeaconhistory") || action.equals("api/beaconappstatus") || action.equals("api/locationhistory")) {
            records(tenantName, action.substring("api/".length())).add(fields);
            answer = "{\"code\":0,\"data\":{}}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json", answer + "\n");
    }

    /**
     * The first request of a user on a device issues a code and an id (status 1); later ones give
     * them again (status 2) until the tenant's admin confirms the code, then status 0.
     */
    private String registerUser(String tenantName, Tenant tenant, Map<String, String> fields) {
        String userId = fields.getOrDefault("user_id", "").toLowerCase();
        if (!tenant.users.contains(userId)) {
            return "{\"code\":503}";
        }
        String key = tenantName + "/" + userId + "/" + fields.get("beacon_device_id");
        Registration registration = registrations.get(key);
        int status;
        if (registration == null) {
            registration = new Registration(tenantName, String.format("%06d", random.nextInt(1000000)));
            registrations.put(key, registration);
            status = 1;
        } else {
            status = registration.confirmed ? 0 : 2;
        }
        return "{\"code\":0,\"data\":{\"beacon_status\":" + status + ",\"beacon_confirm_code\":\"" + registration.confirmCode
                + "\",\"unique_id\":\"" + registration.uniqueId + "\"}}";
    }

    /** The stand-in for the tenant admin's console confirming a registration. */
    private String confirm(String tenantName, String confirmCode) {
        for (Registration registration : registrations.values()) {
            if (registration.tenant.equals(tenantName) && registration.confirmCode.equals(confirmCode)) {
                registration.confirmed = true;
                return "{\"code\":0,\"data\":{}}";
            }
        }
        return "{\"code\":404}";
    }

    private String beaconInfo(String tenantName, Tenant tenant) {
        List<String> objects = new ArrayList<>();
        for (Map<String, String> beacon : tenant.beacons) {
            objects.add("{\"beacon_type\":\"" + beacon.get("type") + "\""
                    + ",\"beacon_uuid\":\"" + beacon.getOrDefault("uuid", "") + "\""
                    + ",\"beacon_major\":\"" + beacon.getOrDefault("major", "") + "\""
                    + ",\"beacon_minor\":\"" + beacon.getOrDefault("minor", "") + "\""
                    + ",\"eddystone_namespace\":\"" + beacon.getOrDefault("namespace", "") + "\""
                    + ",\"eddystone_instance_id\":\"" + beacon.getOrDefault("instance", "") + "\""
                    + ",\"beacon_proximity\":\"" + beacon.get("proximity") + "\""
                    + ",\"is_kintai_timecard_beacon\":" + beacon.get("timecard")
                    + ",\"kintai_timecard_beacon_phone_url\":\"" + (tenant.timecardPage
                            ? baseUrl() + "/" + tenantName + "/timecard?tenant=" + tenantName : "") + "\""
                    + ",\"is_retrieve_gps_history\":" + beacon.get("gps") + "}");
        }
        return "[" + String.join(",", objects) + "]";
    }

    private String punch(String tenantName, String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        records(tenantName, "timecard").add(query);
        return "<h1>Time card</h1><p>Punched at " + escape(query.getOrDefault("timestamp", "(no timestamp)"))
                + " for tenant " + escape(query.getOrDefault("tenant", "")) + ".</p>";
    }

    private String locationHistoryPage(String tenantName) {
        StringBuilder rows = new StringBuilder();
        for (Map<String, String> fix : records(tenantName, "locationhistory")) {
            rows.append("<tr><td>").append(escape(fix.get("timestamp"))).append("</td><td>").append(escape(fix.get("user_id")))
                    .append("</td><td>").append(escape(fix.get("latitude"))).append("</td><td>").append(escape(fix.get("longitude")))
                    .append("</td></tr>");
        }
        return "<h1>GPS history</h1><table><tr><th>time (UTC)</th><th>user</th><th>latitude</th><th>longitude</th></tr>"
                + rows + "</table>";
    }

    /** The app sends flat JSON objects whose values are all strings. */
    private static Map<String, String> parseFields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = JSON_STRING_FIELD.matcher(body);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendPage(HttpExchange exchange, String content) throws IOException {
        send(exchange, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + content + "</body></html>\n");
    }

    private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
