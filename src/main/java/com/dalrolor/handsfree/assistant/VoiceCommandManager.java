/*
 * Links the app to a vendor voice-command system service: it binds to the service, registers a
 * listener binder under a package name, sends commands, and routes incoming notifications to
 * callbacks. Notifications are split by main action (training or voice trigger) and then by sub
 * action. They reach enrollment, tuning, result, wake-up and locale callbacks or the
 * VoiceTriggerManager, and all of these share the one controller built in the constructor. The
 * fields mService and registered gate all traffic: commands go out only while a service reference
 * is held and registration returned 0, and a RemoteException clears both so the next
 * initVoiceCommandManager call binds again.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.mediatek.common.voicecommand.IVoiceCommandListener;
import com.mediatek.common.voicecommand.IVoiceCommandManagerService;
import com.mediatek.common.voicecommand.VoiceCommandListener;

public class VoiceCommandManager {
    public VoiceTriggerManager controller;
    private UvrResultHandler mVoiceTriggerResultHandler;
    private UvrTuningSettingsCallback mVoiceTriggerTuningCb;
    private UvrEnrollerCallback mVoiceTriggerEnrollerCb;
    private WakeUpCallback mWakeUpCallback;
    private WakeWordSettingsCallback mSetLocaleCallback;

    /**
     * Entry point for service notifications; main actions other than training and voice trigger
     * are logged and otherwise ignored.
     */
    final void handleVoiceCommandNotified(int mainAction, int subAction, Bundle extraData) {
        HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceCommandManager: ", "handleVoiceCommandNotified mainAction = " +
                VoiceCommandListener.getMainActionName(mainAction) + " subAction = " + VoiceCommandListener.getSubActionName(mainAction, subAction));
        // main action 3: training, main action 7: voice trigger
        if (mainAction == 3) {
            handleTrainingAction(subAction, extraData);
        } else if (mainAction == 7) {
            handleVoiceTriggerAction(subAction, extraData);
        }
    }

    /**
     * Routes training sub actions; three of them share handleTrainingResponse and differ only in
     * the request label passed along, while reset goes to the result handler and modify/query
     * results go to the tuning callback. Unlisted sub actions are dropped without a log.
     */
    private void handleTrainingAction(int subAction, Bundle extraData) {
        switch (subAction) {
            case 2:
                this.mVoiceTriggerEnrollerCb.handleTrainingResponse("cancelUserVoiceEnrollment", extraData);
                break;
            case 3:
                this.mVoiceTriggerEnrollerCb.handleTrainingNotify(extraData);
                break;
            case 5:
                this.mVoiceTriggerEnrollerCb.handleTrainingFinish(extraData);
                break;
            case 6:
                this.mVoiceTriggerResultHandler.handleTrainingReset(extraData);
                break;
            case 10:
                this.mVoiceTriggerEnrollerCb.handleTrainingResponse("cancelUtteranceTraining", extraData);
                break;
            case 11:
                this.mVoiceTriggerEnrollerCb.handleTrainingResponse("startUserVoiceEnrollment", extraData);
                break;
            case 12:
                this.mVoiceTriggerTuningCb.onTrainingModifyResult(extraData);
                break;
            case 13:
                this.mVoiceTriggerTuningCb.onTrainingQueryResult(extraData);
                break;
            case 15:
                this.mVoiceTriggerEnrollerCb.handleTrainingIntensity(extraData);
                break;
            case 16:
                this.mVoiceTriggerEnrollerCb.handleTrainingNotifyProgress(extraData);
                break;
            default:
                break;
        }
    }

    /**
     * Routes voice-trigger sub actions: enable and disable go to the result handler, arrival and
     * detection to the wake-up callback, and modify/query results to tuning. Locale results go to
     * the settings callback, and package-change and init go straight to the controller. Unlisted
     * sub actions are dropped.
     */
    private void handleVoiceTriggerAction(int subAction, Bundle extraData) {
        switch (subAction) {
            case 2:
                this.mVoiceTriggerResultHandler.handleEnable(extraData);
                break;
            case 3:
                this.mVoiceTriggerResultHandler.handleDisable(extraData);
                break;
            case 4:
                this.mWakeUpCallback.handleNotifyArrived(extraData);
                break;
            case 5:
                this.mWakeUpCallback.handleNotifyDetected(extraData);
                break;
            case 9:
                this.mVoiceTriggerTuningCb.onTriggerModifyResult(extraData);
                break;
            case 10:
                this.mVoiceTriggerTuningCb.onTriggerQueryResult(extraData);
                break;
            case 11:
                this.mSetLocaleCallback.handleSetLocale(extraData);
                break;
            case 14:
                this.controller.handlePackageChanged(extraData);
                break;
            case 15:
                this.controller.handleTriggerInit(extraData);
                break;
            default:
                break;
        }
    }

    private Context mContext;
    /**
     * Null until a connection supplies it; also reset to null after any RemoteException or
     * unregister, which makes initVoiceCommandManager bind again.
     */
    IVoiceCommandManagerService mService;
    private ServiceConnection mConnection;
    private IVoiceCommandListener mListenerBinder;
    String packageName;
    /**
     * True only between a registerListener call that got result 0 and the next RemoteException or
     * unregisterListener; sendCommand refuses to send while false.
     */
    boolean registered;
    Handler handler;

    /**
     * The listener binder, connection and handler each receive this manager. The controller, which
     * also receives this manager, is created before the callbacks because each callback is
     * constructed around it.
     */
    public VoiceCommandManager(Context context, String inPackageName) {
        this.registered = false;
        this.mListenerBinder = new VoiceCommandListenerStub(this);
        this.mConnection = new VoiceCommandConnection(this);
        this.handler = new VoiceCommandHandler(this);
        this.mContext = context;
        this.packageName = inPackageName;

        this.controller = new VoiceTriggerManager(context, inPackageName, this);
        this.mVoiceTriggerResultHandler = new UvrResultHandler(this.controller);
        this.mVoiceTriggerTuningCb = new UvrTuningSettingsCallback(this.controller);
        this.mVoiceTriggerEnrollerCb = new UvrEnrollerCallback(this.controller);
        this.mWakeUpCallback = new WakeUpCallback(this.mContext, this.controller);
        this.mSetLocaleCallback = new WakeWordSettingsCallback(this.controller);
    }

    /**
     * Binds by explicit package, action and category, with BIND_AUTO_CREATE so the service is
     * started if it is not running. A SecurityException is only logged and leaves mService as it
     * was, so registration cannot follow.
     */
    public void bindVoiceService(Context context) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "bindVoiceService begin  ");
        Intent intent = new Intent();
        intent.setAction("com.mediatek.voicecommand");
        intent.addCategory("com.mediatek.nativeservice");
        intent.setPackage("com.mediatek.voicecommand");
        try {
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceCommandManager: ", "bind service get se", e);
        }
    }

    /**
     * Two-step setup: without a service reference it only starts binding, so registration has to
     * happen once the connection has delivered the service, for example by calling this method
     * again; with a reference it registers directly.
     */
    public void initVoiceCommandManager() {
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "initVoiceCommandManager");
        if (mService == null) {
            bindVoiceService(this.mContext);
        } else {
            registerListener(this.packageName);
        }
    }

    /**
     * Registers at most once per connection: if already registered or no service is held, it just
     * logs and returns. A nonzero result leaves registered false, so a later call retries.
     */
    public void registerListener(String packageName) {
        if ((!registered) && (mService != null)) {
            try {
                int result = mService.registerListener(packageName, mListenerBinder);
                if (result == 0) {
                    // registered is set before initVoiceTrigger runs, so any sendCommand issued
                    // during that initialization passes the registered check.
                    this.registered = true;
                    this.controller.initVoiceTrigger();
                    HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceCommandManager: ", "register voiceCommand successfuly");
                } else {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceCommandManager: ", "register voiceCommand fail errorid=" + result + " with pkgName=" + packageName);
                }
            } catch (RemoteException e) {
                // Dropping the service reference makes the next initVoiceCommandManager call bind
                // again instead of reusing a dead binder.
                this.registered = false;
                this.mService = null;
                HandsFreeLog.logError("HandsFreeAssistant", "VoiceCommandManager: ", "register voiceCommand RemoteException =  " + e.getMessage());
            }
        } else {
            HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceCommandManager: ", "register voiceCommand success ");
        }
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "register voiceCommand end ");
    }

    /**
     * Sends only when registered and connected; otherwise the command is dropped with a warning. A
     * nonzero service result is only logged, and the caller gets no indication either way.
     */
    public void sendCommand(String clientPackageName, int mainAction, int subAction, Bundle extraData) {
        if ((this.registered) && (this.mService != null)) {
            try {
                int retValue = this.mService.sendCommand(clientPackageName, mainAction, subAction, extraData);
                if (0 != retValue) {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceCommandManager: ", "send voice Command fail ");
                } else {
                    HandsFreeLog.logDebug("HandsFreeAssistant", "VoiceCommandManager: ", "send voice Command success ");
                }
                return;
            } catch (RemoteException e) {
                // A remote failure also unregisters locally, so every later send is refused until
                // registration is redone.
                this.registered = false;
                this.mService = null;
                HandsFreeLog.logError("HandsFreeAssistant", "VoiceCommandManager: ", "send voice Command RemoteException =  " + e.getMessage());
                return;
            }
        }
        HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceCommandManager: ", "didn't register , can not send voice Command  ");
    }

    /**
     * Unbinding and clearing state happen even when the service reports a nonzero unregister
     * result or throws, or when a remote failure has already dropped the service reference.
     */
    public void unregisterListener(String pkgName) {
        if (this.mService != null) {
            try {
                if (this.mService.unregisterListener(pkgName, this.mListenerBinder) == 0) {
                    this.registered = false;
                }
            } catch (RemoteException e) {
                HandsFreeLog.logError("HandsFreeAssistant", "VoiceCommandManager: ", "unregisteVoiceCmd voiceCommand RemoteException = " + e.getMessage());
                this.registered = false;
                this.mService = null;
            }
            HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceCommandManager: ", "unregisteVoiceCmd end ");
        }
        // Android throws IllegalArgumentException from unbindService when this connection is not
        // bound, so callers need a prior successful bindVoiceService.
        this.mContext.unbindService(this.mConnection);
        this.mService = null;
        this.registered = false;
    }
}
