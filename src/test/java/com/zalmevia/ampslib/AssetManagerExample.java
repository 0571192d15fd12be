/*
 * Example run that builds a file tree laid out as asset/version/file, serves it through
 * AssetServerStandIn, lists it into a DMOAssetManager, downloads the missing assets and prints the
 * saved catalog and the documents folder. Listing and downloading report their end through
 * callbacks, so the test waits on one semaphore shared with Callbacks. Each acquire takes one
 * permit, which is released when the listing finishes or fails, or when all downloads have
 * finished.
 */
package com.zalmevia.ampslib;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AssetServerStandIn;

/* Example, left out of the default test run (README: mvn -q -B test -Dtest=AssetManagerExample ...): lists the catalog
   from the asset server's stand-in, downloads the assets not yet downloaded and saves the local catalog. */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerExample {

	@Test
	public void listDownloadAndSave() throws Exception {
		File work = Files.createTempDirectory("amps-example").toFile();
		// Two versions of the same asset are served, so the listing has to choose between them.
		put(new File(work, "server/levels/1/levels.dat"), "levels, version 1");
		put(new File(work, "server/levels/2/levels.dat"), "levels, version 2");
		put(new File(work, "server/music/1/music.ogg"), "music");
		AssetServerStandIn server = new AssetServerStandIn(new File(work, "server"));
		server.start();
		try {
			Callbacks callbacks = new Callbacks();
			DMOAssetManager manager = new DMOAssetManager(work + "/docs", "wmw", "en", "high", "1.0", "android", "0800x0480");
			manager.useStagingServer(true);
			manager.downloadAssetCatalogFromServerBuildAssetCatalog(true, callbacks);
			// Blocks until the listing succeeds or fails; after a failure the run still goes on
			// with whatever catalog the manager holds.
			callbacks.done.acquire();
			int count = manager.resumeDownloadingAssets(callbacks);
			System.out.println("downloading " + count + " assets");
			// This second permit comes from onAssetDownloadAllFinished.
			callbacks.done.acquire();
			manager.saveLocalAssetCatalogStateToFileAtPath(work + "/catalog.txt");

			System.out.println("local catalog saved to " + work + "/catalog.txt:");
			System.out.print(new String(Files.readAllBytes(new File(work, "catalog.txt").toPath())));
			System.out.println("in " + work + "/docs: " + String.join(", ", new File(work, "docs").list()));
		} finally {
			// Stopping the server in finally shuts it down even when a step throws.
			server.stop();
		}
	}

	private static void put(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	static class Callbacks implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
		/**
		 * Starts with no permits, so every acquire waits for a matching release.
		 */
		final Semaphore done = new Semaphore(0);

		public void assetManagerServerListDidFinishLoading() { System.out.println("catalog listed"); done.release(); }
		public void assetManagerServerListDidFailWithError(Exception err) { System.out.println("catalog failed: " + err); done.release(); }
		public void onAssetDownloadStarted(String name) { System.out.println("started " + name); }
		public void onAssetDownloadComplete(String name) { System.out.println("downloaded " + name); }
		public void onAssetDownloadFailed(String name, Exception err) { System.out.println("failed " + name + ": " + err); }
		public void onAssetDownloadCancelled(String name) { System.out.println("cancelled " + name); }
		public void onAssetDownloadAllFinished() { System.out.println("all downloads finished"); done.release(); }
		public void onAssetDownloadProgressUpdate(String name, float bytesRead) { }
		public void onAssetDownloadTotalProgressUpdate(float percentage) { System.out.println("total " + percentage + "%"); }
	}
}
