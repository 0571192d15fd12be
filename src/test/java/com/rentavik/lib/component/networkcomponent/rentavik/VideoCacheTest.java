/*
 * Checks the video cache's file rules on a Robolectric application with mounted external storage.
 * setUp empties the cache folder, and cached() plants files named the way the cache looks them up,
 * the decimal hashCode of the URL, with a chosen size and age. Each test then drives cacheVideo,
 * hasFileInCache or initCacheDir and inspects what stayed on disk. Loads finish in the background,
 * so the tests poll isLoadingNow for at most five seconds before asserting.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.rentavik.lib.network.request.RequestManager;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoCache cache;

    @Before
    public void setUp() {
        // Storage must read as mounted, and StatFs must have registered figures for the external
        // storage directory (1000 blocks total, free and available), before getInstance and
        // initCacheDir run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        cache = VideoCache.getInstance(context);
        VideoCache.initCacheDir(true, context);
        // Deletes whatever earlier tests left, so each test sees only the files it plants itself.
        for (File file : VideoCache.sCacheDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Makes a file of the given length in the cache folder and backdates its modification time by
     * age milliseconds; setLength sizes the file without the test writing any data.
     */
    private static File cached(String name, long length, long age) throws Exception {
        File file = new File(VideoCache.sCacheDir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void cachedVideoLivesForItsTimeToLive() throws Exception {
        // One minute under and one minute over TIME_TO_LIVE puts the two files clearly on either
        // side of the boundary, whatever the few milliseconds of run time.
        File fresh = cached("" + "http://v/fresh".hashCode(), 10, VideoCache.TIME_TO_LIVE - 60000);
        File stale = cached("" + "http://v/stale".hashCode(), 10, VideoCache.TIME_TO_LIVE + 60000);
        assertEquals(fresh.getAbsolutePath(), cache.hasFileInCache("http://v/fresh"));
        // A stale entry is reported as absent, and the lookup itself deletes its file.
        assertNull(cache.hasFileInCache("http://v/stale"));
        assertFalse(stale.exists());
    }

    @Test
    public void unfinishedDownloadsAreRemovedAtStart() throws Exception {
        // A leading underscore marks an unfinished download; reinitialising the cache folder drops
        // "_123" but keeps "123".
        File unfinished = cached("_123", 10, 0);
        File finished = cached("123", 10, 0);
        VideoCache.initCacheDir(true, context);
        assertFalse(unfinished.exists());
        assertTrue(finished.exists());
    }

    @Test
    public void downloadPastTheSizeLimitEvictsTheOldestFiles() throws Exception {
        int mb = 1024 * 1024;
        // Together 50 MB less 1000 bytes; the test expects the downloaded video to push the total
        // past the limit, and removing only the oldest file (ages 3000, 2000 and 1000 ms) to make
        // enough room.
        File oldest = cached("1", 20 * mb, 3000);
        File older = cached("2", 20 * mb, 2000);
        File newer = cached("3", 10 * mb - 1000, 1000);
        AdNetworkStandIn.start();
        try {
            cache.cacheVideo(AdNetworkStandIn.VIDEO_URL);
            // Waits up to 500 × 10 ms = 5 s for the background download; the server is stopped in
            // finally even if the wait is interrupted.
            for (int i = 0; i < 500 && cache.isLoadingNow(AdNetworkStandIn.VIDEO_URL); i++) {
                Thread.sleep(10);
            }
        } finally {
            AdNetworkStandIn.stop();
        }
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newer.exists());
        String video = cache.hasFileInCache(AdNetworkStandIn.VIDEO_URL);
        // The cached copy must hold exactly the served bytes, not merely exist.
        assertArrayEquals(AdNetworkStandIn.VIDEO, Files.readAllBytes(new File(video).toPath()));
    }

    /**
     * Returns after at most 5 s even if the load is still running; the caller's assertions then
     * report the failure.
     */
    private void awaitLoaded(String url) throws InterruptedException {
        for (int i = 0; i < 500 && cache.isLoadingNow(url); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void cachedVideoIsReportedAfterAFetchWhileOffline() throws Exception {
        // Age 0 keeps the file well inside its time to live.
        File fresh = cached("" + "http://v/offline".hashCode(), 10, 0);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the finally block can restore connectivity for later tests.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        RequestManager.init(context);
        // A null active network makes the device look offline while the fetch runs.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            cache.cacheVideo("http://v/offline");
            awaitLoaded("http://v/offline");
        } finally {
            Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        }
        // A fetch while offline must leave the already cached file in place and still reported.
        assertEquals(fresh.getAbsolutePath(), cache.hasFileInCache("http://v/offline"));
    }

    @Test
    public void downloadCutByTheNetworkIsRetriedFromTheStart() throws Exception {
        byte[] video = new byte[60 * 1024];
        // Loopback socket on a free port with a backlog of one; each request is answered by hand
        // so the first one can be broken.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.mp4";
            // Pass cut = 1 sends a body 4096 bytes short of its declared 61440-byte Content-Length
            // and resets the connection after 300 ms; pass cut = 0 sends all 61440 bytes and
            // closes normally.
            for (int cut = 1; cut >= 0; cut--) {
                cache.cacheVideo(url);
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                        // the request's head
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + video.length + "\r\n\r\n").getBytes());
                    out.write(video, 0, video.length - cut * 4096);
                    out.flush();
                    Thread.sleep(300 * cut);
                    socket.setSoLinger(cut == 1, 0); // a cut download ends in a connection reset
                }
                awaitLoaded(url);
            }
            // Exactly 61440 bytes shows the second download started at byte 0: appending to the
            // 57344-byte cut part would give more, and keeping that part would give less.
            assertEquals(video.length, new File(VideoCache.sCacheDir, "" + url.hashCode()).length());
        }
    }
}
