// Stand-in for the device vendor's VoiceCommandListener (platform code, served by no registry): only
// the action names that the adapter prints in its log. The names follow what the adapter does with
// each notification; a number it does not know prints as the number.
package com.mediatek.common.voicecommand;

public class VoiceCommandListener {

    public static String getMainActionName(int mainAction) {
        switch (mainAction) {
            case 3:
                return "TRAINING";
            case 7:
                return "VOICE_TRIGGER";
            default:
                return String.valueOf(mainAction);
        }
    }

    public static String getSubActionName(int mainAction, int subAction) {
        String name = null;
        if (mainAction == 3) {
            switch (subAction) {
                case 2: name = "CANCEL_ENROLLMENT"; break;
                case 3: name = "NOTIFY"; break;
                case 5: name = "FINISH"; break;
                case 6: name = "RESET"; break;
                case 10: name = "PAUSE"; break;
                case 11: name = "START_ENROLLMENT"; break;
                case 12: name = "MODIFY"; break;
                case 13: name = "QUERY"; break;
                case 15: name = "INTENSITY"; break;
                case 16: name = "NOTIFY_PROGRESS"; break;
                default: break;
            }
        } else if (mainAction == 7) {
            switch (subAction) {
                case 2: name = "ENABLE"; break;
                case 3: name = "DISABLE"; break;
                case 4: name = "WAKE_WORD_ARRIVED"; break;
                case 5: name = "WAKE_WORD_DETECTED"; break;
                case 9: name = "MODIFY"; break;
                case 10: name = "QUERY"; break;
                case 11: name = "SET_LOCALE"; break;
                case 14: name = "PACKAGE_CHANGED"; break;
                case 15: name = "INIT"; break;
                default: break;
            }
        }
        return name != null ? name : String.valueOf(subAction);
    }
}
