/*
 * Tests for the file log helper and its upload path. Log lines and per-file base info are written
 * to paired files under QNRTCLog in the files dir, then listed, rotated and uploaded to a
 * LogServer, which records each upload and the tokens it issued. The test class doubles as the
 * report callback and appends "ok" or "error" entries to the base class's events list. The helper
 * works on its own "logHelper" looper, so each step is followed by flush() before files or events
 * are checked.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.qos.LogServer;
import com.qiniu.droid.rtc.qos.PandoraLogManager;
import com.qiniu.droid.rtc.utils.FileUtils;
import com.qiniu.droid.rtc.utils.HttpRequest;
import com.qiniu.droid.rtc.utils.RtcLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class LogFileTest extends RtcTestBase implements QNFileLogHelper.LogReportCallback {
    private LogServer server;

    /**
     * Runs after every test, so a server a test started is never left open for the next one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Runs the log helper's thread until its queue is empty. */
    private static void flush() {
        // The helper's looper is found by thread name among all loopers Robolectric tracks. If
        // none is named logHelper, nothing runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("logHelper")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Override
    public void onReportSuccess(String logName) {
        events.add("ok " + logName);
    }

    @Override
    public void onReportError(String logName, String errorMessage) {
        events.add("error " + logName + " " + errorMessage);
    }

    private static String read(File file) {
        return FileUtils.readFile(file, true);
    }

    @Test
    public void logFilesAreWrittenRotatedAndReported() throws Exception {
        server = new LogServer();
        QNFileLogHelper helper = QNFileLogHelper.getInstance();
        // Earlier tests' file lives in their own files dir: start this one's dir and a new file.
        helper.init(context);
        flush();
        // releaseStream is not public, so it is called by reflection. It closes the open file, so
        // the next line opens a fresh pair in this test's dir.
        ReflectionHelpers.callInstanceMethod(helper, "releaseStream");
        File dir = new File(context.getFilesDir(), "QNRTCLog");
        dir.mkdirs();
        File old = new File(dir, "old.log");
        Files.write(old.toPath(), "old line\n".getBytes());
        Files.write(new File(dir, "old-qnloginfo.log").toPath(), "{}\n".getBytes());
        // The early modification time makes this the oldest pair. It lists first and is the pair
        // dropped once the max count is lowered.
        assertTrue(old.setLastModified(1000));

        init(new QNRTCSetting());
        // The first line opens the file pair and queues the base info: let it land before the room's.
        flush();
        joinedClient("alice");
        RtcLog.w("T", "hello\nworld");
        flush();
        List<String> names = helper.getLogFiles();
        assertEquals("old.log", names.get(0));
        assertEquals(2, names.size());
        String name = names.get(1);
        // The new file is named from the time it was opened, as five two-digit fields joined by
        // dashes.
        assertTrue(name, name.matches("\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
        File log = new File(dir, name);
        File info = new File(dir, name.replace(".log", "-qnloginfo.log"));
        // The line break inside "hello\nworld" is gone in the file. The text is written as
        // helloworld after the timestamp, pid, tid, level W and tag QRTCDroid.
        String lines = read(log);
        // The helper thread's own "new log file path" line may land before or after it.
        assertTrue(lines, lines.matches("(?s).*\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} " + Process.myPid() + " "
                + Process.myTid() + " W QRTCDroid: \\[[^]]+\\] helloworld\n.*"));
        String[] infoLines = read(info).split("\n");
        // The info file holds one JSON object per line: the base info first, then the user, room
        // and app ids that joinedClient set.
        assertEquals("Android", new JSONObject(infoLines[0]).getString("os_platform"));
        assertEquals("{\"user_id\":\"alice\",\"room_name\":\"room\",\"app_id\":\"app\"}", infoLines[1]);

        // Lines logged while file logging is off never reach the file, even after a flush.
        QNRTCCore.enableLogFile(false);
        RtcLog.w("T", "hidden");
        flush();
        assertFalse(read(log).contains("hidden"));

        // Upload by path: the file alone, kept; a missing file is an error.
        QNRTCCore.enableLogFileWithPath(true, "p");
        // The max count of one takes effect when the next file is opened, further down.
        QNRTCCore.setLogFileMaxCount(1);
        helper.reportLogFileByPath(old.getPath(), this);
        helper.reportLogFile("none.log", this);
        flush();
        // Both reports arrive in call order from the helper thread. The missing file fails with
        // the text "File not exist".
        assertEquals(Arrays.asList("ok old.log", "error none.log File not exist"), events.subList(events.size() - 2, events.size()));
        assertTrue(old.exists());
        // The by-path upload sends only the file's own lines, with no info file in front of them.
        assertEquals("old line\n", server.uploads.get(0).body.getJSONObject(0).getString("raw"));

        // Upload by name: info then lines, with the issued token; the pair is deleted and the next
        // line opens a file with the prefix, where the max count drops the oldest pair.
        String expected = read(info) + read(log);
        helper.reportLogFile(name, this);
        flush();
        assertEquals("ok " + name, events.get(events.size() - 1));
        LogServer.Upload upload = server.uploads.get(1);
        // The upload carries a token the server itself issued, so the helper fetched one before
        // posting.
        assertTrue(server.tokens.contains(upload.token));
        assertEquals(name, upload.body.getJSONObject(0).getString("origin"));
        assertEquals(expected, upload.body.getJSONObject(0).getString("raw"));
        // old.log and its info file were kept by the by-path upload. They went when the next file
        // opened under the max count of one.
        assertFalse(log.exists() || info.exists() || old.exists() || new File(dir, "old-qnloginfo.log").exists());
        names = helper.getLogFiles();
        assertTrue(names.toString(), names.size() == 1 && names.get(0).startsWith("p-"));

        // With the server closed, the upload fails, and the connection error reaches onReportError
        // after the "Upload error : " prefix.
        server.close();
        helper.reportLogFile(names.get(0), this);
        flush();
        assertEquals("error " + names.get(0) + " Upload error : Connection refused", events.get(events.size() - 1));
    }

    @Test
    public void payloadIsInfoThenLinesAndReadFileKeepsOrDropsBreaks() throws Exception {
        PandoraLogManager manager = PandoraLogManager.getInstance();
        File file = new File(context.getFilesDir(), "x.log");
        Files.write(file.toPath(), new byte[0]);
        // buildLogPayload gives null for an empty file when the info is null or empty, and for a
        // missing file. An empty file with info still yields that info as raw.
        assertNull(manager.buildLogPayload(file, null));
        assertNull(manager.buildLogPayload(file, ""));
        assertNull(manager.buildLogPayload(new File(context.getFilesDir(), "none.log"), null));
        assertEquals("i\n", new JSONArray(manager.buildLogPayload(file, "i\n")).getJSONObject(0).getString("raw"));

        Files.write(file.toPath(), "a\r\nb".getBytes());
        // With true, readFile ends every line with \n, so \r\n becomes \n and a break is added
        // after the last line. With false, the lines are joined with no break. A missing file
        // reads as "".
        assertEquals("a\nb\n", FileUtils.readFile(file, true));
        assertEquals("ab", FileUtils.readFile(file, false));
        assertEquals("", FileUtils.readFile(new File(context.getFilesDir(), "none.log"), true));
        JSONObject payload = new JSONArray(manager.buildLogPayload(file, "i\n")).getJSONObject(0);
        assertEquals("x.log", payload.getString("origin"));
        assertEquals("i\na\nb\n", payload.getString("raw"));
        // The payload timestamp equals File.lastModified for the file, in milliseconds.
        assertEquals(file.lastModified(), payload.getLong("timestamp"));
    }

    @Test
    public void httpRequestReturnsBodyOnlyOn200() throws Exception {
        server = new LogServer();
        // A GET on the token endpoint answers JSON with a token field, and success leaves
        // getErrorMessage null.
        HttpRequest get = new HttpRequest("GET", "https://log-token.example/shortvideo/log/token", null);
        String token = new JSONObject(get.send(false)).getString("token");
        assertNull(get.getErrorMessage());

        String url = "https://log-ingest.example/api/v1/data?token=";
        HttpRequest post = new HttpRequest("POST", url + token, "[{\"raw\":\"x\"}]");
        assertEquals("{}", post.send(false));
        assertEquals("x", server.uploads.get(0).body.getJSONObject(0).getString("raw"));

        // A non-200 answer makes send return null whatever its flag, and the server's body becomes
        // the error message.
        HttpRequest denied = new HttpRequest("POST", url + "forged", "[]");
        assertNull(denied.send(true));
        assertEquals("{\"error\":\"bad token\"}", denied.getErrorMessage());
        // The ingest host does not serve the token path, so it answers not found.
        HttpRequest wrongHost = new HttpRequest("GET", "https://log-ingest.example/shortvideo/log/token", null);
        assertNull(wrongHost.send(false));
        assertEquals("{\"error\":\"not found\"}", wrongHost.getErrorMessage());
    }
}
