/*
 * Turns the service's set-locale result into an update of the controller's locale and a reply to
 * the callback registered under setLocale, which is then removed.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;

public class WakeWordSettingsCallback {
    private VoiceTriggerManager controller;

    public WakeWordSettingsCallback(VoiceTriggerManager controller) {
        this.controller = controller;
    }

    public void handleSetLocale(Bundle extraData) {
        // A missing Result key defaults to 10, so an absent result is handled as a failure.
        int result = extraData.getInt("Result", 10);
        IResultCallback callback = controller.getResultCallback("setLocale");
        try {
            Bundle responseData;

            // 1: success, 10: failure
            if (result == 1) {
                controller.setLocale(controller.getSelectedLocale());
                if (callback != null) {
                    responseData = new Bundle();
                    responseData.putString("cb_result", "success");
                    callback.onResult(responseData);
                } else {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "WakeWordSettingsCallback: ", "handleSetLocale callback is null, need return directly, reslut = success");
                    // Returning here skips deleteResultCallback; with no callback there is nothing
                    // to remove.
                    return;
                }
            } else if (result == 10) {
                int errorcode = extraData.getInt("Result_Info");
                // Error code 201 still commits the selected locale, yet the caller is told the
                // request failed.
                if (errorcode == 201) {
                    controller.setLocale(controller.getSelectedLocale());
                }

                if (callback != null) {
                    responseData = new Bundle();
                    responseData.putString("cb_result", "fail");
                    responseData.putString("cb_error_msg", "error");
                    callback.onResult(responseData);
                } else {
                    HandsFreeLog.logWarn("HandsFreeAssistant", "WakeWordSettingsCallback: ", "handleSetLocale callback is null, need return directly, reslut = error");
                    return;
                }
            }
        } catch (RemoteException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "WakeWordSettingsCallback: ", e.getMessage(), e);
        }
        // Reached after a reply was sent, after a RemoteException from onResult, or for a result
        // other than 1 or 10, which gets no reply but still loses its callback.
        controller.deleteResultCallback("setLocale", callback);
    }
}
