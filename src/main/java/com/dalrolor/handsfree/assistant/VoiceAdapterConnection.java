/*
 * Tracks one service bind and schedules that bind's later unbind. VoiceTriggerManager creates one
 * instance per bind, passes it to bindService, and later calls scheduleUnbind. The delayed work is
 * the UnbindServiceRunnable built in the constructor, posted on the manager's audio handler.
 * createdAt appears in every log line, so binds can be told apart.
 */
package com.dalrolor.handsfree.assistant;

import static com.dalrolor.handsfree.assistant.HandsFreeLog.logInfo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class VoiceAdapterConnection implements ServiceConnection {
    final VoiceTriggerManager manager;
    long createdAt = 0;
    Runnable unbindTask = null;

    public VoiceAdapterConnection(VoiceTriggerManager mgr) {
        manager = mgr;
        createdAt = System.currentTimeMillis();
        unbindTask = new UnbindServiceRunnable(this, mgr);
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "new: " + createdAt);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind service success: " + createdAt);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "unbind service success: " + createdAt);
    }

    /**
     * Posts only when the manager has an audio handler and its latest bind succeeded. Any pending
     * posting of the same task is removed first, so a repeated call restarts the delay rather than
     * queueing a second unbind. Example: 20000 then 5000 leaves one unbind due 5 s after the
     * second call.
     */
    public void scheduleUnbind(int delay) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "entered for calling unbind with delay: " + delay);
        if (manager.audioHandler != null && manager.unbindRequested) {
            manager.audioHandler.removeCallbacks(unbindTask);
            manager.audioHandler.postDelayed(unbindTask, delay);
        } else {
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "mAudioWorkerHandler while unbind: ");
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "isUnbindReq while unbind: ");
        }
    }
}
