/*
 * Binder-side listener for voice command notifications. Each call arrives on a binder thread and
 * becomes a Message (what=mainAction, arg1=subAction, arg2=0, obj=extraData), which is sent to the
 * manager's handler.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.Message;

import com.mediatek.common.voicecommand.IVoiceCommandListener;

class VoiceCommandListenerStub extends IVoiceCommandListener.Stub {
    final VoiceCommandManager manager;

    VoiceCommandListenerStub(VoiceCommandManager voiceCommandManager) {
        manager = voiceCommandManager;
    }

    @Override
    public void onVoiceCommandNotified(int mainAction, int subAction, Bundle extraData) {
        Message.obtain(manager.handler, mainAction, subAction, 0, extraData).sendToTarget();
    }
}
