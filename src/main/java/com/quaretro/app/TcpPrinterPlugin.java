/*
 * Capacitor plugin that gives page script raw TCP access to printers and similar devices, plus the
 * background support they need. Each network method validates its arguments on the calling thread,
 * then starts a new Thread with a task object. The task calls a public static entry point, which
 * calls a private run method that resolves or rejects the PluginCall. Wakeup tasks are keyed by
 * token in a map guarded by its own monitor and run on one lazily created HandlerThread. The wake
 * lock is guarded by the plugin's monitor. Other methods start or stop KeepAliveService and
 * request the notification permission.
 */
package com.quaretro.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import unnamed.SendReceiveTask;
import unnamed.WakeupTask;
import unnamed.ConnectionTask;
import unnamed.PrintTask;

@CapacitorPlugin(
    name = "TcpPrinter",
    permissions = {
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
    }
)
public class TcpPrinterPlugin extends Plugin {
    // Used for the first print attempt, for both the connect and read timeouts of the test page,
    // and for the connect step of sendReceive.
    private static final int CONNECT_TIMEOUT_MS = 5000;
    // Connect timeout for retry attempts, shorter than the first attempt.
    private static final int RETRY_CONNECT_TIMEOUT_MS = 3000;
    // Default port for print, testConnection and checkConnection; sendReceive defaults to 4001
    // instead.
    private static final int DEFAULT_PORT = 9100;
    // 262,144 bytes, checked against the decoded payload rather than the base64 text, for both
    // print and sendReceive.
    private static final int MAX_DATA_BYTES = 256 * 1024;
    private static final int PRINT_MAX_ATTEMPTS = 4;
    // Indexed by attempt number. Slot 0 is never read because the first attempt does not wait, so
    // retries 1 to 3 sleep 250, 500 and 1000 ms, at most 1750 ms of sleep in total.
    private static final long PRINT_BACKOFF_MS[] = new long[] {0L, 250L, 500L, 1000L};

    /**
     * Pending wakeup tasks keyed by a caller-supplied token. Scheduling the
     * same token again cancels the earlier task before posting a new one.
     */
    private final Map<String, Runnable> wakeupTasks = new HashMap<>();
    private HandlerThread wakeupThread = null;
    private Handler wakeupHandler = null;

    // Partial wake lock held while the print queue drains in the background.
    private PowerManager.WakeLock wakeLock = null;
    private static final String WAKE_LOCK_TAG = "APOS:PrintQueue";
    // 30 × 60 × 1000 = 1,800,000 ms.
    private static final long WAKE_LOCK_TIMEOUT_MS = 30L * 60L * 1000L;

    // Synchronized so that two first calls racing each other cannot start two threads. Once
    // created, the same handler and looper serve every later wakeup.
    private synchronized Handler getWakeupHandler() {
        if (wakeupHandler == null) {
            wakeupThread = new HandlerThread("APOS-PrintQueueWakeup");
            wakeupThread.start();
            wakeupHandler = new Handler(wakeupThread.getLooper());
        }
        return wakeupHandler;
    }

    @PluginMethod
    public void scheduleWakeup(PluginCall call) {
        String token = call.getString("token");
        int delayMs = call.getInt("delayMs", 0);
        // A negative delay is clamped to 0, so -500 runs the task as soon as the looper is free.
        long delay = Math.max(0L, delayMs);
        // The token is checked after trimming but used as a key untrimmed, so " a" and "a" are
        // separate entries.
        if (token == null || token.trim().isEmpty()) {
            call.reject("token is required");
            return;
        }
        Handler handler = getWakeupHandler();
        // Removing the old task, cancelling it and posting the new one under one lock means a
        // concurrent cancelWakeup sees either the old entry or the new one, never both.
        synchronized (wakeupTasks) {
            Runnable existing = wakeupTasks.remove(token);
            if (existing != null) {
                handler.removeCallbacks(existing);
            }
            Runnable task = new WakeupTask(this, token);
            wakeupTasks.put(token, task);
            handler.postDelayed(task, delay);
        }
        JSObject result = new JSObject();
        result.put("scheduled", true);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelWakeup(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.trim().isEmpty()) {
            call.reject("token is required");
            return;
        }
        boolean cancelled = false;
        synchronized (wakeupTasks) {
            Runnable existing = wakeupTasks.remove(token);
            // Reads the field directly instead of calling getWakeupHandler, so cancelling never
            // starts the thread. If no wakeup was ever scheduled, the result is cancelled=false.
            Handler handler = wakeupHandler;
            if (existing != null && handler != null) {
                handler.removeCallbacks(existing);
                cancelled = true;
            }
        }
        JSObject result = new JSObject();
        result.put("cancelled", cancelled);
        call.resolve(result);
    }

    @PluginMethod
    public void testConnection(PluginCall call) {
        String host = call.getString("host");
        int port = call.getInt("port", DEFAULT_PORT);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Printer host is required");
            return;
        }

        // Differs from checkConnection only in the last ConnectionTask argument, 1 here and 0
        // there. The host is passed untrimmed, and runTestConnection trims it.
        new Thread(new ConnectionTask(host, port, call, 1)).start();
    }

    @PluginMethod
    public void checkConnection(PluginCall call) {
        String host = call.getString("host");
        int port = call.getInt("port", DEFAULT_PORT);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Printer host is required");
            return;
        }

        new Thread(new ConnectionTask(host, port, call, 0)).start();
    }

    @PluginMethod
    public void print(PluginCall call) {
        String host = call.getString("host");
        String data = call.getString("data");
        int port = call.getInt("port", DEFAULT_PORT);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Printer host is required");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            call.reject("Print data is required");
            return;
        }

        byte[] bytes;
        try {
            // Base64.DEFAULT throws IllegalArgumentException on bad padding, which is reported as
            // invalid data rather than a crash.
            bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Invalid base64 data");
            return;
        }

        // Accepts 1 to 262,144 decoded bytes; text that decodes to nothing is rejected here even
        // though it passed the empty check above.
        if (bytes.length == 0 || bytes.length > MAX_DATA_BYTES) {
            call.reject("Print data out of range");
            return;
        }

        // The host is trimmed here because runPrint uses it as given.
        String trimmedHost = host.trim();
        new Thread(new PrintTask(trimmedHost, port, bytes, call)).start();
    }

    /**
     * Sends a short test page to the printer.
     */
    private static void runTestConnection(String host, int port, PluginCall call) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS);
            // The same 5000 ms bounds each read, while the failure-tolerant setTcpNoDelay below
            // cannot abort the test.
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            try {
                socket.setTcpNoDelay(true);
            } catch (Exception ignored) {
            }

            OutputStream output = socket.getOutputStream();
            output.write(new byte[] {});
            output.write("APOS Test Print\n".getBytes("US-ASCII"));
            output.write(new byte[] {});
            output.write("Printer connected!\n".getBytes("US-ASCII"));
            output.write(new byte[] {});
            output.write(new byte[] {});
            output.flush();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception error) {
            // Any failure, including a connect timeout, rejects with the exception message; the
            // finally block still closes the socket even when connect never succeeded.
            call.reject("Connection failed: " + error.getMessage());
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    // Only opens and closes a connection, sending no bytes, and never rejects. Both success and
    // failure resolve, with online set to true or false.
    private static void runCheckConnection(String host, int port, PluginCall call) {
        Socket socket = new Socket();
        try {
            // Uses the shorter 3000 ms timeout, so an unreachable host reports offline after about
            // 3 seconds.
            socket.connect(new InetSocketAddress(host.trim(), port), RETRY_CONNECT_TIMEOUT_MS);
            JSObject result = new JSObject();
            result.put("online", true);
            call.resolve(result);
        } catch (Exception error) {
            JSObject result = new JSObject();
            result.put("online", false);
            call.resolve(result);
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void runPrint(
        String host,
        int port,
        byte[] bytes,
        PluginCall call
    ) {
        Exception lastError = null;
        for (int attempt = 0; attempt < PRINT_MAX_ATTEMPTS; attempt++) {
            if (attempt > 0) {
                long waitMs = PRINT_BACKOFF_MS[Math.min(attempt, PRINT_BACKOFF_MS.length - 1)];
                if (waitMs > 0) {
                    try {
                        Thread.sleep(waitMs);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and skips the rest of the wait, so the
                        // attempt runs at once.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // The first attempt gets 5000 ms and each retry 3000 ms, for both the connect and the
            // read timeout.
            int timeout = attempt == 0 ? CONNECT_TIMEOUT_MS : RETRY_CONNECT_TIMEOUT_MS;
            Socket socket = new Socket();
            try {
                // Each attempt opens a new socket and resends the whole payload.
                socket.connect(new InetSocketAddress(host, port), timeout);
                socket.setSoTimeout(timeout);
                try {
                    socket.setTcpNoDelay(true);
                } catch (Exception ignored) {
                }

                OutputStream output = socket.getOutputStream();
                output.write(bytes);
                output.flush();

                JSObject result = new JSObject();
                result.put("success", true);
                // One-based count. For example, two failures followed by a success resolve with
                // attempts=3 after waits of 250 and 500 ms.
                result.put("attempts", attempt + 1);
                call.resolve(result);
                return;
            } catch (Exception error) {
                lastError = error;
            } finally {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Only the last attempt's error is reported; a null message becomes "unknown error".
        String reason = lastError != null && lastError.getMessage() != null
            ? lastError.getMessage()
            : "unknown error";
        call.reject("Print failed after " + PRINT_MAX_ATTEMPTS + " attempts: " + reason);
    }

    /**
     * Acquires a partial wake lock with a 30 minute timeout. Idempotent —
     * callers don't have to track whether the lock is already held.
     */
    @PluginMethod
    public void acquireWakeLock(PluginCall call) {
        try {
            synchronized (this) {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                    if (pm == null) {
                        // Returns inside the lock without resolving, so the call is rejected
                        // exactly once.
                        call.reject("PowerManager unavailable");
                        return;
                    }
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                    // Not reference counted, so a single release frees the lock no matter how many
                    // acquire calls came before.
                    wakeLock.setReferenceCounted(false);
                }
                // Skipping an already held lock means a repeat call does not restart the 30-minute
                // countdown.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
                }
            }
            JSObject result = new JSObject();
            result.put("acquired", true);
            call.resolve(result);
        } catch (Exception error) {
            String reason = error.getMessage();
            call.reject("acquireWakeLock failed: " + (reason != null ? reason : "wake_lock_acquire_failed"));
        }
    }

    @PluginMethod
    public void releaseWakeLock(PluginCall call) {
        try {
            synchronized (this) {
                // Resolves released=true even when no lock was ever created or it had already
                // timed out.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            JSObject result = new JSObject();
            result.put("released", true);
            call.resolve(result);
        } catch (Exception error) {
            String reason = error.getMessage();
            call.reject("releaseWakeLock failed: " + (reason != null ? reason : "wake_lock_release_failed"));
        }
    }

    /**
     * Starts the foreground keep-alive service, passing the optional
     * notification title and text.
     */
    @PluginMethod
    public void startKeepAlive(PluginCall call) {
        String title = call.getString("title");
        String text = call.getString("text");
        try {
            android.content.Context ctx = getContext();
            android.content.Intent intent = new android.content.Intent(ctx, KeepAliveService.class);
            // Extras are added only when non-null. KeepAliveService also ignores empty strings and
            // keeps its current title or text.
            if (title != null) intent.putExtra("title", title);
            if (text != null) intent.putExtra("text", text);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From Android O on, startForegroundService requires the service to call
                // startForeground soon, which KeepAliveService does in onStartCommand.
                ContextCompat.startForegroundService(ctx, intent);
            } else {
                ctx.startService(intent);
            }
            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception error) {
            String reason = error.getMessage();
            call.reject("startKeepAlive failed: " + (reason != null ? reason : "start_keepalive_failed"));
        }
    }

    @PluginMethod
    public void stopKeepAlive(PluginCall call) {
        try {
            android.content.Context ctx = getContext();
            android.content.Intent intent = new android.content.Intent(ctx, KeepAliveService.class);
            // Resolves stopped=true whether or not the service was running.
            ctx.stopService(intent);
            JSObject result = new JSObject();
            result.put("stopped", true);
            call.resolve(result);
        } catch (Exception error) {
            String reason = error.getMessage();
            call.reject("stopKeepAlive failed: " + (reason != null ? reason : "stop_keepalive_failed"));
        }
    }

    /**
     * Runtime permission for POST_NOTIFICATIONS (API 33+).
     * Below 33 the permission is implicit, so we short-circuit to `granted=true`.
     */
    @PluginMethod
    public void requestNotificationsPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        // The callback name must match the @PermissionCallback method below, which resolves the
        // call after the user answers.
        requestPermissionForAlias("notifications", call, "notificationsPermissionCallback");
    }

    @PluginMethod
    public void sendReceive(PluginCall call) {
        String host = call.getString("host");
        String data = call.getString("data");
        // Defaults differ from print: port 4001 and a 30000 ms read timeout.
        int port = call.getInt("port", 4001);
        int timeout = call.getInt("timeout", 30000);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Host is required");
            return;
        }

        if (data == null || data.trim().isEmpty()) {
            call.reject("Request data is required");
            return;
        }

        byte[] bytes;
        try {
            bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Invalid base64 data");
            return;
        }

        if (bytes.length == 0 || bytes.length > MAX_DATA_BYTES) {
            call.reject("Request data out of range");
            return;
        }

        // Reads are bounded by at least 1000 ms, so a timeout of 200 becomes 1000.
        int timeoutMs = Math.max(1000, timeout);
        new Thread(new SendReceiveTask(host, port, timeoutMs, bytes, call)).start();
    }

    @PermissionCallback
    private void notificationsPermissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        // Never rejects: a denial resolves with granted=false.
        result.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(result);
    }

	// Entry points used by the task runnables.
	public static void checkConnectionTask(
		final String host,
		final int port,
		final PluginCall call
	) {
		// Runs on the worker thread started by checkConnection and blocks for at most the 3000 ms
		// connect timeout.
		runCheckConnection(host, port, call);
	}

	public static void sendReceiveTask(
		final String host,
		final int port,
		final int timeoutMs,
		final byte[] bytes,
		final PluginCall call
	) {
		// Runs on the worker thread started by sendReceive and blocks until ETX, a read timeout or
		// a closed connection.
		runSendReceive(host, port, timeoutMs, bytes, call);
	}

	public static void testConnectionTask(
		final String host,
		final int port,
		final PluginCall call
	) {
		// Runs on the worker thread started by testConnection.
		runTestConnection(host, port, call);
	}

	public static void printTask(
		final String host,
		final int port,
		final byte[] bytes,
		final PluginCall call
	) {
		// Runs on the worker thread started by print and may block through every connect timeout
		// plus the 1750 ms of backoff.
		runPrint(host, port, bytes, call);
	}

	public void notifyListenersTask(final String eventName, final JSObject data) {
		// notifyListeners is protected in Plugin; this public wrapper lets task objects outside
		// the class raise events.
		notifyListeners(eventName, data);
	}

	public static Map<String, Runnable> getWakeupTasks(TcpPrinterPlugin plugin) {
		// Returns the live map, so anyone changing it should hold its monitor as scheduleWakeup
		// and cancelWakeup do.
		return plugin.wakeupTasks;
	}

	private static void runSendReceive(
		final String host,
		final int port,
		final int timeoutMs,
		final byte[] bytes,
		final PluginCall call
	) {
		Socket s = new Socket();
		try {
			// The connect step always uses the fixed 5000 ms; the caller's timeout applies only to
			// reads.
			s.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS);
			s.setSoTimeout(timeoutMs);
			try { s.setTcpNoDelay(true); } catch (Exception ignored) {}

			OutputStream out = s.getOutputStream();
			out.write(bytes);
			out.flush();

			java.io.InputStream in = s.getInputStream();
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();

			// Read until ETX (0x03); a SYN (0x16) re-arms the read timeout.
			while (true) {
				// With SO_TIMEOUT set, a silent peer makes read throw SocketTimeoutException,
				// which becomes a rejection below.
				int ch = in.read();
				// A peer that closes early rejects with "sendReceive failed: Connection closed
				// before ETX".
				if (ch == -1) throw new java.io.EOFException("Connection closed before ETX");
				buf.write(ch);
				// Every byte is kept, including SYN bytes and the final ETX. For example, a reply
				// of 0x16 0x41 0x03 is returned in full as three bytes.
				if (ch == 0x03) {
					break;
				}
				if (ch == 0x16) {
					try { s.setSoTimeout(timeoutMs); } catch (Exception ignored) {}
				}
			}

			JSObject result = new JSObject();
			result.put("success", true);
			// NO_WRAP keeps the base64 on one line with no inserted newlines.
			result.put("data", android.util.Base64.encodeToString(buf.toByteArray(), android.util.Base64.NO_WRAP));
			call.resolve(result);
		} catch (Exception error) {
			call.reject("sendReceive failed: " + error.getMessage());
		} finally {
			try { s.close(); } catch (Exception ignored) {}
		}
	}
}
