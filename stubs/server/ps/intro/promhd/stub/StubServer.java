// Stand-in for the app's servers, for the tests/start under Robolectric: one small local HTTP
// server (JDK com.sun.net.httpserver) on localhost. POST /activation.php is a licence server
// stand-in that decodes the XOR'd "json" form field and always refuses (status 403).
// GET /player_api.php is the content server: it answers from catalog.json, and signs in only
// the catalog's own account.
package ps.intro.promhd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StubServer {
    private final int port;
    private final String xorKey;
    private final JSONObject catalog;
    private HttpServer server;
    private volatile String lastActivationRequest;

    public StubServer(int port, String xorKey) {
        this.port = port;
        this.xorKey = xorKey;
        try (InputStream in = StubServer.class.getResourceAsStream("catalog.json")) {
            if (in == null) {
                throw new IllegalStateException("catalog.json is not on the classpath");
            }
            catalog = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load catalog.json", e);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/activation.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleActivation(exchange);
            }
        });
        server.createContext("/player_api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePlayerApi(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The decoded json text of the last activation request, or null. */
    public String lastActivationRequest() {
        return lastActivationRequest;
    }

    // ---- licence server stand-in ----

    private void handleActivation(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, "POST only");
            return;
        }
        Map<String, String> form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String decoded = xor(form.get("json"), xorKey);
        lastActivationRequest = decoded;
        String mode = "";
        try {
            mode = new JSONObject(decoded == null ? "" : decoded).optString("mode");
        } catch (JSONException ignored) {
            // An unreadable request is refused like any other.
        }
        String message = "active".equals(mode) ? "Invalid activation code"
                : "login".equals(mode) ? "Invalid username or password" : "Activation refused";
        try {
            JSONObject reply = new JSONObject();
            reply.put("status", 403);
            reply.put("message", message);
            String[] keys = {"username", "password", "expire", "code_id", "update_url", "apk_page",
                    "force_update", "host", "user_agent"};
            for (String key : keys) {
                reply.put(key, "");
            }
            send(ex, 200, xor(reply.toString(), xorKey));
        } catch (JSONException e) {
            send(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    // ---- content server stand-in ----

    private void handlePlayerApi(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            JSONObject account = catalog.getJSONObject("account");
            boolean signedIn = account.getString("username").equals(q.get("username"))
                    && account.getString("password").equals(q.get("password"));
            String action = q.get("action");
            if (!signedIn) {
                send(ex, 200, "{\"user_info\":{\"auth\":0}}");
                return;
            }
            String categoryId = q.get("category_id");
            Object out;
            if (action == null || action.isEmpty()) {
                JSONObject user = new JSONObject();
                user.put("auth", 1);
                user.put("username", account.getString("username"));
                user.put("status", account.getString("status"));
                user.put("exp_date", account.getString("exp_date"));
                JSONObject serverInfo = new JSONObject();
                serverInfo.put("url", "localhost");
                serverInfo.put("port", String.valueOf(port));
                out = new JSONObject().put("user_info", user).put("server_info", serverInfo);
            } else if (action.equals("get_live_categories")) {
                out = catalog.getJSONArray("live_categories");
            } else if (action.equals("get_live_streams")) {
                out = filter(catalog.getJSONArray("live_streams"), categoryId, null);
            } else if (action.equals("get_vod_categories")) {
                out = catalog.getJSONArray("vod_categories");
            } else if (action.equals("get_vod_streams")) {
                out = filter(catalog.getJSONArray("vod_streams"), categoryId, "info");
            } else if (action.equals("get_vod_info")) {
                out = vodInfo(q.get("vod_id"));
            } else if (action.equals("get_series_categories")) {
                out = catalog.getJSONArray("series_categories");
            } else if (action.equals("get_series")) {
                out = filter(catalog.getJSONArray("series"), categoryId, "episodes");
            } else if (action.equals("get_series_info")) {
                out = seriesInfo(q.get("series_id"));
            } else {
                send(ex, 400, "{\"error\":\"unknown action\"}");
                return;
            }
            send(ex, 200, out.toString());
        } catch (JSONException e) {
            send(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    // Copies of the items in the category (all when categoryId is null), without the hidden key.
    private static JSONArray filter(JSONArray items, String categoryId, String hiddenKey) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (categoryId != null && !categoryId.equals(item.optString("category_id"))) {
                continue;
            }
            JSONObject copy = new JSONObject();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals(hiddenKey)) {
                    copy.put(key, item.get(key));
                }
            }
            out.put(copy);
        }
        return out;
    }

    private static JSONObject find(JSONArray items, String idKey, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString(idKey).equals(id)) {
                return item;
            }
        }
        return null;
    }

    private JSONObject vodInfo(String vodId) throws JSONException {
        JSONObject stream = find(catalog.getJSONArray("vod_streams"), "stream_id", vodId);
        if (stream == null) {
            return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        }
        JSONObject info = new JSONObject(stream.getJSONObject("info").toString());
        info.put("name", stream.getString("name"));
        info.put("movie_image", stream.getString("stream_icon"));
        info.put("rating", stream.getString("rating"));
        JSONObject data = new JSONObject();
        data.put("stream_id", stream.getInt("stream_id"));
        data.put("name", stream.getString("name"));
        data.put("category_id", stream.getString("category_id"));
        data.put("container_extension", stream.getString("container_extension"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    private JSONObject seriesInfo(String seriesId) throws JSONException {
        JSONObject series = find(catalog.getJSONArray("series"), "series_id", seriesId);
        if (series == null) {
            return new JSONObject().put("info", new JSONArray()).put("episodes", new JSONArray());
        }
        JSONObject info = new JSONObject();
        String[] keys = {"name", "cover", "plot", "cast", "genre", "releaseDate", "rating", "category_id"};
        for (String key : keys) {
            info.put(key, series.getString(key));
        }
        return new JSONObject().put("info", info).put("episodes", series.getJSONObject("episodes"));
    }

    // ---- helpers ----

    // XOR with the key's chars repeating, as ActivationManager.xorTransform does.
    private static String xor(String data, String key) {
        if (data == null || key == null || key.isEmpty()) {
            return data;
        }
        char[] out = new char[data.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (data.charAt(i) ^ key.charAt(i % key.length()));
        }
        return new String(out);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException ignored) {
                // A malformed pair is skipped.
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }
}
