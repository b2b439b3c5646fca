package com.dorvovik.util;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdCompressCtx;
import com.github.luben.zstd.ZstdDecompressCtx;
import com.github.luben.zstd.ZstdException;
import com.github.luben.zstd.util.Native;
import com.dorvovik.Console;

/**
 * Zstd compression helper.
 * This class depends on zstd-jni to function properly.
 */

public class ZstdHelper {
    /**
     * This is set once in the static block; false when the native library did not load or threw.
     */
    public static boolean IS_LOADED = false; //whether or not we were able to load zstd

    /**
     * Thread-local version wraps a ZstdDecompressCtx, which is designed to be reused,
     * same thread is most efficient.
     */
    private static ThreadLocal<ZstdDecompressCtx> decompressThreadLocal;
    private static ThreadLocal<ZstdCompressCtx> compressThreadLocal;

    /**
     * finalize releases the native context when a thread's context is garbage collected.
     */
    public static class ThreadLocalZstdDecompressCtx extends ZstdDecompressCtx {
        @Override
        public void finalize() {
            close();
        }
    }

    public static class ThreadLocalZstdCompressCtx extends ZstdCompressCtx {
        @Override
        public void finalize() {
            close();
        }
    }

    /**
     * When this is false, every call uses the static Zstd methods instead of a per-thread context.
     */
    public static boolean THREADLOCAL_MODE = true; //enabled by default, can disable by setting sysprop

    //optionally disable USE_THREADLOCAL via setting sysprop to 'true'; with it disabled the static Zstd methods are used
    public static final String REACTOR3_ZSTDHELPER_DISABLETHREADLOCAL = "reactor3.zstdhelper.disablethreadlocal";

    static {
        try {
            // Any failure here leaves IS_LOADED false and does not fail class initialisation,
            // though an Error still would.
            Native.load();
            IS_LOADED = Native.isLoaded();
        } catch (Exception e) {
            IS_LOADED = false;
        }

        //try disabling threadlocal use, if systemproperty is set
        try {
            // Only the exact value "true", ignoring case, turns thread-local mode off.
            if (Boolean.getBoolean(REACTOR3_ZSTDHELPER_DISABLETHREADLOCAL)) {
                THREADLOCAL_MODE = false;
            }
        } catch (Exception e) {
            THREADLOCAL_MODE = true;
        }

        // Each thread gets its own context on first use, so a context is never shared between
        // threads.
        decompressThreadLocal = new ThreadLocal<ZstdDecompressCtx>() {
            @Override
            protected ZstdDecompressCtx initialValue() {
                return new ThreadLocalZstdDecompressCtx();
            }
        };

        compressThreadLocal = new ThreadLocal<ZstdCompressCtx>() {
            @Override
            protected ZstdCompressCtx initialValue() {
                return new ThreadLocalZstdCompressCtx();
            }
        };
    }

    /**
     * Fetches the thread-local decompression context.
     *
     * @return A ZstdDecompressCtx for use in this thread
     */
    public static ZstdDecompressCtx getDecompressCtx() {
        // The returned context belongs to the calling thread and must not be passed to another
        // thread.
        return decompressThreadLocal.get();
    }

    /**
     * Fetches the thread-local compression context.
     *
     * @return The ZstdCompressCtx for use in this thread
     */
    public static ZstdCompressCtx getCompressCtx() {
        return compressThreadLocal.get();
    }

    /**
     * Decompresses data (returned by {@code compress()} or another zstd library compatible implementation
     * to a preallocated buffer, usually most efficient if the actual decompressed size is known beforehand.
     *
     * @param src  Source buffer of byte-data to be decompressed
     * @param dst  Destination buffer for decompressed data
     * @return int Size of decompressed data, should team up with {@code decompressedSize()}
     * @throws ZstdException if decompression failed
     */
    public static int decompress(byte[] src, byte[] dst) {
        if (THREADLOCAL_MODE) {
            // dst has to be large enough for the whole output, otherwise ZstdException is thrown.
            return getDecompressCtx().decompress(src, dst);
        }
        else {
            // The long result is cast to int, so sizes above Integer.MAX_VALUE would overflow.
            return (int) Zstd.decompress(src, dst);
        }
    }

    /**
     * Decompresses data to a new byte[] and returns it.
     *
     * @param src  Source buffer of byte-data to be decompressed
     * @param originalSize Size of the original content
     * @return byte[] A buffer containing the decompressed content
     * @throws ZstdException if decompression failed
     */
    public static byte[] decompress(byte[] src, int originalSize) {
        if (THREADLOCAL_MODE) {
            return getDecompressCtx().decompress(src, originalSize);
        }
        else {
            return Zstd.decompress(src, originalSize);
        }
    }

    /**
     * Compresses inputbuffer into outputbuffer at level 1.
     *
     * @param src Source buffer of byte-data to be compressed
     * @param dst  Destination buffer for compressed data
     * @return int How many bytes are in {@code dst} now - should team up with {@code compressBound()}
     * @throws ZstdException if compression failed
     */
    public static int compress(byte[] src, byte[] dst) {
        return compress(src, dst, 1);
    }

    /**
     * Compresses inputbuffer into outputbuffer according to chosen optionalLevel.
     *
     * @param src Source buffer of byte-data to be compressed
     * @param dst  Destination buffer for compressed data
     * @param optionalLevel int Compression level
     * @return int How many bytes are in {@code dst} now - should team up with {@code compressBound()}
     * @throws ZstdException if compression failed
     */
    public static int compress(byte[] src, byte[] dst, int optionalLevel) {
        if (THREADLOCAL_MODE) {
            ZstdCompressCtx compressCtx = getCompressCtx();
            // The level is set on every call because the per-thread context keeps the level from
            // its previous use.
            compressCtx.setLevel(optionalLevel);
            return compressCtx.compress(dst, src);
        }
        else {
            // The static path takes the level per call, so it holds no state between calls.
            return (int) Zstd.compress(dst, src, optionalLevel);
        }
    }

    /**
     * Compresses inputbuffer into a byte[] at level 1 and returns it.
     *
     * @param src Source buffer of byte-data to be compressed
     * @return byte[] outputbuffer containing the compressed data
     * @throws ZstdException if compression failed
     */
    public static byte[] compress(byte[] src) {
        return compress(src, 1);
    }

    /**
     * Compresses to a new byte[] buffer and returns it.
     *
     * @param src                    Source buffer of byte-data to be compressed
     * @param optionalLevel          Compression level
     * @return byte[] A buffer with compressed data
     * @throws ZstdException if compression failed
     */
    public static byte[] compress(byte[] src, int optionalLevel) {
        if (THREADLOCAL_MODE) {
            ZstdCompressCtx compressCtx = getCompressCtx();
            compressCtx.setLevel(optionalLevel);
            return compressCtx.compress(src);
        }
        else {
            return Zstd.compress(src, optionalLevel);
        }
    }

    /**
     * Returns the space needed to store compressed data for an uncompressed
     * input of the given size.
     *
     * @param srcSize The size of the input.
     * @return the max size of the compressed representation.
     */
    public static long compressBound(long srcSize) {
        return Zstd.compressBound(srcSize);
    }

    /**
     * Detects the uncompressed size of data returned by compress.
     *
     * @param src The compressed input
     * @return Decompressed size of the compressed data or 0 if it can't be detected.
     */
    public static long decompressedSize(byte[] src) {
        return Zstd.decompressedSize(src);
    }

    /**
     * This method attempts to compress the provided data, and returns the compressed data if successful.
     * If compression fails, it returns the original, raw data.
     * <p>
     * Use {@link #transparentDecompress(byte[])} on the result of this method, methods safely in tandem.
     *
     * @param src The uncompressed input.
     * @return Zstd-compressed data or raw data if compression failed.
     */
    public static byte[] transparentCompress(byte[] src) {
        return transparentCompress(src, 1);
    }

    /**
     * This method attempts to compress the provided data, and returns the compressed data if successful.
     * If compression fails, it returns the original, raw data.
     * <p>
     * Use {@link #transparentDecompress(byte[])} on the result of this method, methods safely in tandem.
     *
     * @param src                    The uncompressed input.
     * @param optionalLevel          Compression level
     * @return Zstd-compress data or raw data if compression failed.
     */
    public static byte[] transparentCompress(byte[] src, int optionalLevel) {
        try {
            return compress(src, optionalLevel);
        } catch (ZstdException e) {
            // The fallback is the same array as src, not a copy.
            Console.println("transparentCompress: ZstdException caught for compression of "+src.length+" at level "+optionalLevel+", leaving uncompressed");
            return src;
        }
    }

    /**
     * This method attempts to decompress the provided data if it was actually handed compressed data.
     * If any phase of decompression fails, it returns the original, raw data.
     * <p>
     * Use {@link #transparentCompress(byte[])} to safely provide input data to this method.
     *
     * @param src The original input - raw data or compressed data.
     * @return Decompressed data or raw data if decompression failed.
     */
    public static byte[] transparentDecompress(byte[] src) {
        // Raw data that happens to start with the four magic bytes is still treated as compressed
        // and decoded.
        if (isZstdCompressed(src)) {
            if (IS_LOADED) {
                try {
                    long size = decompressedSize(src);
                    // A size of 0 covers frames without a recorded size and empty content, and the
                    // upper limit keeps the int cast from overflowing.
                    if (size != 0 && size <= Integer.MAX_VALUE) {
                        return decompress(src, (int) size);
                    }
                    else {
                        Console.println("transparentDecompress: data of length "+src.length+" has zstd magic but decompressedSize is "+size);
                    }
                } catch (ZstdException e) {
                    // Unlike the compress side, a failure here returns the still-compressed input.
                    Console.println("transparentDecompress: ZstdException caught, returning raw data of length "+src.length, e);
                }
            }
            else {
                Console.println("transparentDecompress: data of length "+src.length+" has zstd magic, but zstd-jni failed to load, returning raw compressed data");
            }
        }
        return src;
    }

    /**
     * This method returns true if the data appears to be zstd-compressed.
     * <p>
     * The implementation checks for the zstd-compressed magic header, and does not actually attempt decompression.
     *
     * @param src The original input
     * @return true if the data starts with the zstd magic header.
     */
    public static boolean isZstdCompressed(byte[] src) {
        // Fewer than four bytes cannot hold the magic number, and this check keeps the indexing
        // below within bounds.
        if (src.length < 4) {
            return false;
        }
        // zstd magic header 0x28 0xB5 0x2F 0xFD
        return src[0] == 40 && src[1] == -75 && src[2] == 47 && src[3] == -3;
    }

    public static boolean isLoaded() {
        return IS_LOADED;
    }
}
