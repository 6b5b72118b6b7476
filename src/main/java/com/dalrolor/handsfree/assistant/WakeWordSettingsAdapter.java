/*
 * Serves a bound client's wake-word settings calls. Each setter first records the requested state
 * in the host's controller and stores the client's result callback under the method's name. It
 * then links that callback's binder to this object's death watcher, and finally sends a command to
 * the engine or asks the controller to act. Queries read straight from the controller. Each
 * transaction is first checked against the calling uid, and release drops the stored callbacks one
 * name at a time, plus the group callback for setWakeWordParam.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IWakeWordSettings;

import java.util.HashMap;

/**
 * Binder entry point for the assistant's wake-word settings; each async request keeps its callback
 * under the method name until WakeWordSettingsCallback, UvrResultHandler or
 * UvrTuningSettingsCallback answers it.
 */
public class WakeWordSettingsAdapter extends IWakeWordSettings.Stub {
    private static final String TAG = "HandsFreeAssistant";

    private final IBinder.DeathRecipient deathRecipient = new BinderDeathWatcher(this);
    private Context context;
    private String clientName;
    private VoiceCommandManager host;

    public WakeWordSettingsAdapter(Context context, String clientName, VoiceCommandManager host) {
        this.context = context;
        this.clientName = clientName;
        this.host = host;
    }

    /**
     * Only the callback stored under this name is deleted; a name with nothing stored is skipped,
     * so release works when no request is pending.
     */
    private void releaseCallback(String functionName) {
        IResultCallback cb = host.controller.getResultCallback(functionName);
        if (cb != null) {
            host.controller.deleteResultCallback(functionName, cb);
            HandsFreeLog.logDebug(TAG, "WakeWordSettingsAdapter: ", "deleteCallback functionName: " + functionName + " released");
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void release() {
        HandsFreeLog.logInfo(TAG, "WakeWordSettingsAdapter: ", "release");
        releaseCallback("setLocale");
        releaseCallback("setWakeWordRecognitionEnabled");
        releaseCallback("setWakeWordRecognitionDisable");
        // setWakeWordParam is stored as a group with its own list of function names, so it is
        // removed through the group call rather than through releaseCallback.
        host.controller.deleteResultGroupCallback("setWakeWordParam", host.controller.getResultCallback("setWakeWordParam"));
    }

    public void registerDeathRecipient(IBinder client) throws RemoteException {
        // The single death watcher is shared by every callback binder linked here.
        client.linkToDeath(deathRecipient, 0);
    }

    public void unregisterDeathRecipient() {
        unlinkToDeath(deathRecipient, 0);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The uid check comes before the stub dispatches, so a refused caller gets false and no
        // method runs; SecurityTest expects this for every action.
        if (!SecurityChecker.getInstance().isUidAllowed(context, Binder.getCallingUid())) {
            return false;
        }
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            HandsFreeLog.logError(TAG, "WakeWordSettingsAdapter: ", "VoiceAdapterService Crash", e);
            throw e;
        }
    }

    @Override
    public void setLocale(String locale, IResultCallback cb) throws RemoteException {
        HandsFreeLog.logInfo(TAG, "WakeWordSettingsAdapter: ", "setLocale locale: " + locale);
        // The locale is stored before the command is sent, so readers of the controller see it
        // while the engine's answer is still pending.
        host.controller.setSelectedLocale(locale);
        host.controller.addResultCallback("setLocale", cb);
        registerDeathRecipient(cb.asBinder());
        Bundle info = new Bundle();
        info.putString("Send_Info", locale);
        // Command 7/11 carries the locale under Send_Info; the answer later reaches the callback
        // stored as "setLocale".
        host.sendCommand(clientName, 7, 11, info);
    }

    @Override
    public String[] getWakeWordLocales() {
        return host.controller.getWakeWordLocales();
    }

    @Override
    public void setWakeWordRecognitionEnabled(IResultCallback cb) throws RemoteException {
        // Enable and disable follow the same steps: set the flag, store the callback under the
        // method's own name, then have the controller apply it. Because the two names differ, an
        // enable and a disable can be pending at once.
        host.controller.setWakeWordEnabled(true);
        host.controller.addResultCallback("setWakeWordRecognitionEnabled", cb);
        registerDeathRecipient(cb.asBinder());
        host.controller.setWakeWordRecognitionEnabled(true);
    }

    @Override
    public void setWakeWordRecognitionDisable(IResultCallback cb) throws RemoteException {
        host.controller.setWakeWordEnabled(false);
        host.controller.addResultCallback("setWakeWordRecognitionDisable", cb);
        registerDeathRecipient(cb.asBinder());
        host.controller.setWakeWordRecognitionEnabled(false);
    }

    @Override
    public boolean isWakeWordRecognitionEnabled() {
        return host.controller.isWakeWordRecognitionEnabled();
    }

    @Override
    public void setWakeWordParam(Bundle param, IResultCallback cb) throws RemoteException {
        // A null bundle returns without an answer, so the callback is neither stored nor called.
        if (param == null) {
            HandsFreeLog.logWarn(TAG, "WakeWordSettingsAdapter: ", "setWakeWordParam param is null, return directly");
            return;
        }
        // getInt gives 0 when the key is missing, so a bundle without the level sends a level of
        // 0.
        int confidenceLevel = param.getInt("setting_user_conf_level");
        HandsFreeLog.logInfo(TAG, "WakeWordSettingsAdapter: ", "setWakeWordParam userConfidenceLevel=" + confidenceLevel);
        HashMap<String, Object> functionList = new HashMap<>();
        functionList.put("setWakeWordConfidenceThreshold", null);
        // The group is stored with one function name and a null value.
        host.controller.addResultGroupCallback("setWakeWordParam", functionList, cb);
        registerDeathRecipient(cb.asBinder());
        host.controller.setWakeWordConfidenceLimit(confidenceLevel);
        Bundle info = new Bundle();
        info.putInt("Send_Info", 0);
        info.putInt("Send_Info1", confidenceLevel);
        info.putInt("Send_Info2", 1);
        // Command 7/9 sends 0, the level and 1 in Send_Info, Send_Info1 and Send_Info2; for
        // example, level 60 goes out as 0, 60, 1.
        host.sendCommand(clientName, 7, 9, info);
    }
}
