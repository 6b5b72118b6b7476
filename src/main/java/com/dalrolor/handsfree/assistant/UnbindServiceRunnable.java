/*
 * Unbinds the manager's VoiceAdapterConnection when an unbind is still requested, clearing the
 * request flag before the unbind.
 */
package com.dalrolor.handsfree.assistant;

class UnbindServiceRunnable implements Runnable {

    final VoiceAdapterConnection binding;

    UnbindServiceRunnable(VoiceAdapterConnection binding, VoiceTriggerManager manager) {
        this.binding = binding;
    }

    @Override
    public void run() {
        // The log reports the connection's creation time and the pending-unbind flag before it is
        // checked.
        HandsFreeLog.logInfo("HandsFreeAssistant", "VoiceAdapterUtils: ", "unbind service: " + binding.createdAt +
                "isUnbindReq: " + binding.manager.unbindRequested);
        // Unbind only once, and only if an unbind is still pending.
        if (binding.manager.unbindRequested) {
            binding.manager.unbindRequested = false;
            binding.manager.context.unbindService(binding);
        }
    }
}
