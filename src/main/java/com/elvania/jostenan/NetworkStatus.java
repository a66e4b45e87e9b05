package com.elvania.jostenan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device can reach a network, without needing a Context.
 */
public final class NetworkStatus {
    private NetworkStatus() {
    }

    /** True when a network interface other than the loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() can return null when the device has no interface; that counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // This only checks that an interface is up. A connected network without internet
                // access still counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // no interface can be listed, so there is no network
        }
        return false;
    }

    /** True when downloads may run: the app has no setting that limits them to some networks. */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
