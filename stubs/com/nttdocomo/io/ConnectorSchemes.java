/*
 * Stand-in for the phone's platform, written from the game's calls: makes
 * javax.microedition.io.Connector (served by microemu-cldc) reach the phone's scratchpad and
 * HTTP, by registering a delegate for each scheme with microemu's ImplFactory. Called when the
 * application or canvas classes load, before the game opens anything.
 */
package com.nttdocomo.io;

import org.microemu.microedition.ImplFactory;

public final class ConnectorSchemes {
    private static boolean registered;

    private ConnectorSchemes() {
    }

    public static synchronized void register() {
        if (!registered) {
            ImplFactory.registerGCF("scratchpad", new ScratchpadConnector());
            ImplFactory.registerGCF("http", new HttpConnector());
            registered = true;
        }
    }
}
