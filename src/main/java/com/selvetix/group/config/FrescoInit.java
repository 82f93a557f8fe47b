/*
 * Sets up and starts the Fresco image pipeline. It builds a flexible byte-array pool, a main disk
 * cache and a small-image disk cache in the external cache directory (falling back to the internal
 * one), and a bitmap memory cache sized from the device's memory class. It also registers a HEIF
 * image format together with its checker and decoder. The nested HeifFormat recognizes HEIF by the
 * brand strings in the file's first box and decodes it through the platform decoder. MaxCacheSize
 * and MaxCacheEntries provide the byte and count constants used by the memory cache supplier.
 */
package com.selvetix.group.config;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.logging.FLog;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatCheckerUtils;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.decoder.DecodeException;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.decoder.ImageDecoderConfig;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.memory.DefaultFlexByteArrayPoolParams;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PoolParams;
import com.facebook.imagepipeline.platform.PlatformDecoder;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * fresco二次封装
 */
public class FrescoInit {
    public static final int DEFAULT_MAX_NUM_THREADS = 2;
    /**
     * Fresco chooses among the normal, low-disk and very-low-disk limits according to free space:
     * 200, 60 or 20 MB for the main cache, and 20, 10 or 5 MB for the small-image cache.
     */
    private static final int MAX_DISK_CACHE_SIZE = 200 * ByteConstants.MB;
    private static final int MAX_DISK_CACHE_LOW_SIZE = 60 * ByteConstants.MB;
    private static final int MAX_DISK_CACHE_VERYLOW_SIZE = 20 * ByteConstants.MB;
    private static final int MAX_SMALL_IMAGE_DISK_CACHE_SIZE = 20 * ByteConstants.MB;
    private static final int MAX_SMALL_IMAGE_DISK_CACHE_LOW_SIZE = 10 * ByteConstants.MB;
    private static final int MAX_SMALL_IMAGE_DISK_CACHE_VERY_LOW_SIZE = 5 * ByteConstants.MB;
    private static final String IMAGE_PIPELINE_CACHE_DIR = "ImagePipeLine";
    private static final String SMALL_IMAGE_PIPELINE_CACHE_DIR = "SmallImagePipeLine";
    /**
     * The smallest bucket in the flex byte-array pool is 128 KB (131072 bytes).
     */
    private static final int DEFAULT_MIN_BYTE_ARRAY_SIZE = 1024 * 128;
    private ImagePipelineConfig mConfig;

    /**
     * volatile together with the second null check inside the lock means no thread can see a
     * partly built instance, and at most one is ever created.
     */
    private static volatile FrescoInit sInstance;

    public static FrescoInit getInstance () {
        if (sInstance == null) {
            synchronized (FrescoInit.class) {
                if (sInstance == null) {
                    sInstance = new FrescoInit();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the whole configuration and ends with Fresco.initialize, so it has to run before
     * Fresco loads any images.
     */
    public void initialize(final Context context) {
        // The largest pooled array is 4 MB (1024*4096 = 4194304 bytes), and the pool's total limit
        // is that size times the thread count; for example, 4 threads allow 16 MB.
        int DEFAULT_MAX_BYTE_ARRAY_SIZE = 1024 * 4096;
        int maxNumThreads = DefaultFlexByteArrayPoolParams.DEFAULT_MAX_NUM_THREADS;
        PoolParams flexByteArrayParams = new PoolParams(
                DEFAULT_MAX_BYTE_ARRAY_SIZE,
                maxNumThreads * DEFAULT_MAX_BYTE_ARRAY_SIZE,
                DefaultFlexByteArrayPoolParams.generateBuckets(
                        DEFAULT_MIN_BYTE_ARRAY_SIZE,
                        DEFAULT_MAX_BYTE_ARRAY_SIZE,
                        maxNumThreads),
                DEFAULT_MIN_BYTE_ARRAY_SIZE,
                DEFAULT_MAX_BYTE_ARRAY_SIZE,
                maxNumThreads);
        PoolConfig poolConfig = PoolConfig.newBuilder()
                .setFlexByteArrayPoolParams(flexByteArrayParams)
                .build();
        PoolFactory poolFactory = new PoolFactory(poolConfig);
        // Enables downsampling and partial image caching, and gives the executor supplier the same
        // thread count as the flex byte-array pool.
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setDownsampleEnabled(true)
                .setPoolFactory(poolFactory)
                .experiment()
                .setPartialImageCachingEnabled(true)
                .setExecutorSupplier(new DefaultExecutorSupplier(poolFactory.getFlexByteArrayPoolMaxNumThreads()));

        // Runs when Fresco asks for the base directory and not at this point. If reading the
        // external cache directory throws or returns null, the internal cache directory is used.
        // Both disk caches share this base and differ only in subdirectory name.
        final com.facebook.common.internal.Supplier<File> diskCacheFileSupplier = () -> {
            File diskCacheDir = null;
            try {
                diskCacheDir = context.getApplicationContext().getExternalCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fall back to the internal cache dir
            if (null == diskCacheDir) {
                diskCacheDir = context.getApplicationContext().getCacheDir();
            }
            return diskCacheDir;
        };
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The five MemoryCacheParams arguments are: total cache size, at most 128 entries, an
        // eviction queue unbounded in both bytes and entries, and at most 10 MB for any single
        // bitmap.
        final com.facebook.common.internal.Supplier<MemoryCacheParams> mBitmapCacheParamsSupplier = new com.facebook.common.internal.Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return new MemoryCacheParams(
                        getMaxCacheSize(),
                        getMaxCacheEntries(),
                        Integer.MAX_VALUE,
                        Integer.MAX_VALUE,
                        getMaxCacheEntrySize());
            }

            // getMemoryClass reports the heap limit in MB: below 32 MB the cache gets 8 MB, below
            // 64 MB it gets 16 MB, and otherwise it gets a quarter of the heap, so a memory class
            // of 256 gives 64 MB.
            private int getMaxCacheSize() {
                final int memoryClass = activityManager.getMemoryClass();
                int maxCacheSize = Math.min(memoryClass * ByteConstants.MB, Integer.MAX_VALUE);
                if (maxCacheSize < 32 * ByteConstants.MB) {
                    return MaxCacheSize.SIZE_8;
                } else if (maxCacheSize < 64 * ByteConstants.MB) {
                    return MaxCacheSize.SIZE_8*2;
                } else {
                    return maxCacheSize / 4;
                }
            }

            private int getMaxCacheEntries() {
                return MaxCacheEntries.ENTRIES_128;
            }

            private int getMaxCacheEntrySize() {
                return MaxCacheSize.SIZE_10;
            }
        };

        //硬盘设置
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPathSupplier(diskCacheFileSupplier)
                .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR)
                .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
                .setMaxCacheSizeOnLowDiskSpace(MAX_DISK_CACHE_LOW_SIZE)
                .setMaxCacheSizeOnVeryLowDiskSpace(MAX_DISK_CACHE_VERYLOW_SIZE)
                .build();

        DiskCacheConfig smallImageDiskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPathSupplier(diskCacheFileSupplier)
                .setBaseDirectoryName(SMALL_IMAGE_PIPELINE_CACHE_DIR)
                .setMaxCacheSize(MAX_SMALL_IMAGE_DISK_CACHE_SIZE)
                .setMaxCacheSizeOnLowDiskSpace(MAX_SMALL_IMAGE_DISK_CACHE_LOW_SIZE)
                .setMaxCacheSizeOnVeryLowDiskSpace(MAX_SMALL_IMAGE_DISK_CACHE_VERY_LOW_SIZE)
                .build();

        //内存配置
        builder.setMainDiskCacheConfig(diskCacheConfig);
        builder.setSmallImageDiskCacheConfig(smallImageDiskCacheConfig);
        builder.setBitmapMemoryCacheParamsSupplier(mBitmapCacheParamsSupplier);
        MemoryTrimmableRegistry memoryTrimmableRegistry = NoOpMemoryTrimmableRegistry.getInstance();
        memoryTrimmableRegistry.registerMemoryTrimmable(new MemoryTrimmable() {
            @Override
            public void trim(MemoryTrimType trimType) {
                final double suggestedTrimRatio = trimType.getSuggestedTrimRatio();

                if (MemoryTrimType.OnCloseToDalvikHeapLimit.getSuggestedTrimRatio() == suggestedTrimRatio
                        || MemoryTrimType.OnSystemLowMemoryWhileAppInBackground.getSuggestedTrimRatio()
                        == suggestedTrimRatio
                        || MemoryTrimType.OnSystemLowMemoryWhileAppInForeground.getSuggestedTrimRatio()
                        == suggestedTrimRatio) {
                    Fresco.getImagePipeline().clearMemoryCaches();
                }
            }
        });
        builder.setMemoryTrimmableRegistry(memoryTrimmableRegistry);
        // After this registration the pipeline runs HeifFormat's checker on image headers, and
        // images it identifies as HEIF go to HeifFormat's decoder.
        builder.setImageDecoderConfig(ImageDecoderConfig.newBuilder()
                .addDecodingCapability(HeifFormat.HEIF, HeifFormat.newChecker(), HeifFormat.newDecoder()).build());
        mConfig = builder.build();

        Fresco.initialize(context, mConfig);
    }

    /**
     * Byte-size constants; the annotation has SOURCE retention, so it exists only at compile time.
     */
    public static class MaxCacheSize {

        //缓存大小
        @Retention(RetentionPolicy.SOURCE)
        public @interface MaxCacheSizeInt {}

        public static final int SIZE_10 = 10 * ByteConstants.MB;
        public static final int SIZE_MAX_VALUE = Integer.MAX_VALUE;
        public static final int SIZE_8 = 8 * ByteConstants.MB;
        public static final int SIZE_5 = 5 * ByteConstants.MB;
        public static final int SIZE_3 = 3 * ByteConstants.MB;
    }

    /**
     * Entry-count constants for the bitmap memory cache; only ENTRIES_128 is used in this class.
     */
    public static class MaxCacheEntries {

        //缓存数量
        @Retention(RetentionPolicy.SOURCE)
        public @interface MaxCacheEntriesInt {}

        public static final int ENTRIES_128 = 128;
        public static final int ENTRIES_1024 = 1024;
        public static final int ENTRIES_256 = 256;
        public static final int ENTRIES_512 = 512;
        public static final int ENTRIES_64 = 64;
        public static final int ENTRIES_MAX_VALUE = Integer.MAX_VALUE;

    }

    public static class HeifFormat implements ImageFormat.FormatChecker {

        public final static ImageFormat HEIF = new ImageFormat("HEIF", "heic");

        /**
         * Each string is the 4-character box type "ftyp" followed by a 4-character brand, matched
         * as ASCII bytes.
         */
        private static final String[] HEIF_HEADER = {
                "ftypmif1",
                "ftypmsf1",
                "ftypheic",
                "ftypheix",
                "ftyphevc",
                "ftyphevx"
        };

        /**
         * Returns false when fewer than 8 header bytes are given, or when byte 3 (the low byte of
         * the first box's big-endian size) is under 8, the size of a box header alone. Otherwise
         * it returns true as soon as any brand pattern is found. Example: bytes 00 00 00 18
         * followed by "ftypheic" have byte 3 equal to 24 and the pattern at offset 4, so the
         * result is true.
         */
        public static boolean isHeifData(byte[] imageHeaderBytes, int headerSize) {
            if (headerSize < 8)
                return false;

            if (imageHeaderBytes[3] < 8)
                return false;

            for (String header : HEIF_HEADER) {
                byte[] pattern = ImageFormatCheckerUtils.asciiBytes(header);

                if (ImageFormatCheckerUtils.indexOfPattern(imageHeaderBytes, imageHeaderBytes.length, pattern, pattern.length) > -1) {
                    return true;
                }
            }
            return false;
        }

        public static ImageFormat.FormatChecker newChecker() {
            return new HeifFormat();
        }

        public static ImageDecoder newDecoder() {
            return new ImageDecoder() {
                @Override
                public CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo quality, ImageDecodeOptions options) {
                    ImageFormat format = encodedImage.getImageFormat();
                    try {
                        if (format == HeifFormat.HEIF) {
                            PlatformDecoder platformDecoder = ImagePipelineFactory.getInstance().getPlatformDecoder();
                            FLog.d("HEIF", "Try decoding HEIF image..");

                            // Decodes the whole image with the bitmap config taken from the decode
                            // options.
                            CloseableReference<Bitmap> bitmapRef = platformDecoder.decodeFromEncodedImage(encodedImage, options.bitmapConfig, null);
                            try {
                                // The result is marked full quality and keeps the encoded image's
                                // rotation angle and EXIF orientation.
                                return new CloseableStaticBitmap(bitmapRef, ImmutableQualityInfo.FULL_QUALITY, encodedImage.getRotationAngle(), encodedImage.getExifOrientation());
                            } finally {
                                // The finally block closes this method's reference whether or not
                                // the CloseableStaticBitmap constructor succeeds.
                                bitmapRef.close();
                            }
                        }
                    } catch (Throwable e) {
                        FLog.w("HEIF", "Failure decoding HEIF image " + e.getMessage());
                        throw new DecodeException("Decode heif failed", e, encodedImage);
                    }

                    throw new DecodeException("Unsupported image format in this decoder: " + format, encodedImage);
                }
            };
        }

        /**
         * Fresco reads up to this many bytes for format detection; 24 bytes cover the 8-byte box
         * header, the major brand and some compatible brands.
         */
        @Override
        public int getHeaderSize() {
            return 24;
        }

        @Override
        public ImageFormat determineFormat(byte[] headerBytes, int headerSize) {
            if (isHeifData(headerBytes, headerSize))
                return HEIF;

            return ImageFormat.UNKNOWN;
        }
    }

}
