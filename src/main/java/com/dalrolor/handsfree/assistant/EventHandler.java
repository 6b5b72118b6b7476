/*
 * Runs messages on the given Looper's thread and routes two message codes to
 * UserVoiceEnrollerStub: 10000 to scheduleIntensityCheck and 10001 to handleTrainingPauseTimer;
 * any other code is ignored.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EventHandler extends Handler {

    final UserVoiceEnrollerStub service;

    EventHandler(UserVoiceEnrollerStub serviceStub, Looper looper) {

        super(looper);
        this.service = serviceStub;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 10000:
                service.scheduleIntensityCheck();
                break;
            case 10001:
                service.handleTrainingPauseTimer();
                break;
        }
    }
}
