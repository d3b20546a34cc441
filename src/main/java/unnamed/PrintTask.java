/*
 * Holds a print job's host, port, bytes and plugin call so that a thread can pass them to
 * TcpPrinterPlugin.printTask.
 */
package unnamed;

import com.getcapacitor.PluginCall;
import com.quaretro.app.TcpPrinterPlugin;

/** Runs a print job on its own thread. */
public class PrintTask implements Runnable {
    private final String host;
    private final int port;
    /**
     * The array is kept as given, not copied.
     */
    private final byte[] bytes;
    private final PluginCall call;

    public PrintTask(String host, int port, byte[] bytes, PluginCall call) {
        this.host = host;
        this.port = port;
        this.bytes = bytes;
        this.call = call;
    }

    @Override
    public void run() {
        TcpPrinterPlugin.printTask(host, port, bytes, call);
    }
}
