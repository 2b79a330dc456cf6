// Stand-in for the app's backend server (Resource.ApiEndpoint): a small HTTP server on this
// machine. It keeps its users, their sync log entries, the shares between users and the uploaded
// pictures in memory while it runs. Start: mvn -q exec:java -Dexec.mainClass=backend.BackendServer
// [-Dexec.args=PORT]; the app's address is then http://127.0.0.1:PORT/api (Resource.setUrl).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static class Account {
        String email, passwordHash, token, secretKey, bikeID;
    }

    private static class Entry {
        long id;
        String email, device, model;
        int action;
        JsonObject conditions, values;
    }

    /** A bike's owner, and the users it is shared with from which entry on. */
    private static class Sharing {
        String owner;
        final Map<String, Long> sharedSince = new HashMap<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Sharing> sharings = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at http://127.0.0.1:" + backend.getPort() + "/api");
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        try {
            if (path.equals("/file/download")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                account(query.get("token"));
                byte[] file = files.get(query.get("name"));
                if (file == null) {
                    throw new Failure(404, "No such file");
                }
                send(exchange, 200, file);
                return;
            }
            JsonObject params = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("params");
            String data;
            switch (path) {
                case "/user/login":
                    data = login(params);
                    break;
                case "/logger/upload":
                    data = upload(account(string(params, "token")), string(params, "device"), params.getAsJsonArray("logs"));
                    break;
                case "/logger/download":
                    data = download(account(string(params, "token")), string(params, "device"), params.get("since").getAsLong());
                    break;
                case "/file/upload":
                    account(string(params, "token"));
                    files.put(string(params, "name"), Base64.getMimeDecoder().decode(string(params, "file")));
                    data = "[]";
                    break;
                default:
                    throw new Failure(404, "No such endpoint");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("data", data);
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            sendError(exchange, failure.code, failure.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 500, e.toString());
        }
    }

    private static void sendError(HttpExchange exchange, int code, String detail) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("detail", detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.add("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, code, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The first sign-in of an e-mail opens its account with that password; later ones must match it. */
    private String login(JsonObject params) throws Failure {
        String email = string(params, "email");
        String hash = hash(string(params, "password"));
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account();
            account.email = email;
            account.passwordHash = hash;
            account.token = token();
            account.secretKey = token().substring(0, 16);
            account.bikeID = token().substring(0, 8);
            accounts.put(email, account);
        } else if (!account.passwordHash.equals(hash)) {
            throw new Failure(403, "Wrong e-mail or password");
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", account.email);
        user.addProperty("token", account.token);
        user.addProperty("secretKey", account.secretKey);
        user.addProperty("bikeID", account.bikeID);
        return user.toString();
    }

    private Account account(String token) throws Failure {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        throw new Failure(401, "Unauthorised");
    }

    private String upload(Account account, String device, JsonArray logs) {
        JsonArray taken = new JsonArray();
        for (JsonElement element : logs) {
            JsonObject log = element.getAsJsonObject();
            Entry entry = new Entry();
            entry.id = entries.size() + 1;
            entry.email = account.email;
            entry.device = device;
            entry.model = string(log, "model");
            entry.action = log.get("action").getAsInt();
            entry.conditions = JsonParser.parseString(string(log, "jConditions")).getAsJsonObject();
            entry.values = JsonParser.parseString(string(log, "jValues")).getAsJsonObject();
            entries.add(entry);
            share(entry);
            taken.add(log.get("id"));
        }
        return taken.toString();
    }

    private void share(Entry entry) {
        String airpair = field(entry, "airpair");
        if (airpair == null) {
            return;
        }
        if (entry.model.equals("bike") && entry.action == 1) {
            sharings.computeIfAbsent(airpair, a -> new Sharing()).owner = entry.email;
        } else if (entry.model.equals("share") && entry.action == 1) {
            sharings.computeIfAbsent(airpair, a -> new Sharing()).sharedSince.put(field(entry, "email"), entry.id);
        } else if (entry.model.equals("share") && entry.action == 3 && sharings.containsKey(airpair)) {
            sharings.get(airpair).sharedSince.remove(field(entry, "email"));
        }
    }

    /**
     * What concerns the user since the given entry: its own entries from its other devices, the
     * shares of its bikes and those naming it, and the shared bikes' other entries, their earlier
     * ones included when the share arrives, as the user's own.
     */
    private String download(Account account, String device, long since) {
        JsonArray answer = new JsonArray();
        for (Entry entry : entries) {
            if (entry.model.equals("user")) {
                continue;
            }
            String airpair = field(entry, "airpair");
            Sharing sharing = airpair == null ? null : sharings.get(airpair);
            boolean own = entry.email.equals(account.email);
            boolean aboutMe = entry.model.equals("share") && account.email.equals(field(entry, "email"));
            boolean shareOfMine = entry.model.equals("share") && sharing != null && account.email.equals(sharing.owner);
            Long sharedSince = sharing == null || !entry.email.equals(sharing.owner) || entry.model.equals("share") ? null
                    : sharing.sharedSince.get(account.email);
            boolean shared = sharedSince != null && (entry.id > since || sharedSince > since);
            if (own ? entry.id > since && !device.equals(entry.device)
                    : entry.id > since && (aboutMe || shareOfMine) || shared) {
                answer.add(own || aboutMe || shareOfMine ? json(entry, entry.conditions, entry.values)
                        : json(entry, asUser(entry, entry.conditions, account), asUser(entry, entry.values, account)));
            }
        }
        return answer.toString();
    }

    /** An owner's entry as the sharing user's: its e-mail, and a bike it does not own. */
    private static JsonObject asUser(Entry entry, JsonObject fields, Account account) {
        JsonObject copy = fields.deepCopy();
        if (copy.has("email") && entry.email.equals(string(copy, "email"))) {
            copy.addProperty("email", account.email);
        }
        if (entry.model.equals("bike") && copy.has("ownership")) {
            copy.addProperty("ownership", "0");
        }
        return copy;
    }

    private static JsonObject json(Entry entry, JsonObject conditions, JsonObject values) {
        JsonObject json = new JsonObject();
        json.addProperty("id", entry.id);
        json.addProperty("model", entry.model);
        json.addProperty("action", entry.action);
        json.addProperty("jConditions", conditions.toString());
        json.addProperty("jValues", values.toString());
        return json;
    }

    private static String field(Entry entry, String name) {
        String value = string(entry.values, name);
        return value != null ? value : string(entry.conditions, name);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String hash(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
