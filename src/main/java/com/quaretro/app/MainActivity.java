/*
 * Hosts the Capacitor bridge. It applies an edge-to-edge setup chosen by API level and registers
 * the TcpPrinter plugin before the bridge is created in super.onCreate.
 */
package com.quaretro.app;

import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import unnamed.EdgeToEdgeApi35;
import unnamed.EdgeToEdgeLegacy;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new EdgeToEdgeApi35(this)
            : new EdgeToEdgeLegacy(this)).apply();

        registerPlugin(TcpPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
