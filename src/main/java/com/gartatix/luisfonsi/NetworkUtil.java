package com.gartatix.luisfonsi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * True if a network interface other than the loopback is up.
     */
    static boolean isOnline()
    {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The loopback is always up, so on its own it would not show a reachable network.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
        }
        // A failure to list interfaces counts as offline.
        return false;
    }
}
