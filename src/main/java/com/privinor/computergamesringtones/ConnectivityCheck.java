package com.privinor.computergamesringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over, without needing a Context
 */
public final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    /**
     * True when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // No interface could be read, so no network is known to be available
        }
        return false;
    }
}
