/*
 * Binder service through which a settings client enables, disables or removes a user's voice
 * recognition model and queries enrollment and availability. Each asynchronous request parses the
 * numeric user id, stores the caller's IResultCallback in the controller under the method's name,
 * links the callback binder to a death recipient and sends a numeric command through the host;
 * UvrResultHandler later answers and removes that callback. If a linked caller dies, handleRelease
 * drops the three pending callback slots. Anti-spoof requests are always refused, and onTransact
 * filters each incoming call by calling UID.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalrolor.handsfree.util.IResultCallback;
import com.dalrolor.handsfree.util.IUVRVendorSettings;

import java.util.List;

public class UvrVendorSettingsStub extends IUVRVendorSettings.Stub {
   /**
    * One shared recipient is linked to each callback binder passed in, so the death of any one of
    * them releases all pending callbacks.
    */
   private final IBinder.DeathRecipient deathRecipient = new VendorSettingsDeathRecipient(this);
   private Context context;
   private String clientName;
   private VoiceCommandManager host;

   public UvrVendorSettingsStub(Context context, String clientName, VoiceCommandManager adapter) {
      this.context = context;
      this.clientName = clientName;
      this.host = adapter;
   }

   /**
    * Looks up the stored callback for a function name and removes it; an absent entry is skipped.
    */
   private void releaseCallback(String functionName) {
      IResultCallback cb = this.host.controller.getResultCallback(functionName);
      if (cb != null) {
         this.host.controller.deleteResultCallback(functionName, cb);
         HandsFreeLog.logDebug("HandsFreeAssistant", "UVRVendorSettingsStub: ", "deleteCallback functionName: " + functionName + " released");
      }
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   /**
    * Returns true however many callbacks were actually present.
    */
   public boolean handleRelease() {
      HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "handleRelease");
      this.releaseCallback("disableUVR");
      this.releaseCallback("enableUVR");
      this.releaseCallback("removeUVRModel");
      return true;
   }

   /**
    * linkToDeath throws RemoteException when the client binder is already dead, and that exception
    * propagates out of the request method before its command is sent.
    */
   public void registerDeathRecipient(IBinder client) throws RemoteException {
      client.linkToDeath(this.deathRecipient, 0);
   }

   public void unregisterDeathRecipient() {
      this.unlinkToDeath(this.deathRecipient, 0);
   }

   @Override
   public void disableAntiSpoofVerification(IResultCallback cb) {
      UvrResultHandler.replyDisableAntiSpoofNotSupported(cb);
   }

   @Override
   public void disableUVR(Bundle bundle, IResultCallback cb) throws RemoteException {
      // A null bundle returns without answering the callback.
      if (bundle == null) {
         HandsFreeLog.logWarn("HandsFreeAssistant", "UVRVendorSettingsStub: ", "disableUVR is null, return directly");
      } else {
         String userIdString = bundle.getString("enroll_user_info_id");

         int userId;
         try {
            // A null or non-numeric id throws NumberFormatException (Integer.parseInt does so for
            // null), which is answered with "fail" and "User ID error:" followed by the raw value.
            userId = Integer.parseInt(userIdString);
         } catch (NumberFormatException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsStub: ", "User ID is error", e);
            Bundle respBundle = new Bundle();
            respBundle.putString("cb_result", "fail");
            respBundle.putString("cb_error_msg", "User ID error" + ":" + userIdString);
            cb.onResult(respBundle);
            return;
         }

         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "disableUVR userId = " + userId);
         // The parsed id is only logged here; the callback is stored before the command goes out
         // so the result handler can find it under "disableUVR".
         this.host.controller.addResultCallback("disableUVR", cb);
         this.registerDeathRecipient(cb.asBinder());
         // Sent with arguments 7 and 3 and no bundle; enableUVR uses 7 and 2.
         this.host.sendCommand(this.clientName, 7, 3, null);
      }
   }

   @Override
   public void enableAntiSpoofVerification(IResultCallback cb) {
      UvrResultHandler.replyEnableAntiSpoofNotSupported(cb);
   }

   @Override
   public void enableUVR(Bundle bundle, IResultCallback cb) throws RemoteException {
      if (bundle == null) {
         HandsFreeLog.logWarn("HandsFreeAssistant", "UVRVendorSettingsStub: ", "enableUVR is null, return directly");
      } else {
         String userIdString = bundle.getString("enroll_user_info_id");

         int userId;
         try {
            userId = Integer.parseInt(userIdString);
         } catch (NumberFormatException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsStub: ", "User ID is error", e);
            Bundle respBundle = new Bundle();
            respBundle.putString("cb_result", "fail");
            respBundle.putString("cb_error_msg", "User ID error" + ":" + userIdString);
            cb.onResult(respBundle);
            return;
         }

         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "enableUVR userId = " + userId);
         // Stored under "enableUVR", the key UvrResultHandler.handleEnable checks first.
         this.host.controller.addResultCallback("enableUVR", cb);
         this.registerDeathRecipient(cb.asBinder());
         this.host.sendCommand(this.clientName, 7, 2, null);
      }
   }

   @Override
   public List getEnrolledUsers() {
      return this.host.controller.getEnrolledUsers();
   }

   @Override
   public boolean isAntiSpoofEnabled() {
      return false;
   }

   @Override
   public boolean isAntiSpoofSupported() {
      return false;
   }

   @Override
   public boolean isUVRAvailable() {
      // True only when the audio service exists, the queried audio parameter answers exactly with
      // the key set to true (ignoring case), and the security checker accepts this context's
      // features and permissions.
      boolean available = false;
      AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null) {
         HandsFreeLog.logWarn("HandsFreeAssistant", "UVRVendorSettingsStub: ", "[isUVRAvailable] get audio service is null");
         return available;
      } else {
         String keyvalues = audioManager.getParameters("MTK_VOW_2E2K_SUPPORT");
         if (keyvalues != null) {
            available = keyvalues.equalsIgnoreCase("MTK_VOW_2E2K_SUPPORT=true");
         }

         if (available) {
            available = SecurityChecker.getInstance().checkFeatureAndPermissions(this.context);
         }

         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "isUVRAvailable: " + available);
         return available;
      }
   }

   @Override
   public boolean isUVREnrolled(Bundle extras) {
      // Compares ids as strings, so "7" and "07" count as different users; either Bundle being
      // null gives false.
      Bundle currentUser = this.host.controller.getCurrentEnrollUser();
      if (currentUser != null && extras != null) {
         String id1 = currentUser.getString("enroll_user_info_id");
         String id2 = extras.getString("enroll_user_info_id");
         if (id1.equals(id2)) {
            HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "isUVREnrolled true");
            return true;
         }
      }

      HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "isUVREnrolled false");
      return false;
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Calls from callers that fail the UID check are rejected
      if (!SecurityChecker.getInstance().isUidAllowed(this.context, Binder.getCallingUid())) {
         // Returning false reports the transaction as not handled.
         return false;
      } else {
         boolean handled;
         try {
            // Runtime exceptions from the generated dispatch are logged and rethrown so the Binder
            // layer still sees them.
            handled = super.onTransact(code, data, reply, flags);
         } catch (RuntimeException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsStub: ", "VoiceAdapterService Crash", e);
            throw e;
         }

         return handled;
      }
   }

   @Override
   public void removeUVRModel(Bundle bundle, IResultCallback cb) throws RemoteException {
      if (bundle == null) {
         HandsFreeLog.logWarn("HandsFreeAssistant", "UVRVendorSettingsStub: ", "removeUVRModel is null, return directly");
      } else {
         String userIdString = bundle.getString("enroll_user_info_id");

         int userId;
         try {
            userId = Integer.parseInt(userIdString);
         } catch (NumberFormatException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "UVRVendorSettingsStub: ", "User ID is error", e);
            Bundle respBundle = new Bundle();
            respBundle.putString("cb_result", "fail");
            respBundle.putString("cb_error_msg", "User ID error" + ":" + userIdString);
            cb.onResult(respBundle);
            return;
         }

         // Saves the current enrolled user as the pending bundle so that handleTrainingReset can
         // update the enrolled list from it after removal succeeds.
         this.host.controller.setPendingBundle(this.host.controller.getCurrentEnrollUser());
         Bundle sendBundle = new Bundle();
         HandsFreeLog.logInfo("HandsFreeAssistant", "UVRVendorSettingsStub: ", "removeUVRModel userId = " + userId);
         // The id travels in Send_Info with 3 in Send_Info1, and the bundle is sent with command
         // arguments 3 and 6.
         sendBundle.putInt("Send_Info", userId);
         sendBundle.putInt("Send_Info1", 3);
         this.host.controller.addResultCallback("removeUVRModel", cb);
         this.registerDeathRecipient(cb.asBinder());
         this.host.sendCommand(this.clientName, 3, 6, sendBundle);
      }
   }
}
