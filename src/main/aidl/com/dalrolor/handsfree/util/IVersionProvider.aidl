package com.dalrolor.handsfree.util;

import com.dalrolor.handsfree.util.IResultCallback;

interface IVersionProvider {
    void getVersionInfo(IResultCallback callback);
}
