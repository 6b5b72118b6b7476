/*
 * Drops the pending settings callbacks held by the stub when a linked client binder dies.
 */
package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

class VendorSettingsDeathRecipient implements IBinder.DeathRecipient {
   final UvrVendorSettingsStub stub;

   VendorSettingsDeathRecipient(UvrVendorSettingsStub stub) {
      this.stub = stub;
   }

   @Override
   public void binderDied() {
      this.stub.handleRelease();
   }
}
