/*
 * When a client binder dies, this stops recording and clears the callback; handleRelease returns
 * true, so handleBinderDied also runs.
 */
package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

class BinderDeathListener implements IBinder.DeathRecipient {
    final AudioReaderService service;

	BinderDeathListener(AudioReaderService service) {
		this.service = service;
	}

	@Override
	public void binderDied() {
        if (service.reader.handleRelease()) {
            service.reader.handleBinderDied();
        }
	}
}
