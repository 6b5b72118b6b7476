/*
 * Turns result Bundles from the recognition engine into replies for pending IResultCallbacks that
 * the adapter stores under a function-name key, and updates the adapter's voice trigger status. An
 * enable or disable result goes to the vendor-settings caller ("enableUVR"/"disableUVR") first,
 * otherwise to the assistant caller, and with neither registered only the status changes. Result
 * code 1 is success and 10 is failure, answered with cb_result "success" or "fail" plus
 * cb_error_msg. A callback that has been looked up is removed from the adapter afterwards, even
 * when no reply was sent.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;

public class UvrResultHandler {
   private VoiceTriggerManager adapter;

   public UvrResultHandler(VoiceTriggerManager adapter) {
      this.adapter = adapter;
   }

   /**
    * Status becomes 2 only on flag 1; a flag other than 1 or 10 sends no reply, yet the callback
    * is still removed below.
    */
   private void onEnableResult(int flag, String key,
         IResultCallback cb) {
      try {
         if (flag == 1) {
            this.adapter.setVoiceTriggerStatus(2);
            Bundle bundle = new Bundle();
            bundle.putString("cb_result", "success");
            cb.onResult(bundle);
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handEnableUVRInternal success");
         } else if (flag == 10) {
            Bundle bundle = new Bundle();
            bundle.putString("cb_result", "fail");
            bundle.putString("cb_error_msg", "enable error");
            cb.onResult(bundle);
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handEnableUVRInternal fail");
         }
      } catch (RemoteException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsCallback: ", e.getMessage(), e);
      }

      // Runs even when onResult threw, so a callback whose remote side failed is still dropped.
      this.adapter.deleteResultCallback(key, cb);
   }

   /**
    * Always answers "fail" with "Not support"; a RemoteException from the caller is only logged.
    */
   public static void replyDisableAntiSpoofNotSupported(
         IResultCallback callback) {
      try {
         Bundle bundle = new Bundle();
         bundle.putString("cb_result", "fail");
         bundle.putString("cb_error_msg", "Not support");
         callback.onResult(bundle);
      } catch (RemoteException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsCallback: ", e.getMessage(), e);
      }

   }

   private void onDisableResult(int flag, String key,
         IResultCallback cb) {
      try {
         if (flag == 1) {
            // A status of 0 is kept, so a disable never moves the status out of 0; any other
            // status becomes 1.
            if (this.adapter.getVoiceTriggerStatus() != 0) {
               this.adapter.setVoiceTriggerStatus(1);
            }

            Bundle bundle = new Bundle();
            bundle.putString("cb_result", "success");
            cb.onResult(bundle);
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handleDisableUVRInternal success");
         } else if (flag == 10) {
            Bundle bundle = new Bundle();
            bundle.putString("cb_result", "fail");
            bundle.putString("cb_error_msg", "disable error");
            cb.onResult(bundle);
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handleDisableUVRInternal fail");
         }
      } catch (RemoteException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsCallback: ", e.getMessage(), e);
      }

      this.adapter.deleteResultCallback(key, cb);
   }

   /**
    * Gives the same fixed refusal as the disable variant.
    */
   public static void replyEnableAntiSpoofNotSupported(IResultCallback cb) {
      try {
         Bundle bundle = new Bundle();
         bundle.putString("cb_result", "fail");
         bundle.putString("cb_error_msg", "Not support");
         cb.onResult(bundle);
      } catch (RemoteException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsCallback: ", e.getMessage(), e);
      }

   }

   public void handleDisable(Bundle extras) {
      // A missing Result reads as 0, unlike handleEnable, which defaults to 10.
      int result = extras.getInt("Result");
      IResultCallback vendorCallback = this.adapter.getResultCallback("disableUVR");
      IResultCallback assistantCallback = this.adapter.getResultCallback("setWakeWordRecognitionDisable");
      // Only one callback is answered per result; if both keys are registered, the vendor one wins
      // and the assistant one stays stored.
      if (vendorCallback != null) {
         this.onDisableResult(result, "disableUVR", vendorCallback);
      } else if (assistantCallback != null) {
         this.onDisableResult(result, "setWakeWordRecognitionDisable", assistantCallback);
      } else if (this.adapter.getVoiceTriggerStatus() != 0) {
         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "handleDisableUVR success");
         this.adapter.setVoiceTriggerStatus(1);
      } else {
         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "handleDisableUVR fail");
      }

   }

   public void handleEnable(Bundle extras) {
      // Defaulting to 10 makes a Bundle without Result count as a failure.
      int result = extras.getInt("Result", 10);
      IResultCallback vendorCallback = this.adapter.getResultCallback("enableUVR");
      IResultCallback assistantCallback = this.adapter.getResultCallback("setWakeWordRecognitionEnabled");
      if (vendorCallback != null) {
         this.onEnableResult(result, "enableUVR", vendorCallback);
      } else if (assistantCallback != null) {
         this.onEnableResult(result, "setWakeWordRecognitionEnabled", assistantCallback);
      } else if (result == 1) {
         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "handleEnableUVR success");
         this.adapter.setVoiceTriggerStatus(2);
      } else {
         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "handleEnableUVR fail");
      }

   }

   /**
    * Answers the "removeUVRModel" request; the callback can be absent, in which case only state
    * changes and logging happen.
    */
   public void handleTrainingReset(Bundle extras) {
      int result = extras.getInt("Result");
      IResultCallback cb = this.adapter.getResultCallback("removeUVRModel");

      try {
         Bundle resultBundle;
         if (result == 1) {
            // On success the recognition command is sent, the status goes to 0, the current
            // enrolled user is cleared, and the enrolled list is updated from the pending bundle
            // that removeUVRModel saved before sending its command.
            this.adapter.sendRecognitionCommand(true);
            this.adapter.setVoiceTriggerStatus(0);
            this.adapter.setCurrentEnrollUser(null);
            this.adapter.updateEnrolledUser(this.adapter.getPendingBundle(), false);
            resultBundle = new Bundle();
            resultBundle.putString("cb_result", "success");
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handleTrainingReset success");
            if (cb == null) {
               HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback is null, be deleted model by itself");
            } else {
               cb.onResult(resultBundle);
            }
         } else if (result == 10) {
            resultBundle = new Bundle();
            resultBundle.putString("cb_result", "fail");
            resultBundle.putString("cb_error_msg", "training reset error");
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback handleTrainingReset fail");
            if (cb == null) {
               HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsCallback: ", "callback is null, be deleted model by itself");
            } else {
               cb.onResult(resultBundle);
            }
         }
      } catch (RemoteException e) {
         HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsCallback: ", e.getMessage(), e);
      }

      // A code other than 1 or 10 changes no state and sends nothing, but a present callback is
      // still removed here.
      if (cb != null) {
         this.adapter.deleteResultCallback("removeUVRModel", cb);
      }

   }
}
