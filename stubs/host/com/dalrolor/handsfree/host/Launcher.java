// Host launcher: does Android's part under Robolectric and no more. It registers the voice command
// stand-in for the intent VoiceCommandManager binds, and the service's own binders for the actions
// of its manifest's intent-filter, creates VoiceAdapterService, runs the main looper and prints the
// log to stdout. Not part of the test suite; the README gives the command that starts it.
package com.dalrolor.handsfree.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalrolor.handsfree.assistant.VoiceAdapterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static final String PACKAGE = "com.dalrolor.handsfree.assistant";
    public static final String[] ACTIONS = {
            "com.dalrolor.handsfree.action.ASSISTANT",
            "com.dalrolor.handsfree.action.UVRTUNINGSETTINGS",
            "com.dalrolor.handsfree.action.UVRVENDORSETTINGS",
            "com.dalrolor.handsfree.action.UVRENROLLER",
            "com.dalrolor.handsfree.action.AUDIOREADER",
            "com.dalrolor.handsfree.action.VERSIONPROVIDER",
    };

    /** The intent a client binds the service with for one of its actions. */
    public static Intent serviceIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(PACKAGE);
        intent.setClassName(PACKAGE, VoiceAdapterService.class.getName());
        return intent;
    }

    /** Starts the service the way Android would, with standIn as the device's voice command service. */
    public static ServiceController<VoiceAdapterService> start(VoiceCommandServiceStandIn standIn) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent voiceCommand = new Intent("com.mediatek.voicecommand");
        voiceCommand.addCategory("com.mediatek.nativeservice");
        voiceCommand.setPackage("com.mediatek.voicecommand");
        app.setComponentNameAndServiceForBindServiceForIntent(voiceCommand,
                new ComponentName("com.mediatek.voicecommand", "com.mediatek.voicecommand.VoiceCommandService"), standIn);
        ServiceController<VoiceAdapterService> service = Robolectric.buildService(VoiceAdapterService.class).create();
        for (String action : ACTIONS) {
            Intent intent = serviceIntent(action);
            app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        start(new VoiceCommandServiceStandIn());
        Context context = RuntimeEnvironment.getApplication();
        for (String action : ACTIONS) {
            context.bindService(serviceIntent(action), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i("Launcher", "bound " + action + ": " + (service == null ? null : service.getClass().getSimpleName()));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
