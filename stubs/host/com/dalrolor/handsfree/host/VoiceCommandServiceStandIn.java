// Stand-in for the device's voice command service (com.mediatek.voicecommand), which runs the
// wake-word engine on the device and cannot run here. It keeps the registered listener, logs and
// records each command and answers 0; it invents no engine results: a run or a test delivers the
// engine's notifications through the listener it kept.
package com.dalrolor.handsfree.host;

import android.os.Bundle;
import android.util.Log;

import com.mediatek.common.voicecommand.IVoiceCommandListener;
import com.mediatek.common.voicecommand.IVoiceCommandManagerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceCommandServiceStandIn extends IVoiceCommandManagerService.Stub {
    private static final String TAG = "VoiceCommandStandIn";

    /** One command as it reached the service. */
    public static class Command {
        public final int mainAction;
        public final int subAction;
        public final Bundle extraData;

        Command(int mainAction, int subAction, Bundle extraData) {
            this.mainAction = mainAction;
            this.subAction = subAction;
            this.extraData = extraData;
        }
    }

    public IVoiceCommandListener listener;
    public final List<Command> commands = new CopyOnWriteArrayList<>();

    @Override
    public int registerListener(String pkgName, IVoiceCommandListener listener) {
        Log.i(TAG, "registerListener " + pkgName);
        this.listener = listener;
        return 0;
    }

    @Override
    public int unregisterListener(String pkgName, IVoiceCommandListener listener) {
        Log.i(TAG, "unregisterListener " + pkgName);
        if (this.listener == listener) {
            this.listener = null;
        }
        return 0;
    }

    @Override
    public int sendCommand(String pkgName, int mainAction, int subAction, Bundle extraData) {
        Log.i(TAG, "sendCommand " + pkgName + " " + mainAction + "/" + subAction + " " + extraData);
        commands.add(new Command(mainAction, subAction, extraData));
        return 0;
    }
}
