package com.dalrolor.handsfree.util;

import android.os.Bundle;

interface IEnrollmentCallback {
    void onResult(in Bundle result);
    void onFeedback(in Bundle feedback);
    void onStartRecording();
    void onStopRecording();
    void onStartProcessing();
    void onStopProcessing();
}
