/* Stand-in for the Disney Market base app's download server (WMWDisneyBootView.urlBaseApp,
   https://dl.disneymarket.example:8081/DisneyMarketApp.apk): serves a small APK-named file over HTTPS on 127.0.0.1:8081 only.
   Its bytes are a placeholder, not a real APK: nothing here installs it. */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

public final class BaseAppDownloadStandIn {
	public static final int PORT = 8081;
	public static final String PATH = "/DisneyMarketApp.apk";
	/** The file served: a zip's local-header magic, then blank bytes. */
	public static final byte[] APK = new byte[20000];

	private static HttpServer server;

	static {
		APK[0] = 'P';
		APK[1] = 'K';
		APK[2] = 3;
		APK[3] = 4;
	}

	private BaseAppDownloadStandIn() {
	}

	public static synchronized void start() throws IOException {
		server = Tls.create(PORT);
		server.createContext(PATH, exchange -> {
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, head ? -1 : APK.length);
			OutputStream out = exchange.getResponseBody();
			if (!head) {
				out.write(APK);
			}
			out.close();
		});
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
	}
}
