/*
 * Holds the voice-trigger state and turns it into commands for the voice command service. Replies
 * arrive as Bundles keyed Result and Result_Info…; handleTriggerInit and handlePackageChanged
 * unpack them into fields, the enrolled-user list and the utterance list. Requests leave through
 * commandManager.sendCommand(serviceName, main, sub, bundle) with Send_Info… keys. The two
 * confidence thresholds are sent as two 7/9 commands, and their setters persist them in the
 * Voice_Trigger preferences. A restart request survives in RestartRecogVal. Result callbacks are
 * kept per key, optionally grouped with named sub-functions that must all be filled before the
 * group counts as complete.
 */
package com.dalrolor.handsfree.assistant;

import static com.dalrolor.handsfree.assistant.HandsFreeLog.logDebug;
import static com.dalrolor.handsfree.assistant.HandsFreeLog.logError;
import static com.dalrolor.handsfree.assistant.HandsFreeLog.logInfo;
import static com.dalrolor.handsfree.assistant.HandsFreeLog.logVerbose;
import static com.dalrolor.handsfree.assistant.HandsFreeLog.logWarn;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.soundtrigger.SoundTrigger;
import android.os.Build;
import android.os.Bundle;

import com.dalrolor.handsfree.util.IEnrollmentCallback;
import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IUVRTuningSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoiceTriggerManager {
    IUVRTuningSettings tuningSettings;
    /**
     * One connection object, reused by every bindVoiceAdapterService call.
     */
    ServiceConnection bindConnection = new TuningServiceConnection(this);
    /**
     * One callback per key. addResultCallback keeps the first callback registered under a key and
     * ignores later ones until it is deleted.
     */
    private HashMap<String, IResultCallback> resultCallbacks = new HashMap<>();
    /**
     * Maps each key to a map of sub-function name to callback. A null value marks a sub-function
     * still missing, which makes allCallbacksAdded return false.
     */
    private HashMap<String, HashMap> resultGroupCallbacks = new HashMap<>();
    private int voiceTriggerStatus = 0;
    /**
     * Starts at 50 and is overwritten from Result_Info1 by a successful handleTriggerInit. The
     * limit below changes only through its setter.
     */
    private int wakeWordConfidenceThreshold = 50;
    private int wakeWordConfidenceLimit = 50;
    /**
     * Each entry holds its id as a string under enroll_user_info_id. addEnrolledUsers and
     * updateEnrolledUser both skip an id already present, so ids stay unique.
     */
    private List<Bundle> enrolledUsers = new ArrayList<>();
    /**
     * Bundles built by initUtteranceInfo, which clears and rebuilds the list on each call.
     */
    private List utterances = new ArrayList();
    private String[] wakeWordLocales = null;
    private boolean ready = true;
    Context context;
    /**
     * Reassigned to the RestartRecogVal file by checkRestartRecognition and saveRestartRequired.
     * The threshold values use a different file, fetched fresh each time by getVoiceTriggerPrefs.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String serviceName;
    private boolean recognitionActive = false;
    private boolean triggerActive = false;
    private boolean wakeWordEnabled = true;
    private boolean bypassEnabled = false;
    private EventHandler enrollerHandler = null;

    private IEnrollmentCallback enrollmentCallback;
    private SoundTrigger.KeyphraseRecognitionEvent lastRecognitionEvent;
    /**
     * Package-visible because VoiceAdapterConnection posts its delayed unbind on this handler.
     * While it is null, no unbind is scheduled.
     */
    AudioReaderHandler audioHandler = null;
    private VoiceAdapterConnection alexaConnection = null;
    /**
     * Holds the result of the latest bindService call in bindAlexaConnection. scheduleUnbind posts
     * nothing while it is false.
     */
    boolean unbindRequested = false;
    private Bundle pendingBundle;
    /**
     * Also overwritten by addEnrolledUsers, which leaves it pointing at the Bundle built for the
     * last id in the list, whether or not that id was a duplicate.
     */
    private Bundle currentEnrollUser;
    private String locale;
    private String selectedLocale;
    private VoiceCommandManager commandManager;
    /**
     * Set once the matching threshold command has been sent. Nothing in this class resets them to
     * false.
     */
    public boolean firstThresholdsSet = false;
    public boolean secondThresholdsSet = false;

    public VoiceTriggerManager(Context applicationContext, String name, VoiceCommandManager commandManager) {
        context = applicationContext;
        serviceName = name;
        this.commandManager = commandManager;
    }

    private SharedPreferences getVoiceTriggerPrefs() {
        return context.getSharedPreferences("Voice_Trigger", Context.MODE_PRIVATE);
    }

    /**
     * Acts only on a successful result (Result 1) for the package compared below. PACKAGE_REMOVED
     * deletes the models and stops. PACKAGE_DATA_CLEARED deletes them and then starts
     * initialization with that action. Any other action only starts initialization. A missing
     * Result reads as 10, the error branch; any other value is ignored without a log.
     */
    public void handlePackageChanged(Bundle data) {
        int ret = data.getInt("Result", 10);
        if (ret == 1) {
            String pkgName = data.getString("Result_Info");
            String action = data.getString("Result_Info1");
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "handlePackageChanged packageName: " + pkgName + ", action: " + action);
            // Notices for other packages fall through with no effect.
            if ("com.amazon.dee.app".equals(pkgName)) {
                if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                    deleteUVRModels();
                    return;
                }
                if ("android.intent.action.PACKAGE_DATA_CLEARED".equals(action)) {
                    deleteUVRModels();
                }
                startInitializationService(action);
            }
        } else if (ret == 10) {
            logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "handlePackageChanged RESULT_ERROR errorMsg = " + data.getString("Result_Info1"));
        }
    }

    /**
     * On success, utterances, users and locales are filled before the state is logged and the
     * tuning service is bound. Initialization and the restart check run afterwards whatever the
     * result was. Example: Result 10 logs the error and skips the bind, yet still starts
     * initialization with BOOT_COMPLETED and may restart recognition.
     */
    public void handleTriggerInit(Bundle data) {
        int ret = data.getInt("Result", 10);
        if (ret == 1) {
            voiceTriggerStatus = data.getInt("Result_Info");
            wakeWordConfidenceThreshold = data.getInt("Result_Info1");
            locale = data.getString("Result_Info2");
            int times = data.getInt("Result_Info3");
            String[] text = data.getStringArray("Result_Info4");
            initUtteranceInfo(times, text);
            ArrayList userIdArray = data.getIntegerArrayList("Result_Info5");
            // Merges into the existing list instead of replacing it, so users already known stay.
            addEnrolledUsers(userIdArray);
            initWakeWordLocales();
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "handleTriggerInit mVoiceTriggerStatus: " + voiceTriggerStatus + ", mWakeWordConfidenceThreshold: " + wakeWordConfidenceThreshold + ", mLocale:" + locale + ", times: " + times + ", text: " + Arrays.toString(text) + ", userIdArray: " + (userIdArray != null ? userIdArray.toString() : "null") + ", mWakeWordLocales: " + (wakeWordLocales != null ? Arrays.toString(wakeWordLocales) : "null"));
            // Bound only after a successful result.
            bindVoiceAdapterService();
        } else if (ret == 10) {
            logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "handleTriggerInit RESULT_ERROR errorMsg = " + data.getString("Result_Info1"));
        }
        startInitializationService("android.intent.action.BOOT_COMPLETED");
        checkRestartRecognition();
    }

    /**
     * Each element becomes a string through String.valueOf, so Integer 7 becomes the id "7". The
     * list size is re-read for each element, so ids added earlier in the same call count as
     * duplicates. Example: with "3" stored, input [3, 4, 4] adds only "4" and logs the other two
     * as duplicates. A null list changes nothing.
     */
    private void addEnrolledUsers(ArrayList userIdArray) {
        if (userIdArray != null) {
            int i = 0;
            while (i < userIdArray.size()) {
                String userId = String.valueOf(userIdArray.get(i));
                currentEnrollUser = new Bundle();
                currentEnrollUser.putString("enroll_user_info_id", userId);
                int count = enrolledUsers.size();
                boolean hasSameId = false;
                int j = 0;
                while (true) {
                    if (j >= count) {
                        break;
                    } else if (enrolledUsers.get(j).getString("enroll_user_info_id").equals(userId)) {
                        hasSameId = true;
                        break;
                    } else {
                        j++;
                    }
                }
                if (!hasSameId) {
                    logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "mVOWUserInfo userId: " + userId);
                    logBundle(currentEnrollUser, "VoiceAdapterUtils: ");
                    enrolledUsers.add(currentEnrollUser);
                } else {
                    logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "duplicate userId: " + userId);
                }
                i++;
            }
        }
    }

    /**
     * Clears first, so a null text leaves the list empty. Builds one Bundle per repetition, with
     * ids "0" to times-1, all carrying text[0]. Times of zero or less yields no entries, and text
     * needs at least one element when times is positive. Example: times 3 gives ids "0", "1" and
     * "2".
     */
    private void initUtteranceInfo(int times, String[] text) {
        utterances.clear();
        if (text == null) {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "initUtteranceInfo text is null");
            return;
        }
        for (int i = 0; i < times; i++) {
            Bundle utterance = new Bundle();
            utterance.putString("enroll_utterance_id", String.valueOf(i));
            utterance.putString("enroll_utterance_text", text[0]);
            utterances.add(utterance);
        }
    }

    /**
     * Replaces the list with the locales that VoiceModelCfg returns for type 1.
     */
    private void initWakeWordLocales() {
        if (wakeWordLocales != null) {
            logVerbose("HandsFreeAssistant", "VoiceAdapterUtils: ", "initWakeWordSupportedLocales previous is not null");
            wakeWordLocales = null;
        }
        // toArray(new String[0]) allocates an array of the list's size.
        wakeWordLocales = VoiceModelCfg.getModelLocales(context, 1).toArray(new String[0]);
    }

    /**
     * The saved flag defaults to false. When it is true, restartRecognition writes it back to
     * false, so one saved request causes one restart.
     */
    private void checkRestartRecognition() {
        prefs = context.getSharedPreferences("RestartRecogVal", Context.MODE_PRIVATE);
        boolean val = prefs.getBoolean("RestartReq", false);
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "RestartReq get check: " + val);
        if (val) {
            restartRecognition();
        }
    }

    /**
     * A null or empty locale falls back to "en-IN" for the threshold lookup only; the locale field
     * is left unchanged. Thresholds are sent before the two further commands, 7/14 and then 7/1.
     */
    public void initVoiceTrigger() {
        String thresholdLocale = getLocale();
        if (thresholdLocale == null || thresholdLocale.isEmpty()) {
            thresholdLocale = "en-IN";
        }
        readThresholdInfo(false, thresholdLocale);
        commandManager.sendCommand(serviceName, 7, 14, null);
        commandManager.sendCommand(serviceName, 7, 1, null);
    }

    /**
     * Passes this manager to ThresholdModelInfo, then sends both stage thresholds. The sends read
     * their values through commandManager.controller, not from this object's fields.
     */
    public void readThresholdInfo(boolean isForceCall, String locale) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[readThresholdInfoFromXml] isForceCall:" + isForceCall + ", locale:" + locale);
        ThresholdModelInfo.getThresholdInfoFromXml(context, getDeviceModel(), locale, isForceCall, this);
        sendFirstConfidenceThreshold();
        sendSecondConfidenceThreshold();
    }

    /**
     * Shares command 7/9 with sendSecondConfidenceThreshold. The two differ in Send_Info (0 here,
     * 1 there), in the value placed in Send_Info1, and in the default handed to the controller (10
     * here, 48 there).
     */
    private void sendFirstConfidenceThreshold() {
        int firstThreshold = commandManager.controller.getCoarseConfidence(10);
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[settingFirstConfidenceThresholds]..." + firstThreshold);
        Bundle bundle = new Bundle();
        bundle.putInt("Send_Info", 0);
        bundle.putInt("Send_Info1", firstThreshold);
        bundle.putInt("Send_Info2", 0);
        commandManager.sendCommand(serviceName, 7, 9, bundle);
        firstThresholdsSet = true;
    }

    public void setRecognitionActive(boolean isActive) {
        recognitionActive = isActive;
    }

    /**
     * Explicit intent naming both package and class; BIND_AUTO_CREATE creates the service if it
     * isn't running. The boolean that bindService returns is not checked.
     */
    private void bindVoiceAdapterService() {
        Intent intent = new Intent();
        intent.setAction("com.dalrolor.handsfree.action.UVRTUNINGSETTINGS");
        intent.setPackage("com.dalrolor.handsfree.assistant");
        intent.setClassName("com.dalrolor.handsfree.assistant", "com.dalrolor.handsfree.assistant.VoiceAdapterService");
        context.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Without the flag, an empty Bundle is sent, not null.
     */
    public void sendRecognitionCommand(boolean clearFirstThreshold) {
        Bundle bundle = new Bundle();
        if (clearFirstThreshold) {
            bundle.putInt("Send_Info", 1);
        }
        commandManager.sendCommand(serviceName, 7, 3, bundle);
    }

    public void restartRecognition() {
        Bundle bundle = new Bundle();
        bundle.putInt("Send_Info", 1);
        commandManager.sendCommand(serviceName, 7, 2, bundle);
        // Clears the persisted restart request with a synchronous commit once the command has been
        // handed off.
        saveRestartRequired(false);
    }

    public void setTriggerActive(boolean isActive) {
        triggerActive = isActive;
    }

    public void setAudioHandler(AudioReaderHandler handler) {
        audioHandler = handler;
    }

    /**
     * Returns false for a null or empty map and for any null value, and true only when every
     * sub-function has a callback. Example: {a: cb, b: null} gives false until addSubFunction
     * fills b.
     */
    private boolean allCallbacksAdded(HashMap map) {
        if (map == null || map.size() <= 0) {
            return false;
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (entry.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    private void sendSecondConfidenceThreshold() {
        int secThres = commandManager.controller.getSecondStageThreshold(48);
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[settingSecondConfidenceThresholds]..." + secThres);
        Bundle bundle = new Bundle();
        bundle.putInt("Send_Info", 1);
        bundle.putInt("Send_Info1", secThres);
        bundle.putInt("Send_Info2", 0);
        commandManager.sendCommand(serviceName, 7, 9, bundle);
        secondThresholdsSet = true;
    }

    /**
     * Sends one 3/6 command per enrolled user, with the numeric id in Send_Info and 3 in
     * Send_Info1; the list itself is not changed. An id that doesn't parse as an int stops the
     * loop, so later users get no command.
     */
    private void deleteUVRModels() {
        List<Bundle> users = getEnrolledUsers();
        if (users.size() == 0) {
            logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "enrolledUsers.size() is 0, no need deleteUVRModel");
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            String userIdStr = users.get(i).getString("enroll_user_info_id");
            int userId;
            try {
                userId = Integer.parseInt(userIdStr);
            } catch (NumberFormatException e) {
                logError("HandsFreeAssistant", "VoiceAdapterUtils: ", "User ID is error", e);
                return;
            }
            Bundle data = new Bundle();
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "deleteUVRModel userId = " + userId);
            data.putInt("Send_Info", userId);
            data.putInt("Send_Info1", 3);
            commandManager.sendCommand(serviceName, 3, 6, data);
        }
    }

    /**
     * Logs the key count, then each key with its value, at debug level.
     */
    public static void logBundle(Bundle b, String tag) {
        Iterator iter = b.keySet().iterator();
        logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "key size:" + b.keySet().size());
        while (iter.hasNext()) {
            String key = (String) iter.next();
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "key=" + key + " value=" + b.get(key));
        }
    }

    /**
     * Binds to the initialization service of the package named below, with a fresh
     * InitServiceConnection on each call. The permission extra is added only when RECORD_AUDIO is
     * missing. EXTRA_STATE carries the triggering action, such as BOOT_COMPLETED from
     * handleTriggerInit. A SecurityException from bindService is logged and swallowed.
     */
    private void startInitializationService(String action) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.amazon.alexa.handsfree.INITIALIZE_HANDSFREE_COMPONENTS");
        serviceIntent.setPackage("com.amazon.dee.app");
        serviceIntent.setClassName("com.amazon.dee.app", "com.amazon.alexa.voice.handsfree.initialization.InitializationService");
        if (!SecurityChecker.hasPermission(context, "android.permission.RECORD_AUDIO")) {
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "MICRO-PHONE_PERMISSION_NEEDED:");
            serviceIntent.putExtra("VOICE_APP_MICROPHONE_PERMISSION_STATE", "MICROPHONE_PERMISSION_NEEDED");
        } else {
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "GRANTED MICRO-PHONE_PERMISSION");
        }
        serviceIntent.putExtra("EXTRA_STATE", action);
        try {
            context.bindService(serviceIntent, new InitServiceConnection(this), Context.BIND_AUTO_CREATE);
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "startAppService success");
        } catch (SecurityException e) {
            logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind service get se", e);
        }
    }

    public void setVoiceTriggerStatus(int status) {
        voiceTriggerStatus = status;
    }

    public void setWakeWordConfidenceThreshold(int threshold) {
        wakeWordConfidenceThreshold = threshold;
    }

    /**
     * Logs the new value beside the previous one before overwriting. This flag is local and sends
     * no command, unlike setWakeWordRecognitionEnabled.
     */
    public void setWakeWordEnabled(boolean isEnable) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "isWakeWordRecognitionEnabled:" + isEnable + "mIsWakeWordRecognitionEnabled:" + wakeWordEnabled);
        wakeWordEnabled = isEnable;
    }

    public void setPendingBundle(Bundle pd) {
        pendingBundle = pd;
    }

    public void setCurrentEnrollUser(Bundle bundle) {
        currentEnrollUser = bundle;
    }

    public void setLocale(String loc) {
        locale = loc;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Finds the id by linear scan. It adds only when the id is absent and isAdd is true, and
     * removes only when the id is present and isAdd is false; the two other cases just log.
     * Example: with ids ["1", "2"], userInfo id "2" and isAdd false, the scan stops at i = 1 and
     * that entry is removed. A null userInfo is ignored.
     */
    public void updateEnrolledUser(Bundle userInfo, boolean isAdd) {
        if (userInfo != null) {
            int count = enrolledUsers.size();
            String userId = userInfo.getString("enroll_user_info_id");
            int i = 0;
            boolean hasSameId = false;
            while (true) {
                if (i >= count) {
                    break;
                } else if (enrolledUsers.get(i).getString("enroll_user_info_id").equals(userId)) {
                    hasSameId = true;
                    break;
                } else {
                    i++;
                }
            }
            if (!hasSameId) {
                if (isAdd) {
                    enrolledUsers.add(userInfo);
                } else {
                    logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "delete un-existsuser id:" + userId);
                }
            } else if (isAdd) {
                logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", "add duplicate user id:" + userId);
            } else {
                // remove(int) drops the entry at the index where the scan stopped.
                enrolledUsers.remove(i);
            }
        }
    }

    public String getSelectedLocale() {
        return selectedLocale;
    }

    public boolean isRecognitionActive() {
        return recognitionActive;
    }

    public IResultCallback getResultCallback(String key) {
        return resultCallbacks.get(key);
    }

    public AudioReaderHandler getAudioHandler() {
        return audioHandler;
    }

    public IEnrollmentCallback getEnrollmentCallback() {
        return enrollmentCallback;
    }

    /**
     * Strips every hyphen from Build.MODEL, so a model "AB-12" gives "AB12". A null or empty model
     * gives "".
     */
    public String getDeviceModel() {
        String model = Build.MODEL;
        String deviceModel = "";
        if (model != null && !model.isEmpty()) {
            deviceModel = model.replace("-", "");
        }
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[getDeviceModel] model:" + deviceModel);
        return deviceModel;
    }

    public boolean isBypassEnabled() {
        return bypassEnabled;
    }

    public int getVoiceTriggerStatus() {
        return voiceTriggerStatus;
    }

    public Bundle getCurrentEnrollUser() {
        return currentEnrollUser;
    }

    public boolean isTriggerActive() {
        return triggerActive;
    }

    /**
     * Sends sub-command 2 to enable and 3 to disable, with no bundle. It does not touch
     * wakeWordEnabled.
     */
    public void setWakeWordRecognitionEnabled(boolean isEnable) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "setWakeWordRecognitionEnabledOrDisable isEnable: " + isEnable);
        commandManager.sendCommand(serviceName, 7, isEnable ? 2 : 3, null);
    }

    public void setEnrollerHandler(EventHandler enrollerHandler) {
        this.enrollerHandler = enrollerHandler;
    }

    // Binds while starting the service so background activity starts are allowed; unbound after a delay.
    public void bindAlexaConnection(Intent intent, int bindFlag) {
        // Each call replaces the stored connection, so later scheduling reaches only the newest
        // one.
        alexaConnection = new VoiceAdapterConnection(this);
        try {
            // The result of bindService decides whether an unbind task is ever scheduled.
            unbindRequested = context.bindService(intent, alexaConnection, bindFlag);
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind service to allow bg activity starts, isUnbindReq=" + unbindRequested);
            if (unbindRequested) {
                // 20000 ms puts the unbind task 20 seconds out unless it is rescheduled.
                scheduleAlexaUnbind(20000);
            }
        } catch (SecurityException e) {
            // If bindService throws, unbindRequested keeps its previous value.
            logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "bind service get se", e);
        }
        // Starts the service whether the bind succeeded, failed or threw.
        context.startService(intent);
    }

    public boolean isWakeWordRecognitionEnabled() {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "isWakeWordRecognitionEnabled:" + wakeWordEnabled);
        return wakeWordEnabled;
    }

    public EventHandler getEnrollerHandler() {
        return enrollerHandler;
    }

    public String[] getWakeWordLocales() {
        return wakeWordLocales;
    }

    public void setEnrollmentCallback(IEnrollmentCallback enrollmentCallback) {
        this.enrollmentCallback = enrollmentCallback;
    }

    /**
     * apply() writes asynchronously, unlike the commit() in saveRestartRequired.
     */
    public void setCoarseConfidence(int coarseConfidence) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[setCoarseConfidenceToPref]..." + coarseConfidence);
        getVoiceTriggerPrefs().edit().putInt("CoarseConfidence", coarseConfidence).apply();
    }

    public int getWakeWordConfidenceThreshold() {
        return wakeWordConfidenceThreshold;
    }

    public int getWakeWordConfidenceLimit() {
        return wakeWordConfidenceLimit;
    }

    public void setBypassEnabled(boolean isEnable) {
        bypassEnabled = isEnable;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isReady() {
        return ready;
    }

    public List getUtterances() {
        return utterances;
    }

    /**
     * The first registration for a key wins; a second callback under the same key is only logged.
     */
    public void addResultCallback(String key, IResultCallback callback) {
        if (resultCallbacks.get(key) == null) {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " add in addResultCallback:" + callback);
            resultCallbacks.put(key, callback);
            return;
        }
        logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " already add in addResultCallback");
    }

    /**
     * commit() writes synchronously, so the flag is stored before this call returns.
     */
    public void saveRestartRequired(boolean val) {
        prefs = context.getSharedPreferences("RestartRecogVal", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("RestartReq", val);
        prefsEditor.commit();
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "RestartReq updated: " + val);
    }

    /**
     * Also registers the callback in the single-callback map. It then stores the sub-function map
     * under the key if none is there. The map passed in is stored itself, so addSubFunction later
     * fills that same map.
     */
    public void addResultGroupCallback(String key, HashMap subFuncs, IResultCallback callback) {
        addResultCallback(key, callback);
        if (resultGroupCallbacks.get(key) == null) {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " add in addResultGroupCallback:" + callback);
            resultGroupCallbacks.put(key, subFuncs);
            return;
        }
        logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " already add in addResultGroupCallback");
    }

    public HashMap getResultGroupCallbacks(String key) {
        return resultGroupCallbacks.get(key);
    }

    /**
     * The key must already have a group from addResultGroupCallback. A sub-function already set is
     * kept, and the return says whether the group is now complete. Example: with {a: null, b:
     * null}, adding a returns false, then adding b returns true.
     */
    public boolean addSubFunction(String key, String subFunction, Object callback) {
        HashMap functions = resultGroupCallbacks.get(key);
        if (functions.get(subFunction) == null) {
            functions.put(subFunction, callback);
        } else {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " subFunction has added");
        }
        return allCallbacksAdded(functions);
    }

    public void removeEnrollmentCallback(IEnrollmentCallback callback) {
        enrollmentCallback = null;
    }

    /**
     * Delegates to the connection from the latest bindAlexaConnection call. With none, it only
     * logs.
     */
    public void scheduleAlexaUnbind(int timeout) {
        if (alexaConnection != null) {
            alexaConnection.scheduleUnbind(timeout);
        } else {
            logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "alexaConnection while unbind" + alexaConnection);
        }
    }

    public void setWakeWordConfidenceLimit(int limit) {
        wakeWordConfidenceLimit = limit;
    }

    public void setLastRecognitionEvent(SoundTrigger.KeyphraseRecognitionEvent event) {
        lastRecognitionEvent = event;
    }

    public void setSelectedLocale(String locale) {
        selectedLocale = locale;
    }

    /**
     * The two-argument remove deletes the entry only while the key still maps to this same
     * callback, by equals. A different callback stays registered.
     */
    public void deleteResultCallback(String key, IResultCallback callback) {
        if (resultCallbacks.get(key) != null) {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " delete in deleteResultCallback:" + callback);
            resultCallbacks.remove(key, callback);
            return;
        }
        logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " didn't add in addResultCallback");
    }

    /**
     * The group entry is removed whatever callback is passed. The single-callback entry then
     * follows the rule of deleteResultCallback.
     */
    public void deleteResultGroupCallback(String key, IResultCallback callback) {
        if (resultGroupCallbacks.get(key) != null) {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " delete in deleteResultGroupCallback:" + callback);
            resultGroupCallbacks.remove(key);
        } else {
            logDebug("HandsFreeAssistant", "VoiceAdapterUtils: ", key + " didn't add in addResultGroupCallback");
        }
        deleteResultCallback(key, callback);
    }

    public SoundTrigger.KeyphraseRecognitionEvent getLastRecognitionEvent() {
        return lastRecognitionEvent;
    }

    public void setSecondStageThreshold(int th) {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "[setSecondStageThresholdToPref]..." + th);
        getVoiceTriggerPrefs().edit().putInt("SecondStageThreshold", th).apply();
    }

    /**
     * Returns defValue when nothing has been saved under the key yet.
     */
    public int getCoarseConfidence(int defValue) {
        return getVoiceTriggerPrefs().getInt("CoarseConfidence", defValue);
    }

    public int getSecondStageThreshold(int defValue) {
        return getVoiceTriggerPrefs().getInt("SecondStageThreshold", defValue);
    }

    public Bundle getPendingBundle() {
        return pendingBundle;
    }

    /**
     * Returns the internal list itself, so changes made by callers change this manager's users. It
     * also logs the size and the first entry.
     */
    public List getEnrolledUsers() {
        logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "mEnrolledUsers size:" + enrolledUsers.size());
        if (enrolledUsers.size() > 0) {
            logBundle(enrolledUsers.get(0), "VoiceAdapterUtils: ");
        }
        return enrolledUsers;
    }
}
