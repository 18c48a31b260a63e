/*
 * Finds devices on the local network by broadcasting the text "amba discovery" over UDP port 7877
 * and collecting the replies, keyed by sender IP. discover() first needs a local address: the
 * Wi-Fi IP when Wi-Fi is on, or the hotspot gateway IP when the access point is on. With neither,
 * it returns an empty map. It then picks the first broadcast address of a non-loopback interface,
 * sends one packet and reads replies until a timeout or socket error ends the loop.
 */
package com.zenlavik.camera.control;

import android.content.Context;

import com.zenlavik.util.FNWifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class DeviceDiscovery {

    private FNWifiManager wifi;

    public DeviceDiscovery(Context context) {
        wifi = FNWifiManager.getInstance( context);
    }

    /**
     * timeOut is the socket read timeout in milliseconds and applies to each receive, so the wait
     * restarts after every reply. A later reply from the same IP overwrites the earlier one.
     */
    public HashMap<String, String> discover(int timeOut) {
        HashMap<String, String> result = new HashMap();
        String host =
                (wifi.isWifiEnabled()) ? wifi.getIp() :
                (wifi.isWifiApEnabled()) ? wifi.getWifiApGatewayIP() : null;

        if (host != null) {
            DatagramSocket socket = null;
            try {
                InetAddress g = findBroadcastAddress();
                if (g != null) {
                    socket = new DatagramSocket( 7877);
                    socket.setBroadcast(true);
                    socket.setSoTimeout(timeOut);

                    byte[] sendData = "amba discovery".getBytes();
                    DatagramPacket packet = new DatagramPacket(sendData, sendData.length, g, 7877);
                    socket.send(packet);

                    byte[] data = new byte[4096];
                    packet = new DatagramPacket( data, data.length);
                    // collect replies until the receive times out
                    while(true)
                    {
                        packet.setLength(data.length);
                        socket.receive(packet);
                        String message = new String( packet.getData(), packet.getOffset(), packet.getLength());
                        String ip = packet.getAddress().getHostAddress();
                        // Packets from the local address are skipped, which includes this socket's
                        // own broadcast if it is received.
                        if (ip != null && !ip.equals( host)) {
                            result.put( packet.getAddress().getHostAddress(), message);
                        }
                    }
                }
            } catch (IOException e) {
                // timeout or socket error ends the discovery; return what was found
            } finally {
                if (socket != null) socket.close();
            }
        }

        return result;
    }

    private InetAddress findBroadcastAddress() throws SocketException {
        // Sets a JVM-wide system property as a side effect of every lookup.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while (niEnum.hasMoreElements()) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                // Returns the first non-null broadcast address; IPv6 addresses have none, so only
                // IPv4 addresses can match. The order follows the platform's interface
                // enumeration.
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast != null) {
                        return broadcast;
                    }
                }
            }
        }
        // A null result makes discover() skip sending and return an empty map.
        return null;
    }

}
