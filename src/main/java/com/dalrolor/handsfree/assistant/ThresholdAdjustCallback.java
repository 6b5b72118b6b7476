/*
 * Receives the reply to a threshold-adjust request, logs whether its cb_result is "success", and
 * then unbinds the tuning service connection held by the owner's adapter.
 */
package com.dalrolor.handsfree.assistant;

import android.os.Bundle;

import com.dalrolor.handsfree.util.IResultCallback;

class ThresholdAdjustCallback extends IResultCallback.Stub {
   final TuningServiceConnection owner;

   ThresholdAdjustCallback(TuningServiceConnection owner) {
      this.owner = owner;
   }

   @Override
   public void onResult(Bundle bundle) {

      if (bundle != null && "success".equals(bundle.getString("cb_result"))) {
         HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "adjust threshold success");
      } else {
         HandsFreeLog.logWarn("HandsFreeAssistant", "VoiceAdapterUtils: ", "adjust threshold fail");
      }

     // Unbinds on success and on failure alike, so this reply is the last use of the tuning
     // service for this bind.
     this.owner.adapter.context.unbindService(this.owner.adapter.bindConnection);
   }
}
