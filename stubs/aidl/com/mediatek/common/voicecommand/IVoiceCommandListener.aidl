// Stand-in for the device vendor's voice command listener interface (platform code, served by no registry).
package com.mediatek.common.voicecommand;

import android.os.Bundle;

interface IVoiceCommandListener {
    void onVoiceCommandNotified(int mainAction, int subAction, in Bundle extraData);
}
