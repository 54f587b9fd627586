/*
 * Posts stored record files and caller-supplied content as JSON over HttpURLConnection. The typed
 * entry points call upload, which asks FileHelper for uploadable files and sends each through the
 * private doUpload. That doUpload reads a file into a JSON array, stamps each element with
 * local_timestamp, and deletes the file on HTTP 200. The package-level doUpload sends given
 * content instead and, on failure, hands it to doUploadRetry, which re-posts it on a Timer thread.
 * Both doUpload variants reset the isUploading flag, which only upload checks.
 */
package com.tellanix.glog;

import android.content.Context;
import android.util.Log;

import com.tellanix.glog.util.GLog;
import com.tellanix.glog.util.NetworkChecker;
import com.tellanix.glog.util.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {

    /**
     * Milliseconds: reads give up after 1 second, connection attempts after 10 seconds.
     */
    private static final int UPLOAD_READ_TIMEOUT = 1000;
    private static final int UPLOAD_CONNECT_TIMEOUT = 10000;

    private static UploadManager instance;
    private static final Object lock = new Object();

    private Context context;
    private boolean isUploading;

    private UploadManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single instance under lock; the context from the first call is kept and
     * later contexts are ignored.
     */
    static UploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UploadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The three entry points differ only in the type code (666, 2 or 1), which selects the record
     * directory and endpoint in doUpload and getReportContent.
     */
    void uploadRecordsIfNeeded() {
        upload(666);
    }

    void uploadAnrRecordsIfNeeded() {
        upload(2);
    }

    void uploadErrorRecordsIfNeeded() {
        upload(1);
    }

    private void upload(int fileType) {
        // Nothing is sent while the flag is set or NetworkChecker reports offline; an empty file
        // list returns before the flag is set.
        if (!isUploading && !NetworkChecker.isOffline(context)) {
            List<String> fileNames = FileHelper.getCanUploadExistsFile(context, fileType);
            if (fileNames.size() == 0) {
                return;
            }
            // Files are sent one after another on the calling thread, and doUpload's finally
            // clears the flag after each file.
            isUploading = true;
            for (String name : fileNames) {
                doUpload(fileType, name);
            }
        } else {
            Log.e("GLog", "UploadManager->upload isUploading|offline return");
        }
    }

    // 处理一条上报
    private void doUpload(int fileType, String fileName) {
        HttpURLConnection connection = null;
        try {
            URL url = null;
            // Types 2 and 1 append the app id from metadata to their URL; any other type falls
            // through default into case 666 and uses the fixed UPLOAD_URL.
            switch (fileType) {
                case 2:
                    url = new URL(GLogConfig.UPLOAD_URL_ANR+ Utils.getAppIdFromMetaData(context));
                    break;
                case 1:
                    url = new URL(GLogConfig.UPLOAD_ERROR_URL_PREFIX + Utils.getAppIdFromMetaData(context));
                    break;
                default:
                case 666:
                    url = new URL(GLogConfig.UPLOAD_URL);
                    break;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            String reportContent = getReportContent(fileType, fileName);
            // If the file content is not a parseable JSON array, writeLocalTime returns an empty
            // string and that empty body is posted.
            reportContent = writeLocalTime(reportContent);
            GLog.d("GLog", "reportContent: " + reportContent);
            OutputStream outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(reportContent);
            writer.flush();
            writer.close();
            GLog.d("GLog", "upload returned:" + connection.getResponseCode());
            // Only 200 counts as success; any other code leaves the file in place for a later
            // upload call, and no retry is scheduled here.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                GLog.d("GLog", "upload success");
                FileHelper.removeRecordFilesAndClearSp(context, fileType, fileName);
            } else {
                GLog.w("GLog", "upload fail code :" + connection.getResponseCode() + "response message: " + connection.getResponseMessage());
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in finally so success, a non-200 reply and an IOException all reset the
            // flag.
            isUploading = false;
        }
    }

    /**
     * 上报retry
     *
     * @param url     上报URL
     * @param content 上报内容
     * @return 上报是否成功
     */
    private boolean doUploadForRetry(String url, String content) {
        // Wraps the raw content in brackets without adding local_timestamp and reports the outcome
        // instead of deleting files; an IOException yields false.
        HttpURLConnection connection = null;
        boolean result = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            BufferedOutputStream output = new BufferedOutputStream(os);
            content = "[" + content + "]";
            GLog.d("GLog", "uploadRecord: " + content);
            output.write(content.getBytes());
            output.flush();
            output.close();
            GLog.d("GLog", "upload returned:" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
                GLog.d("GLog", "upload success 200");
            } else {
                result = false;
                GLog.w("GLog", "upload fail:" + connection.getResponseCode());
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * @param url     上报URL
     * @param fileType 记录文件类型
     * @param fileName 上报成功后删除的记录文件
     * @param content 上报内容
     */
    private void doUploadRetry(final String url, final int fileType, final String fileName, final String content) {
        // Each call creates its own Timer with its own background thread; the first run is
        // immediate, then one every 10 seconds.
        Timer timer = new Timer();
        // A one-element array because the anonymous TimerTask can only capture effectively final
        // locals but must count attempts across runs.
        final int[] execution = {0};
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Counts 0 to 5 allow six attempts, at 0, 10, …, 50 seconds; the seventh tick at
                // 60 seconds cancels the timer without posting.
                if (execution[0] < 6) {
                    Log.e("GLog", "doUploadRetry start111: " + execution[0]);
                    if(doUploadForRetry(url, content)){
                        Log.e("GLog", "doUploadRetry start222");
                        // On success the record file is deleted and the timer cancelled, so no
                        // further attempts run.
                        FileHelper.removeRecordFilesAndClearSp(context, fileType, fileName);
                        timer.cancel();
                        return;
                    }
                } else {
                    // retries used up, stop the timer thread
                    timer.cancel();
                    return;
                }
                // Reached only after a failed attempt, since both other branches return.
                execution[0]++;
            }
        }, 0, 10000);
    }

    // 读取文件内容，去除首行第一个字符
    private String readWithoutFirstLineFirstChar(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
        String content;
        StringBuilder stringBuilder = new StringBuilder();
        boolean isFirstLine = true;
        while (null != (content = bufferedReader.readLine())) {
            if (isFirstLine) {
                isFirstLine = false;
                // Lines are joined with no separator, and after this first-character cut the whole
                // is wrapped in brackets; lines ",{a}" and ",{b}" give "[{a},{b}]".
                content = content.substring(1);
            }
            stringBuilder.append(content);
        }
        GLog.d("GLog", "-------------------------111");
        GLog.d("GLog", stringBuilder.toString());
        GLog.d("GLog", "-------------------------222");
        bufferedReader.close();
        fis.close();
        return "[" + stringBuilder.toString() + "]";
    }

    /**
     * Copies the file's lines into writer with line breaks dropped; it closes only its own reader
     * and stream, leaving writer open for the caller.
     */
    private void write(OutputStreamWriter writer, File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
        String content = null;
        while (null != (content = bufferedReader.readLine())) {
            writer.write(content);
        }
        bufferedReader.close();
        fis.close();
    }

    //获取待上传内容
    private String getReportContent(int fileType, String fileName) throws IOException {
        File file = null;
        // The type picks the directory that fileName is resolved against; any other type leaves
        // file null.
        switch (fileType) {
            case 2:
                file = new File(FileHelper.getAnrRecordDir(context), fileName);
                break;
            case 1:
                file = new File(FileHelper.getErrorRecordDir(context), fileName);
                break;
            case 666:
                file = new File(FileHelper.getRecordDir(context), fileName);
                break;
            default:
                break;
        }
        return readWithoutFirstLineFirstChar(file);
    }

    /**
     * Sends caller-supplied content wrapped in brackets with local_timestamp added, and deletes
     * fileName's record on 200.
     */
    void doUpload(final String url, int fileType, String fileName, String content) {
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            BufferedOutputStream output = new BufferedOutputStream(os);
            String reportContent = writeLocalTime("[" + content + "]");
            GLog.d("GLog", "uploadRecord: " + reportContent);
            output.write(reportContent.getBytes());
            output.flush();
            output.close();
            GLog.d("GLog", "url: " + realUrl + ", upload returned:" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                GLog.d("GLog", "upload success 200");
                FileHelper.removeRecordFilesAndClearSp(context, fileType, fileName);
            } else {
                GLog.d("GLog", "upload fail:" + connection.getResponseCode());
                // Retries get the original content, not reportContent, because doUploadForRetry
                // adds its own brackets; retried bodies therefore carry no local_timestamp.
                doUploadRetry(url, fileType, fileName, content);
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("GLog", e.getMessage() == null ? "exception message null" : e.getMessage());
            // An IOException at any step, including connecting or writing, also starts the retry
            // timer.
            doUploadRetry(url, fileType, fileName, content);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Resets the shared flag that upload checks.
            isUploading = false;
        }

    }

    /**
     * Re-parses content as a JSON array and each element as an object, adding local_timestamp as a
     * random UUID with its dashes removed (32 hex characters).
     */
    private String writeLocalTime(String content) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONArray jsonArrayBean = new JSONArray(content);
            for (int i = 0; i < jsonArrayBean.length(); i++) {
                JSONObject jsonObject = new JSONObject(jsonArrayBean.get(i).toString());
                jsonObject.put("local_timestamp", UUID.randomUUID().toString().replace("-", ""));
                jsonArray.put(jsonObject);

            }
        } catch (Exception e) {
            // Any failure, such as content that is not a JSON array of objects, yields an empty
            // string rather than partial output.
            return "";
        }
        return jsonArray.toString();
    }
}
