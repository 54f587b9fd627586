/*
 * Runs the recording as a foreground service: a MediaProjection mirrors the screen into a
 * VirtualDisplay whose surface feeds a MediaRecorder that writes H.264 video and AAC microphone
 * audio into an MP4. onStartCommand builds everything from the extras GRecordEngine sends, in the
 * order projection, recorder, display, then start. GRecordEngine binds to the service and through
 * RecordBinder calls stopRecord, which ends the recording, frees the resources and stops the
 * service.
 */
package com.velrizo.gshare.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ghomesdk.gameplus.utils.ResourceFinder;

public class RecordService extends Service {

    private final String TAG = RecordService.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;
    private String recordFilePath = "";
    /**
     * True only between mediaRecorder.start and stopRecord, so stopRecord acts once per recording.
     */
    private boolean isRunning = false;

    public class RecordBinder extends Binder {
        /**
         * Returns the service object itself, so the bound caller calls its methods directly.
         */
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first because a service started with startForegroundService must call
        // startForeground soon after starting.
        createNotificationChannel();
        if (intent != null) {
            recordFilePath = intent.getStringExtra("path");
            // The 720 and 1080 defaults apply only when the extras are missing.
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1080);
            int resultCode = intent.getIntExtra("code", -1);
            Intent resultIntent = intent.getParcelableExtra("data");
            mediaProjection = createMediaProjection(resultCode, resultIntent);
            mediaRecorder = createMediaRecorder();
            // prepare failed: nothing can record, so the service stops and stopRecord returns false
            if (mediaRecorder == null) {
                release();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // The display draws into the recorder's surface, which is available only after
            // prepare, so it is created after createMediaRecorder and before start.
            virtualDisplay = createVirtualDisplay();
            mediaRecorder.start();
            isRunning = true;
        }
        // With START_STICKY the system may restart the service with a null intent; the null check
        // then skips setup and isRunning stays false.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent();
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), ResourceFinder.getDrawableId(this, "ic_launcher")))
                .setSmallIcon(ResourceFinder.getDrawableId(this, "ic_launcher"))
                .setContentText("RecordService is running......")
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification needs a channel, so the channel is registered
            // and its ID set before build.
            String CHANNEL_ONE_ID = "notification_id";
            String CHANNEL_ONE_NAME = "notification_name";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(110, notification);
    }

    private MediaProjection createMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projectionManager.getMediaProjection(resultCode, data);
    }

    private MediaRecorder createMediaRecorder() {
        // MediaRecorder needs this order: sources first, then output format, then encoders, size,
        // frame rate and file, and prepare last.
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//麦克风输入
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);//开启视频输入
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//容器格式
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//音频格式
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(30);
        // The bit rate is 0.2 bits per pixel per frame at 30 fps; with the 720 by 1080 defaults,
        // 720 * 1080 * 30 * 0.2 gives 4,665,600 bits per second.
        recorder.setVideoEncodingBitRate((int) (width * height * 30 * 0.2));
        recorder.setOutputFile(recordFilePath);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            return null;
        }
        return recorder;
    }

    /**
     * VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR makes the virtual display mirror the default display's
     * content onto the recorder surface.
     */
    private VirtualDisplay createVirtualDisplay() {
        // Density comes from GRecordEngine.densityDpi, which is set before the service is started.
        return mediaProjection.createVirtualDisplay(TAG, width, height, GRecordEngine.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
                null, null);
    }

    /**
     * Frees the display, then the recorder, then the projection, nulling the display and
     * projection so a later call skips them.
     */
    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaProjection.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Returns false unless a recording is running, and false when it stopped before any frame was
     * encoded. isRunning is cleared first, so a repeat call returns false. Once a recording was
     * running the service also leaves the foreground and stops itself.
     */
    public boolean stopRecord() {
        boolean result = false;
        if (!isRunning) {
            return result;
        }
        isRunning = false;
        // Cleanup below runs whether stop returned normally or threw.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                result = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            release();
            stopForeground(true);
            stopSelf();
        }
        return result;
    }
}
