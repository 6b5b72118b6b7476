/*
 * Exposes AudioReaderCore to remote clients as an IAudioReader binder. Each incoming transaction
 * is first filtered by the caller's UID through SecurityChecker, and allowed calls go to the
 * generated stub for dispatch. The constructor creates the core and runs its init, so the handler
 * thread exists before any call arrives. Registering a callback links a death listener to the
 * client's binder, so the client's death stops recording.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IAudioReader;
import com.dalrolor.handsfree.util.IAudioReaderCallback;

public class AudioReaderService extends IAudioReader.Stub {
    private final IBinder.DeathRecipient deathRecipient;
    private Context context;
    public AudioReaderCore reader;

    public AudioReaderService(Context context, String name, VoiceCommandManager controller) {
        this.deathRecipient = new BinderDeathListener(this);
        this.context = context;
        reader = new AudioReaderCore(context, controller);
        reader.init();
    }
    public void registerDeathRecipient(IBinder client) throws RemoteException {
        client.linkToDeath(this.deathRecipient, 0);
    }
    @Override
    public IBinder asBinder() {
        return this;
    }
    public void unregisterDeathRecipient() {
        this.unlinkToDeath(this.deathRecipient, 0);
    }
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // A rejected UID gets false and the transaction is not dispatched. SecurityChecker caches
        // the verdict per UID.
        if (!SecurityChecker.getInstance().isUidAllowed(this.context, Binder.getCallingUid())) {
            return false;
        }

        try {
            // Runtime exceptions from the dispatched method are logged and then rethrown.
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "AudioReaderStub: ", "VoiceAdapterService Crash", e);
            throw e;
        }
    }

    @Override
    public void registerWakeupCallback(IAudioReaderCallback audioReaderCallback) throws RemoteException {
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderStub: ", "registerWakeupCallback audioReaderCallback: " + audioReaderCallback);
        // A null callback skips linking but still reaches setCallback, which clears the stored
        // client.
        if (audioReaderCallback != null) {
            registerDeathRecipient(audioReaderCallback.asBinder());
        }
        reader.setCallback(audioReaderCallback);
    }
    @Override
    public void startRecording(Bundle bdl) {
        if (bdl == null) {
            return;
        }
        // A bundle without audio_capture_ms yields 0.
        int captureMs = bdl.getInt("audio_capture_ms");
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderStub: ", "startRecording captureAudioMs: " + captureMs);
        reader.startRecording(captureMs);
    }
    @Override
    public void stopRecording(Bundle bdl) {
        HandsFreeLog.logInfo("HandsFreeAssistant", "AudioReaderStub: ", "stopRecording");
        reader.stopRecording();
    }
}
