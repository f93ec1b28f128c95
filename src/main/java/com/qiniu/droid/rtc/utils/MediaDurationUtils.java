/*
 * Reads the duration of a media file or URL through MediaMetadataRetriever and turns every failure
 * into 0.
 */
package com.qiniu.droid.rtc.utils;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class MediaDurationUtils {
    private static final String TAG = "MediaDurationUtils";

    /**
     * Reads the duration from the file's metadata; 0 when it is unknown or cannot be read.
     */
    public static long getDurationMs(String path) {
        // try-with-resources closes the retriever on every path, including a failed read.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Any path that begins with "http", so https too, goes through the overload that takes
            // request headers; here it passes none.
            if (path.startsWith("http")) {
                retriever.setDataSource(path, new HashMap<>());
            } else {
                retriever.setDataSource(path);
            }
            // When the duration is missing, extractMetadata returns null; parseLong then throws,
            // and the catch below returns 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            RtcLog.w(TAG, "cannot read duration of " + path + " : " + e);
            return 0;
        }
    }
}
