/*
 * Binder connection to the voice command service. On connect it wraps the binder in the service
 * interface, stores the proxy on the manager, then registers the manager's package as a listener.
 * On disconnect it clears the registration flag and the proxy, and asks the manager to initialize
 * again.
 */
package com.dalrolor.handsfree.assistant;

import static com.dalrolor.handsfree.assistant.HandsFreeLog.logInfo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mediatek.common.voicecommand.IVoiceCommandManagerService;

class VoiceCommandConnection implements ServiceConnection {
    final VoiceCommandManager manager;

    VoiceCommandConnection(VoiceCommandManager voiceCommandManager) {
        manager = voiceCommandManager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "onServiceConnected   ");
        manager.mService = IVoiceCommandManagerService.Stub.asInterface(service);
        manager.registerListener(manager.packageName);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "onServiceDisconnected  ");
        manager.registered = false;
        manager.mService = null;
        manager.initVoiceCommandManager();
    }
}
