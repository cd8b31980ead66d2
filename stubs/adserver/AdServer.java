// Stand-in for the ad server, which is not part of this library: a small HTTP server on 127.0.0.1
// (a free port) that answers the library's requests from ads.json beside it, with "{base}" in the
// data replaced by its own address. It keeps the last body received on each path.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {

    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> servedTrackIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastBodies = new ConcurrentHashMap<>();
    /** expire_time of the ads it answers with is now plus this. */
    public volatile long expiresInSeconds = 3600;

    public AdServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        data = new JSONObject(new String(read("ads.json"), StandardCharsets.UTF_8).replace("{base}", baseUrl()));
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL of the apk records: a GET of this plus an apk id gives its record. */
    public String apkRecordBase() {
        return baseUrl() + "/apk/";
    }

    /** The last body received on the path, null when none came. */
    public String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** From now on the track id is answered with expo_status 0. */
    public void withdraw(String trackId) {
        servedTrackIds.remove(trackId);
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastBodies.put(path, text);
        try {
            if (path.startsWith("/files/")) {
                byte[] file = read("files/" + path.substring("/files/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (path.startsWith("/apk/")) {
                JSONObject apks = data.getJSONObject("apks");
                String apkId = path.substring("/apk/".length());
                if (!apks.has(apkId)) {
                    send(exchange, 404, "{\"code\":404,\"msg\":\"no such apk\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    // An apk listed as null is answered with no data.
                    answer(exchange, apks.isNull(apkId) ? null : new JSONObject().put("apk_info_details", apks.get(apkId)));
                }
            } else if (path.startsWith("/click/")) {
                send(exchange, 200, new byte[0]);
            } else {
                JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
                switch (path) {
                    case "/sdk-config/global_config":
                        answer(exchange, data.getJSONObject("config"));
                        break;
                    case "/tap_iem_ad/api_v4":
                        answer(exchange, ads(body.getJSONArray("ad_space").getJSONObject(0).getInt("space_id")));
                        break;
                    case "/ad-config/pre_load":
                        JSONArray trackIds = body.getJSONArray("track_id");
                        JSONArray expoInfoList = new JSONArray();
                        for (int i = 0; i < trackIds.length(); i++) {
                            String trackId = trackIds.getString(i);
                            expoInfoList.put(new JSONObject().put("track_id", trackId)
                                    .put("expo_status", servedTrackIds.contains(trackId) ? 1 : 0));
                        }
                        answer(exchange, new JSONObject().put("expo_info_list", expoInfoList));
                        break;
                    case "/ad-config/reward_verify":
                        boolean valid = servedTrackIds.contains(body.optString("track_id"))
                                && !body.optString("user_id").isEmpty();
                        answer(exchange, new JSONObject().put("valid", valid));
                        break;
                    case "/user_activities/report":
                        answer(exchange, new JSONObject().put("action_count", body.getJSONArray("user_action").length()));
                        break;
                    default:
                        send(exchange, 404, new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject ads(int spaceId) throws JSONException {
        JSONArray ads = data.getJSONObject("spaces").optJSONArray(String.valueOf(spaceId));
        JSONArray answered = new JSONArray();
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            ad.put("expire_time", System.currentTimeMillis() / 1000 + expiresInSeconds);
            servedTrackIds.add(ad.getString("track_id"));
            answered.put(ad);
        }
        return new JSONObject().put("ad_info_list", answered);
    }

    private void answer(HttpExchange exchange, JSONObject payload) throws IOException, JSONException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, new JSONObject().put("code", 0).put("msg", "ok").put("data", payload)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
