/*
 * Tests the wake-word settings binder bound with the ASSISTANT action, covering locale changes,
 * turning recognition off and on, and the confidence level. Each call sends an engine command and
 * holds its Results callback until a notify reply arrives. The tests check how that reply decides
 * both the reported result and the state the trigger keeps.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolor.handsfree.util.IWakeWordSettings;

import org.junit.Before;
import org.junit.Test;

public class WakeWordSettingsTest extends ServiceTestCase {
    private IWakeWordSettings settings;

    @Before
    public void setUpSettings() {
        startService();
        settings = IWakeWordSettings.Stub.asInterface(bind("ASSISTANT"));
    }

    @Test
    public void setLocaleAppliesTheSelectedLocaleOnSuccess() throws Exception {
        Results applied = new Results();
        settings.setLocale("de-DE", applied);
        // The chosen locale goes out as a 7/11 command with the tag in Send_Info.
        assertEquals("de-DE", lastCommand(7, 11).getString("Send_Info"));
        notify(7, 11, "Result", 1);
        assertEquals("success", applied.result());
        assertEquals("de-DE", trigger.getLocale());

        // Error 201 still applies the locale; other errors leave it.
        Results error201 = new Results();
        settings.setLocale("en-US", error201);
        // Result 10 with Result_Info 201 reports fail but still switches to en-US.
        notify(7, 11, "Result", 10, "Result_Info", 201);
        assertEquals("fail", error201.result());
        assertEquals("en-US", trigger.getLocale());
        Results failed = new Results();
        settings.setLocale("en-IN", failed);
        // With Result_Info 5 the call also fails, and the locale stays en-US instead of moving to
        // en-IN.
        notify(7, 11, "Result", 10, "Result_Info", 5);
        assertEquals("fail", failed.result());
        assertEquals("en-US", trigger.getLocale());
    }

    @Test
    public void deadClientsPendingCallbackIsReleasedForTheNextClient() throws Exception {
        Results dead = new Results();
        settings.setLocale("de-DE", dead);
        // The dead client's pending callback is released, so the second client's request is
        // answered with success.
        dead.death.binderDied();
        Results next = new Results();
        settings.setLocale("de-DE", next);
        notify(7, 11, "Result", 1);

        assertTrue(dead.results.isEmpty());
        assertEquals("success", next.result());
    }

    @Test
    public void recognitionIsDisabledAndEnabled() throws Exception {
        Results disable = new Results();
        settings.setWakeWordRecognitionDisable(disable);
        // The enabled flag reads false as soon as the call returns, before the 7/3 reply arrives.
        assertFalse(settings.isWakeWordRecognitionEnabled());
        assertEquals(1, commands(7, 3).size());
        notify(7, 3, "Result", 1);
        assertEquals("success", disable.result());

        Results enable = new Results();
        settings.setWakeWordRecognitionEnabled(enable);
        assertTrue(settings.isWakeWordRecognitionEnabled());
        assertEquals(1, commands(7, 2).size());
        notify(7, 2, "Result", 1);
        assertEquals("success", enable.result());
        // After re-enabling, the trigger status is 2.
        assertEquals(2, trigger.getVoiceTriggerStatus());
    }

    @Test
    public void confidenceLevelIsWrittenAsFirstStageThreshold() throws Exception {
        answerStartThresholds();
        Results results = new Results();
        settings.setWakeWordParam(null, results);
        settings.setWakeWordParam(bundle("setting_user_conf_level", 65), results);
        // The null bundle sends nothing: only one write is added to the two start-up 7/9 writes.
        assertEquals(3, commands(7, 9).size());
        assertEquals(0, lastCommand(7, 9).getInt("Send_Info"));
        assertEquals(65, lastCommand(7, 9).getInt("Send_Info1"));
        // The level is written as a stage-0 threshold with Send_Info2 1.
        assertEquals(1, lastCommand(7, 9).getInt("Send_Info2"));

        // A Result 1 reply for stage 0 reports success for both the call and the key, and stores
        // 65 as the confidence threshold.
        notify(7, 9, "Result", 1, "Result_Info", 0);
        assertEquals("success", results.result());
        assertEquals("success", results.last().getString("setting_user_conf_level"));
        assertEquals(65, trigger.getWakeWordConfidenceThreshold());
    }
}
