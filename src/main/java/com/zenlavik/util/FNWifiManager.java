package com.zenlavik.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * FNWifiManager class facilitates interactions with the Android WifiManager class.
 */
public class FNWifiManager
{
    // Wifi security types
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WPA_PSK = 1;
    public static final int SECURITY_WPA_EAP = 2;
    public static final int SECURITY_WEP = 3;
    /**
     * Only setWifiApEnabled(String, String, int, boolean) accepts this value. Neither getSecurity
     * overload returns it, and addNetWork rejects it with -1.
     */
    public static final int SECURITY_WPA2_PSK = 4;
    
    // Wifi states
    public static final int WIFI_STATE_DISABLING = WifiManager.WIFI_STATE_DISABLING;
	public static final int WIFI_STATE_DISABLED = WifiManager.WIFI_STATE_DISABLED;
	public static final int WIFI_STATE_ENABLING = WifiManager.WIFI_STATE_ENABLING;
	public static final int WIFI_STATE_ENABLED = WifiManager.WIFI_STATE_ENABLED;
	public static final int WIFI_STATE_UNKNOWN = WifiManager.WIFI_STATE_UNKNOWN;
	
	// Wifi hotspot states
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	
    private static FNWifiManager instance;
    private Context context;
    private WifiManager wifiManager;

    // singleton getter
    public static FNWifiManager getInstance(Context ctx)
    {
        // A null context yields null rather than an exception, so callers must check the result.
        if (ctx == null)
            return null;
        // The lock makes sure only one instance is built, and later calls return it whatever
        // context they pass. The application context is kept so the singleton does not hold an
        // activity.
        synchronized (FNWifiManager.class)
        {
            if (instance == null)
                instance = new FNWifiManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private FNWifiManager(Context ctx)
    {
        context = ctx;
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    }
    
    public WifiManager getWifiManager()
    {
    	return wifiManager;
    }

    /**
     * Return whether Wi-Fi is enabled or disabled.
     * @return true if Wi-Fi is enabled
     */
	public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    /**
     * requires Manifest.permission.CHANGE_WIFI_STATE
     * @param enabled true for enable, false for disable
     * @return true on success
     */
    public boolean setWifiEnabled(boolean enabled)
    {
        return wifiManager.setWifiEnabled(enabled);
    }
    
    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * @return the name of the ssid of the connected Wifi Hotspot
     * @return null if wifi is not connected to any hotspot
     */
    @Nullable
    public String getGatewaySSID()
    {
        String returnValue = null;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Every double quote is removed, which strips the quotes around a UTF-8 SSID and also any
        // quote inside the name.
        if (connectionInfo != null)
            returnValue = connectionInfo.getSSID().replace("\"", "");
        // if the phone is not connected to any network, it returns 0x here,
        // the name of the network is titled <unknown ssid> in modern phones,
        // we did some defensive programming here to catch this case
        if (returnValue != null && (returnValue.equalsIgnoreCase("<unknown ssid>") ||
                                    returnValue.equalsIgnoreCase("0x")))
            return null;
        return returnValue;
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * @return gateway ip address of the connected Wifi Hotspot
     * @return null if Wifi is not connected to any hotspot
     */
    @Nullable
    public String getGatewayIp()
    {
        String returnValue = null;
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null)
        {
            // The gateway is preferred, and the DHCP server address is used only when the device
            // has an address of its own. With neither, the result is null.
            if (dhcpInfo.gateway != 0)
                returnValue = intToIpString(dhcpInfo.gateway);
            else if (dhcpInfo.ipAddress != 0 && dhcpInfo.serverAddress != 0)
                returnValue = intToIpString(dhcpInfo.serverAddress);
        }
        return returnValue;
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * @return gateway mac address of the connected Wifi Hotspot
     * @return null if Wifi is not connected to any hotspot
     */
    @Nullable
    public String getGatewayMac()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return null;
        return wifiInfo.getBSSID();
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * @return ip address of the connected device
     * @return null if no Wifi device is connected
     */
    @Nullable
    public String getIp()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Zero means no address has been assigned, and this is reported as null.
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0)
            return null;
        return intToIpString(wifiInfo.getIpAddress());
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * @return mac address of the connected device
     * @return null if no Wifi device is connected
     */
    @Nullable
    public String getMac()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return null;
        return wifiInfo.getMacAddress();
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * Get a list of Wifi Hotspot available in the view, returned values may not be very accurate
     * as it uses stuff from the cache.
     * @return a list of hotspots, return an empty list on error.
     */
    public List<ScanResult> getScanResults()
    {
        // A null list from the platform becomes an empty list, so callers need no null check.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults == null)
            scanResults = new ArrayList<>();
        return scanResults;
    }

    /**
     * requires android.Manifest.permission.ACCESS_WIFI_STATE
     * Get a list of Wifi Hotspot that the device has connected before.
     * @return  a list of hotspots, return an empty list on error.
     */
    public List<WifiConfiguration> getConfiguredNetworks()
    {
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList == null)
            wifiConfigurationList = new ArrayList<>();
        return wifiConfigurationList;
    }

    /**
     * requires android.Manifest.permission.CHANGE_WIFI_STATE
     * Initiate a Wifi Hotspot scan
     * @return true if the scan started successfully
     */
    public boolean startScan()
    {
        return wifiManager.startScan();
    }

    // catch an int type ip, like in the case when the phone is connected to a Wifi Hotspot and we
    // are using getDhcpInfo to retrieve data
    private String intToIpString(int ipAddress)
    {
        return String.format(Locale.US, "%d.%d.%d.%d",
                ( ipAddress      & 0xff),
                ( ipAddress>>8   & 0xff),
                ( ipAddress>>16  & 0xff),
                ( ipAddress>>24  & 0xff));
    }

    // read Wifi Hotspot security type from an ScanResult instance
    public int getSecurity(ScanResult scanResult)
    {
        int returnValue = SECURITY_NONE;
        // WEP is checked first, then PSK before EAP, so a network listing both PSK and EAP is
        // reported as SECURITY_WPA_PSK. WPA2 PSK networks also report SECURITY_WPA_PSK.
        if (scanResult.capabilities.contains("WEP"))
            returnValue = SECURITY_WEP;
        else if (scanResult.capabilities.contains("PSK"))
            returnValue = SECURITY_WPA_PSK;
        else if (scanResult.capabilities.contains("EAP"))
            returnValue = SECURITY_WPA_EAP;
        return returnValue;
    }

    // read Wifi Hotspot security type from a WifiConfiguration instance
    public int getSecurity(WifiConfiguration wifiConfiguration)
    {
        int returnValue;
        // The checks run in this order, so a configuration counts as WEP only when no WPA key
        // management is set and the first WEP key slot is filled.
        if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            returnValue = SECURITY_WPA_PSK;
        else if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
                 wifiConfiguration.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
            returnValue = SECURITY_WPA_EAP;
        else if (wifiConfiguration.wepKeys[0] != null)
            returnValue = SECURITY_WEP;
        else
            returnValue = SECURITY_NONE;
        return returnValue;
    }

    /**
     * requires android.Manifest.permission.CHANGE_WIFI_STATE
     * Add the configuration of a Wifi Hotspot
     * @param ssid the name of the Wifi Hotspot
     * @param password the password to connect to the network
     * @param security the security level, such as SECURITY_NONE
     * @return the id of the added network, or -1 on failure or unsupported security
     */
    public int addNetWork(String ssid, String password, int security)
    {
        //remove existing networks with the same ssid
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        // Every saved network with the same quoted SSID is removed and saved before the new one is
        // added, so a repeat call for that SSID replaces the earlier entry.
        if (existingConfigs != null)
        {
            for (WifiConfiguration config : existingConfigs)
            {
                if (config.SSID.equals("\"" + ssid + "\""))
                {
                    wifiManager.removeNetwork(config.networkId);
                    wifiManager.saveConfiguration();
                }
            }
        }
        
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The SSID and the keys below are wrapped in double quotes so the platform reads them as
        // plain text. Quotes inside the values are not escaped.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        // These pairwise ciphers and protocols are set for every security type, open networks
        // included.
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        
        // Any other security value, SECURITY_WPA2_PSK included, returns -1 before anything is
        // added. By then, existing entries for the SSID have already been removed.
        if (security == SECURITY_NONE) 
        {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }
        else if (security == SECURITY_WEP)
        {
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }
        else if (security == SECURITY_WPA_EAP)
        {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        else if (security == SECURITY_WPA_PSK)
        {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        else
			return -1;
        
        // addNetwork's -1 on failure is passed straight to the caller.
        int networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();
        return networkId;
    }

    /**
     * Picks a reflective connect call by API level. Only the listed reflection exceptions are
     * caught and printed, and the caller gets no result. Below API 14, networkId is unused and
     * only reconnect is invoked.
     */
    public void connect(int networkId)
    {
        if (Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                Class<?> listenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
                // The listener is passed as null, so no completion callback arrives.
                wifiManager.getClass().getDeclaredMethod("connect", int.class, listenerClass)
                        .invoke(wifiManager, networkId, null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else if (Build.VERSION.SDK_INT == 16) {
            try
            {
                Class<?> channelListenerClass = Class.forName("android.net.wifi.WifiManager$ChannelListener");
                // On API 16, connect needs a channel obtained from initialize first.
                Object channel = wifiManager.getClass().getDeclaredMethod("initialize", Context.class, Looper.class, channelListenerClass)
                        .invoke(wifiManager, context, context.getMainLooper(), null);
                Class<?> listenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
                wifiManager.getClass().getDeclaredMethod("connect", channel.getClass(), int.class, listenerClass)
                        .invoke(wifiManager, channel, networkId, null);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            } catch (InvocationTargetException e)
            {
                e.printStackTrace();
            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= 14) {
            try
            {
                wifiManager.getClass().getDeclaredMethod("connectNetwork", int.class)
                        .invoke(wifiManager, networkId);
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            } catch (InvocationTargetException e)
            {
                e.printStackTrace();
            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        } else {
            try
            {
                wifiManager.getClass().getDeclaredMethod("reconnect")
                        .invoke(wifiManager);
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            } catch (InvocationTargetException e)
            {
                e.printStackTrace();
            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    // Wifi hotspot related methods ========================================================

    /** Gets the Wi-Fi enabled access point configuration.
     * @return WifiConfiguration for AP, or null on error
     */
    @Nullable
    public WifiConfiguration getWifiApConfiguration()
    {
        try {
            // getMethod finds only public methods. Any failure, a missing method included, returns
            // null.
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Sets the Wi-Fi AP Configuration.
     * return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApConfiguration(WifiConfiguration config)
    {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            // Any failure, including a null result that cannot be unboxed, gives false without
            // logging.
            return (Boolean) method.invoke(wifiManager, config);
        } catch (Exception e) {
            // just eat it
        }
        return false;
    }

    /**
     * Return whether Wi-Fi AP is enabled or disabled.
     * @return {@code true} if Wi-Fi AP is enabled
     */
    public boolean isWifiApEnabled()
    {
        try
        {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gets the Wi-Fi enabled state.
     * @return One of {@link #WIFI_AP_STATE_DISABLED},
     *         {@link #WIFI_AP_STATE_DISABLING}, {@link #WIFI_AP_STATE_ENABLED},
     *         {@link #WIFI_AP_STATE_ENABLING}, {@link #WIFI_AP_STATE_FAILED}
     * @see #isWifiApEnabled()
     */
    public int getWifiApState()
    {
        // A reflection failure also returns WIFI_AP_STATE_FAILED, so that value does not tell a
        // failed hotspot from an unavailable call.
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            return (Integer)(method.invoke(wifiManager));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return WIFI_AP_STATE_FAILED;
    }

    /**
     * Start AccessPoint mode with the specified configuration. If the radio is already running
     * in AP mode, update the new configuration
     * Note that starting in access point mode disables station mode operation
     *
     * @param config SSID, security and channel details as part of WifiConfiguration
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled)
    {
        try {
            // The method is looked up first, so station Wi-Fi is switched off only when the call
            // exists.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Station Wi-Fi is turned off before the hotspot is enabled. It stays off if the
            // invoke then fails, and it is not turned back on when the hotspot is disabled.
            if (enabled && wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(false);
            // The configuration is passed only when enabling; disabling always sends null.
            return (Boolean) method.invoke(wifiManager, enabled ? config : null, enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Start AccessPoint mode with the specified configuration.
     * @param ssid the name of the AP, must not be null for a supported security type
     * @param passwd encryption key, must not be null for SECURITY_WPA_PSK and SECURITY_WPA2_PSK
     * @param security encryption type: SECURITY_NONE, SECURITY_WPA_PSK or SECURITY_WPA2_PSK;
     *                 other types are only accepted to disable the AP
     * @param enabled next Wifi hotspot state
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApEnabled(String ssid, String passwd, int security, boolean enabled)
    {
        // retrieve the current AP configuration, or a new one
        WifiConfiguration wifiConfiguration = this.getWifiApConfiguration();
        // The current AP configuration is edited, so fields not set below keep their old values.
        if (wifiConfiguration == null)
            wifiConfiguration = new WifiConfiguration();
        // this wraps setWifiApEnabled(WifiConfiguration, boolean)
        switch(security)
        {
            case(SECURITY_NONE):
                // A null SSID returns false before the configuration is touched.
                if (ssid == null)
                    return false;
                // add this even if not enabled to edit it
                wifiConfiguration.SSID = ssid;
                wifiConfiguration.preSharedKey = null;
                // A fresh array of four null keys drops any WEP keys left from the old
                // configuration.
                wifiConfiguration.wepKeys = new String[4];
                wifiConfiguration.hiddenSSID = false;
                wifiConfiguration.allowedKeyManagement.clear();
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE, true);
                wifiConfiguration.allowedProtocols.clear();
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedPairwiseCiphers.clear();
                wifiConfiguration.allowedGroupCiphers.clear();
                break;
            case SECURITY_WPA_PSK:
                if (ssid == null || passwd == null)
                    return false;
                // add this even if not enabled to edit it
                wifiConfiguration.SSID = ssid;
                wifiConfiguration.preSharedKey = passwd;
                wifiConfiguration.wepKeys = new String[4];
                wifiConfiguration.hiddenSSID = false;
                wifiConfiguration.allowedKeyManagement.clear();
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE, false);
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.WPA_PSK, true);
                wifiConfiguration.allowedProtocols.clear();
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN, true);
                wifiConfiguration.allowedPairwiseCiphers.clear();
                // in fact when clear() is invoked on these variables, we may not need to set them
                wifiConfiguration.allowedGroupCiphers.clear();
                break;
            case SECURITY_WPA2_PSK:
                if (ssid == null || passwd == null)
                    return false;
                // add this even if not enabled to edit it
                wifiConfiguration.SSID = ssid;
                wifiConfiguration.preSharedKey = passwd;
                wifiConfiguration.wepKeys = new String[4];
                wifiConfiguration.hiddenSSID = false;
                wifiConfiguration.allowedKeyManagement.clear();
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE, false);
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.WPA_PSK, false);
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.WPA_EAP, false);
                wifiConfiguration.allowedKeyManagement.set(KeyMgmt.IEEE8021X, false);
                // WPA2_PSK, hidden in the public SDK
                wifiConfiguration.allowedKeyManagement.set(4, true);
                // key management only deals with authentication (is client granted access to network), encryption
                // method (and availability of WPA2) is handled by protocol set
                wifiConfiguration.allowedProtocols.clear();
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN, true);
                wifiConfiguration.allowedPairwiseCiphers.clear();
                wifiConfiguration.allowedGroupCiphers.clear();
                break;

            // On this path the configuration is left as it was.
            default:
                // when this enters the case, maybe the developer is expecting to disable
                // the hotspot, and just uses the convenience of this method
                if (enabled)
                    return false;
        }

        // When disabling, the edited configuration is discarded and null is passed on instead.
        if (!enabled)
            wifiConfiguration = null;
        return this.setWifiApEnabled(wifiConfiguration, enabled);
    }

    /**
     * Get the ip address of the device on Wifi Hotspot network
     * @return null if not head of any hotspot
     */
    @Nullable
    public String getWifiApGatewayIP()
    {
        // Returns null unless the hotspot is reported enabled, which includes the case where that
        // check fails.
        if (isWifiApEnabled())
        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    String name = intf.getDisplayName();
                    // Interfaces are matched by a substring of the display name. The first
                    // non-loopback address whose address text has no colon is returned, which skips
                    // IPv6 literals.
                    if (name.contains("wlan0") || name.contains("eth0") || name.contains("ap0")) {
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                        {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                // ipv6?
                                if (!inetAddress.getHostAddress().contains(":"))
                                    return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }            
        }
        return null;
    }

    /**
     * get devices' ips and mac address connected to current Wifi Hotspot.
     * checking nic, identify wifi device, get their ips
     * @param ping true to ping each ip in the list to get the currently connected devices
     * @param timeout the ping timeout
     * @return a HashMap of IP addresses to mac addresses
     */
    public HashMap<String, String> getWifiListFromArp(boolean ping, int timeout)
    {
        HashMap<String, String> hashMap = new HashMap<>();
        BufferedReader br = null;
        try
        {
            // Each row is split on runs of spaces: IP address first, flags third and hardware
            // address fourth. The header row fails the checks below and is skipped.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            WaitSignal ws = new WaitSignal();
            ArrayList<String> devices = new ArrayList<>();
            while ((line = br.readLine()) != null)
            {
                String[] splitted = line.split(" +");

                // Only rows whose flags column is exactly 0x2 and whose fourth column looks like a
                // MAC address are kept.
                if ((splitted != null) && (splitted.length > 3) &&
                    (splitted[2].equals("0x2")) && splitted[3].matches("..:..:..:..:..:.."))
                {
                    // With ping, the row goes to a PingTask on its own thread instead of into the
                    // map here. The IP is listed in devices before that thread starts.
                    if (ping)
                    {
                        devices.add(splitted[0]);
                        PingTask pt = new PingTask(this, splitted, timeout, hashMap, devices, ws);
                        new Thread(pt).start();
                    }
                    else
                    {
                        // Keys are IP addresses, so a repeated IP overwrites the earlier MAC.
                        hashMap.put(splitted[0], splitted[3]);
                    }
                }
            }

            br.close();
            if (devices.size() > 0)
                ws.await(); // wait for the ping threads

        } catch (Exception e) {
            // Any error returns whatever was collected so far, which may be an empty map.
            e.printStackTrace();
        }
        return hashMap;
    }
}
