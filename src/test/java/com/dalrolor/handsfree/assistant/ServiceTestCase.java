package com.dalrolor.handsfree.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import com.dalrolor.handsfree.host.Launcher;
import com.dalrolor.handsfree.host.VoiceCommandServiceStandIn;
import com.dalrolor.handsfree.util.IResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts VoiceAdapterService as the launcher does, with the voice command stand-in as the engine;
 * the engine's notifications are delivered through the listener the stand-in kept.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {
    static final String ACTION = "com.dalrolor.handsfree.action.";
    static final String CLIENT = "com.amazon.dee.app";

    final VoiceCommandServiceStandIn engine = new VoiceCommandServiceStandIn();
    Application app;
    VoiceAdapterService service;
    VoiceTriggerManager trigger;

    @Before
    public void setUpHost() {
        // The host stands for a userdebug device, the build type on which PCM dumps are possible.
        ShadowBuild.setType("userdebug");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownHost() {
        // onCreate wraps whatever handler is installed, so without this reset the handlers would
        // chain from one test to the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    void startService() {
        service = Launcher.start(engine).get();
        // The cast works because an in-process bind returns the service's own object, not a proxy.
        trigger = ((AudioReaderService) bind("AUDIOREADER")).reader.manager.controller;
    }

    /** The binder a client gets by binding the service for this action. */
    IBinder bind(String action) {
        // An array, so the anonymous connection can hand the binder back.
        IBinder[] bound = new IBinder[1];
        app.bindService(Launcher.serviceIntent(ACTION + action), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered on the main looper. Without this idle, bound[0] would still
        // be null.
        idle();
        return bound[0];
    }

    void grantRecordAudio() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** A microphone that hears a steady 7 in every byte, as fast as 16 kHz mono 16-bit: 32 bytes a ms. */
    static void pacedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 640 bytes sleep 20 ms, so capture runs at real-time pace. An interrupt
                    // returns 0, which the reader skips.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Every byte is 7, so tests can check that audio arrived unchanged by looking at
                // its last byte.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
    }

    /** Gives an installed package a signing certificate that is not the pinned one. */
    void signWithOtherCertificate(String packageName) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        // A package not installed yet is installed first, so it has info to re-sign.
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        }
        // Any certificate other than the pinned one will do.
        info.signingInfo = new SigningInfo(2, List.of(new Signature(new byte[] {1, 2, 3})), null, null);
    }

    void notify(int mainAction, int subAction, Object... keyValues) throws Exception {
        engine.listener.onVoiceCommandNotified(mainAction, subAction, bundle(keyValues));
        // The handler runs the notification before the test makes its assertions.
        idle();
    }

    /** The engine's answers to the two threshold writes made at start. */
    void answerStartThresholds() throws Exception {
        notify(7, 9, "Result", 1, "Result_Info", 0);
        notify(7, 9, "Result", 1, "Result_Info", 1);
    }

    /** Trigger init (7/15) as the engine reports it, with these enrolled user ids. */
    void triggerInit(Integer... userIds) throws Exception {
        notify(7, 15, "Result", 1, "Result_Info", 2, "Result_Info1", 60, "Result_Info2", "en-US",
                "Result_Info3", 3, "Result_Info4", new String[] {"Alexa"},
                "Result_Info5", new ArrayList<>(List.of(userIds)));
    }

    static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        // Keys and values come in pairs; an odd count throws. A type not listed is cast to
        // Parcelable, so an int[] or a boolean throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                b.putLong(key, (Long) value);
            } else if (value instanceof String) {
                b.putString(key, (String) value);
            } else if (value instanceof String[]) {
                b.putStringArray(key, (String[]) value);
            } else if (value instanceof ArrayList) {
                b.putIntegerArrayList(key, (ArrayList<Integer>) value);
            } else if (value instanceof Bundle) {
                b.putBundle(key, (Bundle) value);
            } else {
                b.putParcelable(key, (Parcelable) value);
            }
        }
        return b;
    }

    /** The extras of each command mainAction/subAction that reached the engine, in order. */
    List<Bundle> commands(int mainAction, int subAction) {
        // Keeps the order in which the engine received the commands.
        return engine.commands.stream().filter(c -> c.mainAction == mainAction && c.subAction == subAction)
                .map(c -> c.extraData).collect(Collectors.toList());
    }

    Bundle lastCommand(int mainAction, int subAction) {
        List<Bundle> list = commands(mainAction, subAction);
        // Throws when no such command was sent.
        return list.get(list.size() - 1);
    }

    /** Intents of the services started or bound with this action, in order. */
    List<Intent> started(String action) {
        return shadowOf(app).getAllStartedServices().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    List<String> enrolledIds() {
        return ((List<Bundle>) trigger.getEnrolledUsers()).stream()
                .map(b -> b.getString("enroll_user_info_id")).collect(Collectors.toList());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the clock that every looper and the app read. */
    static void advance(Duration duration, Looper background) {
        // Time moves on the main clock first, then the background looper runs what came due, then
        // the main looper runs anything posted back.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(background).idle();
        idle();
    }

    /**
     * A result callback that keeps every answer, so a test can read the last one or the death
     * recipient.
     */
    static class Results extends IResultCallback.Stub {
        final List<Bundle> results = new ArrayList<>();
        /** What the service linked to this client's death; binderDied() is the client process dying. */
        IBinder.DeathRecipient death;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            death = recipient;
        }

        @Override
        public void onResult(Bundle result) {
            results.add(result);
        }

        Bundle last() {
            return results.get(results.size() - 1);
        }

        String result() {
            return last().getString("cb_result");
        }
    }
}
