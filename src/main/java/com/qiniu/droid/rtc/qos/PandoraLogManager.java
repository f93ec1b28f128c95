/*
 * Packages a log file into a JSON request body and builds an upload URL that carries an access
 * token. A single shared instance is created lazily by getInstance. buildLogPayload and
 * getUploadUrl are independent of each other, and neither sends the body. The token comes from an
 * inner cache that fetches it from a token endpoint over HTTP.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.utils.HttpRequest;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PandoraLogManager {
    private static PandoraLogManager instance = null;

    private LogTokenCache tokenCache = new LogTokenCache();

    public static PandoraLogManager getInstance() {
        if (instance == null) {
            instance = new PandoraLogManager();
        }
        return instance;
    }

    /**
     * Protected, so instances come from getInstance or a subclass.
     */
    protected PandoraLogManager() {
    }

    /**
     * extParam, when given, is placed before the file text with no separator, and each line is
     * re-terminated with a newline. A read error is logged and whatever was read so far is kept,
     * so a partly read file still yields a payload.
     */
    public String buildLogPayload(File file, String extParam) {
        StringBuilder sb = new StringBuilder();
        if (extParam != null) {
            sb.append(extParam);
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s + "\n");
            }
        } catch (IOException e) {
            RtcLog.error("PandoraManager", "Error on reading file");
        }
        // Null only when both the prefix and the file text are empty; otherwise the result is a
        // one-element JSON array holding the file name, text and last-modified time.
        if (sb.toString().length() == 0) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "origin", file.getName());
        JsonUtils.put(json, "raw", sb.toString());
        JsonUtils.put(json, "timestamp", file.lastModified());
        jsonArray.put(json);
        return jsonArray.toString();
    }

    public String getUploadUrl() {
        // Each call builds the URL from whatever token getToken returns at that moment.
        String token = tokenCache.getToken();
        return "https://log-ingest.example/" + "api/v1/data" + "?host=rtc_sdk_log"
                + "&sourcetype=json" + "&repo=rtc_sdk_log" + "&token=" + token;
    }

    private class LogTokenCache {
        final long validityMs = 20 * 60 * 1000;
        long lastFetchTime = System.currentTimeMillis();
        String token;

        /**
         * Every call issues a new request before returning the stored token.
         */
        String getToken() {
            refreshToken();
            return token;
        }

        private void refreshToken() {
            String url = "https://log-token.example/shortvideo/log/token";

            HttpRequest r = new HttpRequest("GET", url, null);
            try {
                String res = r.send(false);
                // A null response leaves the previous token and fetch time unchanged, and
                // optString yields a default instead of throwing when the field is missing.
                if (res != null) {
                    token = new JSONObject(res).optString("token");
                    lastFetchTime = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                // A malformed reply is logged and the previous token kept.
                RtcLog.error("PandoraManager", "GET token error:" + e.toString());
            }
        }
    }
}
