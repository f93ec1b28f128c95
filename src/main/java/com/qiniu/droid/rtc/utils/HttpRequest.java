/*
 * Sends a single HTTP request through HttpURLConnection and returns the response body only on
 * status 200. Callers construct it with method, URL and body, optionally call the content setters,
 * then call send. Non-200 responses, timeouts and I/O errors make send return null and leave a
 * code and message in the instance fields, which callers read back through getErrorMessage. POST
 * bodies can be gzip-compressed before writing.
 */
package com.qiniu.droid.rtc.utils;

import com.qiniu.droid.rtc.QNErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

public class HttpRequest {
    private final String url;
    private final String method;
    private final String body;
    /**
     * When null, send falls back to a plain UTF-8 text content type.
     */
    private String contentType;
    /**
     * Sent as the Content-Encoding header only when set; send does not add it by itself when gzip
     * is requested.
     */
    private String contentEncoding;
    private int errorCode;
    private String errorMessage;

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String send(boolean gzip) {
        String response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Starts as an empty array so a null body behaves like an empty one in the length
            // checks below.
            byte[] postData = new byte[0];
            if (body != null) {
                postData = body.getBytes("UTF-8");
            }

            connection.setRequestMethod(this.method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Both the connect and read timeouts are 3000 ms, and exceeding either ends up in the
            // SocketTimeoutException branch.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            boolean doOutput = false;
            if (this.method.equals("POST")) {
                doOutput = true;
                connection.setDoOutput(true);
                // Fixed-length streaming needs the exact byte count up front, which is only known
                // for the uncompressed body. Gzip mode leaves the connection to buffer the output
                // instead.
                if (!gzip) {
                    connection.setFixedLengthStreamingMode(postData.length);
                }
            }

            if (contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }

            if (contentEncoding != null) {
                connection.setRequestProperty("Content-Encoding", contentEncoding);
            }

            // Only POST with a non-empty body opens the output stream; other methods never write
            // the body.
            if (doOutput && postData.length > 0) {
                OutputStream os = connection.getOutputStream();
                if (gzip) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
                    gzipOutputStream.write(postData);
                    // Closing the gzip stream before reading the buffer flushes the remaining
                    // compressed data and the gzip trailer, so the bytes sent form a complete gzip
                    // stream.
                    gzipOutputStream.close();
                    os.write(baos.toByteArray());
                } else {
                    os.write(postData);
                }
                os.flush();
                os.close();
            }

            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success. Any other code, including other 2xx codes, goes
            // to the error branch and send returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = QNErrorCode.SUCCESS;
                InputStream responseStream = connection.getInputStream();
                response = readStream(responseStream);
                responseStream.close();
            } else {
                // getErrorStream can return null, for example when the server sent no body, so a
                // placeholder message naming the URL is used instead.
                InputStream es = connection.getErrorStream();
                String errorResponse;
                if (es != null) {
                    errorResponse = readStream(es);
                    es.close();
                } else {
                    errorResponse = "NO ERROR RESPONSE FOR " + url;
                }
                errorCode = QNErrorCode.ERROR_HTTP_RESPONSE_EXCEPTION;
                errorMessage = errorResponse;
                RtcLog.error("HttpConnection", "sendHttpMessage: response code = " + responseCode + ", response = " + errorResponse);
            }
            connection.disconnect();
        } catch (SocketTimeoutException e) {
            errorCode = QNErrorCode.ERROR_HTTP_SOCKET_TIMEOUT;
            errorMessage = e.getMessage() + " to " + url;
            RtcLog.error("HttpConnection", "SocketTimeoutException: " + e.getMessage() + " to " + url);
        } catch (IOException e) {
            errorCode = QNErrorCode.ERROR_HTTP_IO_EXCEPTION;
            errorMessage = e.getMessage();
            RtcLog.error("HttpConnection", "IOException: " + e.getMessage());
        }
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String readStream(InputStream stream) {
        // The \A delimiter matches only at the start of input, so the whole stream is returned as
        // one token. An empty stream yields an empty string.
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
