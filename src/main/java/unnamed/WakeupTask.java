/*
 * Fires a scheduled wakeup: it drops its own entry from the plugin's shared token map, then sends
 * a wakeup event carrying the token to the page's listeners.
 */
package unnamed;

import com.getcapacitor.JSObject;
import com.quaretro.app.TcpPrinterPlugin;

import java.util.Map;

/** Tells the page that a scheduled wakeup token is due. */
public class WakeupTask implements Runnable {
    private final TcpPrinterPlugin plugin;
    private final String token;

    public WakeupTask(TcpPrinterPlugin plugin, String token) {
        this.plugin = plugin;
        this.token = token;
    }

    @Override
    public void run() {
        Map<String, Runnable> tasks = TcpPrinterPlugin.getWakeupTasks(plugin);
        synchronized (tasks) {
            // The two-argument remove deletes the entry only if it still maps to this task, so a
            // newer task scheduled under the same token stays.
            tasks.remove(token, this);
        }
        JSObject data = new JSObject();
        data.put("token", token);
        plugin.notifyListenersTask("wakeup", data);
    }
}
