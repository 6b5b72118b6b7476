package com.dalrolor.handsfree.util;

import android.os.Bundle;
import com.dalrolor.handsfree.util.IResultCallback;

interface IWakeWordSettings {
    void setLocale(String locale, IResultCallback callback);
    String[] getWakeWordLocales();
    void setWakeWordRecognitionEnabled(IResultCallback callback);
    void setWakeWordRecognitionDisable(IResultCallback callback);
    boolean isWakeWordRecognitionEnabled();
    void setWakeWordParam(in Bundle param, IResultCallback callback);
}
