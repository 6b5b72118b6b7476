package com.dalrolor.handsfree.assistant;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * The capture thread: reads hotword audio while the core is recording and posts each buffer to the
 * core's handler. A positive capture length ends the capture after that much audio.
 */
class AudioReaderRunnable implements Runnable {
    // 16 kHz mono 16-bit PCM, the format the dump header is written for: 32 bytes a millisecond.
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples a second at 2 bytes each is 32 bytes a millisecond, so one 20 ms frame is 640
     * bytes.
     */
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;
    // Reads 20 ms at a time, so a capture length ends within 20 ms of audio.
    private static final int FRAME_BYTES = BYTES_PER_MS * 20;

    final AudioReaderCore core;
    final int audioCaptureMs;

    AudioReaderRunnable(AudioReaderCore core, int audioCaptureMs) {
        this.core = core;
        this.audioCaptureMs = audioCaptureMs;
    }

    @Override
    public void run() {
        // The smallest buffer the platform accepts for this rate, channel and encoding.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        // The record is published to the core and started inside one block on the core's lock.
        synchronized (core) {
            core.audioRecord = new AudioRecord(MediaRecorder.AudioSource.HOTWORD, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record = core.audioRecord;
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                // The detector record path is switched on only for a record that initialized, and
                // before it starts recording.
                core.audioManager.setParameters(AudioReaderCore.AUDIO_PARAM_DETECTOR_RECORD_PATH + "=on;");
                record.startRecording();
            }
        }
        // This check runs outside the lock. A failed init calls stopRecording and returns before
        // the dump-start message, so no dump begins.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "AudioRecord init fail");
            core.stopRecording();
            return;
        }
        core.handler.sendEmptyMessage(AudioReaderCore.MSG_PCM_DUMP_START);

        byte[] buffer = new byte[FRAME_BYTES];
        long capturedBytes = 0;
        // A thread whose record was reset stops, even when a new recording has begun since.
        while (core.recording && core.audioRecord == record) {
            int read = record.read(buffer, 0, buffer.length);
            // Empty or failed reads are skipped. The state is checked again after the blocking
            // read, so a frame read after a stop or reset is never posted.
            if (read <= 0 || !core.recording || core.audioRecord != record) {
                continue;
            }
            core.handler.obtainMessage(AudioReaderCore.MSG_CALLBACK_DATA, Arrays.copyOf(buffer, read))
                    .sendToTarget();
            capturedBytes += read;
            // 100 ms needs 100 * 32 = 3200 bytes, exactly five 640-byte frames. The long cast
            // keeps a large length from overflowing int.
            if (audioCaptureMs > 0 && capturedBytes >= (long) audioCaptureMs * BYTES_PER_MS) {
                HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ",
                        "captured " + audioCaptureMs + " ms, stop recording");
                // Stops behind the buffers already posted, so the last of them still reaches the client.
                core.handler.post(core::stopRecording);
                break;
            }
        }
    }
}
