package com.dalrolor.handsfree.util;

import android.os.Bundle;
import com.dalrolor.handsfree.util.IEnrollmentCallback;
import com.dalrolor.handsfree.util.IResultCallback;

interface IUVREnroller {
    void startUserVoiceEnrollment(in Bundle param, IResultCallback callback);
    void startUtteranceTraining(in Bundle param, IEnrollmentCallback callback);
    void cancelUtteranceTraining(IResultCallback callback);
    void cancelUserVoiceEnrollment(IResultCallback callback);
    void finishUserVoiceEnrollment(IResultCallback callback);
    List getUtterances();
}
