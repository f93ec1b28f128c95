/*
 * Groups stateless static helpers: a state check that throws IllegalStateException, and helpers
 * that decode and scale bitmaps while recycling the intermediate bitmaps. It also reads image
 * sizes from headers only, exports a bitmap as RGBA bytes and looks up app and device identity.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * State checks, bitmap helpers and device/app facts.
 */
public class Assertions {

    public static void checkState(boolean state) {
        if (!state) {
            // The exception has no message, so only the stack trace shows which check failed.
            throw new IllegalStateException();
        }
    }

    /**
     * Always returns a new bitmap: callers recycle the result, which must never be the caller's
     * own bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap returns the source itself when the size already matches, e.g. scaling
        // 64x64 to 64x64, so an immutable copy is made instead.
        return scaled == bitmap ? bitmap.copy(bitmap.getConfig(), false) : scaled;
    }

    /**
     * Returns null when the resource cannot be decoded.
     */
    public static Bitmap decodeResource(Resources resources, int resId, int width, int height) {
        return scaleDecoded(BitmapFactory.decodeResource(resources, resId), width, height);
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int width, int height) {
        return scaleDecoded(BitmapFactory.decodeFile(path), width, height);
    }

    private static Bitmap scaleDecoded(Bitmap decoded, int width, int height) {
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        // The full-size decode is recycled only when a new bitmap was made; when the requested
        // size equals the decoded size they are the same object, and that object is returned.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    public static Point getResourceSize(Resources resources, int resId) {
        BitmapFactory.Options options = boundsOnly();
        // With bounds-only options no pixels are decoded; only outWidth and outHeight are filled
        // in, and BitmapFactory sets them to -1 when the image cannot be read.
        BitmapFactory.decodeResource(resources, resId, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getFileSize(String path) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    /**
     * RGBA, 4 bytes per pixel, in a direct buffer positioned at 0. Other configs are converted to
     * ARGB_8888 first, whose in-memory byte order is R, G, B, A.
     */
    public static ByteBuffer bitmapToByteBuffer(Bitmap bitmap) {
        Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Four bytes per pixel, so a 100x50 bitmap needs 20,000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(argb.getWidth() * argb.getHeight() * 4);
        argb.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer leaves the position at the end; rewinding lets readers start at byte
        // 0.
        buffer.rewind();
        // Only the temporary converted copy is recycled, never the caller's bitmap.
        if (argb != bitmap) {
            argb.recycle();
        }
        return buffer;
    }

    /**
     * Empty when the package is not found.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * HiSilicon (Kirin) hardware encoders need 32-pixel aligned simulcast sizes; others use 16.
     */
    public static boolean requiresAlignment32() {
        String hardware = Build.HARDWARE.toLowerCase(Locale.ROOT);
        // Only the start of the hardware name is compared, so any name beginning with one of these
        // prefixes matches.
        return hardware.startsWith("kirin") || hardware.startsWith("hi3");
    }
}
