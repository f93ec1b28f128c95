/*
 * Writes SDK log lines into rotating files under the app's files directory and uploads chosen
 * files on request. Every file operation is posted to one handler thread made by the singleton's
 * constructor. As a result, writes, rotation, pruning and uploads run in queue order and share the
 * current-file fields without locks. init must run first because it sets the directory that those
 * tasks use. onLogMessage then opens a log file, together with a companion info file of JSON
 * metadata, when needed. reportLogFile later reads both files, uploads through PandoraLogManager
 * and deletes them once the upload succeeds.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.qos.PandoraLogManager;
import com.qiniu.droid.rtc.utils.Assertions;
import com.qiniu.droid.rtc.utils.HttpRequest;
import com.qiniu.droid.rtc.utils.FileUtils;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";

    /**
     * Both methods run on the log handler thread, inside the posted upload task. They receive the
     * file's name rather than its full path.
     */
    public interface LogReportCallback {

        void onReportSuccess(String logName);

        void onReportError(String logName, String errorMessage);
    }

    /**
     * Initial value of mLogFileMaxCount. It is the number of log files, not counting info files,
     * left after each rotation's pruning.
     */
    private static final int LOG_MAX_NUM = 3;

    // limit file size to 3MB
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    /**
     * Used only on the handler thread when naming a new file, so unlike LOG_TIME_FORMAT it is
     * never locked.
     */
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");

    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * The fields, in order, are time, process ID, thread ID, level, tag and message.
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";

    private static final String LOG_DIR = "QNRTCLog";
    /**
     * Marks info files, which take their log file's name plus "-qnloginfo" before ".log". Every
     * listing in this class skips names that contain this substring.
     */
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";

    private static QNFileLogHelper mInstance = null;

    private Context mContext;
    private int mPid;

    private String mLogDirPath;
    private File mLogDirPathFile;

    /**
     * A null file here makes the next message open a new file pair. This is how releaseStream
     * forces a fresh file after an upload.
     */
    private File mCurrentLogFile;
    private FileOutputStream mCurrentOutputStream;

    private File mCurrentLogInfoFile;
    private FileOutputStream mCurrentInfoOutputStream;

    /**
     * Read only when a new file is opened, so a changed count takes effect at the next rotation.
     */
    private int mLogFileMaxCount = LOG_MAX_NUM;

    private Handler mLogHelperHandler;

    /**
     * Guards only against a second init. release clears it so init can run again.
     */
    private boolean mInit;
    /**
     * Defaults to true, so messages are written as soon as init has set the directory.
     */
    private boolean mIsLogFileEnabled = true;
    /**
     * When null, file names are the date alone. Otherwise they are the prefix, a dash and the
     * date.
     */
    private String mUserPathPrefix;

    /**
     * Lazy singleton. The method is synchronized so concurrent first calls create only one
     * instance, and with it only one handler thread.
     */
    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    /**
     * Starts a dedicated looper thread that every posted task below runs on in FIFO order. Nothing
     * in this class stops it.
     */
    private QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Precondition for logging and for reportLogFile and getLogFiles, since all of them use the
     * directory path and File set here. A null context or a repeat call returns without changing
     * state.
     */
    public void init(Context context) {
        if (context == null) {
            RtcLog.error(TAG, "Error: context is null!");
            return;
        }
        if (mInit) {
            RtcLog.warning(TAG, "Not allow repeat init!");
            return;
        }

        // Keeps the application-wide context, so the long-lived singleton does not hold the
        // caller's own context.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        // local is /data/data/com.qiniu.xxx/files/QNRTCLog/
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        RtcLog.info(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    public void release() {
        // Only allows init to run again. The streams stay open and the handler thread keeps
        // running.
        mInit = false;
    }

    /**
     * Closes both streams and clears both file references, so the next checkAndSaveFile opens a
     * new pair. The stream fields still point at the closed objects until that happens.
     */
    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }
            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " release: " + e.getMessage());
        }

        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * Disabling makes onLogMessage return before posting anything, but lines already queued are
     * still written. The prefix affects only files opened after this call.
     */
    public void setLogFileEnabled(boolean enable, String pathPrefix) {
        mIsLogFileEnabled = enable;
        mUserPathPrefix = pathPrefix;
        RtcLog.info(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    public void setLogFileMaxCount(int count) {
        mLogFileMaxCount = count;
    }

    /**
     * The JSON is built on the caller's thread. It is written to whichever info stream is current
     * when the queued task runs, and is dropped if no file has been opened yet.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "user_id", userId);
        JsonUtils.put(json, "room_name", roomName);
        JsonUtils.put(json, "app_id", appId);
        mLogHelperHandler.post(() -> {
            saveOutputStream(mCurrentInfoOutputStream, json.toString());
        });
    }

    /**
     * Runs on the caller's thread rather than the handler thread. It returns log file names,
     * without info files, from oldest to newest modification time, or null when the directory
     * cannot be listed.
     */
    public List<String> getLogFiles() {
        File[] logFiles = FileUtils.listChildFiles(mLogDirPathFile);
        if (logFiles != null) {
            List<String> files = new ArrayList<>();
            List<File> fileList = Arrays.asList(logFiles);
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    files.add(file.getName());
                }
            }
            return files;
        }
        return null;
    }

    @WorkerThread
    public void reportLogFile(String logFileName, LogReportCallback callback) {
        // Empty or null names are rejected before anything is queued, and no callback is made for
        // them.
        if (logFileName == null || logFileName.isEmpty()) {
            RtcLog.warning(TAG, "Bad report path!");
            return;
        }

        mLogHelperHandler.post(() -> {
            File logFile = new File(mLogDirPath, logFileName);
            // The info file name is derived from the log name. A name without ".log" gives no info
            // file, and the upload then carries no base info.
            File logInfoFile = getInfoFileName(logFileName) == null ? null : new File(mLogDirPath, getInfoFileName(logFileName));
            String baseInfo = logInfoFile != null ? FileUtils.readFile(logInfoFile, true) : null;
            boolean result = reportFileToPandora(logFile, baseInfo, callback);
            if (result) {
                // After a successful upload the current streams are closed. If the uploaded file
                // was the one being written, the next message then opens a new file instead of
                // writing into a deleted one.
                releaseStream();
                logFile.delete();
                if (logInfoFile != null) {
                    logInfoFile.delete();
                }
                RtcLog.info(TAG, "After report, delete " + logFileName);
            }
        });
    }

    @WorkerThread
    public void reportLogFileByPath(String logFilePath, LogReportCallback callback) {
        if (logFilePath == null || logFilePath.isEmpty()) {
            RtcLog.warning(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File logFile = new File(logFilePath);
            reportFileToPandora(logFile, null, callback);
        });
    }

    /**
     * Returns true only when the HTTP POST produced a response. Each earlier check, for existence,
     * for being a regular file and for a non-null payload, reports its own error text through the
     * callback and returns false.
     */
    private boolean reportFileToPandora(File logFile, String baseInfo, LogReportCallback callback) {
        if (!logFile.exists()) {
            if (callback != null) {
                callback.onReportError(logFile.getName(), "File not exist");
            }
            return false;
        }
        if (!logFile.isFile()) {
            RtcLog.warning(TAG, "Invalid log file path!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file path!");
            }
            return false;
        }
        String logPayload = PandoraLogManager.getInstance().buildLogPayload(logFile, baseInfo);
        if (logPayload == null) {
            RtcLog.warning(TAG, "Invalid log file!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file!");
            }
            return false;
        }
        RtcLog.info(TAG, "reportLogFileByPath " + logFile.getPath());
        // The payload from buildLogPayload is posted to PandoraLogManager's upload URL, declared
        // as gzip-encoded JSON.
        HttpRequest request = new HttpRequest("POST", PandoraLogManager.getInstance().getUploadUrl(), logPayload);
        request.setContentType("application/json");
        request.setContentEncoding("gzip");
        String response = request.send(true);
        // Success is judged only by a non-null response body. Failure messages come from
        // request.getErrorMessage.
        if (response != null) {
            if (callback != null) {
                callback.onReportSuccess(logFile.getName());
            }
        } else {
            RtcLog.warning(TAG, "Upload error for " + logFile.getName() + " : " + request.getErrorMessage());
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Upload error : " + request.getErrorMessage());
            }
        }
        return response != null;
    }

    /**
     * Only the timestamp is computed on the calling thread. Creating the directory, rotating and
     * writing all happen later on the handler thread.
     */
    public void onLogMessage(String level, String tag, String message, int tid) {
        if (!mIsLogFileEnabled) {
            return;
        }
        // The timestamp is taken on the caller's thread, so it records when the message was
        // logged, not when the queue reached it.
        // SimpleDateFormat is not thread-safe and callers log from many threads.
        String logTime;
        synchronized (LOG_TIME_FORMAT) {
            logTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // The directory is created lazily on the first queued message. mkdir creates only the
            // last path level, and if it fails this message is dropped.
            if (!mLogDirPathFile.exists()) {
                if (!mLogDirPathFile.mkdir()) {
                    Log.e("QRTCDroid", TAG + " Can not create dir " + mLogDirPath);
                    return;
                }
            }

            checkAndSaveFile(level, tag, message, tid, logTime);
        });
    }

    /**
     * Rotates when there is no current file or it has reached 3,145,728 bytes, then appends one
     * line. The size is checked before the write, so a file can exceed the limit by its last
     * message.
     */
    private void checkAndSaveFile(String level, String tag, String message, int tid, String logTime) {
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            // local is /data/data/com.qiniu.xxx/files/QNRTCLog/{prefix-}{MM-dd-HH-mm-ss}.log
            String fileName = mUserPathPrefix != null ? mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date()) : LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, fileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, fileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            RtcLog.info(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
                // If either stream fails to open, this message is not written. mCurrentLogFile
                // stays set, so later calls do not retry until the size check trips.
                return;
            }
            // The base info is posted rather than written here, so it reaches the info file after
            // this task and any tasks already queued.
            saveCurrentBaseInfo();
            // The newly created file is included in this count. With the default limit of 3 and
            // five log files present, the two oldest are deleted along with their info files,
            // leaving three.
            File[] childFiles = mLogDirPathFile.listFiles();
            List<File> logFiles = new ArrayList<>();
            for (File file : childFiles) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    logFiles.add(file);
                }
            }
            if (logFiles.size() > mLogFileMaxCount) {
                Collections.sort(logFiles, new FileComparator());
                int needDeleteFileCount = logFiles.size() - mLogFileMaxCount;
                for (int i = 0; i < needDeleteFileCount; i++) {
                    if (getInfoFileName(logFiles.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(logFiles.get(i).getName())).delete();
                    }
                    logFiles.get(i).delete();
                }
            }
        }

        // Line breaks are removed so each entry stays on one line. For example, "a\nb" is written
        // as "ab", followed by the trailing newline added by saveOutputStream.
        String logMessage = String.format(LOG_FORMAT, logTime, mPid, tid, level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, logMessage);
    }

    /**
     * Collects app, SDK and device fields into one JSON line that serves as the info file's
     * header. Because it is posted, a room-info line queued earlier can land before it.
     */
    private void saveCurrentBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        JsonUtils.put(baseInfo, "bundle_id", Assertions.getBundleId(mContext));
        JsonUtils.put(baseInfo, "app_version", Assertions.getAppVersion(mContext));
        JsonUtils.put(baseInfo, "sdk_version", "5.1.1-0f0107b");
        JsonUtils.put(baseInfo, "device_model", Assertions.getDeviceModel());
        JsonUtils.put(baseInfo, "os_platform", "Android");
        JsonUtils.put(baseInfo, "os_version", Assertions.getOsVersion());
        mLogHelperHandler.post(() -> {
            saveOutputStream(mCurrentInfoOutputStream, baseInfo.toString());
        });
    }

    /**
     * Appends the message plus a newline, using the platform default charset. A null stream or
     * message is ignored, and write errors go only to logcat.
     */
    private void saveOutputStream(FileOutputStream outputStream, String message) {
        if (outputStream == null || message == null) {
            return;
        }
        try {
            outputStream.write((message + "\n").getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
        }
    }

    /**
     * Inserts "-qnloginfo" before the first ".log" occurrence. For example, "a.log" becomes
     * "a-qnloginfo.log". A name without ".log" gives null.
     */
    private String getInfoFileName(String logFileName) {
        String result = null;
        if (logFileName != null && logFileName.contains(LOG_FILE_SUFFIX)) {
            int index = logFileName.indexOf(LOG_FILE_SUFFIX);
            result = logFileName.substring(0, index) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return result;
    }

    /**
     * Orders files from oldest to newest modification time, with equal times treated as equal.
     * Both listing and pruning rely on this order to find the oldest files first.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.lastModified() < rhs.lastModified()) {
                return -1;
            } else if (lhs.lastModified() == rhs.lastModified()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
