/*
 * Checks the plugin calls that keep work going in the background: wakeup scheduling and
 * cancelling, a partial wake lock, the keep-alive foreground service with its notification, and
 * the notifications permission. Each test starts from a fresh launch and reaches the plugin only
 * through AppHost.callTcpPrinter and run.
 */
package com.quaretro.app;

import static com.quaretro.app.AppHost.callTcpPrinter;
import static com.quaretro.app.AppHost.replies;
import static com.quaretro.app.AppHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeepAppGoingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.launch();
    }

    /**
     * addListener was called with callbackId "listener", so each event sent to that listener is a
     * reply with that id; scanning from index 0 counts them all.
     */
    private int wakeups() throws Exception {
        return replies("listener", 0).size();
    }

    @Test
    public void wakeupIsSentWhenDueAndReplacedOrCancelled() throws Exception {
        // addListener keeps the call open, so call returns null instead of a reply.
        assertNull(callTcpPrinter("listener", "addListener", "{\"eventName\":\"wakeup\"}"));
        callTcpPrinter("1", "scheduleWakeup", "{\"token\":\"queue\",\"delayMs\":1000}");
        // Rescheduling at 900 ms replaces the first wakeup. By 1800 ms the first would have fired,
        // yet none has; the second is due at 1900 ms, and run(200) reaches 2000 ms.
        run(900);
        callTcpPrinter("2", "scheduleWakeup", "{\"token\":\"queue\",\"delayMs\":1000}");
        run(900);
        assertEquals(0, wakeups());
        run(200);
        assertEquals(1, wakeups());
        assertEquals("queue", replies("listener", 0).get(0).getJSONObject("data").getString("token"));
        // A further 5 s with no new event shows that a wakeup fires once and does not repeat.
        run(5000);
        assertEquals(1, wakeups());

        callTcpPrinter("3", "scheduleWakeup", "{\"token\":\"queue\",\"delayMs\":1000}");
        // Cancelling a pending token reports cancelled true and keeps it from firing.
        JSONObject cancel = callTcpPrinter("4", "cancelWakeup", "{\"token\":\"queue\"}");
        assertTrue(cancel.getJSONObject("data").getBoolean("cancelled"));
        run(5000);
        assertEquals(1, wakeups());
        // An unknown token reports cancelled false, and a missing token rejects the call with a
        // message.
        assertFalse(callTcpPrinter("5", "cancelWakeup", "{\"token\":\"other\"}").getJSONObject("data").getBoolean("cancelled"));
        assertEquals("token is required",
            callTcpPrinter("6", "scheduleWakeup", "{\"delayMs\":1}").getJSONObject("error").getString("message"));
    }

    @Test
    public void wakeLockIsHeldUntilReleased() throws Exception {
        callTcpPrinter("1", "acquireWakeLock", "{}");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The level is read from the private mFlags field, masked with WAKE_LOCK_LEVEL_MASK to
        // drop bits other than the level.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK);
        callTcpPrinter("2", "releaseWakeLock", "{}");
        assertFalse(lock.isHeld());
    }

    @Test
    public void keepAliveRunsInTheForegroundUntilStopped() throws Exception {
        // Title and text from the options show up in the foreground notification, which is on the
        // apos_keepalive channel and marked ongoing.
        callTcpPrinter("1", "startKeepAlive", "{\"title\":\"APOS Kitchen\",\"text\":\"Printing orders\"}");
        KeepAliveService service = (KeepAliveService) AppHost.services.get(KeepAliveService.class.getName()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("APOS Kitchen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Printing orders", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("apos_keepalive", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Dismissing is simulated by cancelling all notifications and firing the notification's
        // deleteIntent, which starts the service again with the restore action.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        notification.deleteIntent.send();
        assertEquals("com.quaretro.app.KEEPALIVE_RESTORE", shadowOf(app).peekNextStartedService().getAction());
        // run delivers that start, after which notification 4801 carries the same title and text
        // again.
        run(0);
        Notification restored = shadowOf(manager).getNotification(4801);
        assertEquals("APOS Kitchen", restored.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Printing orders", restored.extras.getString(Notification.EXTRA_TEXT));

        // call runs run(0), which destroys the stopped service and removes it from
        // AppHost.services.
        callTcpPrinter("2", "stopKeepAlive", "{}");
        assertTrue(AppHost.services.isEmpty());

        // Started with empty options, then onTaskRemoved with a null intent must stop both the
        // service and its foreground state.
        callTcpPrinter("3", "startKeepAlive", "{}");
        service = (KeepAliveService) AppHost.services.get(KeepAliveService.class.getName()).get();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notificationsPermissionIsAskedWhenNotGranted() throws Exception {
        // Without the permission, the reply says not granted and a POST_NOTIFICATIONS request is
        // made; AppHost.run answered it as denied.
        JSONObject denied = callTcpPrinter("1", "requestNotificationsPermission", "{}");
        assertFalse(denied.getJSONObject("data").getBoolean("granted"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(AppHost.activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, the same call returns granted true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(callTcpPrinter("2", "requestNotificationsPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }
}
