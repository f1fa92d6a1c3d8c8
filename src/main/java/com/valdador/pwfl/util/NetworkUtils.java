package com.valdador.pwfl.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Network checks of the local machine.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether a server socket can be bound to the port on the loopback address right now.
     */
    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
