/*
 * Handles the reply to a read of the current tuning parameters. When the second-stage threshold is
 * above 100 or the first-stage level equals 150, it builds a Bundle that replaces only the
 * out-of-range values and sends it through setTuningParam with the stored callback, which then
 * does the unbinding. In the other paths it unbinds the service itself.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;

class TuningParamCallback extends IResultCallback.Stub {
   final IResultCallback callback;
   final TuningServiceConnection owner;

   TuningParamCallback(
         TuningServiceConnection owner,IResultCallback cb) {
      this.owner = owner;
      this.callback = cb;
   }

   @Override
   public void onResult(Bundle bundle) {
      // A null bundle or a cb_result of "fail" counts as failure; a Bundle with no cb_result at
      // all still goes on to the threshold checks.
      if (bundle != null && !"fail".equals(bundle.getString("cb_result"))) {
         // A missing key reads as 0, which counts as in range for both checks.
         int secondStageThreshold = bundle.getInt("tuning_second_stage_threshold");
         int firstStageThreshold = bundle.getInt("tuning_user_conf_level");
         // Example: second stage 120 with first stage 80 puts only 48 into extras; second stage 90
         // with first stage 150 puts only 80.
         if (secondStageThreshold <= 100 && firstStageThreshold != 150) {
            HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "no need adjust: second stage threshold="
                  + secondStageThreshold + " first stage threshold=" + firstStageThreshold);
         } else {
            Bundle extras = new Bundle();
            if (secondStageThreshold > 100) {
               extras.putInt("tuning_second_stage_threshold", 48);
               HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "adjust second stage threshold to 48");
            }

            if (firstStageThreshold == 150) {
               extras.putInt("tuning_user_conf_level", 80);
               HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "adjust first stage threshold to 80");
            }

            // On success the service stays bound until the adjust callback unbinds it
            try {
               if (this.owner.adapter.tuningSettings != null) {
                  this.owner.adapter.tuningSettings.setTuningParam(extras, this.callback);
               }

               return;
            } catch (RemoteException e) {
            }
         }
      } else {
         HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "get tuning param fail");
      }

      // Reached on failure, when no adjustment is needed, or after setTuningParam throws
      // RemoteException.
      this.owner.adapter.context.unbindService(this.owner.adapter.bindConnection);
   }
}
