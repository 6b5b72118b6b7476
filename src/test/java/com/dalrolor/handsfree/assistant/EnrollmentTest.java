package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.dalrolor.handsfree.util.IEnrollmentCallback;
import com.dalrolor.handsfree.util.IUVREnroller;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class EnrollmentTest extends ServiceTestCase {
    private IUVREnroller enroller;

    static class Utterance extends IEnrollmentCallback.Stub {
        final List<String> events = new ArrayList<>();
        Bundle result;

        @Override
        public void onResult(Bundle bundle) {
            result = bundle;
            // Events are stored as strings so a whole sequence can be compared with a single
            // List.of.
            events.add("result:" + bundle.getString("enroll_result"));
        }

        @Override
        public void onFeedback(Bundle bundle) {
            events.add("feedback:" + bundle.getInt("enroll_feedback_intensity"));
        }

        @Override
        public void onStartRecording() {
            events.add("startRecording");
        }

        @Override
        public void onStopRecording() {
            events.add("stopRecording");
        }

        @Override
        public void onStartProcessing() {
            events.add("startProcessing");
        }

        @Override
        public void onStopProcessing() {
            events.add("stopProcessing");
        }
    }

    @Before
    public void setUpEnroller() {
        startService();
        enroller = IUVREnroller.Stub.asInterface(bind("UVRENROLLER"));
    }

    private Results startEnrollment(String userId) throws Exception {
        Results start = new Results();
        enroller.startUserVoiceEnrollment(bundle("enroll_user_info_id", userId), start);
        return start;
    }

    private Utterance train(String utteranceId) throws Exception {
        Utterance utterance = new Utterance();
        enroller.startUtteranceTraining(bundle("enroll_utterance_id", utteranceId), utterance);
        return utterance;
    }

    @Test
    public void enrollmentTrainsUtterancesAndFinishAddsTheUser() throws Exception {
        grantRecordAudio();
        Results start = startEnrollment("5");
        // Starting sends 3/11 with the user id parsed to an int, 5 for "5"; an answer of Result 1
        // is reported as success.
        assertEquals(5, lastCommand(3, 11).getInt("Send_Info"));
        notify(3, 11, "Result", 1);
        assertEquals("success", start.result());

        Utterance first = train("0");
        Bundle training = lastCommand(3, 1);
        assertEquals(5, training.getInt("Send_Info"));
        assertEquals(3, training.getInt("Send_Info1"));
        // Training sends 3/1 with user id 5, the value 3 and the array {1, 1}.
        assertArrayEquals(new int[] {1, 1}, training.getIntArray("Send_Info2"));
        // The enroller looper is idled so its queued work sends the 3/3 command.
        shadowOf(trigger.getEnrollerHandler().getLooper()).idle();
        assertFalse(commands(3, 3).isEmpty());
        // In this script, 3/16 with Result_Info 1 starts recording. The 3/15 levels 6500, 20000
        // and 0 become feedback 50, 100 and 1. Then 3/16 with 2, 3 and 4 stop recording, start
        // processing and stop processing. The 3/15 after those adds no event, and 3/3 gives the
        // result.
        notify(3, 16, "Result", 1, "Result_Info", 1);
        notify(3, 15, "Result_Info", 6500);
        notify(3, 15, "Result_Info", 20000);
        notify(3, 15, "Result_Info", 0);
        notify(3, 16, "Result", 1, "Result_Info", 2);
        notify(3, 16, "Result", 1, "Result_Info", 3);
        notify(3, 16, "Result", 1, "Result_Info", 4);
        notify(3, 15, "Result_Info", 6500);
        // Result_Info1 70 and Result_Info2 20 come back as the confidence and the SNR.
        notify(3, 3, "Result", 1, "Result_Info", 0, "Result_Info1", 70, "Result_Info2", 20);
        assertEquals(List.of("startRecording", "feedback:50", "feedback:100", "feedback:1", "stopRecording",
                "startProcessing", "stopProcessing", "result:success"), first.events);
        assertEquals(70, first.result.getInt("enroll_result_confidence"));
        assertEquals(20, first.result.getInt("enroll_result_snr"));

        train("1");
        // A later utterance in the same session goes out as 3/9 rather than as another 3/1.
        assertEquals(1, commands(3, 9).size());
        Results finish = new Results();
        enroller.finishUserVoiceEnrollment(finish);
        assertEquals(1, commands(3, 8).size());
        // While finishing, a cancel is refused.
        Results cancel = new Results();
        enroller.cancelUserVoiceEnrollment(cancel);
        assertEquals("Finishing process can't pause", cancel.last().getString("cb_error_msg"));
        // An answer of 3/5 with Result_Info 90 completes the finish: success, quality score 90.0,
        // and user 5 becomes both enrolled and the current user.
        notify(3, 5, "Result", 1, "Result_Info", 90);
        assertEquals("success", finish.result());
        assertEquals(90.0, finish.last().getDouble("enroll_callback_quality_score"), 0);
        assertEquals(List.of("5"), enrolledIds());
        assertEquals("5", trigger.getCurrentEnrollUser().getString("enroll_user_info_id"));
    }

    @Test
    public void utteranceFailuresCarryTheirErrorCode() throws Exception {
        grantRecordAudio();
        startEnrollment("5");
        Utterance notEnough = train("0");
        // Result_Info 1 still counts as success, Result_Info 3 is a fail with code 3, and an
        // engine Result of 10 maps to code 5.
        notify(3, 3, "Result", 1, "Result_Info", 1, "Result_Info1", 40, "Result_Info2", 9);
        Utterance noisy = train("1");
        notify(3, 3, "Result", 1, "Result_Info", 3, "Result_Info1", 40, "Result_Info2", 9);
        Utterance engineError = train("2");
        notify(3, 3, "Result", 10, "Result_Info1", "engine error");

        assertEquals(List.of("result:success"), notEnough.events);
        assertEquals(List.of("result:fail"), noisy.events);
        assertEquals(3, noisy.result.getInt("enroll_error_code"));
        assertEquals(5, engineError.result.getInt("enroll_error_code"));
    }

    @Test
    public void pausedTrainingResumesWithinTwentySecondsAndFailsAfter() throws Exception {
        grantRecordAudio();
        startEnrollment("5");
        train("0");
        Results pause = new Results();
        // Pausing a training sends 3/10, and an answer of Result 1 is success.
        enroller.cancelUtteranceTraining(pause);
        assertEquals(1, commands(3, 10).size());
        notify(3, 10, "Result", 1);
        assertEquals("success", pause.result());

        // Nineteen seconds is inside the 20-second pause window, so resuming sends 3/9, sends no
        // 3/2 stop and fires no callback yet.
        advance(Duration.ofSeconds(19), trigger.getEnrollerHandler().getLooper());
        Utterance resumed = train("1");
        assertEquals(1, commands(3, 9).size());
        assertTrue(resumed.events.isEmpty());
        assertTrue(commands(3, 2).isEmpty());

        enroller.cancelUtteranceTraining(new Results());
        // Twenty-one seconds passes the window, so the timer sends 3/2; the late resume then fails
        // with code 7 and sends no second 3/9.
        advance(Duration.ofSeconds(21), trigger.getEnrollerHandler().getLooper());
        // The pause timer stops the session, and a late resume fails.
        assertEquals(1, commands(3, 2).size());
        Utterance late = train("1");
        assertEquals(7, late.result.getInt("enroll_error_code"));
        assertEquals(1, commands(3, 9).size());
    }

    @Test
    public void finishingAPausedTrainingIsNotStoppedByThePauseTimer() throws Exception {
        grantRecordAudio();
        startEnrollment("5");
        train("0");
        enroller.cancelUtteranceTraining(new Results());
        enroller.finishUserVoiceEnrollment(new Results());
        // Finishing after a pause stops the pause timer from acting, so no 3/2 is sent after 21
        // seconds.
        advance(Duration.ofSeconds(21), trigger.getEnrollerHandler().getLooper());

        assertTrue(commands(3, 2).isEmpty());
    }

    @Test
    public void deathOfTheEnrollingClientStopsTheSession() throws Exception {
        grantRecordAudio();
        // A death during start sends 3/2 and removes the callback stored under
        // startUserVoiceEnrollment.
        startEnrollment("5").death.binderDied();

        assertEquals(1, commands(3, 2).size());
        assertNull(trigger.getResultCallback("startUserVoiceEnrollment"));
    }

    @Test
    public void cancelEnrollmentIsAnsweredAndBadRequestsAreRefused() throws Exception {
        // Without RECORD_AUDIO, starting fails with the message and training fails with code 8;
        // after the grant, a non-numeric id is refused before any 3/11 is sent.
        Results noPermission = startEnrollment("5");
        assertEquals("No RECORD_AUDIO permission", noPermission.last().getString("cb_error_msg"));
        assertEquals(8, train("0").result.getInt("enroll_error_code"));
        grantRecordAudio();
        Results badId = startEnrollment("five");
        assertEquals("User ID error:five", badId.last().getString("cb_error_msg"));
        assertTrue(commands(3, 11).isEmpty());

        startEnrollment("5");
        Results cancel = new Results();
        enroller.cancelUserVoiceEnrollment(cancel);
        assertEquals(1, commands(3, 2).size());
        // Cancelling sends 3/2, and an engine Result of 10 is reported as fail.
        notify(3, 2, "Result", 10);
        assertEquals("fail", cancel.result());
    }
}
