/*
 * Records the screen to an MP4 through a foreground RecordService, driven by static state shared
 * across calls. initRecordService must come first to store the Activity, and the host must forward
 * onRequestPermissionsResult and onActivityResult here. startRecord requests storage and
 * microphone permissions when missing, then doStart asks the user for screen capture. On a grant,
 * onActivityResult fixes the density, output path and even screen size, starts and binds
 * RecordService and marks the status RECORDING. stopRecord asks the bound service to stop, reports
 * the output path or a failure to the listener and returns the status to IDLE.
 */
package com.velrizo.gshare.record;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.util.GShareLogUtils;

import java.io.File;

public class GRecordEngine {
    /**
     * The four request codes are distinct so forwarded results can be told apart: the first is for
     * screen capture, the other three for the permission requests made by startRecord.
     */
    private static final int RECORD_REQUEST_CODE = 0x0000a5;
    private static final int STORAGE_REQUEST_CODE = 0x0000a7;
    private static final int AUDIO_REQUEST_CODE = 0x0000a9;
    private static final int AUDIO_STORAGE_REQUEST_CODE = 0x0000ab;
    private static MediaProjectionManager projectionManager;
    /**
     * Set only when the bind connects; stopRecord calls it, so the connection must be made before
     * stopRecord runs.
     */
    private static RecordService mRecordService;
    private static ServiceConnection mConnection;
    private static Activity mActivity;
    private static String outFilePath;

    private static String TAG = GRecordEngine.class.getSimpleName();
    /**
     * Listener for the current recording, replaced by each startRecord call and checked for null
     * before each use.
     */
    static GShareRecordListener mListener;

    /**
     * Set in onActivityResult before the service is started, because RecordService reads it to
     * size the virtual display.
     */
    public static int densityDpi;

    public static void initRecordService(Activity activity) {
        mActivity = activity;
    }

    /**
     * Unbinds only when an Activity was stored and a recording has created the connection.
     */
    public static void destroyRecordService() {
        if (mActivity != null) {
            if (mConnection != null) {
                mActivity.unbindService(mConnection);
            }
        }
    }

    /**
     * IDLE until the first screen-capture grant.
     */
    static RecordStatus mStatus = RecordStatus.IDLE;

    /**
     * Four cases: with both permissions held, capture starts at once; otherwise only the missing
     * ones are requested, each set under its own code, and onRequestPermissionsResult resumes with
     * doStart once all are granted.
     */
    public static void startRecord(GShareRecordListener listener) {
        mListener = listener;
        boolean isStorageGranted = (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean isAudioGranted = (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        if (isStorageGranted && isAudioGranted) {
            doStart();
        } else if (!isStorageGranted && !isAudioGranted) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, AUDIO_STORAGE_REQUEST_CODE);
        } else if (!isStorageGranted) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
        }
    }

    public static void doStart() {
        // The capture intent shows the system consent dialog; its result returns to the host
        // Activity under RECORD_REQUEST_CODE and must be forwarded to onActivityResult.
        projectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        mActivity.startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    /**
     * 需重写activity方法
     * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     * GRecordEngine.onActivityResult(requestCode, resultCode, data);
     * super.onActivityResult(requestCode, resultCode, data);
     * }
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        Intent
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (mListener != null) {
                // Success is reported as soon as consent is given, before the service has begun
                // recording.
                mListener.onStartRecordSuccess();
            }
            mStatus = RecordStatus.RECORDING;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            densityDpi = displayMetrics.densityDpi;
            if (data != null) {
                CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                Intent intent = new Intent(mActivity, RecordService.class);
                // RecordService reads these extras back: code and data rebuild the
                // MediaProjection, path is the MP4 target, and width and height size the
                // recording.
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                // The file is the ScreenRecord directory plus the current time in milliseconds and
                // .mp4; it is kept in outFilePath for stopRecord and getRecordFilePath.
                outFilePath = getSaveDirectory(mActivity) + System.currentTimeMillis() + ".mp4";
                GShareLogUtils.i(TAG, "record video outFilePath: " + outFilePath);
                intent.putExtra("path", outFilePath);
                intent.putExtra("width", getScreenWidth());
                intent.putExtra("height", getScreenHeight());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started from here must go to the foreground;
                    // RecordService calls startForeground at the top of onStartCommand.
                    mActivity.startForegroundService(intent);
                } else {
                    mActivity.startService(intent);
                }
                //绑定Service
                // A later recording binds the same connection again, so one unbind releases them all.
                if (mConnection == null) {
                    mConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            RecordService.RecordBinder recordBinder = (RecordService.RecordBinder) service;
                            mRecordService = recordBinder.getRecordService();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                }

                // Binding uses the same intent, so it reaches the service instance just started
                // rather than creating another.
                mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            // 录屏权限获取失败
        } else if (requestCode == RECORD_REQUEST_CODE) {
            if (mListener != null) {
                mListener.onStartRecordFailed("录屏权限请求失败，录屏结束");
            }
        }
    }

    /**
     * 需重写activity方法
     * public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
     * super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     * GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
     * }
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the three permission request codes are handled; other results are ignored.
        if (requestCode == STORAGE_REQUEST_CODE || requestCode == AUDIO_REQUEST_CODE || requestCode == AUDIO_STORAGE_REQUEST_CODE) {
            StringBuilder message = new StringBuilder();
            boolean isGranted = true;
            // A denied storage and microphone request builds 存储权限、录音权限, and the failure adds
            // 请求失败，录屏结束; the 、 separator is added only when text is already present.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
                String permission = permissions[i];
                if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    message.append("存储权限");
                }
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (message.length() > 0) {
                        message.append("、");
                    }
                    message.append("录音权限");
                }
            }

            // A single denied permission fails the start; doStart runs only when each result was
            // granted.
            if (isGranted) {
                doStart();
            } else {
                if (mListener != null) {
                    mListener.onStartRecordFailed(message + "请求失败，录屏结束");
                }
            }

        }
    }

    public static boolean stopRecord() {
        // STOPRECORDING marks the stop in progress; the status goes back to IDLE after the
        // listener is told, whatever the result.
        mStatus = RecordStatus.STOPRECORDING;
        // False here means nothing was recording or the recorder failed to stop, as
        // RecordService.stopRecord decides.
        boolean result = mRecordService.stopRecord();
        if (result){
            if (mListener != null) {
                mListener.onEndRecordSuccess(outFilePath);
            }
        }else{
            if (mListener != null) {
                mListener.onEndRecordFailed("录屏结束失败");
            }
        }
        mStatus = RecordStatus.IDLE;
        return result;
    }

    public static String getRecordFilePath() {
        return outFilePath;
    }

    public static int getRecordStatus(){
        // Callers get the enum position, so reordering the RecordStatus constants changes the
        // numbers they see.
        return mStatus.ordinal();
    }

    /**
     * Creates ScreenRecord under the app's external files directory when storage is mounted, and
     * returns null when it is not mounted or the directory cannot be made.
     */
    private static String getSaveDirectory(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String videoDir = context.getExternalFilesDir(null).getAbsolutePath() + "/ScreenRecord/";
            File file = new File(videoDir);
            if (file.exists() || file.mkdirs()) {
                GShareLogUtils.i(TAG, "record video save path: " + videoDir);
                return videoDir;
            }
        }
        return null;
    }

    public static int getScreenHeight() {
        final WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int mDeviceHeight = displayMetrics.heightPixels;

        // An odd height drops one pixel, e.g. 1081 becomes 1080, so the recording size passed to
        // the service is always even.
        if ((mDeviceHeight & 1) == 1) {
            mDeviceHeight -= 1;
        }
        return mDeviceHeight;
    }

    public static int getScreenWidth() {
        final WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int mDeviceWidth = displayMetrics.widthPixels;

        // Same rounding as the height, e.g. a 721-pixel width becomes 720.
        if ((mDeviceWidth & 1) == 1) {
            mDeviceWidth -= 1;
        }
        return mDeviceWidth;
    }
}
