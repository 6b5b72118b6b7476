/*
 * Starts a service by binding to it and releases the binding as soon as the connection is
 * reported, using the context held by the VoiceTriggerManager; disconnects are only logged.
 */
package com.dalrolor.handsfree.assistant;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class InitServiceConnection implements ServiceConnection {

    /**
     * Supplies the context used to unbind this same connection.
     */
    final VoiceTriggerManager adapter;

    InitServiceConnection(VoiceTriggerManager adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind init service success");
        // The binding only serves to start the service; release it right away.
        adapter.context.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "unbind init service success");
    }
}
