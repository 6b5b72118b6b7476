/*
 * When a linked client binder dies, asks the tuning-settings stub to release its pending result
 * callbacks.
 */
package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

class StubDeathRecipient implements IBinder.DeathRecipient {
    final UvrTuningSettingsStub stub;

    StubDeathRecipient(UvrTuningSettingsStub stub) {
        this.stub = stub;
    }

    @Override
    public void binderDied() {
        this.stub.handleRelease();
    }
}
