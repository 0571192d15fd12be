/* Stand-in for the analytics backend on apps.example (DMOAnalyticsEngine.AnalyticsLogLevelURL and DMOAnalytics' posts):
 * an HTTP server on 127.0.0.1:80 and an HTTPS one on 127.0.0.1:443 that takes form posts signed with the app's secret, answers get_log_level with the log
 * level it was given and any other method with a plain ok, and records what it received. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsBackendStandIn implements HttpHandler {
	private final String secret;
	private final int logLevel;
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private HttpServer server;
	private HttpServer secureServer;

	public AnalyticsBackendStandIn(String secret, int logLevel) {
		this.secret = secret;
		this.logLevel = logLevel;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/misc/analytics/", this);
		server.start();
		secureServer = Tls.create(443);
		secureServer.createContext("/misc/analytics/", this);
		secureServer.start();
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
	}

	/** The parameters of each call received so far, in order of arrival. */
	public synchronized List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(received);
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		in.transferTo(body);
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String reply;
		if (!signed(params)) {
			reply = "{\"status\":\"error\",\"error\":\"bad signature\"}";
		} else {
			synchronized (this) {
				received.add(params);
			}
			reply = "get_log_level".equals(params.get("method"))
					? "{\"status\":\"ok\",\"log_level\":" + logLevel + "}" : "{\"status\":\"ok\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// sig must be the MD5 (hex) of the secret followed by the other parameters as name=value in name order
	private boolean signed(Map<String, String> params) {
		StringBuilder text = new StringBuilder(secret);
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().equals("sig")) {
				text.append(param.getKey()).append('=').append(param.getValue());
			}
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5)).equals(params.get("sig"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
