/*
 * One probe in a group of parallel reachability checks that share a result map, a pending list and
 * a WaitSignal.
 */
package com.zenlavik.util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

class PingTask implements Runnable {
    final FNWifiManager wifiManager;
    final String[] hosts;
    final int timeoutMs;
    final HashMap reachable;
    final ArrayList pending;
    final WaitSignal done;

    PingTask(FNWifiManager manager, String[] hosts, int timeoutMs, HashMap reachable, ArrayList pending, WaitSignal done) {
        this.wifiManager = manager;
        this.hosts = hosts;
        this.timeoutMs = timeoutMs;
        this.reachable = reachable;
        this.pending = pending;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            // hosts[0] is the address probed and the key used; on success hosts[3] is stored as
            // its value.
            InetAddress inetAddress = InetAddress.getByName(hosts[0]);
            if (inetAddress.isReachable(timeoutMs)) {
                reachable.put(hosts[0], hosts[3]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Removal runs even when the lookup or probe throws, so whichever task empties the list
        // calls succeed.
        pending.remove(hosts[0]);

        if (pending.size() == 0) {
            done.succeed();
        }
    }
}
