package com.dalrolor.handsfree.util;

import android.os.Bundle;
import com.dalrolor.handsfree.util.IResultCallback;

interface IUVRVendorSettings {
    void enableUVR(in Bundle param, IResultCallback callback);
    void disableUVR(in Bundle param, IResultCallback callback);
    void removeUVRModel(in Bundle param, IResultCallback callback);
    List getEnrolledUsers();
    boolean isUVREnrolled(in Bundle param);
    boolean isUVRAvailable();
    boolean isAntiSpoofSupported();
    boolean isAntiSpoofEnabled();
    void enableAntiSpoofVerification(IResultCallback callback);
    void disableAntiSpoofVerification(IResultCallback callback);
}
