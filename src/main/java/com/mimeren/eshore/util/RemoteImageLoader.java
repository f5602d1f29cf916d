/*
 * Loads bitmaps for a URL and size type through three tiers: an in-memory LRU cache, a disk LRU
 * cache, and an HTTP download that is decoded, downsampled, optionally rotated and corner-rounded,
 * then written to disk. Callers go through the singleton's loadImage, which answers memory hits at
 * once and otherwise queues a task on a three-thread pool whose queue orders work by priority.
 * Strings that do not start with "http" are treated as package names and loaded as application
 * icons instead. Worker threads block on mDiskCacheLock until the disk-cache task queued by the
 * constructor has opened the cache or failed. Results return through a main-looper Handler, which
 * fills the memory cache, clears the running-task entry and notifies weakly held callbacks, while
 * per-task timings feed sampled log lines.
 */
package com.mimeren.eshore.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteImageLoader {
    private static final String IMAGEAPI = "ImageApi";
    private static final int DEFAULT_RETRY_NUM = 3;
    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;
    private static final int DEFAULT_TIMEOUT_MS = 10 * 1000;
    private static final String ANDROID_SDCARD_CACHE_DIR = "store_images";

    private static final String TAG = "RemoteImageLoader";

    /**
     * Only the two preview types have names here, so trackImageLoadTime logs nothing for any other
     * type; lookups match by object identity because Image_Type does not override equals or
     * hashCode.
     */
    private static final Map<Image_Type, String> TRACK_IMAGE_TYPE = new HashMap<Image_Type, String>();
    static {
        TRACK_IMAGE_TYPE.put(Image_Type.PREVIEW, "preview_pic");
        TRACK_IMAGE_TYPE.put(Image_Type.LARGE_PREVIEW, "large_pic");
    }

    /**
     * Query parameter names appended to every download URL, carrying the target size in pixels.
     */
    private static final String KEY_IMAGE_WIDTH = "width";
    private static final String KEY_IMAGE_HEIGHT = "height";

    private Context mContext;
    private Handler mHandler;

    /**
     * Holds decoded remote images keyed by buildCacheKey; it is filled only in postResult, on the
     * main looper.
     */
    private BitmapLruCache mMemoryCache;
    /**
     * Separate cache for application icons; the constructor gives it its own budget, equal to that
     * of the remote-image cache.
     */
    private LruCache<String, Bitmap> mMemoryPackageCache;
    private static final int DEFAULT_APP_RUNTIME_MEM_SIZE = 10 * 1024 * 1024;

    private static final int INTERNAL_DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Null until InitDiskCacheTask runs, and stays null if opening fails, in which case disk reads
     * and writes return early.
     */
    private DiskLruCache mDiskLruCache;
    private final static int EXTERNAL_DISK_CACHE_SIZE = 3 * INTERNAL_DISK_CACHE_SIZE;
    private final Object mDiskCacheLock = new Object();
    /**
     * Guarded by mDiskCacheLock; readers and writers wait on the lock while this is true, and
     * InitDiskCacheTask clears it.
     */
    private boolean mDiskCacheStarting = true;

    public static final String DISK_CACHE_SUBDIR = "images";

    private Executor mExecutor;

    /**
     * In-flight remote loads keyed by cache key, used to merge repeated requests for one image
     * into a single task; it is a plain HashMap, changed in loadImage and in the Runnable that
     * postResult sends to the main looper.
     */
    private HashMap<String, RemoteImageLoadTask> mRunningTasks;

    private static RemoteImageLoader sInstance;

    private boolean mIconImagePinToMemCache;

    /**
     * Queued loads report on the main looper, but a hit in either memory cache calls onImageLoaded
     * directly on the thread that called loadImage.
     */
    public static interface Callback {
        void onImageLoaded(String url, Image_Type type, Bitmap bitmap);

        void onImageLoadFailed(String url, Image_Type type);
    }

    /**
     * Fixed pool of three threads with an unbounded priority queue; a task starts at once while
     * fewer than three threads exist, so ordering applies only to tasks that wait in the queue.
     * Every submitted Runnable must be a PriorityTask, because the queue's comparator casts to it.
     */
    static class StackExecutor extends ThreadPoolExecutor {
        public StackExecutor() {
            super(3, 3, 0L, TimeUnit.MILLISECONDS, new PriorityTaskQueue(), new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread loader = new Thread(r, "ImageLoader #" + mCount.getAndIncrement());
                    int priority = loader.getPriority();
                    LogUtil.d(TAG, "Create loader thread \"" + loader.getName() + "\" priority: " + priority);
                    return loader;
                }
            });
        }
    }

    /**
     * mTimeMs is the enqueue time used both for queue ordering and as the start point of
     * initTimeMs; loadImage overwrites it for remote loads.
     */
    private abstract class ImageLoadTask extends PriorityTask {
        protected Image_Type mType;
        protected long mTimeMs = System.currentTimeMillis();

        protected long initTimeMs = 0;
        protected long netConnectTimeMs = 0;
        protected long displayTimeMs = 0;
    }

    /**
     * One disk-or-network load for a url and type, shared by every caller that asks for the same
     * cache key while it is running.
     */
    class RemoteImageLoadTask extends ImageLoadTask {
        private String mUrl;

        /**
         * Callbacks are held weakly, so a callback with no other strong reference may be collected
         * and is then skipped without notice.
         */
        private ArrayList<WeakReference<Callback>> mCallbacks;

        private String mCacheKey;

        private long mSeqnum;

        public RemoteImageLoadTask(String url, Callback cb, Image_Type type) {
            mUrl = url;
            mCallbacks = new ArrayList<WeakReference<Callback>>();
            mCallbacks.add(new WeakReference<Callback>(cb));
            mType = type;
            mCacheKey = buildCacheKey(url, type);
            // Sequence number used only in log output.
            mSeqnum = sInstanceCount.incrementAndGet();
        }

        public void addCallback(Callback cb) {
            mCallbacks.add(new WeakReference<Callback>(cb));
        }

        @Override
        int getPriority() {
            // Large previews get normal priority and every other type low, so large previews leave
            // the queue first.
            return mType == Image_Type.LARGE_PREVIEW ? PRIORITY_NORMAL : PRIORITY_LOW;
        }

        @Override
        public void run() {
            LogUtil.d(TAG, Thread.currentThread().getName() + " loadImage " + mUrl + ", type: " + mType + ", seqnum: "
                    + mSeqnum);
            final long startTime = System.currentTimeMillis();
            // Blocks until the disk cache is initialised; a hit already holds the processed image,
            // since downloads store the rotated and rounded result.
            Bitmap bitmap = readBitmapFromDiskCache(mCacheKey);
            if (bitmap == null) {
                bitmap = downloadImage(mUrl, mType);
                LogUtil.d(TAG, Thread.currentThread().getName() + " loadImage from network, bitmap: " + bitmap);
            } else {
                LogUtil.d(TAG, Thread.currentThread().getName() + " loadImage from disk, bitmap: " + bitmap);
                // On a disk hit the timings are set here because retrieveImageData, which
                // otherwise sets them, is not called.
                initTimeMs = startTime - mTimeMs;
                netConnectTimeMs = System.currentTimeMillis() - startTime;
                displayTimeMs = 0;
            }
            postResult(bitmap);
            LogUtil.d(TAG, Thread.currentThread().getName() + "finish loadImage " + mUrl);
        }

        private void postResult(final Bitmap bitmap) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the entry before callbacks run lets any later request for the same
                    // key hit the memory cache or start a fresh task rather than attach to this
                    // finished one.
                    mRunningTasks.remove(mCacheKey);

                    if (bitmap != null) {
                    	RemoteImageLoader.trackInitTime(mType, initTimeMs);
                        RemoteImageLoader.trackNetConnectTime(mType, netConnectTimeMs);
                        RemoteImageLoader.trackDataDisplayTime(mType, displayTimeMs);
                        RemoteImageLoader.trackTotalTime(mType, initTimeMs+netConnectTimeMs+displayTimeMs);
                        // The bitmap enters the memory cache before callbacks run, so a callback
                        // that calls loadImage again for the same key gets a synchronous hit.
                        mMemoryCache.put(mCacheKey, bitmap);
                        for (WeakReference<Callback> cb : mCallbacks) {
                            if (cb.get() != null) {
                                cb.get().onImageLoaded(mUrl, mType, bitmap);
                            }
                        }
                    } else {
                        // A null result, from an empty url, no network, or three failed attempts,
                        // reaches every live callback as a failure.
                        for (WeakReference<Callback> cb : mCallbacks) {
                            if (cb.get() != null) {
                                cb.get().onImageLoadFailed(mUrl, mType);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns null without retrying when the url is empty or the network is down; otherwise
         * makes up to DEFAULT_RETRY_NUM attempts, sleeping one second after each failure, and
         * returns the first successfully processed bitmap.
         */
        protected Bitmap downloadImage(String imageUrl, Image_Type type) {
            Bitmap bitmap = null;
            if (TextUtils.isEmpty(imageUrl)) {
                return null;
            } else if (!IOUtil.isNetworkAvailable(mContext)) {
                LogUtil.i(TAG,
                        "[RemoteImageLoader][RemoteImageLoadTask#downloadImage()] network is not available !");
                return null;
            }
            // Built before the size parameters are appended, so it matches the key that loadImage
            // and run use.
            String cacheKey_ = buildCacheKey(imageUrl, type);
            byte[] rawData = null;
            int timesTried = 1;
            int inSampleSize_ = 0;
            long afterDownloadTime = 0;
            final long startTime = System.currentTimeMillis();

            // Target size in pixels from the type's dip dimensions; it is sent to the server and
            // also drives downsampling.
            int width = DensityUtil.getInstance(mContext).dipToPx(type.getWidth());
            int height = DensityUtil.getInstance(mContext).dipToPx(type.getHeight());

            imageUrl =
                    Uri.parse(imageUrl).buildUpon().appendQueryParameter(KEY_IMAGE_WIDTH, String.valueOf(width))
                            .appendQueryParameter(KEY_IMAGE_HEIGHT, String.valueOf(height)).toString();
            // timesTried starts at 1 and the finally block increments it after each pass, so the
            // body runs at most three times.
            while (timesTried <= DEFAULT_RETRY_NUM) {
                try {
                    rawData = retrieveImageData(imageUrl);
                    afterDownloadTime = System.currentTimeMillis();

                    LogUtil.i(IMAGEAPI,
                             "imageType--->" + type + "; image size--->"
                                    + (rawData != null ? (rawData.length / 1024) : 0)
                                    + "k; success time --->"
                                    + (System.currentTimeMillis() - startTime) + "ms" + " image url:" + imageUrl);
                    // Create bitmap
                    // first just decode size
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    // First pass reads only the image dimensions into ops without allocating
                    // pixels.
                    ops.inJustDecodeBounds = true;

                    BitmapFactory.decodeByteArray(rawData, 0, rawData.length, ops);
                    boolean isNeedRotation = false;
                    // Landscape previews are turned to portrait later, so their sample size is
                    // computed against the target with width and height swapped; a wide image for
                    // PREVIEW's 160 by 260 dip target is measured against 260 by 160 (after
                    // conversion to pixels).
                    if ((type == Image_Type.PREVIEW || type == Image_Type.LARGE_PREVIEW)
                                && ops.outWidth > ops.outHeight) {
                            isNeedRotation = true;
                            inSampleSize_ = calculateInSampleSize(ops, height, width);
                    }else{
                    inSampleSize_ = calculateInSampleSize(ops, width, height);
                    }

                    // decode full image pre-resized
                    ops.inSampleSize = inSampleSize_;
                    // Second pass decodes the pixels at 1/inSampleSize scale;
                    // calculateInSampleSize can return 0, which BitmapFactory treats as 1.
                    ops.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, ops);

                    if (isNeedRotation) {
                        // rotate
                        Matrix matrix = new Matrix();
                        // After the full decode ops.outWidth and outHeight hold the decoded
                        // bitmap's size, so the whole bitmap is rotated 90 degrees; createBitmap
                        // sizes the result to the rotated bounds, swapping width and height.
                        matrix.postRotate(90, ops.outWidth / 2, ops.outHeight / 2);
                        Bitmap rotateBitmap =
                                Bitmap.createBitmap(bitmap, 0, 0, ops.outWidth, ops.outHeight, matrix, true);
                        // The source is recycled once the rotated copy exists, since only the copy
                        // is kept.
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        bitmap = rotateBitmap;
                    }
                    // Among the built-in types only FOCUS has a nonzero radius; if rounding
                    // returns null the unrounded bitmap is kept.
                    if (type.mRoundCornerPixels > 0) {
                        Bitmap roundCornerBitmap = roundCorner(bitmap, type.mRoundCornerPixels);
                        if (roundCornerBitmap != null) {
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            bitmap = roundCornerBitmap;
                        }
                    }
                    // Stores the final processed bitmap as PNG under the unsized cache key, so
                    // later disk hits need no sampling, rotation or rounding.
                    writeImageDataToDiskCache(cacheKey_, bitmap);

                    return bitmap;
                } catch (Throwable e) {
                    LogUtil.i(TAG, e.getMessage());
                    SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
                } finally {
                    timesTried++;
                    // Runs even on the successful return, then measuring decoding, rotation,
                    // rounding and the disk write after the download finished.
                    displayTimeMs = System.currentTimeMillis() - afterDownloadTime;
                }
            }

            return null;
        }

        /**
         * Reads the whole response body into memory and records on the task initTimeMs, from task
         * creation to request start, and netConnectTimeMs, from request start to the end of the
         * body.
         */
        protected byte[] retrieveImageData(String imageUrl) throws IOException {
            final long startTime = System.currentTimeMillis();
            this.initTimeMs = startTime - mTimeMs;

            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
            connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
            // getContentLength returns -1 when the length is unknown, which selects the 1 MB read
            // buffer below.
            int fileSize = connection.getContentLength();

            BufferedInputStream istream;
            try {
                istream = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            int nBufferSize;
            byte[] buffer;
            ByteArrayOutputStream buf = null;
            try {
                // Both branches read until end of stream; they differ only in buffer size, and the
                // length header does not limit how many bytes are read.
                if (fileSize <= 0) {
                    nBufferSize = 1024 * 1024;
                    buf = new ByteArrayOutputStream(nBufferSize);
                    buffer = new byte[nBufferSize];
                    int bytesRead = 0;
                    while (bytesRead != -1) {
                        bytesRead = istream.read(buffer, 0, nBufferSize);
                        if (bytesRead > 0)
                            buf.write(buffer, 0, bytesRead);
                    }
                    this.netConnectTimeMs = System.currentTimeMillis() - startTime;
                    return buf.toByteArray();
                } else {
                    // Buffer capped at 1 MB; for a Content-Length of 40960 both the read buffer
                    // and the initial ByteArrayOutputStream capacity are 40960 bytes.
                    nBufferSize = Math.min(fileSize, 1024 * 1024);

                    buf = new ByteArrayOutputStream(nBufferSize);
                    buffer = new byte[nBufferSize];
                    int bytesRead = 0;
                    while (bytesRead != -1) {
                        bytesRead = istream.read(buffer, 0, nBufferSize);
                        if (bytesRead > 0)
                            buf.write(buffer, 0, bytesRead);
                    }
                    this.netConnectTimeMs = System.currentTimeMillis() - startTime;
                    return buf.toByteArray();
                }
            } finally {
                // Close and disconnect errors are ignored so they cannot replace the returned data
                // or an exception already thrown.
                try {
                    istream.close();
                    connection.disconnect();
                } catch (Exception e) {
                }
                if (buf != null) {
                    buf.close();
                }
            }
        }

    }

    /**
     * Loads an installed application's icon through PackageManager, treating the request string as
     * a package name. These tasks are not recorded in mRunningTasks, so repeated requests each run
     * their own task.
     */
    class PackageIconLoadTask extends ImageLoadTask {
        private WeakReference<Callback> mCallback;

        private String mPackageName;

        private String mCacheKey;

        public PackageIconLoadTask(String packageName, Callback cb, Image_Type type) {
            mPackageName = packageName;
            mCallback = new WeakReference<Callback>(cb);
            mType = type;
            mCacheKey = buildCacheKey(packageName, type);
        }

        @Override
        int getPriority() {
            // Same ordering rule as remote loads, so icon and image tasks of equal priority sort
            // together by enqueue time.
            return mType == Image_Type.LARGE_PREVIEW ? PRIORITY_NORMAL : PRIORITY_LOW;
        }

        @Override
        public void run() {
            PackageManager pm = mContext.getPackageManager();
            try {
                Drawable drawable = pm.getApplicationIcon(mPackageName);
                // Only icons backed by a BitmapDrawable are delivered; other drawable kinds and a
                // missing package produce no callback at all, neither success nor failure.
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap result = ((BitmapDrawable) drawable).getBitmap();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.i(TAG, e.toString());
            }
        }

        /**
         * Runs on the main looper; fills the icon cache before notifying the single weakly held
         * callback.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                mMemoryPackageCache.put(mCacheKey, result);
                if (mCallback.get() != null) {
                    mCallback.get().onImageLoaded(mPackageName, mType, result);
                }
            }
        }
    }

    /**
     * Opens the disk cache off the main thread; the constructor submits it before any image task,
     * so it starts on its own pool thread straight away.
     */
    class InitDiskCacheTask extends PriorityTask {
        File mCacheDir;

        InitDiskCacheTask(File cacheDir) {
            mCacheDir = cacheDir;
        }

        @Override
        int getPriority() {
            return PRIORITY_HIGH;
        }

        @Override
        public void run() {
            // Initialize disk cache on background thread
            synchronized (mDiskCacheLock) {
                final File cacheDir = mCacheDir;
                final int cacheSize;
                // External storage gets a 30 MB limit, internal storage 10 MB; the mount state is
                // read again here, so it can differ from the state seen when the directory was
                // chosen.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    cacheSize = EXTERNAL_DISK_CACHE_SIZE;
                } else {
                    cacheSize = INTERNAL_DISK_CACHE_SIZE;
                }
                try {
                    // App version 1 and one value per entry: each key maps to a single PNG stream
                    // at index 0.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, cacheSize);
                } catch (IOException e) {
                    LogUtil.i(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    LogUtil.i(TAG, e.toString());
                }
                // Cleared even when opening failed, so waiting threads wake, see a null
                // mDiskLruCache and skip the disk tier instead of waiting forever.
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
        }
    }

    /**
     * Lower numbers run earlier: PRIORITY_HIGH is -1 and sorts before PRIORITY_NORMAL 0 and
     * PRIORITY_LOW 1.
     */
    abstract class PriorityTask implements Runnable {
        protected final static int PRIORITY_HIGH = -1;

        protected final static int PRIORITY_NORMAL = 0;

        protected final static int PRIORITY_LOW = 1;

        abstract int getPriority();
    }

    private RemoteImageLoader(Context context) {
        // The singleton keeps the application context rather than the caller's, so it does not
        // hold on to a short-lived component.
        mContext = context.getApplicationContext();

        // Results of queued tasks are posted to the main looper, so their callbacks and the
        // mRunningTasks cleanup run on that thread.
        mHandler = new Handler(context.getMainLooper());

        // Memory Cache
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; with a value of 64 each cache below gets 64 MB / 8 =
        // 8388608 bytes, and since both caches get that budget they may together use a quarter.
        final int memClass = am.getMemoryClass();
        LogUtil.d(TAG, "memClass: " + memClass);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        LogUtil.i(TAG, "mem cache size: " + cacheSize);
        mMemoryCache = new BitmapLruCache(cacheSize);
        mMemoryPackageCache = new BitmapLruCache(cacheSize);
        // Disk Cache
        mExecutor = new StackExecutor();
        // The directory is chosen now, but InitDiskCacheTask opens the cache asynchronously, and
        // every disk access waits for that.
        final File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
        mExecutor.execute(new InitDiskCacheTask(cacheDir));

        mRunningTasks = new HashMap<String, RemoteImageLoadTask>();
    }

    /**
     * Drops every bitmap from both memory caches; the disk cache is untouched.
     */
    public void clearOlderImage(){
    	evictMemoryCache();
    	evictMemoryPackageCache();
    }
    
    public void evictMemoryCache() {
        if (mMemoryCache != null) {
            LogUtil.i(TAG, "evictMemoryCache, memory cache size is # " + mMemoryCache.size());
            mMemoryCache.evictAll();
        }
    }
    
    public void evictMemoryPackageCache(){
    	  if (mMemoryPackageCache != null) {
              LogUtil.i(TAG, "evictMemoryPackageCache, memoryPackage cache size is # " + mMemoryPackageCache.size());
              mMemoryPackageCache.evictAll();
          }
    }

    /**
     * Lazy singleton; the Context of the first call is the one kept, and later arguments are
     * ignored.
     */
    public static RemoteImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteImageLoader(context);
        }
        return sInstance;
    }

    public void setIconImagePinToMemCache(boolean pin) {
        mIconImagePinToMemCache = pin;
    }

    /**
     * Orders tasks by priority; among equal priorities large previews run oldest first, others newest first.
     */
    private static class PriorityTaskQueue extends PriorityBlockingQueue<Runnable> {
        public PriorityTaskQueue() {
            super(10, new Comparator<Runnable>() {
                @Override
                public int compare(Runnable lhs, Runnable rhs) {
                    final int lPriority = ((PriorityTask) lhs).getPriority();
                    final int rPriority = ((PriorityTask) rhs).getPriority();
                    if (lPriority < rPriority) {
                        return -1;
                    }
                    if (lPriority > rPriority) {
                        return 1;
                    }

                    // Priorities tie here, and only image tasks can tie because InitDiskCacheTask
                    // alone has PRIORITY_HIGH; the left task's type picks the direction, which is
                    // consistent because equal priority means both tasks are large previews or
                    // neither is.
                    if (lhs instanceof ImageLoadTask) {
                        final ImageLoadTask ltask = (ImageLoadTask) lhs;
                        final ImageLoadTask rtask = (ImageLoadTask) rhs;
                        final long ltime = ltask.mTimeMs;
                        final long rtime = rtask.mTimeMs;
                        if (ltask.mType == Image_Type.LARGE_PREVIEW) {
                            return ltime < rtime ? -1 : ltime == rtime ? 0 : 1;
                        } else {
                            // For other types a later mTimeMs sorts first, so the newest request
                            // leaves the queue next; icons queued at 100 ms and 200 ms run the 200
                            // ms one first.
                            return ltime < rtime ? 1 : ltime == rtime ? 0 : -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Sizes entries in bytes via getBitmapSize, so maxSize is a byte budget, not an entry count.
     */
    private class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return getBitmapSize(bitmap);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            LogUtil.d(TAG, "entryRemoved, evicted: " + evicted + ", size: " + size());
        }
    }

    /**
     * Draws the source through a rounded-rectangle mask: the opaque round rect is painted first,
     * then SRC_IN keeps source pixels only inside that shape. Returns null for a null source, and
     * callers then keep the original.
     */
    private static Bitmap roundCorner(Bitmap source, int roundPixels) {
        Bitmap target = null;
        if (source == null) {
            return target;
        }
        try {
            // Bitmaps with no reported config get ARGB_8888, which has the alpha channel needed
            // for transparent corners.
            final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
            Canvas canvas = new Canvas(target);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = roundPixels;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (NullPointerException e) {
            target = null;
        }
        return target;
    }

    /**
     * Target sizes in dip, converted to pixels in downloadImage. Instances compare by identity, so
     * only the shared constants match the == checks for the preview types and the tracking map.
     */
    public static class Image_Type {
        public static final Image_Type ICON = new Image_Type(48, 48);
        public static final Image_Type FOCUS = new Image_Type(320, 140, 3);
        public static final Image_Type PREVIEW = new Image_Type(160, 260);
        public static final Image_Type ACTIVITY_ITEM = new Image_Type(80, 98);
        // 专题item 60
        public static final Image_Type SUBJECT_ITEM = new Image_Type(60, 60);
        public static final Image_Type LAB_ITEM = new Image_Type(93, 154);
        public static final Image_Type DIALOG_ITEM = new Image_Type(287, 77);
        /**
         * The fractional height stays a float until dipToPx converts it.
         */
        public static final Image_Type LARGE_PREVIEW = new Image_Type(320, 533.5f);
        public static final Image_Type WEB_APP = new Image_Type(147, 87);

        public static final Image_Type GAME_ZONE_BANNER_LARGE = new Image_Type(320, 146);
        public static final Image_Type GAME_ZONE_BANNER_SMALL = new Image_Type(320, 70);

        public static final Image_Type GAME_ZONE_ICON_SMALL = new Image_Type(158, 64);

        private final float mWidth;
        private final float mHeight;

        private final int mRoundCornerPixels;

        public Image_Type(float width, float height, int roundCornerPixels) {
            super();
            this.mWidth = width;
            this.mHeight = height;
            this.mRoundCornerPixels = roundCornerPixels;
        }

        public Image_Type(float width, float height) {
            this(width, height, 0);
        }

        public float getWidth() {
            return mWidth;
        }

        public float getHeight() {
            return mHeight;
        }
        @Override
        public String toString() {
            // Also forms part of the cache key; the corner radius is left out, so two types with
            // equal width and height share cached images.
            return "Image_Type [mWidth=" + mWidth + ", mHeight=" + mHeight + "]";
        }
    }

    /**
     * Key format is the url, a colon, then the type's toString text; a null url throws here
     * because the StringBuilder constructor does not accept null.
     */
    private static String buildCacheKey(String url, Image_Type type) {
        StringBuilder ret = new StringBuilder(url);
        ret.append(':');
        ret.append(type);
        return ret.toString();
    }

    /**
     * Returns uniqueName under the external cache directory when external storage is mounted,
     * otherwise under the internal cache directory; below Froyo the external path comes from this
     * class's getExternalCacheDir.
     */
    @SuppressLint("NewApi")
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use
        // external cache dir
        // otherwise use internal cache dir
        final File sdCardCacheDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ?
        // getExternalCacheDir() is not available
        getExternalCacheDir(context) : context.getExternalCacheDir();
        return new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                sdCardCacheDir : context.getCacheDir(), uniqueName);

    }

    /**
     * The parameter is a key from buildCacheKey, which is hashed again below into the disk key.
     */
    private Bitmap readBitmapFromDiskCache(String url) {
        // Wait for disk cache initialization
        synchronized (mDiskCacheLock) {
            // Loops because wait can return spuriously; an interrupt is swallowed and the wait
            // continues until initialisation ends.
            while (mDiskCacheStarting) {
                LogUtil.d(TAG, Thread.currentThread().getName() + " start waiting for initializing disk cache");
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
                LogUtil.d(TAG, Thread.currentThread().getName() + " finish waiting for initializing disk cache");
            }
        }

        if (mDiskLruCache == null) {
            return null;
        }

        // The disk key is the hex form of the string's hashCode, so a hash of 255 gives the key
        // ff.
        final String key = Integer.toHexString(url.hashCode());
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            LogUtil.d(TAG,"readBitmapFromDiskCache key: "+key+", url: "+url);
            snapshot = mDiskLruCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                // Decodes at full stored size, with no sampling, because the stored PNG was
                // already sized during download.
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (final IOException e) {
            LogUtil.i(TAG, "readBitmapFromDiskCache IOE, e: " + e);
        } catch (final OutOfMemoryError e) {
            LogUtil.i(TAG, "readBitmapFromDiskCache OOM, e: " + e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        // Entries that fail to decode or hold fewer than MIN_VALID_SIZE bytes of pixels are
        // removed from disk; a 4x4 ARGB_8888 bitmap is 16 x 4 = 64 bytes and is dropped, while 5x5
        // is 20 x 5 = 100 and kept.
        if (bitmap == null || bitmap.getRowBytes() * bitmap.getHeight() < MIN_VALID_SIZE) {
            try {
				mDiskLruCache.remove(key);
			} catch (IOException e) {
				LogUtil.i(TAG,e.toString());
			}
            if (bitmap != null && !bitmap.isRecycled()){
            	bitmap.recycle();
            	bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Threshold in bytes of decoded pixel data, measured as row bytes times height.
     */
    private static final int MIN_VALID_SIZE = 100;

    /**
     * Writes a bitmap as PNG under the hashed key only when no entry exists yet; an existing entry
     * is left as it is.
     */
    private void writeImageDataToDiskCache(String url, Bitmap bitmap) {
        // Wait for disk cache initialization
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        if (mDiskLruCache == null) {
            return;
        }
        OutputStream out = null;
        
        final String key = Integer.toHexString(url.hashCode());
        DiskLruCache.Editor editor = null;
        try {
            final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);

            // edit returns null when another edit of the key is in progress, and then nothing is
            // written.
            if (snapshot == null) {
                editor = mDiskLruCache.edit(key);
                if (editor != null) {
                    out = editor.newOutputStream(0);
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        editor.commit();
                        LogUtil.d(TAG,"writeImageDataToDiskCache compress OK key: "+key+", url: "+url);
                    } else {
                        editor.abort();
                        LogUtil.d(TAG,"writeImageDataToDiskCache compress Error key: "+key+", url: "+url);
                    }
                }
            } else {
                snapshot.getInputStream(0).close();
            }
        } catch (final IOException e) {
            Log.e(TAG, "writeImageDataToDiskCache Error - " + e);
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "writeImageDataToDiskCache Error - " + e);
            try {
                editor.abort();
            } catch (IOException ignored) {
            }
        } finally {
            try {
                // The stream is closed after commit or abort, including when compress threw.
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void writeImageDataToDiskCache(String url, byte[] imageData) {
        // Wait for disk cache initialization
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (mDiskLruCache == null) {
            return;
        }
        String key = Integer.toHexString(url.hashCode());
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskLruCache.edit(key);
            if (editor != null) {
                OutputStream os = editor.newOutputStream(0);
                os.write(imageData);
                editor.commit();
                os.close();
                LogUtil.d(TAG,"writeImageDataToDiskCache key: "+key+", url: "+url);
				mDiskLruCache.flush();
            }
        } catch (IOException e) {
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ex) {
                }
            }
        }
    }

    private byte[] bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) {
            LogUtil.i(TAG, "bitmap2Bytes, bitmap is null");
            return null;
        }
        byte[] ret = null;
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutStream);
            ret = byteOutStream.toByteArray();
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        } finally {
            try {
                byteOutStream.close();
            } catch (IOException e) {
                LogUtil.i(TAG, e.toString());
            }
        }
        return ret;
    }

    /**
     * Returns the decode divisor for an image whose bounds are in options, against a target size.
     * When one target side is 0 it becomes the other plus one, so 0 by 200 becomes 201 by 200;
     * when both are 0 it returns 0, which BitmapFactory treats as no scaling.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        //防止width或者height为0的情况
        if (reqWidth == 0 || reqHeight == 0) {
			if (reqWidth == 0 && reqHeight != 0) {
				reqWidth = reqHeight + 1;
			} else if (reqHeight == 0 && reqWidth != 0) {
				reqHeight = reqWidth + 1;
			} else {
				return 0;
			}
		}
        // The first guess rounds the ratio of the shorter side. For example, a 1000x600 image with
        // a 300x200 target gives round(600/200) = 3. The loop below then raises the value until
        // the pixel count is no more than twice the target: 600000/9 is about 66667, which is under
        // 120000, so 3 is kept.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory, so we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // A rounded guess of 0 makes the float division infinite, so the loop lifts it to at
            // least 1: a 110x60 image with a 100x200 target gives round(60/200) = 0, then 1, and
            // 6600 pixels is under the 40000 cap. An image within the target on both sides keeps
            // 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private static File getExternalCacheDir(Context context) {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ? new File(
                        Environment.getExternalStorageDirectory() + File.separator + ANDROID_SDCARD_CACHE_DIR) : null;
    }

    /**
     * Byte size used by the LRU caches: getByteCount on API 12 and later, row bytes times height
     * before that.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Shared across all tasks so each RemoteImageLoadTask gets a distinct sequence number for
     * logs.
     */
    private static AtomicLong sInstanceCount = new AtomicLong(0);
    
    private static final long DEBUG_TRACK_RATE = 10;
    
    /**
     * Samples by clock: true only when the current millisecond count is a multiple of 10, so
     * roughly one call in ten is logged.
     */
    private static boolean shouldTrack() {
        long system_millisecond = System.currentTimeMillis();
        return system_millisecond % DEBUG_TRACK_RATE == 0;
    }

    public static String getTrackImageName(RemoteImageLoader.Image_Type type) {
        return TRACK_IMAGE_TYPE.get(type);
    }

    /**
     * Logs only when the type has a tracking name and the sample check passes; the action is that
     * name plus the suffix, so PREVIEW with _init gives preview_pic_init.
     */
    public static void trackImageLoadTime(Image_Type type, long timeGap, String suffix) {
        final String action = getTrackImageName(type);
        if (!TextUtils.isEmpty(action) && shouldTrack()) {
            String newAction = action + suffix;
            final String label = TrackTimeUtil.getTrackTimeString(0, timeGap);
            LogUtil.d("beluga_show", "detail_load_time--->" + newAction + "--->" + label);
        }
    }

    /**
     * 记录初始化时间 
     * @param type
     * @param timeGap
     */
    public static void trackInitTime(Image_Type type, long timeGap) {
        trackImageLoadTime(type, timeGap, "_init");
    }

    /**
     * 记录连接时间
     * @param type
     * @param timeGap
     */
    public static void trackNetConnectTime(Image_Type type, long timeGap) {
        trackImageLoadTime(type, timeGap, "_net_connect");
    }
    /**
     * 记录展示时间
     * @param type
     * @param timeGap
     */
    public static void trackDataDisplayTime(Image_Type type, long timeGap) {
        trackImageLoadTime(type, timeGap, "_display");
    }
    /**
     * 记录总时间
     * @param type
     * @param timeGap
     */
    public static void trackTotalTime(Image_Type type, long timeGap) {
        trackImageLoadTime(type, timeGap, "_total");
    }
    
    /**
     * url must be non-null. Memory hits call back synchronously before returning; strings not
     * starting with http go to the icon path; all others join a running task for the same key or
     * start a new one.
     */
    public void loadImage(String url, Callback cb, Image_Type type) {
        final long startTime = System.currentTimeMillis();

        final String key = buildCacheKey(url, type);
        final Bitmap memoryCacheBitmap = mMemoryCache.get(key);

        if (memoryCacheBitmap != null) {
            LogUtil.d(TAG, "mem cache hit, key: " + key);
            final long loadTime = System.currentTimeMillis() - startTime;
            trackInitTime(type, loadTime);
            trackNetConnectTime(type, 0);
            trackDataDisplayTime(type, 0);
            trackTotalTime(type, loadTime);
            cb.onImageLoaded(url, type, memoryCacheBitmap);
        } else if (!url.startsWith("http") && !url.startsWith("https")) {
            final Bitmap memoryCachePackageBitmap = mMemoryPackageCache.get(key);
            if (memoryCachePackageBitmap != null) {
                LogUtil.d(TAG, "mem package cache hit, key: " + key);
                cb.onImageLoaded(url, type, memoryCachePackageBitmap);
            } else {
                LogUtil.d(TAG, "mem package cache not hit, key: " + key);
                try {
                    mExecutor.execute(new PackageIconLoadTask(url, cb, type));
                } catch (Exception e) {
                }
            }
        } else {
            RemoteImageLoadTask task = mRunningTasks.get(key);
            if (task != null) {
                // The extra callback receives the same result when the running task finishes; the
                // type is part of the key, so the joined task has the same type.
                task.addCallback(cb);
            } else {
                task = new RemoteImageLoadTask(url, cb, type);
                // Enqueue time for queue ordering and initTimeMs, taken before the cache lookups
                // above.
                task.mTimeMs = startTime;
                mRunningTasks.put(key, task);
                mExecutor.execute(task);
            }
        }
    }
}
