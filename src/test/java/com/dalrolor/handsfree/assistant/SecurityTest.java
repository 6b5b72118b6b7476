/*
 * Tests the service with packages signed by a certificate other than the pinned one. A crash is
 * still handed to the previous default handler, but nothing is inserted into a content provider
 * for a client signed that way. Every bound binder refuses a transaction from a caller that fails
 * the uid check.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.Parcel;

import com.dalrolor.handsfree.host.Launcher;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SecurityTest extends ServiceTestCase {

    @Test
    public void crashReportRunsThePreviousHandlerAndSendsNothingToAnUntrustedPackage() {
        List<Throwable> previous = new ArrayList<>();
        // This is installed before startService, so the service's handler wraps it and the test
        // sees every throwable passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        signWithOtherCertificate(CLIENT);
        startService();

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = new RuntimeException("crash");
        // A throwable that can't be serialized aborts the report; the previous handler still runs.
        RuntimeException unserializable = new RuntimeException(new Throwable() {
            final Object state = new Object();
        });
        handler.uncaughtException(Thread.currentThread(), crash);
        handler.uncaughtException(Thread.currentThread(), unserializable);

        assertEquals(List.of(crash, unserializable), previous);
        // With the client signed by another certificate, no insert reaches the content resolver.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void transactionsFromAnUntrustedCallerAreRefused() throws Exception {
        // Re-signing the app itself makes calls from its own uid fail the uid check.
        signWithOtherCertificate(app.getPackageName());
        startService();

        for (String action : Launcher.ACTIONS) {
            IBinder binder = bind(action.substring(ACTION.length()));
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(binder.getInterfaceDescriptor());
            // A valid interface token with FIRST_CALL_TRANSACTION would reach a method, so false
            // shows the call was refused before dispatch.
            assertFalse(action, binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0));
        }
        // The count stays at the 4 commands present after start-up, with nothing added by the
        // refused calls.
        assertEquals(4, engine.commands.size());
    }
}
