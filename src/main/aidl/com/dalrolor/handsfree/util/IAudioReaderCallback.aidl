package com.dalrolor.handsfree.util;

import android.os.Bundle;

interface IAudioReaderCallback {
    void onBuffer(in Bundle buffer);
    void onAudioEnd(in Bundle end);
}
