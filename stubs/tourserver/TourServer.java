/*
 * Stand-in for the tour server, which can't be had here: a small working replacement of the four
 * endpoints the app calls, on 127.0.0.1 port 443 (https, for api.tourapp.example and api.tourmap.example,
 * with the self-signed tourserver.p12 beside its data file). It keeps the users and
 * tour groups of its JSON data file and the positions posted to it, and answers from that state.
 *
 *     java stubs/tourserver/TourServer.java stubs/tourserver/tour.json
 */
package tourserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TourServer {
    private static final char[] PASSWORD = "tourserver".toCharArray();

    private final Path dataFile;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    /** The latest position each user posted: {"coords":{...},"geofencesAlert":..,"timestamp":..}. */
    private final Map<String, Object> positions = new ConcurrentHashMap<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new TourServer(Path.of(args[0])).start();
        System.out.println("tour server on 127.0.0.1:443 (https)");
    }

    @SuppressWarnings("unchecked")
    public TourServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(dataFile)).value();
        for (Object user : (List<Object>) data.get("users")) {
            users.put((String) ((Map<String, Object>) user).get("uuid"), (Map<String, Object>) user);
        }
        for (Object group : (List<Object>) data.get("groups")) {
            groups.put((String) ((Map<String, Object>) group).get("id"), (Map<String, Object>) group);
        }
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataFile.resolveSibling("tourserver.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The latest position the user posted, or null. */
    public Object position(String uuid) {
        return positions.get(uuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        Map<String, Object> answer;
        try {
            answer = answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer = code(400, "bad request: " + e);
        }
        byte[] body = (answer == null ? "not found" : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one request, or null for a path the server doesn't have. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String method, String[] path, String query, String body) {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.length == 3 && path[2].equals("tourGroup") && (path[0].equals("guider") || path[0].equals("user"))) {
            return users.containsKey(path[1]) ? ok(tourGroups(path[0].equals("guider") ? "guiders" : "members", path[1], query))
                    : code(1, "unknown user");
        }
        if (post && path.length == 2 && path[0].equals("position") || post && path.length == 3 && path[1].equals("uuid")) {
            String uuid = path[path.length - 1];
            if (!users.containsKey(uuid)) {
                return code(1, "unknown user");
            }
            List<Object> pos = (List<Object>) ((Map<String, Object>) new Json(body).value()).get("pos");
            positions.put(uuid, pos.get(pos.size() - 1));
            return ok(null);
        }
        if (get && path.length == 4 && path[0].equals("position") && (path[2].equals("tourGroupguider") || path[2].equals("tourGroupuser"))) {
            Map<String, Object> group = groups.get(path[3]);
            if (!users.containsKey(path[1])) {
                return code(1, "unknown user");
            }
            if (group == null) {
                return code(2, "unknown tour group");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            if (path[2].equals("tourGroupguider")) {
                data.put("members", people((List<Object>) group.get("members"), "name", "uid", true));
            } else {
                data.put("guiders", people((List<Object>) group.get("guiders"), "guiderName", "guiderUid", false));
            }
            return ok(data);
        }
        return null;
    }

    /** The groups with the user among their guiders or members; complete=0 keeps the unfinished ones. */
    @SuppressWarnings("unchecked")
    private List<Object> tourGroups(String role, String uuid, String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        long now = System.currentTimeMillis();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> group : groups.values()) {
            if (((List<Object>) group.get(role)).contains(uuid)
                    && (!"0".equals(params.get("complete")) || ((Number) group.get("endTime")).longValue() > now)) {
                Map<String, Object> summary = new LinkedHashMap<>();
                summary.put("id", group.get("id"));
                summary.put("title", group.get("title"));
                summary.put("beginTime", group.get("beginTime"));
                summary.put("endTime", group.get("endTime"));
                found.add(summary);
            }
        }
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "10"));
        int from = Math.min(found.size(), (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * pageSize);
        return found.subList(from, Math.min(found.size(), from + pageSize));
    }

    private List<Object> people(List<Object> uuids, String nameKey, String uidKey, boolean withPhone) {
        List<Object> people = new ArrayList<>();
        for (Object uuid : uuids) {
            Map<String, Object> user = users.get(uuid);
            Map<String, Object> person = new LinkedHashMap<>();
            person.put(nameKey, user.get("name"));
            person.put(uidKey, user.get("uid"));
            if (withPhone) {
                person.put("phone", user.get("phone"));
            }
            if (positions.containsKey(uuid)) {
                person.put("pos", positions.get(uuid));
            }
            people.add(person);
        }
        return people;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = code(0, "ok");
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static Map<String, Object> code(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    /** Just enough JSON for the data file and the request bodies: a reader and a writer. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (!next('}')) {
                    skipSpace();
                    String key = (String) value();
                    expect(':');
                    object.put(key, value());
                    next(',');
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (!next(']')) {
                    array.add(value());
                    next(',');
                }
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        int escape = "bfnrt".indexOf(ch);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (escape >= 0) {
                            ch = "\b\f\n\r\t".charAt(escape);
                        }
                    }
                    string.append(ch);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean next(char c) {
            skipSpace();
            if (text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<Object>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
