package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.service.SdCardWatchingService;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 
 * Utility to handle downloading and caching of videos for rentavik network
 * 
 * 
 */
public final class VideoCache implements IResourse<String> {

    private static final LoggerExt LOG = LoggerExt.getInstance();

    /**
     * The SD-card listener thread swaps this field while download threads read it. A null value
     * disables caching and also makes checkInterrupted abort running downloads.
     */
    static volatile File sCacheDir = null;

    private static final String TAG = "VideoCache";

    // rentavik temp directory name to save the cached videos
    private static final String RENTAVIK_VIDEO_CACHE_DIR_NAME = "rentavikVideoCache";

    // cache limit, 50 mb
    private static final int CACHE_SIZE_LIMIT = 50 * 1024 * 1024;

    // time to store files in cache
    public static final long TIME_TO_LIVE = 168L * 24 * 60 * 60 * 1000;

    // size of chunk to write
    private static final int WRITE_CHUNK = 50 * 1024;

    /**
     * There is a single listener, and setListener replaces it.
     */
    private IVideoCacheListener mListener;

    /**
     * Receives video download notifications.
     */
    public interface IVideoCacheListener {
        /**
         * Is fired when the video starts downloading
         * 
         * @param videoPath
         *            - path to main video on web server
         */
        void downloadStarted(String videoPath);

        /**
         * Is fired when the video download finished
         * 
         * @param videoPath
         *            - path to main video on web server
         */
        void downloadFinished(String videoPath);

    }

    /**
     * Thrown when a video cannot fit on the SD card or in the cache.
     */
    private static class InsufficientSpaceException extends Exception {

        private static final long serialVersionUID = 7474804330225465429L;
        
        private final String mMessage;

        private InsufficientSpaceException(String cause) {
            mMessage = cause;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

    }

    /**
     * Holds the URLs whose download is queued or running. Worker threads change it, so it is
     * synchronized. hasFileInCache hides these URLs until they are removed in makeRequest.
     */
    private static final Set<String> LOADING_FILES = Collections.synchronizedSet(new HashSet<String>());

    private static VideoCache sInstance;

    /**
     * Creates new Video cache. Shouldn't be invoked directly, instead use
     * {@link #initCache(Context)}
     * 
     * @param ctxt
     *            is current application or activity context
     */
    private VideoCache(Context ctxt) {
        boolean testedResult = Utils.canWriteToSDCard();
        Context applicationContext = ctxt.getApplicationContext();
        initCacheDir(testedResult, applicationContext);
        SdCardWatchingService.addNotificationListener(new SDCardListener(
                applicationContext));
    }

    public void cacheVideo(String url) {
        // The URL is marked before the task is queued, so isLoadingNow is true at once.
        LOADING_FILES.add(url);
        VideoFetchTask videoFetchTask = new VideoFetchTask(url, "VideoCache");
        videoFetchTask.execute(new Void[0]);
    }

    /**
     * Points the cache to the SD card if it is usable, otherwise disables
     * caching.
     * 
     * @param isUsable
     *            - sdcard state indicator
     * @param context
     */
    static void initCacheDir(boolean isUsable, Context context) {
        // A null context, for example from a cleared weak reference, leaves the current cache
        // directory unchanged.
        if (context != null) {
            if (isUsable) {
                sCacheDir = new File(Environment.getExternalStorageDirectory(),
                        RENTAVIK_VIDEO_CACHE_DIR_NAME);
                LOG.logDebug(TAG, "Video cache directory is : {0}", sCacheDir);
            } else {
                // sd card unavailable;
                sCacheDir = null;
                LOG.logDebug(TAG,
                        "SD card is unavalable, video precache is disabled.");
            }
            createCacheDirectoryIfNeed();
            // Files with a "_" prefix are downloads that never finished. They are deleted on every
            // (re)initialisation.
            removeChunks();
        }
    }

    public File getCacheDir() {
        return sCacheDir;
    }

    private static class SDCardListener implements SdCardWatchingService.IWatcherNotificator {

        private final WeakReference<Context> mAppContext;

        private SDCardListener(Context appContext) {
            // Holding the context weakly means the SD-card listener does not keep the application
            // context alive.
            mAppContext = new WeakReference<Context>(appContext);
        }

        @Override
        public void notifySdCardStateChanged(boolean isUsable) {
            initCacheDir(isUsable, mAppContext.get());
        }

    }

    private static synchronized void removeChunks() {
        // if we have started with the sd card then chunks erasing must be
        // ignored
        if (sCacheDir != null) {
            File[] filesToDelete = sCacheDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("_");
                }
            });
            if (filesToDelete != null && filesToDelete.length != 0) {
                for (File file : filesToDelete) {
                    if (!file.isDirectory()) {
                        LOG.logDebug(TAG, "Erasing corrupted video file  {0}",
                                file);
                        if (!file.delete()) {
                            LOG.logError(TAG,
                                    "Failed to erase corrupted video file  {0}",
                                    file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks whether the video has been downloaded in cache
     * 
     * @param videoPath
     *            is video Url
     * @return cached file path
     */
    public String hasFileInCache(String videoPath) throws IllegalStateException {
        String result = null;
        if (sCacheDir == null) {
            LOG.logInfo(TAG, "SD card is unavailable.");
        } else {
            // The file name is the decimal hashCode of the URL, which may be negative, for example
            // "-12345". URLs with equal hash codes share one file.
            String filename = String.valueOf(videoPath.hashCode());
            createCacheDirectoryIfNeed();
            File file = new File(sCacheDir, filename);
            boolean exists = checkFileExistsAndActual(file, videoPath);
            if (exists && !LOADING_FILES.contains(videoPath)) {
                // file in cache and actual
                LOG.logInfo(TAG, "Video {0} exists in file cache.", videoPath);
                result = file.getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Creates dir for cached videos
     */
    private static void createCacheDirectoryIfNeed() {
        if (sCacheDir != null && !sCacheDir.exists()) {
            sCacheDir.mkdirs();
        }
    }

    // downloads video into the cache
    private void getVideoPath(String mainVideoUrl) {
        if (sCacheDir == null) {
            LOG.logInfo(TAG, "SD card is unavailable.");
        } else {
            // Same hash as the final name, with a "_" prefix that marks it as temporary. rename
            // drops the prefix through substring(1).
            String filename = "_" + mainVideoUrl.hashCode();
            createCacheDirectoryIfNeed();

            // temporary file, renamed once the download completes
            File file = new File(sCacheDir, filename);

            try {
                LOG.logInfo(TAG,
                        "Waiting turn to load video {0}...",
                        mainVideoUrl);
                // downloadVideo is synchronized on the instance, so downloads run one at a time.
                downloadVideo(mainVideoUrl, file);
                file = rename(file, file.getName().substring(1));
                LOG.logInfo(TAG, "{0} {1}KB loaded.", mainVideoUrl,
                        file.length() / 1024);
            } catch (SocketTimeoutException e) {
                LOG.logError(
                        TAG,
                        "Could not read video data in specified {0} timeout!",
                        TimeoutManager.getConnectTimeout());
                file.delete();
            } catch (IOException e) {
                LOG.logError(TAG, "IO Exception.\n {0}", Log.getStackTraceString(e));
                // a partial file must not be appended to by a retry
                file.delete();
            } catch (InsufficientSpaceException ise) {
                LOG.logError(TAG, "{0} {1}", mainVideoUrl, ise.getMessage());
            } catch (Exception ex) {
                LOG.logError(TAG, Log.getStackTraceString(ex));
            }
            // Listeners get downloadFinished for every outcome, including failures.
            notifyEnd(mainVideoUrl);
        }
    }

    public boolean isLoadingNow(String videoPath) {
        return LOADING_FILES.contains(videoPath);
    }

    /**
     * Downloads a video and caches it to SD
     * 
     * @param url
     *            is video URL
     * @param targetFile
     *            is file where place the video
     * @throws ClientProtocolException
     *             will be thrown in case when protocol error happen
     * @throws IOException
     *             will be thrown in case connection problems or an
     *             incomplete download
     * @throws InsufficientSpaceException
     *             if there's no enough space on SD card.
     */
    private synchronized void downloadVideo(String url, File targetFile)
            throws ClientProtocolException, IOException,
            InsufficientSpaceException {

        HttpClient client = Utils.getClient();
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            LOG.logInfo(TAG, "Video {0} is loading from internet.", url);
            notifyStart(url);

            checkInterrupted();

            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            // This is -1 when the length is unknown. Then the cache limit, free-space and final
            // size checks all pass without effect.
            long contentLength = entity.getContentLength();
            LOG.logInfo(TAG, "{0} size: {1} bytes.", url, contentLength);

            prepareSpace(entity, contentLength);

            // reading by chunk
            ByteArrayOutputStream baos = new ByteArrayOutputStream(WRITE_CHUNK);
            in = entity.getContent();
            byte[] buf = new byte[10 * 1024];
            int len = 0;
            while ((len = in.read(buf)) > 0) {
                checkInterrupted();
                baos.write(buf, 0, len);
                if (baos.size() >= WRITE_CHUNK) {
                    writeToSd(targetFile, baos);
                }
            }
            if (baos.size() != 0) {
                writeToSd(targetFile, baos);
            }
            // A size mismatch is thrown as InterruptedException so the catch below deletes the
            // file, the same as an abort.
            if (contentLength >= 0 && targetFile.length() != contentLength) {
                throw new InterruptedException(
                        "Downloaded filesize is incorrect! Source file size:"
                                + contentLength + ", downloaded file size: "
                                + targetFile.length());
            }
        } catch (InterruptedException e) {
            // delete incomplete file
            LOG.logInfo(TAG, "{0}\n video url: {1}", e.getMessage(), url);
            if (!targetFile.delete()) {
                LOG.logDebug(TAG, "Could not delete incompleted video file {0}",
                        targetFile);
            } else {
                LOG.logDebug(TAG, "Deleted incomplete video file {0}",
                        targetFile);
            }
            // The catch below rethrows as IOException, and getVideoPath's IOException branch then
            // deletes the file again.
            throw new IOException(e.getMessage());
        } finally {
            Utils.closeStream(fos);
            Utils.closeStream(in);
        }
    }

    private void notifyStart(String videoPath) {
        LOG.logDebug(TAG, "Start downloading notification: {0}", videoPath);
        if (mListener != null) {
            mListener.downloadStarted(videoPath);
        }
    }

    private void notifyEnd(String videoPath) {
        LOG.logDebug(TAG, "End downloading notification: {0}", videoPath);
        if (mListener != null) {
            mListener.downloadFinished(videoPath);
        }
    }

    /**
     * Prepares space on SD card for caching
     * 
     * @param entity
     * @param contentLength
     * @throws InsufficientSpaceException
     * @throws InterruptedException
     */
    private static void prepareSpace(HttpEntity entity, long contentLength)
            throws InsufficientSpaceException, InterruptedException {
        checkInterrupted();
        // free up space
        freeUpSpaceIfNeed(contentLength);
        // check space availability
        hasEnoughSpaceOnSd(entity);
    }

    /**
     * Appends the buffered bytes to the target file and clears the buffer
     * 
     * @param targetFile
     * @param baos
     * @throws FileNotFoundException
     * @throws IOException
     * @throws InterruptedException
     */
    private static void writeToSd(File targetFile, ByteArrayOutputStream baos)
            throws FileNotFoundException, IOException, InterruptedException {
        checkInterrupted();
        // The file is opened in append mode. Each chunk adds to whatever the temporary file
        // already holds.
        FileOutputStream fos = new FileOutputStream(targetFile, true);
        try {
            fos.write(baos.toByteArray());
            baos.reset();
        } finally {
            fos.close();
        }
    }

    private static void hasEnoughSpaceOnSd(HttpEntity entity)
            throws InsufficientSpaceException {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        // The cast comes before the multiply to avoid int overflow. For example, 4096 × 1,000,000
        // is 4,096,000,000 bytes, which is more than Integer.MAX_VALUE.
        long bytesAvailable = (long) stat.getBlockSize()
                * stat.getAvailableBlocks();
        if (entity.getContentLength() > bytesAvailable) {
            throw new InsufficientSpaceException(
                    "Not enough space on sd card to precache video file. File size: "
                            + entity.getContentLength() / 1024
                            + " KB, available: " + bytesAvailable / 1024
                            + " KB.");
        }
    }

    /**
     * Removes temp prefix in filename
     * 
     * @param origFile
     *            is one to rename
     * @param newName
     *            is desired file name
     * @return renamed file
     */
    private static File rename(File origFile, String newName) {
        File dest = new File(sCacheDir, newName);
        origFile.renameTo(dest);
        return dest;
    }

    private static void freeUpSpaceIfNeed(long lengthToWrite)
            throws InsufficientSpaceException, InterruptedException {
        // determine over size
        if (lengthToWrite > CACHE_SIZE_LIMIT) {
            throw new InsufficientSpaceException(
                    "File is too big to fit cache limit");
        }
        long dirSize = dirSize(sCacheDir);
        // For example, 45 MB cached plus a 10 MB download against the 50 MB limit means 5 MB must
        // be freed. dirSize also counts "_" files, but only finished files are deleted.
        long sizeToFree = dirSize + lengthToWrite - CACHE_SIZE_LIMIT;

        if (sizeToFree > 0) {
            checkInterrupted();
            File[] files = sCacheDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.startsWith("_");
                }
            });
            // sort files by modification time
            List<File> fileList = Arrays.asList(files);
            // Sorting works in place on the list view of the array, oldest modification time
            // first, so the oldest videos are deleted first.
            Collections.sort(fileList, FILE_COMPARATOR);

            long freed = 0; // freed up
            LOG.logDebug(TAG,
                    "Cleaning up oldest cached video to free up space to cache new file...");
            for (File file : fileList) {
                if (file.isFile()) {
                    freed = freed + file.length();
                    LOG.logDebug(TAG, "File: {0}, size {1}",
                            file.getAbsolutePath(), file.length());
                    LOG.logDebug(TAG, "Fred up {0}, need to free: {1}", freed,
                            sizeToFree);
                    if (!file.delete()) {
                        LOG.logWarning(TAG,
                                "Could not delete cached video file {0}", file);
                    } else {
                        LOG.logDebug(TAG, "Deleted cached video file {0}", file);
                    }
                    // Deletion stops as soon as the running total covers the shortfall.
                    if (freed >= sizeToFree) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * A null directory counts as 0 bytes. Subdirectories are summed recursively.
     */
    private static long dirSize(File dir) {
        long result = 0;
        if (dir != null) {
            File[] filesList = dir.listFiles();
            for (int i = 0; i < filesList.length; i++) {
                // Recursive call if it's a directory
                if (filesList[i].isDirectory()) {
                    result += dirSize(filesList[i]);
                } else {
                    // Sum the file size in bytes
                    result += filesList[i].length();
                }
            }
        }
        return result; // return the file size
    }

    private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {

        @Override
        public int compare(File object1, File object2) {
            int result = 0;
            long creationTime1 = object1.lastModified();
            long creationTime2 = object2.lastModified();
            // Comparing the two longs avoids casting their difference to int. The order is
            // ascending by lastModified.
            result = creationTime1 > creationTime2 ? 1
                    : creationTime1 == creationTime2 ? 0 : -1;
            return result;
        }

    };

    /*
     * Downloading counts as interrupted once the cache directory is gone.
     */
    private static void checkInterrupted() throws InterruptedException {
        // There is no real thread interruption here. Loss of the cache directory is the only abort
        // signal for downloads.
        if (sCacheDir == null) {
            throw new InterruptedException(
                    "Video downloading thread interrupted.");
        }
    }

    /**
     * checkValidFile
     * 
     * @param file
     * @param video
     * @return true if file already exist in cache and it's TTL did not expire
     */
    private static boolean checkFileExistsAndActual(File file, String video) {
        boolean result = false;
        // lastModified returns 0 for a missing file. The creationDate != 0 check below skips
        // deletion in that case.
        long creationDate = file.lastModified();
        boolean exists = file.exists();
        if (exists) {
            // TIME_TO_LIVE is 168 hours, or 604,800,000 ms. A file written at time T is stale from
            // T + 604,800,000.
            if (System.currentTimeMillis() < creationDate + TIME_TO_LIVE) {
                result = true;
            } else {
                // cleaning out state file
                if (creationDate != 0 && !file.delete()) {
                    LOG.logDebug(TAG,
                            "Could not delete state video file  ''{0}''. Temp directory is {1}",
                            file, sCacheDir);
                }
            }
        } else {
            LOG.logDebug(TAG, "No cached video file for {0} url.", video);
        }
        return result;
    }

    /**
     * Must be called before first {@link #getInstance()} call. Consecutive
     * calls will be ignored. Only first instance will be used.
     * 
     * @param ctxt
     *            Application or Activity context.
     */
    static synchronized void initCache(Context ctxt) {
        // This is synchronized so concurrent first calls create only one instance.
        if (sInstance == null) {
            sInstance = new VideoCache(ctxt);
        }
    }

    /**
     * Gets singleton of cache. Cache must be created by
     * {@link #initCache(Context)}.
     * 
     * @return
     */
    public static VideoCache getInstance() {
        if (sInstance == null) {
            LOG.logWarning(TAG,
                    "Video cache is not initialized! Call VideoCache.initCache first!");
        }
        // This returns null until initCache or getInstance(Context) has run.
        return sInstance;
    }

    public static VideoCache getInstance(Context currentContext) {
        if (sInstance == null) {
            LOG.logWarning(TAG,
                    "Video cache is not initialized. Initializing...");
            // The cache is created on demand from the given context.
            initCache(currentContext);
        }
        return sInstance;
    }

    /**
     * This class is used to fetch the video. It is wrapped into
     * SingleHostRequest class.
     * 
     */
    private class VideoFetchTask extends SingleHostRequest<Void> {

        private VideoFetchTask(String video, String viewId) {
            super(video, viewId);
        }

        @Override
        protected String makeRequest() {
            // Nothing is downloaded when offline or aborted. setWorkerThread runs before the
            // download starts.
            if (RequestManager.isOnline() && !isAborted()) {
                setWorkerThread(Thread.currentThread());
                VideoCache.this.getResource(getUri());
            }
            // The URL is cleared whether the download ran or was skipped, so hasFileInCache can
            // return the file again.
            LOADING_FILES.remove(getUri());
            return null;
        }
    }

    @Override
    public String getResource(String videoUrl) {
        // downloads the video into the cache; the result is always null
        getVideoPath(videoUrl);
        return null;
    }

    public IVideoCacheListener getListener() {
        return mListener;
    }

    public void setListener(IVideoCacheListener listener) {
        mListener = listener;
    }

}
