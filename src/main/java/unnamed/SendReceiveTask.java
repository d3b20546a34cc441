/*
 * Bundles host, port, timeout, request bytes and the plugin call for a thread that passes them
 * unchanged to TcpPrinterPlugin.sendReceiveTask.
 */
package unnamed;

import com.getcapacitor.PluginCall;
import com.quaretro.app.TcpPrinterPlugin;

/** Runs a payment terminal exchange on its own thread. */
public class SendReceiveTask implements Runnable {
    private final String host;
    private final int port;
    /**
     * Timeout in milliseconds, handed on as is; this class puts no range on it.
     */
    private final int timeoutMs;
    private final byte[] bytes;
    private final PluginCall call;

    public SendReceiveTask(String host, int port, int timeoutMs, byte[] bytes, PluginCall call) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.bytes = bytes;
        this.call = call;
    }

    @Override
    public void run() {
        TcpPrinterPlugin.sendReceiveTask(host, port, timeoutMs, bytes, call);
    }
}
