package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

/**
 * Releases the stub's pending callbacks when the linked binder dies.
 */
class StubDeathRecipient2 implements IBinder.DeathRecipient {
   final UvrVendorSettingsStub stub;

   StubDeathRecipient2(UvrVendorSettingsStub stub) {
      this.stub = stub;
   }

   @Override
   public void binderDied() {
      this.stub.handleRelease();
   }
}
