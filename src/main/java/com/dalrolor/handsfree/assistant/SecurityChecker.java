/*
 * Decides which callers may use the audio reader and whether the device meets the needed feature
 * and permissions. A caller's UID is mapped to a package name. That package is allowed only if one
 * of its signing certificates hashes, under SHA-256, to the hex digest paired with the same name
 * in trustedApps. Verdicts are cached per UID until clearCache runs. A lazily created singleton
 * holds the cache, while the permission, digest and hex helpers are static.
 */
package com.dalrolor.handsfree.assistant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public class SecurityChecker {
    private static SecurityChecker instance;
    /**
     * Holds both true and false verdicts. Access is synchronized on the map itself.
     */
    private HashMap<Integer, Boolean> uidCache;

    /**
     * Each row pairs a package name with the hex SHA-256 of a signing certificate; 64 hex
     * characters give 32 bytes.
     */
    private static final String[][] trustedApps = {
            {"com.amazon.dee.app", "2F19ADEB284EB36F7F07786152B9A1D14B21653203AD0B04EBBF9C73AB6D7625"}
    };

    private SecurityChecker() {
        this.uidCache = new HashMap<>();
    }
    /**
     * Checks a permission held by this app, not by the calling process. A null context gives
     * false.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true at the first content signer whose digest matches. A null package name, a
     * missing package or no matching signer gives false, and a warning is logged for each signer
     * that does not match.
     */
    private boolean checkSignatures(PackageManager packageManager, String packageName) {
        if (packageManager == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "PackageManager is null");
            return false;
        } else {
            boolean isTrusted = false;

            try {
                if (packageName != null) {
                    // GET_SIGNING_CERTIFICATES is required for signingInfo to be populated.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES);
                    if (packageInfo != null) {
                        Signature[] apkContentSigners = packageInfo.signingInfo.getApkContentsSigners();
                        if (apkContentSigners != null) {
                            int count = apkContentSigners.length;

                            for(int i = 0; i < count; ++i) {
                                Signature apkSignature = apkContentSigners[i];
                                byte[] sha256 = digest(apkSignature, "SHA-256");
                                isTrusted = matchesTrustedSignature(sha256, packageName);
                                if (isTrusted) {
                                    break;
                                }

                                HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "checkSign failed: pkg=" + packageName);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                HandsFreeLog.logError("HandsFreeAssistant", "SecurityCheck: ", e.getMessage(), e);
            }

            return isTrusted;
        }
    }

    /**
     * An unsupported algorithm returns an empty array, which cannot equal any 32-byte digest in
     * the table.
     */
    private static byte[] digest(Signature sig, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            return messageDigest.digest(sig.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            HandsFreeLog.logError("HandsFreeAssistant", "SecurityCheck: ", e.getMessage(), e);
            return new byte[0];
        }
    }

    public static synchronized SecurityChecker getInstance() {
        if (instance == null) {
            instance = new SecurityChecker();
        }

        return instance;
    }

    /**
     * Example: '7' gives 7, while 'c' and 'C' both give 12; any other character throws.
     */
    private static int hexCharToInt(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            throw new RuntimeException("invalid hex char '" + c + "'");
        }
    }

    /**
     * Each pair of characters becomes one byte, high digit first. Example: "A7" gives 10 × 16 + 7
     * = 167, which is stored as the byte -89. The length must be even, which parseHex checks.
     */
    private static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return new byte[0];
        } else {
            int length = hexString.length();
            byte[] result = new byte[length / 2];

            for(int i = 0; i < length; i += 2) {
                result[i / 2] = (byte)((hexCharToInt(hexString.charAt(i)) << 4) + hexCharToInt(hexString.charAt(i + 1)));
            }

            return result;
        }
    }
    /**
     * Guards hexToBytes, because an odd length would read past the end of the string; odd or null
     * input returns an empty array instead.
     */
    private static byte[] parseHex(String hex) {

        if (hex != null && hex.length() % 2 == 0) {
            return hexToBytes(hex);
        } else {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "The length of hex string is not even numbers");
            return new byte[0];
        }
    }

    /**
     * A digest counts only for the row whose name equals packageName, so the same digest under
     * another name is rejected. An empty name or a null digest never matches.
     */
    private static boolean matchesTrustedSignature(byte[] sha256, String packageName) {
        int count = trustedApps.length;

        for(int i = 0; i < count; ++i) {
            String[] trustedApp = trustedApps[i];
            if (!TextUtils.isEmpty(packageName) && packageName.equals(trustedApp[0]) && sha256 != null) {
                byte[] parsedHex = parseHex(trustedApp[1]);
                if (Arrays.equals(parsedHex, sha256)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Checks in order: the platform feature, then two permissions this app must hold. The first
     * failure logs a warning and returns false.
     */
    public boolean checkFeatureAndPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "PackageManager is null");
            return false;
        } else if (!packageManager.hasSystemFeature("com.mediatek.hardware.vow.2e2k")) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "Platform don't support feature: com.mediatek.hardware.vow.2e2k");
            return false;
        } else if (!hasPermission(context, "android.permission.CAPTURE_AUDIO_HOTWORD")) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "APP can't grant permission:android.permission.CAPTURE_AUDIO_HOTWORD");
            return false;
        } else if (!hasPermission(context, "com.mediatek.permission.USE_VOICE_COMMAND_SERVICE")) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "APP can't grant permission:com.mediatek.permission.USE_VOICE_COMMAND_SERVICE");
            return false;
        } else {
            return true;
        }
    }

    /**
     * A cache hit returns at once. On a miss the check runs outside the lock, so two threads may
     * compute the same UID and both store the same result. A null context or PackageManager
     * returns false without caching.
     */
    public boolean isUidAllowed(Context context, int uid) {
        synchronized(this.uidCache) {
            Boolean allowCache = this.uidCache.get(uid);
            if (allowCache != null) {
                return allowCache;
            }
        }

        if (context == null) {
            return false;
        } else {
            HandsFreeLog.logInfo("HandsFreeAssistant", "SecurityCheck: ", "HAP-UAS Permission commented ...");
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "PackageManager is null");
                return false;
            } else {
                // The package name is derived from the UID, and checkSignatures treats a null name
                // as untrusted.
                String packageName = packageManager.getNameForUid(uid);
                Boolean allow = this.checkSignatures(packageManager, packageName);
                if (allow != null) {
                    synchronized(this.uidCache) {
                        this.uidCache.put(uid, allow);
                    }

                    return allow;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Compares only the action string. A null action gives false because equals is called on the
     * constant.
     */
    public boolean isAssistantAction(Context context, String assistantAction) {
        return "com.dalrolor.handsfree.action.ASSISTANT".equals(assistantAction);
    }

    /**
     * After this, the next isUidAllowed call for each UID reads its package's signatures again.
     */
    public void clearCache() {
        synchronized(this.uidCache) {
            this.uidCache.clear();
        }
    }

    /**
     * Returns false without reading signatures when the package is not installed.
     */
    public boolean isTrustedPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean trusted = false;
        if (this.isPackageInstalled(packageManager, packageName)) {
            trusted = this.checkSignatures(packageManager, packageName);
        }

        return trusted;
    }

    /**
     * Requests package info with no flags; NameNotFoundException means the package is not
     * installed.
     */
    public boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        if (packageManager == null) {
            HandsFreeLog.logWarn("HandsFreeAssistant", "SecurityCheck: ", "PackageManager is null");
            return false;
        } else {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
