/*
 * Reads Wi-Fi state through a WifiManager and reports nearby access points as JSON. The
 * constructor looks up the system service by a name built by XOR at class load. toJsonArray calls
 * collectAccessPoints, which puts the currently connected access point first and then appends
 * every scan result that is not equal to it, and serializes each point with
 * WifiAccessPoint.toJson. Every path checks isWifiEnabled first, so a disabled radio, or a manager
 * call that throws, gives an empty list.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class WifiHelper {

    /**
     * Service name handed to Context.getSystemService in the constructor.
     */
    private static final String serviceName;

    // Decodes the obfuscated service name with a five-value rolling XOR key
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // Same five-step key cycle as the other tables: position i is XORed with the key at i
            // % 5.
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
            i++;
        } while (length > i);
        serviceName = new String(chars).intern();
    }

    private WifiManager wifiManager;

    public WifiHelper(Context context) {
        // The cast result is stored as is. If it is null, the first isWifiEnabled call throws a
        // NullPointerException internally, which is caught and reported as disabled.
        wifiManager = (WifiManager) context.getSystemService(serviceName);
    }
    
    /**
     * Returns an empty list when Wi-Fi is off. Otherwise it returns the connected point (if any)
     * followed by the scan results.
     */
    private List<WifiAccessPoint> collectAccessPoints() {
        List<WifiAccessPoint> accessPoints;
        if (!isWifiEnabled()) {
            accessPoints = new ArrayList<WifiAccessPoint>();
        } else {
            WifiAccessPoint connectedAccessPoint;
            // The connection's RSSI is used as the point's level, so equality with scan entries
            // depends on both readings matching exactly.
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (null != connectionInfo) {
                final String bSSID = connectionInfo.getBSSID();
                final int rssi = connectionInfo.getRssi();
                final String sSID = connectionInfo.getSSID();
                connectedAccessPoint = new WifiAccessPoint(this, bSSID, rssi, sSID);
            } else {
                connectedAccessPoint = null;
            }
            accessPoints = new ArrayList<WifiAccessPoint>();
            if (connectedAccessPoint != null) {
                accessPoints.add(connectedAccessPoint);
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // A null or empty scan list leaves only the connected point.
            if (null != scanResults && scanResults.size() > 0) {
                for (final ScanResult accessPoint : scanResults) {
                    WifiAccessPoint point = new WifiAccessPoint(this, accessPoint);
                    // Only exact duplicates are dropped: the same BSSID seen at -60 when connected
                    // and at -62 in the scan appears twice.
                    if (!point.equals(connectedAccessPoint)) {
                        accessPoints.add(point);
                    }
                }
            }
        }
        return accessPoints;
    }
    
    /**
     * Any exception from the manager is logged and treated as Wi-Fi being off.
     */
    public final boolean isWifiEnabled() {
        boolean isWifiEnabled;
        try {
            isWifiEnabled = wifiManager.isWifiEnabled();
        } catch (Exception e) {
            Logger.shutdown();
            isWifiEnabled = false;
        }
        return isWifiEnabled;
    }
    
    public final WifiManager getWifiManager() {
        return wifiManager;
    }

    /** Returns the connected and scanned access points as a JSON array. */
    public final JSONArray toJsonArray() {
        // An exception anywhere stops the loop; the array keeps the entries added before it.
        JSONArray jsonArray = new JSONArray();
        try {
            for (WifiAccessPoint accessPoint : collectAccessPoints()) {
                jsonArray.put(accessPoint.toJson());
            }
        } catch (Exception e) {
            Logger.shutdown();
        }
        return jsonArray;
    }
    
}
