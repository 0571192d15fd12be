/* Stand-in for the asset server (http://staging.asset-server.example:8080/amps/api/, listassets and downloadasset):
   serves a folder on this machine laid out as <folder>/<asset>/<version>/<fileName>, on 127.0.0.1:8080 only. */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetServerStandIn {

	public static final int PORT = 8080;

	private final File folder;
	private HttpServer server;
	private ExecutorService executor;

	public AssetServerStandIn(File folder) {
		this.folder = folder;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/amps/api/listassets/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				listAssets(exchange);
			}
		});
		server.createContext("/amps/api/downloadasset/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				downloadAsset(exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// {"result":{"data":[one entry per <asset>/<version>/<fileName>]}}, sizes from the files
	private void listAssets(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (File asset : sorted(folder)) {
			for (File version : sorted(asset)) {
				for (File file : sorted(version)) {
					Map<String, String> entry = new LinkedHashMap<String, String>();
					entry.put("asset", asset.getName());
					entry.put("assetVersion", version.getName());
					entry.put("fileName", file.getName());
					entry.put("fileSize", String.valueOf(file.length()));
					entry.put("fileSizeUncompressed", String.valueOf(uncompressedSize(file)));
					entry.put("assetType", "file");
					for (String key : new String[] {"deviceModel", "language", "screenSize", "assetQuality"}) {
						entry.put(key, query.containsKey(key) ? query.get(key) : "");
					}
					data.add(entry);
				}
			}
		}
		String json = new Gson().toJson(Collections.singletonMap("result", Collections.singletonMap("data", data)));
		send(exchange, 200, json.getBytes("UTF-8"));
	}

	// downloadasset/<app>/<asset>?assetVersion=<version>: the file of that version
	private void downloadAsset(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		File[] files = sorted(new File(new File(folder, parts[parts.length - 1]), "" + query(exchange).get("assetVersion")));
		if (files.length == 0) {
			send(exchange, 404, "no such asset".getBytes("UTF-8"));
		} else {
			send(exchange, 200, Files.readAllBytes(files[0].toPath()));
		}
	}

	private static long uncompressedSize(File file) throws IOException {
		if (!file.getName().endsWith(".zip")) {
			return file.length();
		}
		long size = 0;
		ZipFile zip = new ZipFile(file);
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				size += e.nextElement().getSize();
			}
		} finally {
			zip.close();
		}
		return size;
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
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
