/*
 * Exercises the tuning settings binder the way a client would: each test starts the service, binds
 * the UVRTUNINGSETTINGS action and calls a tuning method with a Results callback. The test then
 * answers the engine commands that call produced by injecting notify replies. The asserts check
 * three things: the outgoing command bundles, the single combined Bundle delivered once every
 * expected reply has arrived, and the thresholds the trigger keeps afterwards.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dalrolor.handsfree.util.IUVRTuningSettings;

import org.junit.Before;
import org.junit.Test;

public class TuningSettingsTest extends ServiceTestCase {
    private IUVRTuningSettings tuning;

    @Before
    public void setUpTuning() {
        startService();
        // Calls go through the AIDL proxy wrapped around the binder returned for the
        // UVRTUNINGSETTINGS action, just as a bound client's calls would.
        tuning = IUVRTuningSettings.Stub.asInterface(bind("UVRTUNINGSETTINGS"));
    }

    @Test
    public void getTuningParamAnswersOnceAllPartsArrive() throws Exception {
        Results results = new Results();
        tuning.getTuningParam(results);
        // A read sends two 7/10 queries, with Send_Info 0 and 1, and one 3/13 query with Send_Info
        // 1, so three replies are awaited before the callback answers.
        assertEquals(0, commands(7, 10).get(0).getInt("Send_Info"));
        assertEquals(1, commands(7, 10).get(1).getInt("Send_Info"));
        assertEquals(1, commands(3, 13).get(0).getInt("Send_Info"));

        notify(7, 10, "Result", 1, "Result_Info", 0, "Result_Info1", 40);
        notify(3, 13, "Result", 1, "Result_Info", 1, "Result_Info1", 5);
        // Only two of the three parts have replied, so the callback has not been called yet.
        assertTrue(results.results.isEmpty());
        // Result 10 marks this part as failed, so cb_result is fail. The failed stage-1 value is
        // left out, while the two parts answered with Result 1 keep their Result_Info1 values, 40
        // and 5.
        notify(7, 10, "Result", 10, "Result_Info", 1);
        Bundle answer = results.last();
        assertEquals("fail", answer.getString("cb_result"));
        assertEquals(40, answer.getInt("tuning_user_conf_level"));
        assertEquals(5, answer.getInt("tuning_training_threshold"));
        assertFalse(answer.containsKey("tuning_second_stage_threshold"));
    }

    @Test
    public void deadClientsPendingQueryIsReleasedForTheNextClient() throws Exception {
        Results dead = new Results();
        tuning.getTuningParam(dead);
        // Firing the death recipient registered for the first callback releases its pending query,
        // and the asserts below show that the second client, not the dead one, receives the
        // answer.
        dead.death.binderDied();
        Results next = new Results();
        tuning.getTuningParam(next);
        // All three parts reply with Result 1, so the combined result for next is success.
        notify(7, 10, "Result", 1, "Result_Info", 0, "Result_Info1", 40);
        notify(7, 10, "Result", 1, "Result_Info", 1, "Result_Info1", 40);
        notify(3, 13, "Result", 1, "Result_Info", 1, "Result_Info1", 5);

        assertTrue(dead.results.isEmpty());
        assertEquals("success", next.result());
    }

    @Test
    public void setTuningParamWritesEachPartAndReportsEach() throws Exception {
        answerStartThresholds();
        Results results = new Results();
        tuning.setTuningParam(bundle("tuning_user_conf_level", 70, "tuning_second_stage_threshold", 50,
                "tuning_training_threshold", 30), results);
        assertEquals(30, lastCommand(3, 12).getInt("Send_Info1"));
        // Start-up already sent two 7/9 writes, so this call's writes sit at indexes 2 and 3 of
        // that list.
        Bundle first = commands(7, 9).get(2);
        assertEquals(70, first.getInt("Send_Info1"));
        // Send_Info carries the stage number, and Send_Info2 is 0 on the first-stage write and 1
        // on the second-stage write that follows it.
        assertEquals(0, first.getInt("Send_Info2"));
        Bundle second = commands(7, 9).get(3);
        assertEquals(1, second.getInt("Send_Info"));
        assertEquals(50, second.getInt("Send_Info1"));
        assertEquals(1, second.getInt("Send_Info2"));

        notify(3, 12, "Result", 1, "Result_Info", 1);
        notify(7, 9, "Result", 1, "Result_Info", 0);
        // The second-stage write fails with Result 10, so the answer maps each key to success or
        // fail and the overall result is fail.
        notify(7, 9, "Result", 10, "Result_Info", 1);
        Bundle answer = results.last();
        assertEquals("fail", answer.getString("cb_result"));
        assertEquals("success", answer.getString("tuning_user_conf_level"));
        assertEquals("fail", answer.getString("tuning_second_stage_threshold"));
        assertEquals("success", answer.getString("tuning_training_threshold"));
        // After the replies, the trigger holds 70 under both first-stage getters and 50 as the
        // second-stage threshold.
        assertEquals(70, trigger.getWakeWordConfidenceThreshold());
        assertEquals(70, trigger.getCoarseConfidence(0));
        assertEquals(50, trigger.getSecondStageThreshold(0));
    }

    @Test
    public void utteranceTrainingTimeoutIsSent() throws Exception {
        // This call takes no callback; the timeout goes out as a 3/12 command with Send_Info 0 and
        // the milliseconds in Send_Info1.
        tuning.setUtteranceTrainingParam(bundle("training_timeout_ms", 5000));

        assertEquals(0, lastCommand(3, 12).getInt("Send_Info"));
        assertEquals(5000, lastCommand(3, 12).getInt("Send_Info1"));
    }
}
