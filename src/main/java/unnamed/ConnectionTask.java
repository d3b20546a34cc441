/*
 * Carries a host, port and plugin call onto a worker thread and hands them to one of two static
 * TcpPrinterPlugin methods, picked by mode.
 */
package unnamed;

import com.getcapacitor.PluginCall;
import com.quaretro.app.TcpPrinterPlugin;

/** Runs testConnection (mode 1) or checkConnection (mode 0) on its own thread. */
public class ConnectionTask implements Runnable {
    private final String host;
    private final int port;
    private final PluginCall call;
    private final int mode;

    public ConnectionTask(String host, int port, PluginCall call, int mode) {
        this.host = host;
        this.port = port;
        this.call = call;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Only mode 1 selects testConnectionTask; every other value, not just 0, falls through to
        // checkConnectionTask.
        if (mode == 1) {
            TcpPrinterPlugin.testConnectionTask(host, port, call);
        } else {
            TcpPrinterPlugin.checkConnectionTask(host, port, call);
        }
    }
}
