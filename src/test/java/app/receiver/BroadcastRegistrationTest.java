/*
 * Checks that BroadcastRegistration registers its receiver only while enabled, and that a matching
 * broadcast reaches the overridden onReceive. The anonymous subclass records each "n" extra in
 * received. send broadcasts and then idles the main looper, so delivery finishes before the
 * assertions.
 */
package app.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import internal.ServiceLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    private void send(String n) {
        app.sendBroadcast(new Intent("PING").putExtra("n", n));
        // Broadcast delivery runs on the main looper; idling makes onReceive run before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverIsRegisteredOnlyWhileEnabledAndForwardsBroadcasts() {
        BroadcastRegistration registration = new BroadcastRegistration(
                new ServiceLogger(), new IntentFilter("PING"), app) {
            @Override
            protected void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("n"));
            }
        };
        assertFalse(registration.isRegistered());
        registration.setEnabled(true);
        // Enabling twice must still register once: "1" is received a single time.
        registration.setEnabled(true);
        assertTrue(registration.isRegistered());
        send("1");
        assertEquals(List.of("1"), received);

        // Once disabled, "2" is no longer delivered, so received still holds only "1".
        registration.setEnabled(false);
        assertFalse(registration.isRegistered());
        send("2");
        assertEquals(List.of("1"), received);
    }
}
