/*
 * Calls handleRelease on the held UserVoiceEnrollerStub when the watched remote binder dies.
 */
package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

class BinderDeathRecipient implements IBinder.DeathRecipient {
    final UserVoiceEnrollerStub service;

    BinderDeathRecipient(UserVoiceEnrollerStub stub) {
        this.service = stub;
    }

    @Override
    public void binderDied() {
        this.service.handleRelease();
    }
}
