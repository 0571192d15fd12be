package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.AdNetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoCache cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        cache = VideoCache.getInstance(context);
        VideoCache.initCacheDir(true, context);
        for (File file : VideoCache.sCacheDir.listFiles()) {
            file.delete();
        }
    }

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
        File fresh = cached("" + "http://v/fresh".hashCode(), 10, VideoCache.TIME_TO_LIVE - 60000);
        File stale = cached("" + "http://v/stale".hashCode(), 10, VideoCache.TIME_TO_LIVE + 60000);
        assertEquals(fresh.getAbsolutePath(), cache.hasFileInCache("http://v/fresh"));
        assertNull(cache.hasFileInCache("http://v/stale"));
        assertFalse(stale.exists());
    }

    @Test
    public void unfinishedDownloadsAreRemovedAtStart() throws Exception {
        File unfinished = cached("_123", 10, 0);
        File finished = cached("123", 10, 0);
        VideoCache.initCacheDir(true, context);
        assertFalse(unfinished.exists());
        assertTrue(finished.exists());
    }

    @Test
    public void downloadPastTheSizeLimitEvictsTheOldestFiles() throws Exception {
        int mb = 1024 * 1024;
        File oldest = cached("1", 20 * mb, 3000);
        File older = cached("2", 20 * mb, 2000);
        File newer = cached("3", 10 * mb - 1000, 1000);
        AdNetworkStandIn.start();
        try {
            cache.cacheVideo(AdNetworkStandIn.VIDEO_URL);
            for (int i = 0; i < 500 && cache.isLoadingNow(AdNetworkStandIn.VIDEO_URL); i++) {
                Thread.sleep(10);
            }
        } finally {
            AdNetworkStandIn.stop();
        }
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newer.exists());
        String video = cache.hasFileInCache(AdNetworkStandIn.VIDEO_URL);
        assertArrayEquals(AdNetworkStandIn.VIDEO, Files.readAllBytes(new File(video).toPath()));
    }
}
