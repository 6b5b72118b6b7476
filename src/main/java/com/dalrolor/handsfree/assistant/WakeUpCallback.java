/*
 * Handles wake-word notifications from the voice service and passes them on to a client app. An
 * arrival marks the trigger active, stores the recognition event on the controller and starts the
 * client's audio reader service. A detection marks it inactive, flags a restart and stores the
 * event. If recognition is still enabled, it then schedules a delayed start message on the audio
 * handler and binds the client service through the controller. Both paths read the confidence from
 * Result_Info and a timestamp and event from the nested bundle.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.content.Intent;
import android.hardware.soundtrigger.SoundTrigger;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

public class WakeUpCallback {
    private Context context;
    private VoiceTriggerManager controller;

    public WakeUpCallback(Context context, VoiceTriggerManager controller) {
        this.context = context;
        this.controller = controller;
    }

    public void handleNotifyArrived(Bundle extraData) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "WakeUpCallback: ", "handleNotifyArrived");
        // Bundle.getInt returns 0 when Result_Info is absent.
        int confidence = extraData.getInt("Result_Info");
        Bundle extraBundle = extraData.getBundle("bundle");
        if (extraBundle == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "WakeUpCallback: ", "bundle is null, maybe native has error");
        } else {
            long timestamp = extraBundle.getLong("time_stamp");
            Parcelable event = extraBundle.getParcelable("recognition_event");
            // instanceof is also false for a missing event, so both a null and a different
            // parcelable end in the warning below.
            if (event instanceof SoundTrigger.KeyphraseRecognitionEvent) {
                controller.setLastRecognitionEvent((SoundTrigger.KeyphraseRecognitionEvent) event);
                controller.setTriggerActive(true);
                Intent intent = new Intent();
                intent.setAction("com.dalrolor.handsfree.action.WAKEWORDARRIVED");
                intent.setPackage("com.amazon.dee.app");
                intent.setClassName("com.amazon.dee.app", "com.amazon.alexa.handsfree.audio.metro.MetroAudioReaderService");
                // The intent carries both the native time_stamp and the application-side
                // wall-clock time at which it was sent.
                intent.putExtra("confidence", confidence);
                intent.putExtra("timestamp", timestamp);
                intent.putExtra("timestamp_ap", System.currentTimeMillis());
                context.startService(intent);
            } else {
                HandsFreeLog.logWarn("HandsFreeAssistant", "WakeUpCallback: ", "event is not KeyphraseRecognitionEvent, maybe native has error");
            }
        }
    }

    public void handleNotifyDetected(Bundle extraData) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "WakeUpCallback: ","handleNotifyDetected");
        // The inactive state and restart flag are set before the bundle is checked, so they apply
        // even to malformed notifications.
        controller.setTriggerActive(false);
        controller.saveRestartRequired(true);
        int confidence = extraData.getInt("Result_Info");
        Bundle extraBundle = extraData.getBundle("bundle");
        if (extraBundle == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "WakeUpCallback: ", "bundle is null, maybe native has error");
        } else {
            long timestamp = extraBundle.getLong("time_stamp");
            Parcelable event = extraBundle.getParcelable("recognition_event");
            if (event instanceof SoundTrigger.KeyphraseRecognitionEvent) {
                controller.setLastRecognitionEvent((SoundTrigger.KeyphraseRecognitionEvent) event);
                // With recognition disabled, nothing is sent to the client and only a warning is
                // logged.
                if (!controller.isWakeWordRecognitionEnabled()) {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "WakeUpCallback: ", "Need to call stop recognition by ACTION_VOICE_TRIGGER_DISABLE");
                    controller.setWakeWordRecognitionEnabled(false);
                } else {
                    Handler audioHandler = controller.getAudioHandler();
                    // The start message is queued at most once, 2000 ms later, because an already
                    // pending one is left in place.
                    if (audioHandler != null && !audioHandler.hasMessages(AudioReaderCore.MSG_START_CLIENT_SERVICE)) {
                        audioHandler.sendEmptyMessageDelayed(AudioReaderCore.MSG_START_CLIENT_SERVICE, 2000);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.dalrolor.handsfree.action.WAKEWORDDETECTED");
                    intent.setPackage("com.amazon.dee.app");
                    intent.setClassName("com.amazon.dee.app", "com.amazon.alexa.handsfree.audio.metro.MetroAudioReaderService");
                    intent.putExtra("confidence", confidence);
                    intent.putExtra("timestamp", timestamp);
                    intent.putExtra("timestamp_ap", System.currentTimeMillis());
                    // Unlike the arrival intent, this one reports the user's voice as recognized.
                    intent.putExtra("isUserVoiceRecognized", true);

                    HandsFreeLog.logInfo("HandsFreeAssistant", "WakeUpCallback: ", "Removed SDK_INT > VERSION_CODES.Q code");
                    // Binds rather than starting the service;
                    // BIND_ALLOW_BACKGROUND_ACTIVITY_STARTS lets the bound service start
                    // activities while this app is in the background.
                    controller.bindAlexaConnection(intent,
                            Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_BACKGROUND_ACTIVITY_STARTS);
                }
            } else {
                HandsFreeLog.logWarn("HandsFreeAssistant", "WakeUpCallback: ", "event is not KeyphraseRecognitionEvent, maybe native has error");
            }
        }
    }
}
