/*
 * Tests DMOAssetManager against AssetServerStandIn, which serves a temporary folder laid out as
 * server/asset/version/file, while downloads land in docs. Each test gets a fresh server through
 * @Before and @After. listed() builds a manager and waits for its catalog, and every asynchronous
 * outcome is read from the shared Events recorder, which waitFor polls for up to 20 seconds. The
 * tests cover version choice, saving and restoring the catalog, queued and single downloads with
 * zip extraction, size checks, the concurrency limit, refusal of paths outside docs, and network
 * reachability.
 */
package com.zalmevia.ampslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import standin.AssetServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DMOAssetManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AssetServerStandIn server;
	private File docs;
	/**
	 * JUnit creates a new test instance for each test, so the recorder starts empty every time.
	 */
	private final Events events = new Events();

	@Before
	public void startServer() throws Exception {
		docs = new File(folder.getRoot(), "docs");
		server = new AssetServerStandIn(folder.newFolder("server"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void catalogKeepsNewestVersionsAndSavedCatalogRestoresEqual() throws Exception {
		// Versions 1.5, 10 and 2: picking 10 shows they are compared as numbers, since a text
		// comparison would rank 2 highest.
		put("server/a/1.5/a.dat", "a old");
		put("server/a/10/a.dat", "a newest");
		put("server/a/2/a.dat", "a older");
		put("server/b/1/b.dat", "b");
		// A copy already sits in docs, so b starts out as downloaded.
		put("docs/b.dat", "b");
		DMOAssetManager manager = listed();

		// The server catalog holds every listed version (three of a, one of b); the local catalog
		// holds one entry per asset.
		assertEquals(4, manager.getServerAssetCatalog().size());
		assertEquals(2, manager.getCurrentLocalAssetCatalog().size());
		DMOAsset a = manager.assetNamed("a");
		assertEquals("10", a.getAssetVersion());
		// 8 is the length of "a newest", the file of the chosen version.
		assertEquals(8, a.getFileSizeOnServer());
		assertEquals("0800x0480", a.getScreenSize());
		assertFalse(a.isDownloaded());
		assertTrue(manager.assetNamed("b").isDownloaded());
		assertTrue(manager.assetNamed("b").isVerified());

		String path = folder.getRoot() + "/catalog.txt";
		manager.saveLocalAssetCatalogStateToFileAtPath(path);
		DMOAssetManager restored = manager();
		restored.restoreLocalAssetCatalogStateFromFileAtPath(path);
		// Sorting the descriptions makes the comparison independent of the catalog's iteration
		// order.
		assertEquals(descriptions(manager), descriptions(restored));

		assertFalse(manager.serverHasNewerVersionForAssetNamed("a"));
		// Lowering the local version below the server's 10 makes the server copy newer.
		a.setAssetVersion("2");
		assertTrue(manager.serverHasNewerVersionForAssetNamed("a"));
		manager.removeCatalogAssetNamed("b", false);
		// An asset missing from the local catalog counts as older than the server's, while a name
		// the server never listed ("c") does not.
		assertTrue(manager.serverHasNewerVersionForAssetNamed("b"));
		assertFalse(manager.serverHasNewerVersionForAssetNamed("c"));
	}

	@Test
	public void resumeDownloadsEveryMissingAssetAndEndsWithAllFinished() throws Exception {
		put("server/a/1/a.dat", "asset a");
		put("server/b/1/b.dat", "b");
		put("docs/b.dat", "b");
		// A zip whose entry sits in a folder: it must be unpacked into docs with its inner path,
		// not stored as z.zip.
		File zip = new File(folder.newFolder("server", "z", "1"), "z.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("inner/z.txt"));
		out.write("zipped text".getBytes());
		out.close();
		DMOAssetManager manager = listed();
		assertTrue(manager.assetNamed("z").isArchive());

		// Only a and z are queued, because b is already in docs.
		assertEquals(2, manager.resumeDownloadingAssets(events));
		// Two completions with "all" as the last event, so the all-finished report follows every
		// download.
		waitFor(() -> events.count("done:") == 2 && events.list.get(events.list.size() - 1).equals("all"));
		assertFalse(events.list.contains("start:b"));
		assertEquals("asset a", read("docs/a.dat"));
		assertEquals("zipped text", read("docs/inner/z.txt"));
		for (DMOAsset asset : manager.getCurrentLocalAssetCatalog().values()) {
			assertTrue(asset.getAssetName(), asset.isDownloaded());
		}
	}

	@Test
	public void singleDownloadCompletesAndSizeMismatchFailsLeavingNoFile() throws Exception {
		put("server/b/1/b.dat", "asset b");
		// Kept so that the served file can be changed after the listing.
		File served = put("server/a/1/a.dat", "asset a");
		DMOAssetManager manager = listed();
		manager.downloadAssetNamed("b", "b", events);
		waitFor(() -> events.list.contains("done:b"));
		assertEquals("asset b", read("docs/b.dat"));

		// The file is now 31 bytes against the 7 recorded at listing, so the downloaded size no
		// longer matches.
		Files.write(served.toPath(), "asset a, changed since the list".getBytes());
		assertEquals(1, manager.resumeDownloadingAssets(events));
		waitFor(() -> events.list.contains("fail:a"));
		// The failed download must leave no partial file behind and must keep the asset marked as
		// not downloaded.
		assertFalse(new File(docs, "a.dat").exists());
		assertFalse(manager.assetNamed("a").isDownloaded());
	}

	@Test
	public void atMostTheSetNumberOfDownloadsRunAtOnce() throws Exception {
		for (String name : new String[] {"a", "b", "c", "d"}) {
			put("server/" + name + "/1/" + name + ".dat", "asset " + name);
		}
		DMOAssetManager manager = listed();
		manager.setMaxConcurrentDownloads(2);
		// A latch at 1 makes every progress callback wait until the test counts it down.
		events.hold = new CountDownLatch(1);

		assertEquals(4, manager.resumeDownloadingAssets(events));
		// the first two are held at their first bytes for a while: no third starts, and the queue goes on after them
		waitFor(() -> events.active == 2);
		Thread.sleep(2000);
		// Exactly two starts after two seconds shows that the limit holds while both downloads are
		// stalled.
		assertEquals(2, events.count("start:"));

		events.hold.countDown();
		waitFor(() -> events.count("done:") == 4 && events.list.get(events.list.size() - 1).equals("all"));
		// The message lists all events in case the all-finished report came more than once.
		assertEquals(events.list.toString(), 1, events.count("all"));
		// Four files and nothing else remain in docs after the four downloads.
		assertEquals(4, docs.list().length);
	}

	@Test
	public void fileNamesClimbingOutOfTheDocumentsFolderAreRefused() throws Exception {
		// outside.dat lies next to docs, so "../outside.dat" resolves to a real file outside the
		// documents folder.
		File outside = put("outside.dat", "");
		File inside = put("docs/inside.dat", "");
		DMOAssetManager manager = manager();
		manager.addAssetNamed("out", "../outside.dat", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false);
		manager.addAssetNamed("in", "inside.dat", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false);
		// The file outside docs exists but is not taken as that asset's downloaded copy.
		assertFalse(manager.assetNamed("out").isDownloaded());
		assertTrue(manager.assetNamed("in").isDownloaded());

		manager.assetNamed("out").setAssetVersion("1");
		try {
			// A download whose name leads out of docs must throw instead of writing.
			manager.downloadAssetNamed("out", "1", false, false, "out", events);
			fail("downloaded outside the documents folder");
		} catch (RuntimeException expected) {
		}
		// Passing true deletes the asset's file, yet only the one inside docs is removed.
		manager.removeCatalogAssetNamed("out", true);
		manager.removeCatalogAssetNamed("in", true);
		assertTrue(outside.exists());
		assertFalse(inside.exists());
	}

	@Test
	public void downloadQueuedRightAfterConstructionCompletes() throws Exception {
		put("server/a/1/a.dat", "asset a");
		DMOAssetManager manager = manager();
		manager.addAssetNamed("a", "a.dat", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false);
		// Version and size (7, the length of "asset a") are set by hand because this manager never
		// listed the server.
		manager.assetNamed("a").setAssetVersion("1");
		manager.assetNamed("a").setFileSizeOnServer(7);
		manager.downloadAssetNamed("a", "1", false, false, "a", events);
		waitFor(() -> events.list.contains("done:a"));
	}

	@Test
	public void assetThatCannotBeQueuedIsReportedAndTheOthersStillDownload() throws Exception {
		put("server/b/1/b.dat", "asset b");
		DMOAssetManager manager = listed();
		// added by the app: no version yet, so it cannot be queued
		manager.addAssetNamed("a", "a.dat", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false);
		// Only b counts as queued, yet a is still reported as failed.
		assertEquals(1, manager.resumeDownloadingAssets(events));
		waitFor(() -> events.list.contains("done:b"));
		assertTrue(events.list.toString(), events.list.contains("fail:a"));
	}

	@Test
	public void withoutAMobileRadioTheNetworkIsReachableOverWifi() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network info at all, as on a device without a mobile radio; only wifi is
		// connected.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DMOAssetManager manager = manager();
		// Allows every network type, so the result rests on the wifi connection being found.
		manager.setNetworkUseWifiOnly(false);
		assertTrue(manager.isNetworkReachable(context));
	}

	private DMOAssetManager manager() {
		// docs is not created here; put creates it when a test plants files there.
		DMOAssetManager manager = new DMOAssetManager(docs.getPath(), "wmw", "en", "high", "1.0", "android", "0800x0480");
		manager.useStagingServer(true);
		return manager;
	}

	private DMOAssetManager listed() throws Exception {
		DMOAssetManager manager = manager();
		manager.downloadAssetCatalogFromServerBuildAssetCatalog(true, events);
		// A failed listing records listFailed instead, and the wait then times out showing the
		// event list.
		waitFor(() -> events.list.contains("listed"));
		return manager;
	}

	private File put(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()));
	}

	private static List<String> descriptions(DMOAssetManager manager) {
		List<String> list = new ArrayList<String>();
		for (DMOAsset asset : manager.getCurrentLocalAssetCatalog().values()) {
			list.add(asset.description());
		}
		Collections.sort(list);
		return list;
	}

	private void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Fails after 20 s with the recorded events, so a hang shows what the manager did report.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out, events: " + events.list, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// records what the manager reports, counts the downloads running, holds them at their first bytes if asked
	static class Events implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
		/**
		 * Callbacks may come from threads other than the test's, hence the synchronized list.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Counts downloads between their start and end reports; both changes happen in
		 * synchronized methods, and volatile lets waitFor read it without locking.
		 */
		volatile int active;
		/**
		 * A latch already at zero lets progress callbacks pass straight through unless a test
		 * replaces it.
		 */
		volatile CountDownLatch hold = new CountDownLatch(0);

		public void assetManagerServerListDidFinishLoading() { list.add("listed"); }
		public void assetManagerServerListDidFailWithError(Exception err) { list.add("listFailed " + err); }
		public synchronized void onAssetDownloadStarted(String name) { active++; list.add("start:" + name); }
		public void onAssetDownloadComplete(String name) { ended("done:" + name); }
		public void onAssetDownloadFailed(String name, Exception err) { ended("fail:" + name); }
		public void onAssetDownloadCancelled(String name) { ended("cancel:" + name); }
		public void onAssetDownloadAllFinished() { list.add("all"); }
		public void onAssetDownloadTotalProgressUpdate(float percentage) { }
		/**
		 * Blocking here stalls the downloading thread inside its progress report until hold is
		 * released.
		 */
		public void onAssetDownloadProgressUpdate(String name, float bytesRead) {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * A completed, failed or cancelled download each ends one active download.
		 */
		synchronized void ended(String event) { active--; list.add(event); }
		int count(String prefix) {
			// Streaming over a synchronized list is not covered by its own locking, so the count
			// holds the list's lock while it iterates.
			synchronized (list) {
				return (int) list.stream().filter(e -> e.startsWith(prefix)).count();
			}
		}
	}
}
