/* Stand-in for the Rentavik ad network (ads.rentavik.example:8082): answers ad requests with a creative, click tracking
   with the ad's link, and serves the video file; it listens on 127.0.0.1:8082 only. */
package standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ad requests (POST /ad, JSON with publisher and zone) get, unless {@link #answer} set another reply for the zone:
 * a video for a zone whose id names VIDEO, a script interstitial for one that names INTERSTITIAL, else a script banner
 * linking to {@link #LINK}. Each reply sets a cookie. POST /track answers the link; GET /video.mp4 is the video.
 */
public final class AdNetworkStandIn {
    public static final int PORT = 8082;
    public static final String BASE = "http://ads.rentavik.example:" + PORT;
    public static final String VIDEO_URL = BASE + "/video.mp4";
    public static final String LINK = BASE + "/landing";
    /** A placeholder MP4: its ftyp box and blank media data. */
    public static final byte[] VIDEO = new byte[3000];
    /** What the stand-in received, oldest first: path, a space, the body. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    static {
        byte[] head = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom\0\0\u000b\u00a0mdat".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, VIDEO, 0, head.length);
    }

    private AdNetworkStandIn() {
    }

    public static synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            REQUESTS.add(path + " " + body);
            byte[] reply;
            if (path.equals("/ad")) {
                reply = adFor(JsonParser.parseString(body).getAsJsonObject().get("zone").getAsString()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/track")) {
                reply = ("{\"location\":\"" + LINK + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/video.mp4")) {
                reply = VIDEO;
            } else {
                reply = new byte[0];
            }
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        REQUESTS.clear();
        ANSWERS.clear();
    }

    /** Makes the stand-in answer ad requests for the zone with this JSON. */
    public static void answer(String zone, String replyJson) {
        ANSWERS.put(zone, replyJson);
    }

    public static String banner(String zone) {
        return reply("rentavikScript", "\"data\":\"<a href='" + LINK + "'>Rentavik ad for " + zone + "</a>\",\"dataType\":1");
    }

    public static String scriptInterstitial(int showtimeSeconds) {
        return reply("rentavikScript", "\"data\":\"<p>Rentavik interstitial</p>\",\"isInterstitial\":1,"
                + "\"interstitialShowtime\":" + showtimeSeconds);
    }

    public static String video() {
        return reply("rentavikVideo", "\"videoUrl\":\"" + VIDEO_URL + "\",\"skipButtonActivationTime\":2000,"
                + "\"cbm\":[\"" + BASE + "/event?middle\"],\"cbe\":[\"" + BASE + "/event?end\"]");
    }

    /** A reply of the network with the given creative fields. */
    public static String reply(String network, String dataFields) {
        return "{\"network\":\"" + network + "\",\"data\":{" + dataFields + "},\"cookie\":[{\"name\":\"rentavik_uid\","
                + "\"value\":\"uid-" + REQUESTS.size() + "\",\"expires\":" + (System.currentTimeMillis() + 86400000L) + "}]}";
    }

    private static String adFor(String zone) {
        String answer = ANSWERS.get(zone);
        if (answer != null) {
            return answer;
        }
        String name = zone.toUpperCase();
        return name.contains("VIDEO") ? video() : name.contains("INTERSTITIAL") ? scriptInterstitial(5) : banner(zone);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
