/*
 * Builds one voice command manager and six binder objects that share it when the service is
 * created, then answers each bind by choosing one of those binders from the intent's action.
 * Before anything else, it installs a crash handler that wraps the previous default handler and
 * sends a start report. The manager is initialised only after every binder object holds it. On
 * destroy, the manager's listener and the death links are removed before the service goes away.
 */
package com.dalrolor.handsfree.assistant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service Android starts: it owns the voice command manager and hands the client one binder
 * per action.
 */
public class VoiceAdapterService extends Service {
    private VoiceCommandManager manager;
    private AudioReaderService audioReader;
    private UserVoiceEnrollerStub enroller;
    private UvrVendorSettingsStub vendorSettings;
    private UvrTuningSettingsStub tuningSettings;
    private VersionProviderStub versionProvider;
    private WakeWordSettingsAdapter wakeWordSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is given the previous default handler; SecurityTest expects every crash
        // still to reach that handler after reporting.
        VoiceAdapterExceptionHandler exceptionHandler =
                new VoiceAdapterExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        exceptionHandler.sendAppStartReport();

        String packageName = getPackageName();
        manager = new VoiceCommandManager(this, packageName);
        // Built here, not on bind: it registers the audio handler that wake-word detection uses.
        audioReader = new AudioReaderService(this, packageName, manager);
        enroller = new UserVoiceEnrollerStub(this, packageName, manager);
        enroller.initHandler();
        vendorSettings = new UvrVendorSettingsStub(this, packageName, manager);
        tuningSettings = new UvrTuningSettingsStub(this, packageName, manager);
        versionProvider = new VersionProviderStub(this, packageName, manager);
        wakeWordSettings = new WakeWordSettingsAdapter(this, packageName, manager);
        // This runs last, so each of the six objects already exists when the manager starts.
        manager.initVoiceCommandManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterService: ", "onBind action: " + action);
        // The assistant check runs first and is not a plain string comparison, so any action it
        // accepts gets the wake-word settings binder before the fixed action strings below are
        // tried.
        if (SecurityChecker.getInstance().isAssistantAction(this, action)) {
            return wakeWordSettings;
        } else if ("com.dalrolor.handsfree.action.UVRTUNINGSETTINGS".equals(action)) {
            return tuningSettings;
        } else if ("com.dalrolor.handsfree.action.UVRVENDORSETTINGS".equals(action)) {
            return vendorSettings;
        } else if ("com.dalrolor.handsfree.action.UVRENROLLER".equals(action)) {
            return enroller;
        } else if ("com.dalrolor.handsfree.action.AUDIOREADER".equals(action)) {
            return audioReader;
        } else if ("com.dalrolor.handsfree.action.VERSIONPROVIDER".equals(action)) {
            return versionProvider;
        }
        // An action that matches none of the cases gets no binder.
        return null;
    }

    @Override
    public void onDestroy() {
        // The listener is removed under the package name that the manager was built with.
        manager.unregisterListener(getPackageName());
        audioReader.unregisterDeathRecipient();
        enroller.unregisterDeathRecipient();
        vendorSettings.unregisterDeathRecipient();
        tuningSettings.unregisterDeathRecipient();
        wakeWordSettings.unregisterDeathRecipient();
        super.onDestroy();
    }
}
