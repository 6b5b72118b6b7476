package com.dalrolor.handsfree.util;

import android.os.Bundle;
import com.dalrolor.handsfree.util.IAudioReaderCallback;

interface IAudioReader {
    void registerWakeupCallback(IAudioReaderCallback callback);
    void startRecording(in Bundle param);
    void stopRecording(in Bundle param);
}
