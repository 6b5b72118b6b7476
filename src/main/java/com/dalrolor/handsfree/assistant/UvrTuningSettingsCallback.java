/*
 * Routes native replies for tuning writes and reads to the client callbacks registered as groups
 * under setTuningParam, getTuningParam and setWakeWordParam. Each reply bundle has Result_Info,
 * which selects the stage or threshold, and Result, where 1 means success and 10 failure; Result
 * defaults to 10 when absent. The outcome is recorded against a sub-function name in the
 * controller's group. Once addSubFunction reports the group complete, one bundle summarising all
 * entries goes to the client and the group is deleted. A write reply that arrives while
 * firstThresholdsSet or secondThresholdsSet is on only clears that flag and is not reported.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;

import java.util.HashMap;

public class UvrTuningSettingsCallback {

    private static final String TAG = "HandsFreeAssistant";

    /**
     * Source of registered callbacks and result groups, and holder of the wake-word threshold
     * values updated after successful writes.
     */
    private VoiceTriggerManager callbackRegistry;

    public UvrTuningSettingsCallback(VoiceTriggerManager controller) {
        callbackRegistry = controller;
    }

    /**
     * Without a callback registered under parentFunction, the reply is dropped.
     */
    private void handleTrainingModify(String parentFunction, String subFunction, int status) {
        IResultCallback callback = callbackRegistry.getResultCallback(parentFunction);
        if (callback != null) {
            HandsFreeLog.logDebug(TAG, "UVRTuningSettingsCallback: ",
                    "handleTrainingModifyInternal: " + subFunction);
            handleTriggerModifyInternal(parentFunction, subFunction, status);
        }
    }

    private void handleTrainingQuery(String parentFunction, String subFunction, int status, Bundle result) {
        IResultCallback callback = callbackRegistry.getResultCallback(parentFunction);
        if (callback != null) {
            // Bundle.getInt returns 0 when Result_Info1 is absent, so a missing value is recorded
            // as 0 on success.
            int resultInfo1 = result.getInt("Result_Info1");
            HandsFreeLog.logDebug(TAG, "UVRTuningSettingsCallback: ",
                    "handleTrainingQueryInternal: " + subFunction);
            handleTriggerQueryInternal(parentFunction, subFunction, status, resultInfo1);
        }
    }

    /**
     * The flag is checked before any callback, and one reply can fill entries in both the
     * setTuningParam and setWakeWordParam groups.
     */
    private void handleTriggerModifyFirstStage(int status) {
        IResultCallback callbackTuning =
                callbackRegistry.getResultCallback("setTuningParam");
        IResultCallback callbackWakeWord =
                callbackRegistry.getResultCallback("setWakeWordParam");

        if (callbackRegistry.firstThresholdsSet) {
            HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                    "handleTriggerModifyFirstStage callback to setPref");
            callbackRegistry.firstThresholdsSet = false;
            return;
        }

        if (callbackTuning != null) {
            handleTriggerModifyInternal("setTuningParam",
                    "setUserConfidenceLevel", status);
        }
        // 更新唤醒词 第一阶段阈值部分
        if (callbackWakeWord != null) {
            handleTriggerModifyInternal("setWakeWordParam",
                    "setWakeWordConfidenceThreshold", status);
        }
    }

    private void handleTriggerModifyInternal(String functionName, String subFunction,
                                             int result) {
        try {
            // A status other than 1 or 10 records nothing and leaves the group incomplete.
            boolean completeCB = false;
            // complete the specified subfunction of the current function
            if (result == 1) {
                completeCB = callbackRegistry.addSubFunction(functionName, subFunction, "success");
                HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                        "handleTriggerModifyInternal success:" + subFunction);
            } else if (result == 10) {
                completeCB = callbackRegistry.addSubFunction(functionName, subFunction, "fail");
                HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                        "handleTriggerModifyInternal error:" + subFunction);
            }

            // report the group result once every subfunction of the function is complete
            if (completeCB) {
                // Any "fail" entry turns cb_result into "fail" while every present entry is still
                // reported. Example: setUserConfidenceLevel "success" and setSecondStageThreshold
                // "fail" give tuning_user_conf_level "success", tuning_second_stage_threshold
                // "fail", cb_result "fail".
                String callbackResult = "success";
                Bundle resultData = new Bundle();
                HashMap<String, Object> map = callbackRegistry.getResultGroupCallbacks(functionName);
                Object resultTuning = map.get("setUserConfidenceLevel");
                if (resultTuning != null) {
                    resultData.putString("tuning_user_conf_level", (String) resultTuning);
                    if ("fail".equals(resultTuning)) {
                        callbackResult = "fail";

                    } else {
                        // A successful confidence write copies the controller's wake-word
                        // confidence limit into its wake-word threshold.
                        callbackRegistry.setWakeWordConfidenceThreshold(callbackRegistry.getWakeWordConfidenceLimit());
                    }
                }
                Object resultSecondSM = map.get("setSecondStageThreshold");
                if (resultSecondSM != null) {
                    resultData.putString("tuning_second_stage_threshold", (String) resultSecondSM);
                    if ("fail".equals(resultSecondSM)) {
                        callbackResult = "fail";
                    }
                }
                Object resultTraining = map.get("setTrainingThreshold");
                if (resultTraining != null) {
                    resultData.putString("tuning_training_threshold", (String) resultTraining);
                    if ("fail".equals(resultTraining)) {
                        callbackResult = "fail";
                    }
                }
                Object resultWakeWord = map.get("setWakeWordConfidenceThreshold");
                if (resultWakeWord != null) {
                    resultData.putString("setting_user_conf_level", (String) resultWakeWord);
                    if ("fail".equals(resultWakeWord)) {
                        callbackResult = "fail";
                    }else{
                        callbackRegistry.setWakeWordConfidenceThreshold(callbackRegistry.getWakeWordConfidenceLimit());
                    }
                }
                resultData.putString("cb_result", callbackResult);
                // The group is deleted before onResult, so a RemoteException from the client still
                // leaves it removed.
                IResultCallback resultCallback = callbackRegistry.getResultCallback(functionName);
                callbackRegistry.deleteResultGroupCallback(functionName, resultCallback);
                resultCallback.onResult(resultData);
            }
        } catch (RemoteException re) {
            HandsFreeLog.logError(TAG, "UVRTuningSettingsCallback: ", re.getMessage(), re);
        }
    }

    /**
     * Second-stage write replies only feed the setTuningParam group, under the same flag-consuming
     * rule as the first stage.
     */
    private void handleTriggerModifySecondStage(int status) {
        IResultCallback callbackTuning =
                callbackRegistry.getResultCallback("setTuningParam");
        if (callbackRegistry.secondThresholdsSet) {
            HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                    "handleTriggerModifyFirstStage callback to setPref");
            callbackRegistry.secondThresholdsSet = false;
            return;
        }
        if (callbackTuning != null) {
            handleTriggerModifyInternal("setTuningParam",
                    "setSecondStageThreshold", status);
        }
    }

    /**
     * Result_Info1 is read before the callback check and carries the queried value.
     */
    private void handleTriggerQueryFirstStage(int status, Bundle result) {
        IResultCallback callback =
                callbackRegistry.getResultCallback("getTuningParam");
        int resultInfo1 = result.getInt("Result_Info1");
        if (callback != null) {
            handleTriggerQueryInternal("getTuningParam",
                    "getUserConfidenceLevel", status, resultInfo1);
        }
    }

    private void handleTriggerQueryInternal(String functionName, String subFunction,
                                            int result, Object info) {
        try {
            boolean completeCB = false;
            // On success, the queried value itself is stored; on failure, the string "fail" is
            // stored. The instanceof checks below tell the two apart.
            if (result == 1) {
                completeCB = callbackRegistry.addSubFunction(functionName, subFunction, info);
                HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                        "handleTriggerQueryInternal success:" + subFunction);
            } else if (result == 10) {
                completeCB = callbackRegistry.addSubFunction(functionName, subFunction, "fail");
                HandsFreeLog.logInfo(TAG, "UVRTuningSettingsCallback: ",
                        "handleTriggerQueryInternal error:" + subFunction);
            }
            if (completeCB) {
                Bundle queryResult = new Bundle();
                // Set query result to success as default
                String finalCallbackResult = "success";
                HashMap<String, Object> resultGroupCallbacks =
                        callbackRegistry.getResultGroupCallbacks(functionName);

                Object queryFirstStageThresholdResult =
                        resultGroupCallbacks.get("getUserConfidenceLevel");
                // Example: an Integer 60 adds tuning_user_conf_level = 60, while "fail" leaves the
                // key out and sets cb_result to "fail".
                if (queryFirstStageThresholdResult != null) {
                    if (queryFirstStageThresholdResult instanceof String) {
                        // Set query result to fail if failed to get
                        if ("fail"
                                .equals(queryFirstStageThresholdResult)) {
                            finalCallbackResult = "fail";
                        }
                    } else if (queryFirstStageThresholdResult instanceof Integer) {
                        queryResult.putInt("tuning_user_conf_level",
                                (Integer) queryFirstStageThresholdResult);
                    }
                }

                Object querySecondStageThresholdResult =
                        resultGroupCallbacks.get("getSecondStageThreshold");
                if (querySecondStageThresholdResult != null) {
                    if (querySecondStageThresholdResult instanceof String) {
                        // Set query result to fail if failed to get
                        if ("fail"
                                .equals(querySecondStageThresholdResult)) {
                            finalCallbackResult =
                                    "fail";
                        }
                    } else if (querySecondStageThresholdResult instanceof Integer) {
                        queryResult.putInt("tuning_second_stage_threshold",
                                (Integer) querySecondStageThresholdResult);
                    }
                }

                Object queryTrainingThresholdResult =
                        resultGroupCallbacks.get("getTrainingThreshold");
                if (queryTrainingThresholdResult != null) {
                    if (queryTrainingThresholdResult instanceof String) {
                        // Set query result to fail if failed to get
                        if ("fail"
                                .equals(queryTrainingThresholdResult)) {
                            finalCallbackResult =
                                    "fail";
                        }
                    } else if (queryTrainingThresholdResult instanceof Integer) {
                        queryResult.putInt("tuning_training_threshold",
                                (Integer) queryTrainingThresholdResult);
                    }
                }

                // cb_result stays "success" only if none of the three entries failed.
                queryResult.putString("cb_result", finalCallbackResult);
                IResultCallback resultCallback = callbackRegistry.getResultCallback(functionName);
                callbackRegistry.deleteResultGroupCallback(functionName, resultCallback);
                resultCallback.onResult(queryResult);
            }
        } catch (RemoteException remoteException) {
            HandsFreeLog.logError(TAG, "UVRTuningSettingsCallback: ",
                    remoteException.getMessage(), remoteException);
        }
    }

    private void handleTriggerQuerySecondStage(int status, Bundle result) {
        IResultCallback callback =
                callbackRegistry.getResultCallback("getTuningParam");
        int resultInfo1 = result.getInt("Result_Info1");
        if (callback != null) {
            handleTriggerQueryInternal("getTuningParam",
                    "getSecondStageThreshold", status, resultInfo1);
        }
    }

    public void onTrainingModifyResult(Bundle result) {
        // Only Result_Info 1 maps to setTrainingThreshold; any other value, including -1 when the
        // key is absent, is ignored.
        int resultInfo = result.getInt("Result_Info", -1);
        int status = result.getInt(
                "Result", 10);
        if (resultInfo == 1) {
            handleTrainingModify("setTuningParam",
                    "setTrainingThreshold", status);
        }
    }

    public void onTrainingQueryResult(Bundle result) {
        // Only Result_Info 1 maps to getTrainingThreshold; other values are ignored.
        int resultInfo = result.getInt("Result_Info", -1);
        int status = result.getInt(
                "Result", 10);
        if (resultInfo == 1) {
            handleTrainingQuery("getTuningParam",
                    "getTrainingThreshold", status, result);
        }
    }

    public void onTriggerModifyResult(Bundle result) {
        int resultInfo = result.getInt("Result_Info", -1);
        int status = result.getInt(
                "Result", 10);
        // 0 selects the first stage and 1 the second; other values are ignored.
        switch (resultInfo) {
            case 0:
                handleTriggerModifyFirstStage(status);
                break;
            case 1:
                handleTriggerModifySecondStage(status);
                break;
            default:
                return;
        }
    }

    public void onTriggerQueryResult(Bundle result) {
        int resultInfo = result.getInt("Result_Info", -1);
        int status = result.getInt(
                "Result", 10);
        // 0 selects the first-stage query and 1 the second; other values are ignored.
        switch (resultInfo) {
            case 0:
                handleTriggerQueryFirstStage(status, result);
                break;
            case 1:
                handleTriggerQuerySecondStage(status, result);
                break;
            default:
        }
    }
}
