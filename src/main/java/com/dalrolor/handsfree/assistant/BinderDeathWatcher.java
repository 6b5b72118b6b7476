/*
 * When the watched remote binder dies, calls release on the held WakeWordSettingsAdapter.
 */
package com.dalrolor.handsfree.assistant;

import android.os.IBinder;

class BinderDeathWatcher implements IBinder.DeathRecipient {
    final WakeWordSettingsAdapter holder;

    BinderDeathWatcher(WakeWordSettingsAdapter adapter) {
        this.holder = adapter;
    }

    @Override
    public void binderDied() {
        this.holder.release();
    }
}
