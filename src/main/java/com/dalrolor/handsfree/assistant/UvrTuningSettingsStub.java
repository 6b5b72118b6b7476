/*
 * Serves the tuning-settings binder interface. Each get or set call registers a result group of
 * sub-function names together with the client callback in the controller, links the client for
 * death notification, and sends one native command per name. Replies fill the group entry by
 * entry, and the client receives one combined result once the group is complete. handleRelease
 * drops the callbacks of both groups.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IUVRTuningSettings;

import java.util.HashMap;

public class UvrTuningSettingsStub extends IUVRTuningSettings.Stub {

    private static final String TAG = "HandsFreeAssistant";

    /**
     * StubDeathRecipient calls handleRelease on this stub when a linked client binder dies.
     */
    private final IBinder.DeathRecipient deathRecipient = new StubDeathRecipient(this);
    private Context context;
    private String clientId;
    private VoiceCommandManager voiceService;

    public UvrTuningSettingsStub(Context context, String clientId, VoiceCommandManager voiceService) {
        this.context = context;
        this.clientId = clientId;
        this.voiceService = voiceService;
    }

    /**
     * Removes the callback only when one is registered, so releasing an empty name does nothing.
     */
    private void releaseCallback(String functionName) {
        IResultCallback resultCallback = voiceService.controller.getResultCallback(functionName);
        if (resultCallback != null) {
            voiceService.controller.deleteResultCallback(functionName, resultCallback);
            HandsFreeLog.logDebug(TAG, "VUVRTuningSettingsStub: ",
                    "deleteCallback functionName: " + functionName + " released");
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Always returns true and touches only the setTuningParam and getTuningParam callbacks.
     */
    public boolean handleRelease() {
        HandsFreeLog.logInfo(TAG, "VUVRTuningSettingsStub: ", "handleRelease");
        releaseCallback("setTuningParam");
        releaseCallback("getTuningParam");
        return true;
    }

    /**
     * linkToDeath throws a RemoteException when the client is already dead.
     */
    public void registerDeathRecipient(IBinder client) throws RemoteException {
        client.linkToDeath(deathRecipient, 0);
    }

    public void unregisterDeathRecipient() {
        unlinkToDeath(deathRecipient, 0);
    }

    @Override
    public void getTuningParam(IResultCallback iResultCallback) throws RemoteException {
        // One entry per expected reply, each null until its result is recorded.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("getUserConfidenceLevel", null);
        map.put("getSecondStageThreshold", null);
        map.put("getTrainingThreshold", null);
        voiceService.controller.addResultGroupCallback("getTuningParam", map, iResultCallback);
        // The group and death link are in place before any command goes out, so even an early
        // reply finds the callback.
        registerDeathRecipient(iResultCallback.asBinder());

        Bundle hotwordType = new Bundle();
        hotwordType.putInt("Send_Info", 0);

        //0 : "stage_1_threshold"  1 : "stage_2_threshold"
        voiceService.sendCommand(clientId, 7, 10, hotwordType);

        Bundle secondStage = new Bundle();
        secondStage.putInt("Send_Info", 1);
        voiceService.sendCommand(clientId, 7, 10, secondStage);

        // The third query goes to function group 3 and fills getTrainingThreshold.
        Bundle info = new Bundle();
        info.putInt("Send_Info", 1);
        voiceService.sendCommand(clientId, 3, 13, info);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Callers whose uid is not allowed get false before dispatch; runtime exceptions are
        // logged and rethrown.
        if (!SecurityChecker.getInstance().isUidAllowed(context, Binder.getCallingUid())) {
            return false;
        }
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            HandsFreeLog.logError(TAG, "VUVRTuningSettingsStub: ", "VoiceAdapterService Crash", e);
            throw e;
        }
    }

    @Override
    public void setTuningParam(Bundle bundle, IResultCallback iResultCallback) throws RemoteException {
        // A null bundle returns without notifying the callback.
        if (bundle == null) {
            HandsFreeLog.logWarn(TAG, "VUVRTuningSettingsStub: ",
                    "setTuningParam param is null, return directly");
            return;
        }
        HandsFreeLog.logWarn(TAG, "VUVRTuningSettingsStub: ",
                "setTuningParam param:" + bundle.toString());

        final boolean isSetUserConfidenceUsed =
                bundle.containsKey("tuning_user_conf_level");
        final boolean isSetSecondStageThresholdUsed =
                bundle.containsKey("tuning_second_stage_threshold");
        final boolean isSetTrainingThresholdUsed =
                bundle.containsKey("tuning_training_threshold");
        // Only keys present in the bundle become entries. Example: a bundle with just
        // tuning_user_conf_level yields one entry, filled by the first-stage reply.
        HashMap<String, Object> functionList = new HashMap<>();
        if (isSetUserConfidenceUsed) {
            functionList.put("setUserConfidenceLevel", null);
        }
        if (isSetSecondStageThresholdUsed) {
            functionList.put("setSecondStageThreshold", null);
        }
        if (isSetTrainingThresholdUsed) {
            functionList.put("setTrainingThreshold", null);
        }

        // The bundle contains none of the parameters to be set
        if (functionList.size() == 0) {
            // Returns without calling the callback.
            return;
        }


        voiceService.controller.addResultGroupCallback("setTuningParam", functionList, iResultCallback);
        registerDeathRecipient(iResultCallback.asBinder());
        // getInt returns 0 for absent keys, but each value is sent only when its key was present.
        int confidenceLevel =
                bundle.getInt("tuning_user_conf_level");
        int secondSmThres =
                bundle.getInt("tuning_second_stage_threshold");
        int trainThres =
                bundle.getInt("tuning_training_threshold");

        if (isSetTrainingThresholdUsed) {
            HandsFreeLog.logInfo(TAG, "VUVRTuningSettingsStub: ",
                    "trainingThreshold=" + trainThres);
            Bundle threshold = new Bundle();
            // Send_Info 1 on command (3, 12) sets the training threshold;
            // setUtteranceTrainingParam uses 0 on the same command for the timeout.
            threshold.putInt("Send_Info", 1);
            threshold.putInt("Send_Info1", trainThres);
            voiceService.sendCommand(clientId, 3, 12, threshold);
        }

        if (isSetUserConfidenceUsed) {
            HandsFreeLog.logInfo(TAG, "VUVRTuningSettingsStub: ",
                    "userConfidenceLevel=" + confidenceLevel);
            // The limit stored here is what the callback copies into the wake-word threshold after
            // a successful reply.
            voiceService.controller.setWakeWordConfidenceLimit(confidenceLevel);
            voiceService.controller.setCoarseConfidence(confidenceLevel);
            Bundle info = new Bundle();
            info.putInt("Send_Info", 0);
            info.putInt("Send_Info1", confidenceLevel);
            // 0 when a second-stage write follows, 1 otherwise, so 1 always rides on the last (7,
            // 9) command of the call. Example: with both keys, the first stage is sent with 0 and
            // the second with 1.
            info.putInt("Send_Info2", isSetSecondStageThresholdUsed ? 0 : 1);
            voiceService.sendCommand(clientId, 7, 9, info);
        }
        if (isSetSecondStageThresholdUsed) {
            HandsFreeLog.logInfo(TAG, "VUVRTuningSettingsStub: ",
                    "secondThreshold=" + secondSmThres);
            voiceService.controller.setSecondStageThreshold(secondSmThres);
            Bundle info2 = new Bundle();
            info2.putInt("Send_Info", 1);
            info2.putInt("Send_Info1", secondSmThres);
            info2.putInt("Send_Info2", 1);
            voiceService.sendCommand(clientId, 7, 9, info2);
        }
    }

    @Override
    public void setUtteranceTrainingParam(Bundle bundle) {
        if (bundle == null) {
            HandsFreeLog.logWarn(TAG, "VUVRTuningSettingsStub: ",
                    "setUtteranceTrainingParam param is null, return directly");
            return;
        }
        // A missing key gives 0. No callback is taken, so the client gets no result for this call.
        int timeOutInMilliseconds =
                bundle.getInt("training_timeout_ms");
        HandsFreeLog.logInfo(TAG, "VUVRTuningSettingsStub: ",
                "setUtteranceTrainingParam timeOutInMilliseconds = " + timeOutInMilliseconds);

        Bundle utteranceTimeout = new Bundle();
        utteranceTimeout.putInt("Send_Info", 0);
        utteranceTimeout.putInt("Send_Info1", timeOutInMilliseconds);
        voiceService.sendCommand(clientId, 3, 12, utteranceTimeout);
    }
}
