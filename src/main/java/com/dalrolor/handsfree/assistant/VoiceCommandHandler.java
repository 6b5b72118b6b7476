/*
 * Hands each message's what, arg1 and obj back to VoiceCommandManager.handleVoiceCommandNotified.
 * The no-argument Handler constructor ties it to the Looper of the creating thread.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class VoiceCommandHandler extends Handler {
    final VoiceCommandManager manager;

    VoiceCommandHandler(VoiceCommandManager voiceCommandManager) {
        manager = voiceCommandManager;
    }

    @Override
    public void handleMessage(Message message) {
        // Unpacks the fields VoiceCommandListenerStub packed, on this handler's thread.
        manager.handleVoiceCommandNotified(message.what, message.arg1, (Bundle) message.obj);
    }
}
