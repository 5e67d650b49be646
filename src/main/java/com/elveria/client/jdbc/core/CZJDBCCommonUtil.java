package com.elveria.client.jdbc.core;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class CZJDBCCommonUtil {

    /**
     * The hardware address of the first non-loopback interface that has one, as 12 lower-case hex
     * digits without separators. Gives "" when there is none, never null.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException e) {
            // no readable interface: the caller falls back to a random id
        }
        return "";
    }
}
