package com.dalrolor.handsfree.util;

import android.os.Bundle;

interface IResultCallback {
    void onResult(in Bundle result);
}
