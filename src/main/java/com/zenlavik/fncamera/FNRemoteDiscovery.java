/*
 * Finds devices on the current network by combining the Wi-Fi gateway with two parallel scans,
 * returning one map per distinct IP. scanAllDevice starts three threads that share a result list
 * and a list of pending pattern names; each thread removes its own name when done, and whichever
 * empties the list signals a WaitSignal that the calling thread waits on. The caller then merges
 * entries by IP without locking, which works because each thread adds its entries before removing
 * its name.
 */
package com.zenlavik.fncamera;

import android.content.Context;

import com.zenlavik.camera.control.DeviceDiscovery;
import com.zenlavik.util.FNWifiManager;
import com.zenlavik.util.WaitSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class FNRemoteDiscovery {
    /**
     * Keys of each result map; they are upper case, unlike the lowercase keys in FNConstants,
     * including its KEY_TYPE.
     */
    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_IP = "IP";
    public static final String KEY_MSG = "MSG";
    public static final String KEY_MAC = "MAC";


    /**
     * Only TYPE_UNKNOWN, TYPE_AMBA and TYPE_AIT serve as completion markers in scanAllDevice,
     * standing for the ARP, discovery and AIT threads; TYPE_AMBA also labels discovery results.
     */
    public static final String TYPE_UNKNOWN = "UNKNOWN";
    public static final String TYPE_AMBA = "AMBA";

    public static final String TYPE_ICATCH = "ICATCH";
    public static final String TYPE_NOVATEK = "NOVATEK";
    public static final String TYPE_AIT = "AIT";

    public static final String TYPE_OTUS = "OTUS";


    Context context;
    FNWifiManager wifiManager;

    public FNRemoteDiscovery(Context context) {
        this.context = context;
        wifiManager = FNWifiManager.getInstance(context);
    }


    public ArrayList<HashMap<String, String>> scanAllDevice(final int timeout) {
        final ArrayList<HashMap<String, String>> result = new ArrayList<>();
        final WaitSignal waiter = new WaitSignal();
        final ArrayList<String> patterns = new ArrayList<>();

        // The gateway entry is added before any thread starts, so it needs no lock and sits at
        // index 0 when present, making it the entry later duplicates merge into.
        if (wifiManager.isWifiEnabled()) {
            String gateway = wifiManager.getGatewayIp();
            if (gateway != null) {
                HashMap<String, String> device_wifi = new HashMap<>();
                device_wifi.put(KEY_IP, gateway);
                device_wifi.put(KEY_MAC, wifiManager.getMac());
                result.add(device_wifi);
            }
        }


        patterns.add(TYPE_UNKNOWN);
        patterns.add(TYPE_AMBA);
        patterns.add(TYPE_AIT);
        Thread threadArp = new Thread(new Runnable() {
            @Override
            public void run() {
                // ARP results map each IP to its MAC.
                Map<String, String> devices = wifiManager.getWifiListFromArp(true, timeout);

                for (Map.Entry<String, String> entry : devices.entrySet()) {
                    HashMap<String, String> arp_device = new HashMap<>();
                    arp_device.put(KEY_IP, entry.getKey());
                    arp_device.put(KEY_MAC, entry.getValue());
                    // Adds take the result lock because the discovery thread appends to the same
                    // list at the same time.
                    synchronized (result) {
                        result.add(arp_device);
                    }
                }
                synchronized (patterns) {
                    patterns.remove(TYPE_UNKNOWN);
                    if (patterns.size() == 0) {
                        waiter.succeed();
                    }
                }
            }
        });
        threadArp.start();


        Thread threadBoss = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceDiscovery deviceDiscovery = new DeviceDiscovery(context);
                Map<String, String> devices = deviceDiscovery.discover(timeout);

                for (Map.Entry<String, String> entry : devices.entrySet()) {
                    HashMap<String, String> boss_device = new HashMap<>();
                    boss_device.put(KEY_IP, entry.getKey());
                    boss_device.put(KEY_MSG, entry.getValue());
                    // Discovery entries carry the reply text under KEY_MSG and are labelled AMBA;
                    // ARP and gateway entries get no type.
                    boss_device.put(KEY_TYPE, TYPE_AMBA);
                    synchronized (result) {
                        result.add(boss_device);
                    }
                }

                synchronized (patterns) {
                    patterns.remove(TYPE_AMBA);
                    if (patterns.size() == 0) {
                        waiter.succeed();
                    }
                }
            }
        });
        threadBoss.start();

        Thread threadICKit = new Thread(new Runnable() {
            @Override
            public void run() {
                // no AIT scan is done; this only marks the pattern as finished
                synchronized (patterns) {
                    patterns.remove(TYPE_AIT);
                    if (patterns.size() == 0) {
                        waiter.succeed();
                    }
                }
            }
        });
        threadICKit.start();

        // block until every scanning thread has finished
        boolean pending;
        // The size is read under the same lock the threads use, and the wait is skipped only when
        // all three names are already gone.
        synchronized (patterns) {
            pending = patterns.size() > 0;
        }
        if (pending) {
            waiter.await();
        }


        // merge entries that share the same IP, dropping entries without one
        for (int i = 0; i < result.size(); i++) {
            HashMap<String, String> temp = result.get(i);

            String ip = temp.get(KEY_IP);
            if (ip != null) {
                for (int j = i + 1; j < result.size(); j++) {
                    HashMap<String, String> temp2 = result.get(j);

                    String ip2 = temp2.get(KEY_IP);
                    if (ip2 != null && ip.equals(ip2)) {
                        // putAll lets the later entry overwrite shared keys: a gateway entry with
                        // MAC A and an ARP entry for the same IP with MAC B end as one entry with
                        // MAC B, plus any MSG or TYPE from further matches.
                        temp.putAll(temp2);
                        result.remove(j);
                        // Stepping j back after a removal keeps the element that shifted down into
                        // slot j from being skipped.
                        j--;
                    }
                }
            } else {
                // Entries without an IP are dropped, and i steps back for the same reason.
                result.remove(i);
                i--;
            }
        }


        return result;
    }
}
