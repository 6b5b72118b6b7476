/*
 * Turns incoming result bundles, keyed "Result", "Result_Info", "Result_Info1" and "Result_Info2",
 * into bundles for the IEnrollmentCallback and IResultCallback objects held by
 * VoiceTriggerManager, and updates that manager's state along the way. A Result of 1 means success
 * and 10 means error; 10 is also the default when the key is missing. For each utterance,
 * handleTrainingNotifyProgress reports recording and processing stages and flips the ready flag.
 * handleTrainingIntensity sends loudness feedback only while that flag is false.
 * handleTrainingNotify delivers the utterance result and drops the enrollment callback, while
 * handleTrainingFinish and handleTrainingResponse answer named result callbacks and then delete
 * them.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IEnrollmentCallback;
import com.dalrolor.handsfree.util.IResultCallback;

public class UvrEnrollerCallback {

    private VoiceTriggerManager assistant;

    public UvrEnrollerCallback(VoiceTriggerManager manager) {
        this.assistant = manager;
    }

    /**
     * Sends a fixed failure with a message saying the finishing step can't pause; a
     * RemoteException from the call is logged and not rethrown.
     */
    public static void sendPauseError(IResultCallback callback) {
        try {
            Bundle args = new Bundle();
            args.putString("cb_result", "fail");
            args.putString("cb_error_msg", "Finishing process can't pause");
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingPause with error");
            callback.onResult(args);
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }
    }

    /**
     * Reports a fixed failure with error code 7 and zero SNR and confidence; a RemoteException is
     * logged and not rethrown.
     */
    public static void sendEnrollFailure(IEnrollmentCallback callback) {
        try {
            Bundle args = new Bundle();
            args.putString("enroll_result", "fail");
            args.putInt("enroll_error_code", 7);
            args.putInt("enroll_result_snr", 0);
            args.putInt("enroll_result_confidence", 0);
            callback.onResult(args);
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }
    }

    public void handleTrainingFinish(Bundle oemBundle) {
        IResultCallback callback;

        // A missing Result key reads as 10, so it is reported as a failure.
        int result = oemBundle.getInt("Result", 10);
        int resultInfo = oemBundle.getInt("Result_Info");
        callback = null;

        try {
            Bundle bundle = new Bundle();
            if (result == 1) {
                bundle.putString("cb_result", "success");
                bundle.putDouble("enroll_callback_quality_score", resultInfo);
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingFinish success: " + (double) resultInfo);
                // On success the pending bundle becomes the current user and is recorded as
                // enrolled before the callback runs.
                this.assistant.setCurrentEnrollUser(this.assistant.getPendingBundle());
                this.assistant.updateEnrolledUser(this.assistant.getPendingBundle(), true);
            } else if (result == 10) {
                bundle.putString("cb_result", "fail");
                bundle.putString("cb_error_msg", "training finish error");
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingFinish fail");
            } else {
                // Any other result leaves the bundle empty, yet it is still delivered below.
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingFinish: unknown result:" + result);
            }

            callback = this.assistant.getResultCallback("finishUserVoiceEnrollment");
            if (callback != null) {
                callback.onResult(bundle);
            } else {
                HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingFinish: is null");
            }
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }

        // These run after the try block, so bypass is switched off and the callback deleted even
        // when onResult throws or no callback was found, in which case null is passed.
        this.assistant.setBypassEnabled(false);
        this.assistant.deleteResultCallback("finishUserVoiceEnrollment", callback);
    }

    public void handleTrainingIntensity(Bundle oemBundle) {
        // Once recognition is no longer active, nothing is computed or sent.
        if (!this.assistant.isRecognitionActive()) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "cancelUtteranceTraining has be called, no need callback thehandleTrainingIntensity");
            return;
        }

        int amplitudeInfo = oemBundle.getInt("Result_Info");

        try {
            Bundle bundle = new Bundle();
            bundle.putString("enroll_result", "success");
            // Scale the raw intensity to the range 1..100
            int amplitude = (amplitudeInfo * 100) / 13000;

            if (amplitude > 100) {
                amplitude = 100;
            }

            if (amplitude <= 0) {
                amplitude = 1;
            }

            bundle.putInt("enroll_feedback_intensity", amplitude);
            IEnrollmentCallback callback = this.assistant.getEnrollmentCallback();
            if (callback == null) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingIntensity enrollmentCallback is null");
                return;
            }

            HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingIntensity feedback : " + amplitude);
            // Feedback goes out only while ready is false. handleTrainingNotifyProgress sets it
            // false at recording start and true when processing stops; otherwise the bundle is
            // built and dropped.
            if (!this.assistant.isReady()) {
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingIntensity onFeedback()");
                callback.onFeedback(bundle);
            }
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }
    }

    public void handleTrainingNotify(Bundle oemBundle) {
        if (!this.assistant.isRecognitionActive()) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "cancelUtteranceTraining has be called, no need callback thehandleTrainingNotify");
            return;
        }

        // Missing keys default to Result 10 and Result_Info 2, so a bundle with Result 1 but no
        // Result_Info is reported as failure code 2.
        int result = oemBundle.getInt("Result", 10);
        int errorInfo = oemBundle.getInt("Result_Info", 2);
        int confidenceInfo = oemBundle.getInt("Result_Info1");
        int snrInfo = oemBundle.getInt("Result_Info2");
        IEnrollmentCallback callback = this.assistant.getEnrollmentCallback();
        if (callback == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotify enrollmentCallback is null");
            return;
        }

        try {
            Bundle bundle;
            if (result == 1) {
                bundle = new Bundle();
                // Result_Info 0 is a full success and turns the wake word on; 1 is also reported
                // as success but leaves the wake word unchanged.
                if (errorInfo == 0) {
                    bundle.putString("enroll_result", "success");
                    bundle.putInt("enroll_result_snr", snrInfo);
                    bundle.putInt("enroll_result_confidence", confidenceInfo);
                    callback.onResult(bundle);
                    HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingNotify success confidence: " + confidenceInfo + ", snr: " + snrInfo);
                    this.assistant.setWakeWordEnabled(true);
                } else if (errorInfo == 1) {
                    bundle.putString("enroll_result", "success");
                    bundle.putInt("enroll_result_snr", snrInfo);
                    bundle.putInt("enroll_result_confidence", confidenceInfo);
                    callback.onResult(bundle);
                    HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingNotify NOT_ENOUGH confidence: " + confidenceInfo + ", snr: " + snrInfo);
                } else {
                    bundle.putString("enroll_result", "fail");
                    bundle.putInt("enroll_error_code", errorInfo);
                    bundle.putInt("enroll_result_snr", snrInfo);
                    bundle.putInt("enroll_result_confidence", confidenceInfo);
                    HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingNotify fail errorId: " + errorInfo + ", confidence: " + confidenceInfo + ", snr: " + snrInfo);
                    // Error codes 5 and 100 set ready to true before onResult, which stops any
                    // further intensity feedback.
                    if (errorInfo == 5 || errorInfo == 100) {
                        this.assistant.setReady(true);
                    }

                    callback.onResult(bundle);
                }
            } else if (result == 10) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotify RESULT_ERROR errorMsg = " + oemBundle.getString("Result_Info1"));
                bundle = new Bundle();
                bundle.putString("enroll_result", "fail");
                bundle.putInt("enroll_error_code", 5);
                bundle.putInt("enroll_result_snr", 0);
                bundle.putInt("enroll_result_confidence", 0);
                callback.onResult(bundle);
            }
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }

        // This cleanup runs even after a RemoteException: the pending message 10000, which
        // EventHandler routes to scheduleIntensityCheck, is dropped and the enrollment callback
        // removed. The early returns above skip it.
        Handler enrollerHandler = this.assistant.getEnrollerHandler();
        if (enrollerHandler != null) {
            enrollerHandler.removeMessages(10000);
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "removeMessages MSG_TRAINING_GET_INTENSITY");
        }

        this.assistant.removeEnrollmentCallback(callback);
    }

    public void handleTrainingNotifyProgress(Bundle oemBundle) {
        if (!this.assistant.isRecognitionActive()) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "cancelUtteranceTraining has be called, no need callback thehandleTrainingNotifyProgress");
            return;
        }

        // Only Result 1 drives callbacks; Result_Info 1 to 4 map to start or stop of recording and
        // processing, and any other value does nothing.
        int result = oemBundle.getInt("Result", 10);
        int status = oemBundle.getInt("Result_Info");

        IEnrollmentCallback callback = this.assistant.getEnrollmentCallback();
        if (callback == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress enrollmentCallback is null");
            return;
        } else if (result == 1) {
            try {
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingNotifyProgress progress : " + status);
                switch (status) {
                    case 1:
                        HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress call onStartRecording");
                        callback.onStartRecording();
                        // Clearing ready lets handleTrainingIntensity send feedback for this
                        // utterance.
                        this.assistant.setReady(false);
                        break;
                    case 2:
                        HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress call onStopRecording");
                        callback.onStopRecording();
                        break;
                    case 3:
                        HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress call onStartProcessing");
                        callback.onStartProcessing();
                        break;
                    case 4:
                        HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress call onStopProcessing");
                        callback.onStopProcessing();
                        // Setting ready stops intensity feedback once processing has ended.
                        this.assistant.setReady(true);
                        break;
                }
            } catch (RemoteException e) {
                HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
            }
        } else if (result == 10) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingNotifyProgress RESULT_ERROR errorMsg = " + oemBundle.getString("Result_Info1"));
        }
    }

    public void handleTrainingResponse(String callbackName, Bundle oemBundle) {
        int result = oemBundle.getInt("Result", 10);

        // The callback is looked up by the given name; with none registered, nothing is sent and
        // nothing deleted.
        IResultCallback callback = this.assistant.getResultCallback(callbackName);
        if (callback == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "UVREnrollerCallback: ", "handleTrainingResponse callback" + callbackName + " is null, need return directly");
            return;
        }

        try {
            Bundle bundle = new Bundle();
            if (result == 1) {
                bundle.putString("cb_result", "success");
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingResponse: success");
            } else if (result == 10) {
                bundle.putString("cb_result", "fail");
                bundle.putString("cb_error_msg", "error");
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingResponse: fail");
            } else {
                HandsFreeLog.logInfo("HandsFreeAssistant", "UVREnrollerCallback: ", "callback handleTrainingResponse: unkown result:" + result);
            }

            callback.onResult(bundle);
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVREnrollerCallback: ", e.getMessage(), e);
        }

        // Each named callback answers once: it is deleted after the reply, even if onResult threw.
        this.assistant.deleteResultCallback(callbackName, callback);
    }

}
