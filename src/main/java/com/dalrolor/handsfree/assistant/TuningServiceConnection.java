/*
 * Receives the tuning service binder, stores its IUVRTuningSettings proxy on the
 * VoiceTriggerManager, and asks the service for its tuning parameters through a
 * TuningParamCallback that wraps a ThresholdAdjustCallback, both built around this connection.
 */
package com.dalrolor.handsfree.assistant;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IUVRTuningSettings;

class TuningServiceConnection implements ServiceConnection {
    final VoiceTriggerManager adapter;

    TuningServiceConnection(VoiceTriggerManager adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind tuning service success");
        // Kept on the manager as shared state; asInterface yields null for a null binder, hence
        // the check below.
        adapter.tuningSettings = IUVRTuningSettings.Stub.asInterface(service);
        ThresholdAdjustCallback tuning = new ThresholdAdjustCallback(this);
        TuningParamCallback callback = new TuningParamCallback(this, tuning);
        try {
            if (null != adapter.tuningSettings) {
                adapter.tuningSettings.getTuningParam(callback);
            }
        } catch (RemoteException e) {
            // A failed remote call releases the manager's bindConnection.
            adapter.context.unbindService(adapter.bindConnection);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "unbind tuning service success");
    }
}
