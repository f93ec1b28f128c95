/*
 * Puts one value into a JSONObject and turns the checked JSONException into a warning in the log.
 */
package com.qiniu.droid.rtc.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Callers never catch JSONException (e.g. a NaN value), so it is logged and dropped here.
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // On failure the object is left as it was.
            RtcLog.w("JsonUtils", "put " + key + " failed: " + e.getMessage());
        }
    }
}
