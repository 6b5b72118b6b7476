/*
 * Drives wake-word events through the service. wakeWord injects a reply whose payload holds a
 * timestamp and an empty keyphrase recognition event. The tests then check the intents started for
 * the client, the client bind and the saved restart flag. They also check the restart or unbind
 * that is timed on the trigger's audio handler looper.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.soundtrigger.SoundTrigger;
import android.media.AudioFormat;
import android.os.Bundle;

import com.dalrolor.handsfree.util.IAudioReader;
import com.dalrolor.handsfree.util.IWakeWordSettings;

import org.junit.Test;

import java.time.Duration;

public class WakeWordEventTest extends ServiceTestCase {
    static final String ARRIVED = "com.dalrolor.handsfree.action.WAKEWORDARRIVED";
    static final String DETECTED = "com.dalrolor.handsfree.action.WAKEWORDDETECTED";

    private void wakeWord(int subAction, int confidence, long timestamp) throws Exception {
        // The event has no keyphrase extras and a default audio format; as the next test shows,
        // the payload must contain it for anything to start.
        SoundTrigger.KeyphraseRecognitionEvent event = new SoundTrigger.KeyphraseRecognitionEvent(0, 1, false, 0,
                0, 0, false, new AudioFormat.Builder().build(), null, new SoundTrigger.KeyphraseRecognitionExtra[0], 0L, null);
        notify(7, subAction, "Result_Info", confidence, "bundle", bundle("time_stamp", timestamp, "recognition_event", event));
    }

    private ServiceConnection clientBind() {
        // The client bind is the first bound connection of type VoiceAdapterConnection, and get()
        // throws if there is none.
        return shadowOf(app).getBoundServiceConnections().stream()
                .filter(c -> c instanceof VoiceAdapterConnection).findFirst().get();
    }

    private boolean restartSaved() {
        // The flag reads false when it was never saved.
        return app.getSharedPreferences("RestartRecogVal", 0).getBoolean("RestartReq", false);
    }

    @Test
    public void arrivedStartsClientAudioReader() throws Exception {
        startService();
        // Sub action 4 is the arrived event; confidence 80 and timestamp 1234 reach the started
        // intent as extras, and the trigger becomes active.
        wakeWord(4, 80, 1234L);

        Intent arrived = started(ARRIVED).get(0);
        assertEquals("com.amazon.alexa.handsfree.audio.metro.MetroAudioReaderService", arrived.getComponent().getClassName());
        assertEquals(80, arrived.getIntExtra("confidence", 0));
        assertEquals(1234L, arrived.getLongExtra("timestamp", 0));
        assertTrue(trigger.isTriggerActive());

        // A payload without a recognition event starts nothing.
        notify(7, 4, "Result_Info", 80, "bundle", bundle("time_stamp", 1L));
        // A reply with no payload at all starts nothing either.
        notify(7, 4, "Result_Info", 80);
        assertEquals(1, started(ARRIVED).size());
    }

    @Test
    public void detectedBindsClientAndRestartsRecognitionWhenRecordingDoesNotStart() throws Exception {
        startService();
        wakeWord(5, 90, 55L);

        // Detection starts two DETECTED intents, and the second carries the confidence and
        // isUserVoiceRecognized true.
        Intent detected = started(DETECTED).get(1);
        assertEquals(90, detected.getIntExtra("confidence", 0));
        assertTrue(detected.getBooleanExtra("isUserVoiceRecognized", false));
        assertEquals(2, started(DETECTED).size());
        ServiceConnection bind = clientBind();
        // The restart flag is saved as soon as detection binds the client.
        assertTrue(restartSaved());

        // After 1999 ms no 7/2 has been sent. The next millisecond reaches 2000 ms, which sends
        // 7/2 with Send_Info 1, clears the saved restart and unbinds the client.
        advance(Duration.ofMillis(1999), trigger.getAudioHandler().getLooper());
        assertTrue(commands(7, 2).isEmpty());
        advance(Duration.ofMillis(1), trigger.getAudioHandler().getLooper());
        assertEquals(1, commands(7, 2).get(0).getInt("Send_Info"));
        assertFalse(restartSaved());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bind));
    }

    @Test
    public void detectedBindIsReleasedAfterTwentySecondsWhenClientRecords() throws Exception {
        grantRecordAudio();
        pacedMicrophone();
        startService();
        wakeWord(5, 90, 55L);
        ServiceConnection bind = clientBind();
        IAudioReader audio = IAudioReader.Stub.asInterface(bind("AUDIOREADER"));
        // Because recording starts here, the 2 s restart is not taken, and the bind lasts until
        // the 20 s mark.
        audio.startRecording(new Bundle());

        // At 19 s nothing has been sent and the bind is still held; one more second releases it.
        advance(Duration.ofSeconds(19), trigger.getAudioHandler().getLooper());
        assertTrue(commands(7, 2).isEmpty());
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(bind));
        advance(Duration.ofSeconds(1), trigger.getAudioHandler().getLooper());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bind));
        audio.stopRecording(null);
    }

    @Test
    public void detectedWhileRecognitionIsOffStopsRecognitionOnly() throws Exception {
        startService();
        // Recognition is turned off first, which sends the first 7/3.
        IWakeWordSettings.Stub.asInterface(bind("ASSISTANT")).setWakeWordRecognitionDisable(new Results());
        wakeWord(5, 90, 55L);

        // A detection while recognition is off sends a second 7/3 and starts no DETECTED intent,
        // yet the restart flag is saved.
        assertEquals(2, commands(7, 3).size());
        assertTrue(started(DETECTED).isEmpty());
        assertTrue(restartSaved());
    }
}
