/*
 * Tests the audio reader binder against a simulated microphone that fills every byte with 7, paced
 * at 32 bytes a millisecond. Each test registers an AudioClient, which collects every onBuffer
 * bundle and opens a latch on onAudioEnd. Messages queued on the audio handler's looper run only
 * when the test idles it, while capture output is awaited in real time. The tests cover the
 * encryption report on registration, ending a capture by stop or by its length, the client's
 * death, a missing permission, and the layout of the WAV dump.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.dalrolor.handsfree.util.IAudioReader;
import com.dalrolor.handsfree.util.IAudioReaderCallback;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AudioReaderTest extends ServiceTestCase {
    private IAudioReader audio;

    static class AudioClient extends IAudioReaderCallback.Stub {
        final List<Bundle> buffers = new CopyOnWriteArrayList<>();
        /**
         * The latch opens on the first onAudioEnd; any later end only overwrites end.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        volatile Bundle end;
        IBinder.DeathRecipient death;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            death = recipient;
        }

        @Override
        public void onBuffer(Bundle buffer) {
            buffers.add(buffer);
        }

        @Override
        public void onAudioEnd(Bundle bundle) {
            end = bundle;
            ended.countDown();
        }

        void awaitEnd() throws InterruptedException {
            assertTrue(ended.await(10, TimeUnit.SECONDS));
        }

        /** Waits, in real time, until more than this many audio bytes have arrived. */
        void awaitAudio(int bytes) throws InterruptedException {
            // This polls every 10 ms for at most 1000 rounds, about ten seconds, before asserting.
            for (int i = 0; i < 1000 && audioBytes() <= bytes; i++) {
                Thread.sleep(10);
            }
            assertTrue(audioBytes() > bytes);
        }

        int audioBytes() {
            // Only bundles with audio_data are counted, so the encryption report at index 0 adds
            // nothing.
            return buffers.stream().filter(b -> b.containsKey("audio_data"))
                    .mapToInt(b -> b.getByteArray("audio_data").length).sum();
        }
    }

    @Before
    public void setUpMicrophone() {
        pacedMicrophone();
        startService();
        audio = IAudioReader.Stub.asInterface(bind("AUDIOREADER"));
    }

    private void idleAudio() {
        // Registration's report waits on this looper until it is idled, which is why the tests
        // call this before reading buffers.
        shadowOf(trigger.getAudioHandler().getLooper()).idle();
    }

    @Test
    public void registeringReportsEncryptionState() throws Exception {
        AudioClient client = new AudioClient();
        audio.registerWakeupCallback(client);
        idleAudio();

        // The audio HAL under the host reports no encryption support.
        assertFalse(client.buffers.get(0).getBoolean("audio_data_encrypted", true));
    }

    @Test
    public void captureEndsOnStopRecordingOrAfterItsLength() throws Exception {
        grantRecordAudio();
        AudioClient open = new AudioClient();
        audio.registerWakeupCallback(open);
        audio.startRecording(bundle());
        // 3200 bytes is 100 ms of audio at 32 bytes a millisecond.
        open.awaitAudio(3200);
        assertNull(open.end);
        // Index 1 is the first audio buffer after the report at index 0; its last byte is the
        // microphone's 7.
        byte[] data = open.buffers.get(1).getByteArray("audio_data");
        assertEquals(7, data[data.length - 1]);
        audio.stopRecording(null);
        open.awaitEnd();

        AudioClient timed = new AudioClient();
        audio.registerWakeupCallback(timed);
        audio.startRecording(bundle("audio_capture_ms", 100));
        timed.awaitEnd();
        // A 100 ms capture stops at 100 * 32 = 3200 bytes, which is exactly five 640-byte reads,
        // so no extra bytes arrive.
        assertEquals(3200, timed.audioBytes());
        // A capture that ends by reaching its length reports an empty end bundle.
        assertTrue(timed.end.isEmpty());
    }

    @Test
    public void deathOfTheRecordingClientStopsTheCapture() throws Exception {
        grantRecordAudio();
        AudioClient client = new AudioClient();
        audio.registerWakeupCallback(client);
        audio.startRecording(bundle());
        // awaitAudio(0) waits for the first audio, so the capture is running when the death fires.
        client.awaitAudio(0);
        client.death.binderDied();

        AudioReaderCore reader = ((AudioReaderService) audio).reader;
        // These are checked straight after binderDied with no looper idled, so the death handling
        // must have cleared recording, audioRecord and callback by then.
        assertFalse(reader.recording);
        assertNull(reader.audioRecord);
        assertNull(reader.callback);
    }

    @Test
    public void withoutRecordAudioPermissionRecordingFailsAndRecognitionRestarts() throws Exception {
        AudioClient client = new AudioClient();
        audio.registerWakeupCallback(client);
        // Without the grant, the capture ends at once with the permission message and no audio.
        audio.startRecording(bundle("audio_capture_ms", 100));
        client.awaitEnd();

        assertEquals("fail", client.end.getString("cb_result"));
        assertEquals("No RECORD_AUDIO permission", client.end.getString("cb_error_msg"));
        assertEquals(0, client.audioBytes());
        // The failure also sends command 7/2 with Send_Info 1, which is the recognition restart
        // named in the test.
        assertEquals(1, commands(7, 2).get(0).getInt("Send_Info"));
    }

    @Test
    public void pcmDumpIsWavWithHeaderPatchedToItsLength() throws Exception {
        grantRecordAudio();
        // The dump needs both this setting and the userdebug build type set in ServiceTestCase.
        Settings.System.putInt(app.getContentResolver(), "ENABLE_PCM_DUMP", 1);
        AudioClient client = new AudioClient();
        audio.registerWakeupCallback(client);
        audio.startRecording(bundle());
        client.awaitAudio(3200);
        audio.stopRecording(null);
        // The audio looper is idled so the queued stop and the header update run before the file
        // is read.
        idleAudio();

        byte[] wav = Files.readAllBytes(new File(app.getFilesDir(), "pcmDumpaudio.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wav.length > 44);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8 and the data size at offset 40 is the length
        // minus the 44-byte header, so both match the final file.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // These are the fmt fields: chunk size 16, format 1 (PCM), one channel, 16000 Hz, byte
        // rate 16000 * 2 = 32000, block align 2, 16 bits.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 44, header.getInt(40));
        // The file ends with the microphone's 7, so the audio body comes after the header.
        assertEquals(7, wav[wav.length - 1]);
    }
}
