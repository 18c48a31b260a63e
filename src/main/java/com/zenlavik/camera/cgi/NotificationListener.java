/*
 * Listens for UDP broadcast notifications on port 49142 on all local addresses and forwards each
 * new message text to the owning CgiCamera. The loop runs only while owner.worker is non-null, so
 * clearing that field stops it within about one receive timeout. The owner's lastUrl field is
 * shared with this thread and holds the last message that was forwarded.
 */
package com.zenlavik.camera.cgi;

import com.zenlavik.util.FNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

class NotificationListener implements Runnable {

    final CgiCamera owner;

    NotificationListener(CgiCamera owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket(49142, InetAddress.getByName("0.0.0.0"));
            socket.setBroadcast(true);
            // The 500 ms timeout keeps receive() from blocking forever, so the loop can re-check
            // owner.worker.
            socket.setSoTimeout(500);
            byte[] buffer = new byte[4096];

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while(this.owner.worker != null) {
                // receive() shrinks the packet length to the size of the last datagram, so the
                // length is reset to the full 4096-byte buffer before each read.
                packet.setLength(buffer.length);

                try {
                    socket.receive(packet);
                    String message = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    // skip a repeat of the last notification
                    if(this.owner.lastUrl != null && this.owner.lastUrl.equals(message)) {
                        continue;
                    }

                    FNLog.i("FNAitControl", "notification: " + message);
                    this.owner.lastUrl = message;
                    this.owner.notifyListener(message);
                } catch (SocketTimeoutException e) {
                    // nothing received in time; check whether to keep listening
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(socket != null) {
                socket.close();
            }
        }

        // This also runs after an IOException, so the owner always sees the listener as stopped
        // once run() returns.
        this.owner.worker = null;
    }

}
