/*
 * Records microphone audio for a remote client and delivers it through a handler thread. init
 * starts the HandlerThread and hands its AudioReaderHandler to the controller, and setCallback
 * supplies the client. startRecording checks permission, sets the shared recording flag and
 * launches an AudioReaderRunnable on a new thread. stopRecording clears the flag, posts
 * end-of-audio and dump-stop messages, and releases the AudioRecord. The recording flag and
 * callback are shared with the handler thread, which drops buffers once recording is false.
 */
package com.dalrolor.handsfree.assistant;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.dalrolor.handsfree.util.IAudioReaderCallback;

public class AudioReaderCore {
    AudioRecord audioRecord = null;
    AudioManager audioManager = null;
    Context context;
    /**
     * Volatile because startRecording and stopRecording write it on caller threads, while the
     * handler thread reads it before forwarding each buffer.
     */
    volatile boolean recording = false;
    private HandlerThread handlerThread = null;
    private static final boolean isEngOrUserdebug = Build.TYPE.equals("eng") ||
            Build.TYPE.equals("userdebug");

	public AudioReaderCore(Context context, VoiceCommandManager manager) {
        this.context = context;
        this.manager = manager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    /**
     * Reads the ENABLE_PCM_DUMP system setting on every call, with 0 as the default, so a change
     * takes effect at the next buffer. The result is true only when the setting is 1 on an eng or
     * userdebug build.
     */
    final boolean isPcmDumpEnabled(Context context) {
        if (context != null) {
            int pcmEnableState = Settings.System.getInt(context.getContentResolver(),
                    "ENABLE_PCM_DUMP", 0);
            return isEngOrUserdebug && (pcmEnableState == 1);
        } else {
            HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "[isEnablePCMLog] context null");
            return false;
        }
    }
    /**
     * Queued data messages are removed first so that buffers posted before the stop never reach
     * the client afterwards. The record path parameter is switched off only when an AudioRecord
     * existed.
     */
    private void resetAudioPart() {
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "resetAudioPart+");
        if (handler != null) {
            handler.removeMessages(MSG_CALLBACK_DATA);
        }
        synchronized (this) {
            if (audioRecord != null) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                audioRecord = null;
                String keyValuePairs =
                        AUDIO_PARAM_DETECTOR_RECORD_PATH + "=" + AUDIO_PARAM_DETECTOR_RECORD_PATH_OFF + ";";
                audioManager.setParameters(keyValuePairs);
            }
        }
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "resetAudioPart-");
    }
    /**
     * Used when recording cannot start, or did not start in time. It asks the controller to
     * restart recognition and then schedules an unbind with 0 as the argument.
     */
    final void restartRecognition() {
        HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ", "restarting recogntiion and unbinding");
        manager.controller.restartRecognition(); 
        manager.controller.scheduleAlexaUnbind(0);
    }
    /**
     * Stops before clearing the callback, so stopRecording still sees a callback and posts
     * end-of-audio. By the time the handler processes that message the callback is null, so the
     * message delivers nothing.
     */
    public void handleBinderDied() {
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "handleBinderDied");
        stopRecording();
        callback = null;
    }
    public boolean handleRelease() {
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "handleRelease");
        stopRecording();
        callback = null;
        return true;
    }
    /**
     * Builds a new thread and handler only when none exists or the old thread has died. If the
     * looper is null, handler keeps its previous value and the controller receives nothing.
     */
    public void init() {
        if (handlerThread == null || !handlerThread.isAlive() || handler == null) {
            handlerThread = new HandlerThread("AudioReaderInternal: ");
            handlerThread.start();
            Looper audioListenerLooper = handlerThread.getLooper();
            if (audioListenerLooper != null){
                handler = new AudioReaderHandler(this, audioListenerLooper);
                manager.controller.setAudioHandler(handler);
            } else {
                HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "Thread looper is null");
            }
        } else {
            HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "re-init");
        }
    }
    /**
     * Lets the new client learn, on the handler thread, whether captured audio is encrypted. init
     * must already have created the handler.
     */
    public void setCallback(IAudioReaderCallback callback) {
        this.callback = callback;
        handler.sendEmptyMessage(MSG_REPORT_ENCRYPT_STATE);
    }
    /**
     * Shares its monitor with the block in resetAudioPart. A pending MSG_START_CLIENT_SERVICE
     * restarts recognition if recording has not begun, so removing it here cancels that check.
     */
    public synchronized void startRecording(int audioCaptureMs) {
        if (handler.hasMessages(MSG_START_CLIENT_SERVICE)) {
            handler.removeMessages(MSG_START_CLIENT_SERVICE);
        } else {
            HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "No msg need to be removed, error case");
        }

        // Without RECORD_AUDIO the client gets onAudioEnd with cb_result fail, recognition
        // restarts, and recording stays false.
        if (!SecurityChecker.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "No RECORD_AUDIO permission");
            Bundle errorBundle = new Bundle();
            errorBundle.putString("cb_result", "fail");
            errorBundle.putString("cb_error_msg", "No RECORD_AUDIO permission");
            handler.sendMessage( handler.obtainMessage(MSG_CALLBACK_ONEND,errorBundle) );
            restartRecognition();
            return;
        }
        if (recording) {
            HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ", "already start");
            return;
        }
        recording = true;
        startTimeMillis = System.currentTimeMillis();
        AudioReaderRunnable runnable = new AudioReaderRunnable(this, audioCaptureMs);
        new Thread(runnable).start();
    }
    public void stopRecording() {
        // Cleared first so the handler stops forwarding buffers before the rest of the stop runs.
        recording = false;
        long periodMillis = 0;

        // Example: a start at 5000 ms and a stop at 5012 ms give 12, which is under 20, so a
        // warning is logged. A zero start time means there is no timed session, so nothing is
        // measured.
        if (startTimeMillis > 0) {
            periodMillis = System.currentTimeMillis() - startTimeMillis;
            if (periodMillis < 20) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "call stopRecording quickly after startRecording");
            }
        }
        startTimeMillis = 0;

        try {
            if (callback == null) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "mAudioReaderCallback is null, no need callback onAudioEnd");
            } else {
                Bundle bdlend = new Bundle();
                handler.sendMessage( handler.obtainMessage(MSG_CALLBACK_ONEND,bdlend) );
                handler.sendMessage( handler.obtainMessage(MSG_PCM_DUMP_STOP,new Bundle()) );
            }
        } catch (IllegalArgumentException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
        } finally {
           // Runs even if posting throws, so the recorder is still released.
           resetAudioPart();
        }
    }
    public static final int MSG_CALLBACK_DATA = 1;
    public static final int MSG_START_CLIENT_SERVICE = 2;
    public static final int MSG_REPORT_ENCRYPT_STATE = 3;
    public static final int MSG_CALLBACK_ONEND = 4;
    public static final int MSG_PCM_DUMP_START = 5;
    public static final int MSG_PCM_DUMP_STOP = 6;


    final static String AUDIO_PARAM_DETECTOR_RECORD_PATH = "vow_hotword_record_path";
    private final static String AUDIO_PARAM_DETECTOR_RECORD_PATH_OFF = "off";


    final static String AUDIO_PARAM_DETECTOR_RECORD_ENCRYPT_SUPPORT = "GET_HOTWORD_RECORD_ENCRYPT_SUPPORT";
    final static String AUDIO_PARAM_DETECTOR_RECORD_ENCRYPT_SUPPORT_YES = AUDIO_PARAM_DETECTOR_RECORD_ENCRYPT_SUPPORT + "=yes";
    IAudioReaderCallback callback;
    VoiceCommandManager manager;
    AudioReaderHandler handler = null;

    private long startTimeMillis = 0;

}
