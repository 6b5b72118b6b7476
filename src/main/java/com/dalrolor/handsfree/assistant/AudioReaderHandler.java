/*
 * Runs on the looper thread created by AudioReaderCore.init and carries out every message posted
 * to it. Audio buffers are written to an optional WAV dump and forwarded to the remote callback
 * while the core's recording flag is true. The same switch handles end-of-audio, encryption state
 * and the start deadline. The dump is held in dumpFile and dumpStream across messages: a start
 * message writes a 44-byte header with zero sizes, each buffer appends bytes, and a stop message
 * closes the stream and patches the sizes from the final file length. Remote failures are passed
 * to core.handleBinderDied.
 */
package com.dalrolor.handsfree.assistant;

import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioReaderHandler extends Handler {
    final AudioReaderCore core;
    /**
     * Set by startPcmDump and reset to null by stopPcmDump, together with dumpStream.
     */
    private File dumpFile;
    private FileOutputStream dumpStream;
    AudioReaderHandler(AudioReaderCore core, Looper looper) {
        super(looper);
        this.core = core;
    }
    /**
     * Does anything only while the dump is enabled. The file pcmDumpaudio.wav in the app's files
     * directory is truncated at each start, so it holds a single session. Any failure, including
     * an IllegalArgumentException from writeWavHeader, is logged and not thrown.
     */
    private void startPcmDump() {
        HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ", "[initPCMDumpRecording]...");
        if (core.isPcmDumpEnabled(core.context)) {
            try {
                if (core.context != null) {
                    File storagePath = core.context.getFilesDir();
                    HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[initPCMDumpRecording] storage path is: " + storagePath);
                    dumpFile = new File(storagePath, "pcmDumpaudio.wav");
                    dumpStream = new FileOutputStream(dumpFile);
                    // The header declares mono, 16000 Hz, 16-bit audio, and the appended buffers
                    // are taken to be in that format.
                    writeWavHeader(dumpStream,
                            AudioFormat.CHANNEL_IN_MONO, 16000, AudioFormat.ENCODING_PCM_16BIT);
                    HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[initPCMDumpRecording] write file:" + dumpFile.getPath());
                } else {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[initPCMDumpRecording] mContext null");
                }
            } catch (Exception e) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ",
                        "[initPCMDumpRecording] error:", e);
            }
        }
    }
    /**
     * Re-reads the setting for every buffer. If the stream was never opened, each buffer only logs
     * a debug line.
     */
    private void writePcmData(byte[] bufferData) {
        if (core.isPcmDumpEnabled(core.context)) {
            if ((bufferData != null) && (dumpStream != null)) {
                try {
                    dumpStream.write(bufferData);
                } catch (IOException e) {
                    HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[stopPCMDumpRecording] error", e);
                }
            } else {
                HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ",
                        "[stopPCMDumpRecording] mAudioOutStream null");
            }
        }
    }
    /**
     * The stream is closed before patching so that every written byte is counted in the file
     * length that patchWavHeader reads.
     */
    private void stopPcmDump() {
        HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ", "[stopPCMDumpRecording]...");
        if (core.isPcmDumpEnabled(core.context)) {
            try {
                if (dumpStream != null) {
                    dumpStream.close();
                    dumpStream = null;
                }
                if (dumpFile != null) {
                    HandsFreeLog.logDebug("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[stopPCMDumpRecording] stop recording write file" + dumpFile.getPath());
                    patchWavHeader(dumpFile);
                    dumpFile = null;
                } else {
                    HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ",
                            "[stopPCMDumpRecording] mAudioFile null");
                }
            } catch (IOException e) {
                HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", "[stopPCMDumpRecording] error", e);
            }
        }
    }
    // Fills in the RIFF chunk size (offset 4) and data chunk size (offset 40) once the file length is known.
    private void patchWavHeader(File wav) throws IOException {
        if (wav == null) {
            HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "mAudioFile null obj");
            return;
        }
        // Example: a 32,044-byte file gives a RIFF size of 32,036 and a data size of 32,000, which
        // is one second of 16 kHz mono 16-bit audio. Both values share one 8-byte little-endian
        // buffer, and the buffer is split when written.
        byte[] riffSize = ByteBuffer
                .allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) (wav.length() - 8))
                .putInt((int) (wav.length() - 44)).array();
        RandomAccessFile raf = null;
        try {
            // Opened read-write so that only the two four-byte size fields are overwritten in
            // place.
            raf = new RandomAccessFile(wav, "rw");
            raf.seek(4);
            raf.write(riffSize, 0, 4);
            raf.seek(40);
            raf.write(riffSize, 4, 4);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    /**
     * Maps the channel mask to 1 or 2 channels and the encoding to 8, 16 or 32 bits. Any other
     * mask or encoding throws IllegalArgumentException before any byte is written.
     */
    private void writeWavHeader(OutputStream out, int channelMask, int sampleRate, int encoding) throws IOException {
        int channels;
        int bitDepth;

        switch (channelMask) {
            case AudioFormat.CHANNEL_IN_MONO:
                channels = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                channels = 2;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable channel mask");
        }

        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                bitDepth = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                bitDepth = 16;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                bitDepth = 32;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable encoding");
        }
        writeWavHeaderFields(out, (short) channels, sampleRate, (short) bitDepth);
    }
    private void writeWavHeaderFields(OutputStream out,
                                      short channels,
                                      int sampleRate,
                                      short bitDepth) throws IOException {
        // Packs, in order: channels (2 bytes), sample rate (4), byte rate (4), block align (2) and
        // bits per sample (2). For mono 16000 Hz 16-bit audio the byte rate is 16000 × 1 × 2 =
        // 32000 and the block align is 2.
        byte[] littleBytes = ByteBuffer
                .allocate(14)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(channels)
                .putInt(sampleRate)
                .putInt(sampleRate * channels * (bitDepth / 8))
                .putShort((short) (channels * (bitDepth / 8)))
                .putShort(bitDepth)
                .array();

        // The header is 44 bytes in all. The sizes at offsets 4 and 40 stay zero until
        // patchWavHeader fills them in; 16 is the fmt chunk length and 1 is the PCM format tag.
        byte[] header = new byte[]{
                'R', 'I', 'F', 'F',
                0, 0, 0, 0,
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0,
                littleBytes[0], littleBytes[1],
                littleBytes[2], littleBytes[3],
                littleBytes[4], littleBytes[5],
                littleBytes[6], littleBytes[7],
                littleBytes[8], littleBytes[9],
                littleBytes[10], littleBytes[11],
                littleBytes[12], littleBytes[13],
                'd', 'a', 't', 'a',
                0, 0, 0, 0
        };
        out.write(header);
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // msg.obj must be a byte array. The dump receives it even with no callback or after
            // recording stops; only forwarding depends on both of those.
            case AudioReaderCore.MSG_CALLBACK_DATA:
                byte[] bufferData = (byte[]) msg.obj;
                Bundle bdl = new Bundle();
                bdl.putByteArray("audio_data", bufferData);
                HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ",
                        "callback onBuffer bufferData.length: " + bufferData.length);
                writePcmData(bufferData);
                if (core.callback != null && core.recording) {
                    try {
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "callback onBuffer+");
                        core.callback.onBuffer(bdl);
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "callback onBuffer-");
                    } catch (RemoteException e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ",
                                "MSG_CALLBACK_DATA RemoteException:" + e.getMessage(), e);
                        // Drops the other queued buffers, since the client can no longer receive
                        // them.
                        removeMessages(AudioReaderCore.MSG_CALLBACK_DATA);
                        // The remote client is gone; stop recording and drop the callback.
                        core.handleBinderDied();
                    } catch (Exception e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
                    }
                }
                break;
            // obj is the bundle to deliver. stopRecording sends an empty one; a permission failure
            // sends cb_result and cb_error_msg.
            case AudioReaderCore.MSG_CALLBACK_ONEND:
                Bundle bdlend = (Bundle) msg.obj;
                HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "call onAudioEnd");
                if (core.callback != null) {
                    try {
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "callback onAudioEnd+");
                        core.callback.onAudioEnd(bdlend);
                        // After delivery, other queued end messages are dropped and the callback
                        // is cleared. Until setCallback runs again, any later end message finds no
                        // client.
                        removeMessages(AudioReaderCore.MSG_CALLBACK_ONEND);
                        core.callback = null;
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "callback onAudioEnd-");
                    } catch (RemoteException e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ",
                                "MSG_CALLBACK_ONEND RemoteExceptipn: " + e.getMessage(), e);
                        removeMessages(AudioReaderCore.MSG_CALLBACK_ONEND);
                        core.handleBinderDied();
                    } catch (NullPointerException e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "Catching Exception Gracefully:");
                    } catch (IllegalArgumentException e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
                        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderInternal: ", "Catching Exception Gracefully:");
                    } catch (Exception e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
                    }
                }
                break;
            // startRecording removes this message when it runs. Reaching this case with recording
            // false means no start arrived in time, so recognition restarts.
            case AudioReaderCore.MSG_START_CLIENT_SERVICE:
                if (!core.recording) {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "AudioReaderInternal: ", "Start client service fail");
                    core.restartRecognition();
                }
                break;
            // Queries the audio parameters once per message; a null or any other reply reports
            // false. The client gets the result through onBuffer, in a bundle holding only
            // audio_data_encrypted.
            case AudioReaderCore.MSG_REPORT_ENCRYPT_STATE:
                boolean audioEncrypted = false;
                Bundle bdlEncrypt = new Bundle();
                if (core.audioManager != null) {
                    String keyValuePairs = core.audioManager.getParameters(AudioReaderCore.AUDIO_PARAM_DETECTOR_RECORD_ENCRYPT_SUPPORT);
                    if (keyValuePairs != null && keyValuePairs.equalsIgnoreCase(AudioReaderCore.AUDIO_PARAM_DETECTOR_RECORD_ENCRYPT_SUPPORT_YES)) {
                        audioEncrypted = true;
                    }
                }
                bdlEncrypt.putBoolean("audio_data_encrypted", audioEncrypted);
                if (core.callback != null) {
                    try {
                        core.callback.onBuffer(bdlEncrypt);
                    } catch (RemoteException e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ",
                                "MSG_REPORT_ENCRYPT_STATE RemoteExceptipn: " + e.getMessage(), e);
                        removeMessages(AudioReaderCore.MSG_REPORT_ENCRYPT_STATE);
                        core.handleBinderDied();
                    } catch (Exception e) {
                        HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderInternal: ", e.getMessage(), e);
                    }
                }
                break;
            case AudioReaderCore.MSG_PCM_DUMP_START: {
                startPcmDump();
                break;
            }
            case AudioReaderCore.MSG_PCM_DUMP_STOP: {
                stopPcmDump();
                break;
            }
            default:
                break;
        }
    }
}
