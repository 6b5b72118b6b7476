package com.dalrolor.handsfree.util;

import android.os.Bundle;
import com.dalrolor.handsfree.util.IResultCallback;

interface IUVRTuningSettings {
    void getTuningParam(IResultCallback callback);
    void setTuningParam(in Bundle param, IResultCallback callback);
    void setUtteranceTrainingParam(in Bundle param);
}
