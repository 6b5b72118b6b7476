/*
 * Serves the voice-enrollment binder interface by turning each client call into a numbered command
 * sent through the voice service. Result and enrollment callbacks are parked in the controller
 * until replies arrive. A session starts with startUserVoiceEnrollment, which stores the request
 * bundle that startUtteranceTraining later reads. cancelUtteranceTraining pauses and opens a
 * 20-second resume window, and finishUserVoiceEnrollment or cancelUserVoiceEnrollment ends the
 * session. Timed work runs on a handler bound to a private thread: message 10000 drives intensity
 * polling, and message 10001 is posted 20 seconds after a pause. handleRelease resets the session
 * and clears the callbacks this stub registers.
 */
package com.dalrolor.handsfree.assistant;

import android.Manifest;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IEnrollmentCallback;
import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IUVREnroller;

import java.util.List;

public class UserVoiceEnrollerStub extends IUVREnroller.Stub {
    private static final String TAG = "HandsFreeAssistant";
    /**
     * True from a pause until training resumes, a new session starts, the resume window expires or
     * the stub is released; startUtteranceTraining checks it with lastCancelTime.
     */
    private boolean cancelUtteranceTrainingCalled = false;
    private Context context;
    private String clientId;
    private VoiceCommandManager voiceService;
    /**
     * Set only after startUserVoiceEnrollment has sent its start command, and cleared by cancel or
     * finish; handleRelease sends the stop command (3, 2) only while this is true.
     */
    private boolean nativeOnWorking = false;
    /**
     * Wall-clock milliseconds of the latest cancelUtteranceTraining call, the start of the
     * 20-second resume window.
     */
    private long lastCancelTime;
    /**
     * Stays null until initHandler obtains a looper; the calls that post or remove messages check
     * it first.
     */
    private EventHandler handler = null;
    private HandlerThread handlerThread = null;
    private final IBinder.DeathRecipient deathRecipient = new BinderDeathRecipient(this);

    public UserVoiceEnrollerStub(Context context, String clientId, VoiceCommandManager voiceServiceAdapter) {
        this.context = context;
        this.clientId = clientId;
        voiceService = voiceServiceAdapter;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Removes the callback only when one is registered under functionName, so releasing a name
     * with nothing registered does nothing.
     */
    private void releaseCallback(String functionName) {
        IResultCallback resultCallback = voiceService.controller.getResultCallback(functionName);
        if (resultCallback != null) {
            voiceService.controller.deleteResultCallback(functionName, resultCallback);
            HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                    "deleteCallback functionName: " + functionName + " released");
        }
    }

    /**
     * Clears the single enrollment callback held by the controller, if any.
     */
    private void releaseEnrollmentCallback() {
        IEnrollmentCallback enrollmentCallback = voiceService.controller.getEnrollmentCallback();
        if (enrollmentCallback != null) {
            voiceService.controller.removeEnrollmentCallback(enrollmentCallback);
        }
    }

    @Override
    public void cancelUserVoiceEnrollment(IResultCallback iResultCallback) {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "cancelUserVoiceEnrollment");
        // finishUserVoiceEnrollment turns bypass on and handleRelease turns it off; while it is
        // on, cancellation is refused with a pause error and no command is sent.
        if (voiceService.controller.isBypassEnabled()) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "The native is on finish training, so can not use cancel");
            UvrEnrollerCallback.sendPauseError(iResultCallback);
            return;
        }

        voiceService.controller.setReady(true);
        // Stops both the intensity poll and the pause timeout, so neither fires after the session
        // is cancelled.
        if (null != handler) {
            handler.removeMessages(10000);
            handler.removeMessages(10001);
        }

        // Registered under the method name before the command goes out; handleRelease clears the
        // same key.
        voiceService.controller.addResultCallback("cancelUserVoiceEnrollment", iResultCallback);
        voiceService.sendCommand(clientId, 3, 2, null);
        nativeOnWorking = false;
    }

    @Override
    public void cancelUtteranceTraining(IResultCallback callback) {
        // The time, the flag and the 20-second timer are all set before the bypass check, so even
        // a refused pause starts the resume window.
        lastCancelTime = System.currentTimeMillis();
        cancelUtteranceTrainingCalled = true;
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "cancelUtteranceTraining time: " + lastCancelTime
                        + " mIsCancelUtteranceTrainingCalled: " + cancelUtteranceTrainingCalled);
        if (null != handler) {
            handler.sendEmptyMessageDelayed(10001, 20000L);
            handler.removeMessages(10000);
        }

        if (voiceService.controller.isBypassEnabled()) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "The native is on finish training, so can not use cancel");
            UvrEnrollerCallback.sendPauseError(callback);
            return;
        }

        // Recognition stays inactive while paused; startUtteranceTraining sets it back to true
        // when training resumes.
        voiceService.controller.setRecognitionActive(false);
        voiceService.controller.addResultCallback("cancelUtteranceTraining", callback);
        //代表训练取消暂停
        int subFunction = 10;
        voiceService.sendCommand(clientId, 3, subFunction, null);
    }

    /**
     * Always returns true. Stops native work only if a start command is still outstanding, then
     * drops every callback registered by this stub and returns the controller flags to their idle
     * values: bypass off, ready, recognition inactive.
     */
    public boolean handleRelease() {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "handleRelease mIsNativeOnWorking: " + nativeOnWorking);

        if (nativeOnWorking) {
            voiceService.sendCommand(clientId, 3, 2, null);
        }
        releaseCallback("cancelUserVoiceEnrollment");
        releaseCallback("cancelUtteranceTraining");
        releaseCallback("startUserVoiceEnrollment");
        releaseCallback("startUserVoiceEnrollment");
        releaseCallback("finishUserVoiceEnrollment");
        releaseEnrollmentCallback();
        cancelUtteranceTrainingCalled = false;
        voiceService.controller.setBypassEnabled(false);
        voiceService.controller.setReady(true);
        voiceService.controller.setRecognitionActive(false);
        // Pending timers are removed last, so no poll or pause timeout runs against the cleared
        // state.
        if (null != handler) {
            handler.removeMessages(10000);
            handler.removeMessages(10001);
        }
        return true;
    }

    @Override
    public void finishUserVoiceEnrollment(IResultCallback iResultCallback) {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "finishUserVoiceEnrollment ACTION_VOICE_TRAINING_FINISH");
        // Sends the finish command and then turns bypass on, so later cancel requests return a
        // pause error until handleRelease.
        voiceService.controller.setReady(true);
        if (null != handler) {
            handler.removeMessages(10000);
            handler.removeMessages(10001);
        }
        voiceService.controller.addResultCallback("finishUserVoiceEnrollment", iResultCallback);
        voiceService.sendCommand(clientId, 3, 8, null);
        voiceService.controller.setBypassEnabled(true);
        nativeOnWorking = false;
    }

    @Override
    public List getUtterances() {
        return voiceService.controller.getUtterances();
    }

    /**
     * Reuses the thread when it is alive and a handler exists; otherwise it starts a new thread.
     * getLooper blocks until the looper is ready and returns null if the thread has already quit,
     * in which case handler keeps its previous value.
     */
    public void initHandler() {
        if (null != handlerThread && handlerThread.isAlive() && null != handler) {
            HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ", "re-init");
        } else {
            handlerThread = new HandlerThread("UVREnrollerStub: ");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            if (null == looper) {
                HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ", "Thread looper is null");
            } else {
                handler = new EventHandler(this, looper);
            }
        }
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
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Callers whose uid is not allowed get false before any method is dispatched. Runtime
        // exceptions are logged and rethrown so that Binder still sees them.
        if (!SecurityChecker.getInstance().isUidAllowed(context, Binder.getCallingUid())) {
            return false;
        }
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            HandsFreeLog.logError(TAG, "UVREnrollerStub: ",
                    "VoiceAdapterService Crash" , e);
            throw e;
        }
    }

    @Override
    public void startUserVoiceEnrollment(Bundle startUserVoiceEnrollmentParam, IResultCallback iResultCallback) throws RemoteException {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "startUserVoiceEnrollment");
        // A null request returns without any reply to the callback.
        if (null == startUserVoiceEnrollmentParam) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "startUserVoiceEnrollment is null, return directly");
            return;
        }
        // A missing RECORD_AUDIO grant is reported to the client as cb_result "fail".
        if (!SecurityChecker.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "No RECORD_AUDIO permission");
            Bundle result = new Bundle();
            result.putString("cb_result", "fail");
            result.putString("cb_error_msg", "No RECORD_AUDIO permission");
            iResultCallback.onResult(result);
            return;
        }

        // Integer.parseInt throws NumberFormatException for null as well, so a missing id, such as
        // "abc" or no key at all, is answered with a failure naming the bad value.
        String userCode = startUserVoiceEnrollmentParam.getString("enroll_user_info_id");
        int userIdInt;
        try {
            userIdInt = Integer.parseInt(userCode);
        } catch (NumberFormatException nfe) {
            HandsFreeLog.logError(TAG, "UVREnrollerStub: ", "User ID is error", nfe);
            Bundle result = new Bundle();
            result.putString("cb_result", "fail");
            result.putString("cb_error_msg", "User ID error:" + userCode);
            iResultCallback.onResult(result);

            return;
        }

        cancelUtteranceTrainingCalled = false;
        HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                "startUserVoiceEnrollment:" + " mIsCancelUtteranceTrainingCalled: "
                        + cancelUtteranceTrainingCalled);
        // Stored for startUtteranceTraining, which parses the same user id again from this bundle.
        voiceService.controller.setPendingBundle(startUserVoiceEnrollmentParam);

        Bundle extra = new Bundle();
        extra.putInt("Send_Info", userIdInt);

        voiceService.controller.addResultCallback("startUserVoiceEnrollment", iResultCallback);
        // If the client is already dead, this throws after the callback has been registered and
        // before any command is sent.
        registerDeathRecipient(iResultCallback.asBinder());
        String defaultLocale = voiceService.controller.getLocale();
        HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                "startUserVoiceEnrollment: locale:" + defaultLocale);

        // Falls back to "en-IN" when the controller has no locale, so the threshold read always
        // gets one.
        if (defaultLocale == null || defaultLocale.isEmpty()) {
            defaultLocale = "en-IN";
        }

        voiceService.controller.readThresholdInfo(true, defaultLocale);
        // Passed to the controller before the start command; it is still null if initHandler has
        // not produced a handler.
        voiceService.controller.setEnrollerHandler(handler);
        voiceService.sendCommand(clientId, 3, 11, extra);
        nativeOnWorking = true;
    }

    @Override
    public void startUtteranceTraining(Bundle param, IEnrollmentCallback iEnrollmentCallback) throws RemoteException {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "startUtteranceTraining"
                        + " mIsCancelUtteranceTrainingCalled: " + cancelUtteranceTrainingCalled);
        // Unlike startUserVoiceEnrollment, the failure goes to the enrollment callback, with error
        // code 8 and zero SNR and confidence.
        if (!SecurityChecker.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "No RECORD_AUDIO permission");
            Bundle result = new Bundle();
            result.putString("enroll_result", "fail");
            result.putInt("enroll_error_code", 8);
            result.putInt("enroll_result_snr", 0);
            result.putInt("enroll_result_confidence", 0);
            iEnrollmentCallback.onResult(result);
            return;
        }

        // Stays -1 when param is null, which leads to the resume command 9 below.
        int id = -1;
        if (param != null) {
            String userCode = param.getString("enroll_utterance_id");
            // A missing or non-numeric utterance id returns without notifying the callback.
            if (null == userCode) {
                HandsFreeLog.logError(TAG, "UVREnrollerStub: ",
                        "No utterance ID");
                return;
            }
            try {
                id = Integer.parseInt(userCode);
            } catch (NumberFormatException nfe) {
                HandsFreeLog.logError(TAG, "UVREnrollerStub: ",
                        "User ID is error", nfe);
                return;
            }
        }
        // Example: a pause at t=1000 and a resume at t=22000 give delta 21000, which is more than
        // 20000, so failure is sent and the flag is cleared. A delta of exactly 20000 still
        // resumes.
        if (cancelUtteranceTrainingCalled) {
            long delta = System.currentTimeMillis() - lastCancelTime;
            HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                    "startUtteranceTraining delta: " + delta
                            + ", TRAINING_RESUME_INTERVAL: 20000");

            if (delta > 20000L) {
                UvrEnrollerCallback.sendEnrollFailure(iEnrollmentCallback);
                cancelUtteranceTrainingCalled = false;
                return;
            }
        }

        cancelUtteranceTrainingCalled = false;
        // Recognition is marked active before the stored bundle is checked, so the early returns
        // below leave it on.
        voiceService.controller.setRecognitionActive(true);
        Bundle bundle = voiceService.controller.getPendingBundle();
        if (bundle == null) {
            HandsFreeLog.logWarn(TAG, "UVREnrollerStub: ",
                    "userInfo is null");
            return;
        }

        String userCode = bundle.getString("enroll_user_info_id");
        int userId;
        try {
            userId = Integer.parseInt(userCode);
        } catch (NumberFormatException nfe) {
            HandsFreeLog.logError(TAG, "UVREnrollerStub: ",
                    "User ID is error", nfe);
            return;
        }
        HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                "startUtteranceTraining userId: " + userId);
        // Installed before the command so that the enrollment replies have a target.
        voiceService.controller.setEnrollmentCallback(iEnrollmentCallback);

        // Utterance id 0 sends start command 1 with the user id and fixed extras; any other id, or
        // -1 from a null param, sends command 9.
        if (id == 0) {
            Bundle send = new Bundle();
            send.putInt("Send_Info", userId);
            send.putInt("Send_Info1", 3);
            send.putIntArray("Send_Info2",
                    new int[] { 1, 1 });

            voiceService.sendCommand(clientId,
                    3, 1, send);
        } else {
            voiceService.sendCommand(clientId,
                    3, 9, null);
        }
        // Swaps the timers: the pause timeout is cancelled and intensity polling starts at once.
        if (null != handler) {
            handler.removeMessages(10001);
            handler.sendEmptyMessage(10000);
        }

        HandsFreeLog.logDebug(TAG, "UVREnrollerStub: ",
                "sendEmptyMessage MSG_TRAINING_GET_INTENSITY");
    }

    /**
     * Sends the stop command only if the session is still paused; a resume in the meantime clears
     * the flag and makes this a no-op.
     */
    final void handleTrainingPauseTimer() {
        HandsFreeLog.logInfo(TAG, "UVREnrollerStub: ",
                "handleTrainingPauseTimer mIsCancelUtteranceTrainingCalled :" + cancelUtteranceTrainingCalled);
        if (cancelUtteranceTrainingCalled) {
            voiceService.sendCommand(clientId,
                    3, 2, null);
        }
    }

    /**
     * Each call requests intensity (3, 3) and queues message 10000 again, so polling continues
     * until cancel, finish, release or resume-path code removes that message.
     */
    final void scheduleIntensityCheck() {
        voiceService.sendCommand(clientId, 3, 3, null);
        // Message 10000 polls the training intensity again after 250 ms
        if (null != handlerThread) {
            handler.sendEmptyMessageDelayed(10000,
                    250L);
        }
    }
}
