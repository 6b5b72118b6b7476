/*
 * Tests the voice trigger's start-up and life cycle: the commands sent on start, how thresholds
 * are chosen from saved preferences or per-model config, and the state triggerInit leaves behind.
 * It also covers how the tuning bind rewrites out-of-range thresholds and then unbinds, and how
 * client package changes delete models. Engine replies are injected with notify, while Robolectric
 * shadows of Build, AudioManager and the application let each test inspect the intents it started
 * and the connections it unbound.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import com.dalrolor.handsfree.util.IWakeWordSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.stream.Collectors;

public class VoiceTriggerTest extends ServiceTestCase {
    /**
     * started(INIT) selects the intents started with this action, the one that initialises the
     * client's components.
     */
    static final String INIT = "com.amazon.alexa.handsfree.INITIALIZE_HANDSFREE_COMPONENTS";

    /**
     * Checks one threshold write: the stage in Send_Info, the value in Send_Info1 and the flag in
     * Send_Info2.
     */
    private static void assertThreshold(Bundle command, int stage, int value, int last) {
        assertEquals(stage, command.getInt("Send_Info"));
        assertEquals(value, command.getInt("Send_Info1"));
        assertEquals(last, command.getInt("Send_Info2"));
    }

    @Test
    public void startRegistersAndSendsDefaultThresholdsThenInit() {
        startService();

        assertNotNull(engine.listener);
        // Start-up registers a listener with the engine, then sends two 7/9 threshold writes, a
        // 7/14 and a 7/1, in that order.
        assertEquals(List.of("7/9", "7/9", "7/14", "7/1"), engine.commands.stream()
                .map(c -> c.mainAction + "/" + c.subAction).collect(Collectors.toList()));
        // With no saved value and no matching model, the defaults are 10 for stage 0 and 48 for
        // stage 1, both with Send_Info2 0.
        assertThreshold(engine.commands.get(0).extraData, 0, 10, 0);
        assertThreshold(engine.commands.get(1).extraData, 1, 48, 0);
    }

    @Test
    public void startSendsThresholdsOfMatchingModelAndLocale() {
        // Dashes are dropped from the model; with no locale yet the lookup uses en-IN.
        ShadowBuild.setModel("HF-100");
        startService();

        // The model HF-100 is looked up as HF100 under en-IN, which yields 20 and 55.
        assertThreshold(commands(7, 9).get(0), 0, 20, 0);
        assertThreshold(commands(7, 9).get(1), 1, 55, 0);
    }

    @Test
    public void savedThresholdsAreSentWithoutReadingTheConfig() {
        // Values saved under Voice_Trigger win over the config entry for the same model, so 33 and
        // 44 go out instead of 20 and 55.
        app.getSharedPreferences("Voice_Trigger", 0).edit()
                .putInt("CoarseConfidence", 33).putInt("SecondStageThreshold", 44).commit();
        ShadowBuild.setModel("HF-100");
        startService();

        assertThreshold(commands(7, 9).get(0), 0, 33, 0);
        assertThreshold(commands(7, 9).get(1), 1, 44, 0);
    }

    @Test
    public void triggerInitTakesUpStateAndTuningBindRewritesOutOfRangeThresholds() throws Exception {
        startService();
        answerStartThresholds();
        triggerInit(7, 7, 9);

        // After triggerInit(7, 7, 9) the trigger reports status 2, confidence 60, locale en-US,
        // three utterances and enrolled ids 7 and 9.
        assertEquals(2, trigger.getVoiceTriggerStatus());
        assertEquals(60, trigger.getWakeWordConfidenceThreshold());
        assertEquals("en-US", trigger.getLocale());
        assertEquals(3, trigger.getUtterances().size());
        assertEquals("Alexa", ((Bundle) trigger.getUtterances().get(2)).getString("enroll_utterance_text"));
        assertEquals(List.of("7", "9"), enrolledIds());
        IWakeWordSettings settings = IWakeWordSettings.Stub.asInterface(bind("ASSISTANT"));
        assertArrayEquals(new String[] {"en-US", "en-IN", "de-DE"}, settings.getWakeWordLocales());
        Intent init = started(INIT).get(0);
        // The init intent targets the client package with BOOT_COMPLETED as its state and reports
        // that microphone permission is needed, since this test grants none.
        assertEquals(CLIENT, init.getComponent().getPackageName());
        assertEquals("android.intent.action.BOOT_COMPLETED", init.getStringExtra("EXTRA_STATE"));
        assertEquals("MICROPHONE_PERMISSION_NEEDED", init.getStringExtra("VOICE_APP_MICROPHONE_PERMISSION_STATE"));

        // The tuning bind reads the three tuning parameters ...
        assertEquals(2, commands(7, 10).size());
        assertEquals(1, commands(3, 13).size());
        // Both stage values are above range; the rewrites appear only after the third part, the
        // 3/13 reply, has arrived.
        notify(7, 10, "Result", 1, "Result_Info", 0, "Result_Info1", 150);
        notify(7, 10, "Result", 1, "Result_Info", 1, "Result_Info1", 120);
        notify(3, 13, "Result", 1, "Result_Info", 1, "Result_Info1", 5);
        // ... rewrites a first stage of 150 to 80 and a second stage above 100 to 48 ...
        assertThreshold(commands(7, 9).get(2), 0, 80, 0);
        // The second rewrite carries Send_Info2 1, unlike the start-up writes.
        assertThreshold(commands(7, 9).get(3), 1, 48, 1);
        // The bind stays open while the rewrites are still unanswered.
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(trigger.bindConnection));
        // ... and unbinds once the rewrite is answered.
        notify(7, 9, "Result", 1, "Result_Info", 0);
        notify(7, 9, "Result", 1, "Result_Info", 1);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(trigger.bindConnection));
    }

    /** An audio HAL that reports DSP library version 9, for which no model_cfg_9.xml is shipped. */
    @Implements(AudioManager.class)
    public static class DspLibraryNine extends ShadowAudioManager {
        @Implementation
        protected String getParameters(String keys) {
            // Only the DSP library version key is answered, with "=9" appended to the key; every
            // other key returns null.
            return "MTK_VOW_DSP_LIB_VERSION".equals(keys) ? keys + "=9" : null;
        }
    }

    @Test
    @Config(shadows = DspLibraryNine.class)
    public void localesComeFromTheDefaultConfigWhenTheVersionedOneIsMissing() throws Exception {
        startService();
        triggerInit();
        IWakeWordSettings settings = IWakeWordSettings.Stub.asInterface(bind("ASSISTANT"));

        // With no versioned config for 9, the locales are still those of the default config.
        assertArrayEquals(new String[] {"en-US", "en-IN", "de-DE"}, settings.getWakeWordLocales());
    }

    @Test
    public void tuningInRangeIsLeftAndTheBindReleased() throws Exception {
        startService();
        triggerInit(7);
        // Stage values of 40 and 100 are in range, with 100 accepted for stage 1, so no rewrite
        // follows and only the two start-up 7/9 writes exist.
        notify(7, 10, "Result", 1, "Result_Info", 0, "Result_Info1", 40);
        notify(7, 10, "Result", 1, "Result_Info", 1, "Result_Info1", 100);
        notify(3, 13, "Result", 1, "Result_Info", 1, "Result_Info1", 5);

        assertEquals(2, commands(7, 9).size());
        // The bind is released even though nothing had to be rewritten.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(trigger.bindConnection));
    }

    @Test
    public void failedTriggerInitStillStartsInitServiceAndServesSavedRestart() throws Exception {
        grantRecordAudio();
        SharedPreferences restart = app.getSharedPreferences("RestartRecogVal", 0);
        // A restart request is already saved when the service starts.
        restart.edit().putBoolean("RestartReq", true).commit();
        startService();
        // Replying to 7/15 with Result 10 makes the trigger init fail.
        notify(7, 15, "Result", 10, "Result_Info1", "engine error");

        // After the failed init, no tuning read is sent and the init intent still starts. It
        // carries no permission extra, since recording is granted, and the saved restart is served
        // by a 7/2 with Send_Info 1 and then cleared.
        assertTrue(commands(7, 10).isEmpty());
        assertNull(started(INIT).get(0).getStringExtra("VOICE_APP_MICROPHONE_PERMISSION_STATE"));
        assertEquals(1, commands(7, 2).get(0).getInt("Send_Info"));
        assertFalse(restart.getBoolean("RestartReq", true));
    }

    @Test
    public void clientPackageChangesDeleteModelsAndRestartInitService() throws Exception {
        startService();
        triggerInit(7, 9);
        shadowOf(app).clearStartedServices();

        // PACKAGE_REMOVED for the client package deletes each enrolled model, 7 then 9, through
        // 3/6 with Send_Info1 3, and starts no init intent.
        notify(7, 14, "Result", 1, "Result_Info", CLIENT, "Result_Info1", "android.intent.action.PACKAGE_REMOVED");
        assertEquals(List.of(7, 9), commands(3, 6).stream().map(b -> b.getInt("Send_Info")).collect(Collectors.toList()));
        assertEquals(3, commands(3, 6).get(0).getInt("Send_Info1"));
        assertTrue(started(INIT).isEmpty());

        // PACKAGE_DATA_CLEARED deletes both models again, making four 3/6 commands in all, and
        // restarts init with that action as EXTRA_STATE.
        notify(7, 14, "Result", 1, "Result_Info", CLIENT, "Result_Info1", "android.intent.action.PACKAGE_DATA_CLEARED");
        assertEquals(4, commands(3, 6).size());
        assertEquals("android.intent.action.PACKAGE_DATA_CLEARED", started(INIT).get(0).getStringExtra("EXTRA_STATE"));

        // PACKAGE_REPLACED restarts init but deletes nothing.
        notify(7, 14, "Result", 1, "Result_Info", CLIENT, "Result_Info1", "android.intent.action.PACKAGE_REPLACED");
        assertEquals(4, commands(3, 6).size());
        assertEquals("android.intent.action.PACKAGE_REPLACED", started(INIT).get(1).getStringExtra("EXTRA_STATE"));

        // A change to any other package is ignored: no deletion and no init start.
        notify(7, 14, "Result", 1, "Result_Info", "other.app", "Result_Info1", "android.intent.action.PACKAGE_DATA_CLEARED");
        assertEquals(4, commands(3, 6).size());
        assertEquals(2, started(INIT).size());
    }
}
