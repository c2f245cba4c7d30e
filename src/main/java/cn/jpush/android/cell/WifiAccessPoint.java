/*
 * Immutable record of one Wi-Fi access point (BSSID, signal level, SSID), built by WifiHelper
 * either from an Android ScanResult or from the current connection's values. toJson turns a point
 * into a four-key JSONObject, with keys taken from a static string table built by XOR at class
 * load. compareTo orders points by descending level. equals and hashCode treat two points as the
 * same only when both bssid and level match, which WifiHelper relies on to drop the connected
 * point from the scan list.
 */
package cn.jpush.android.cell;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class WifiAccessPoint implements Comparable {

    /**
     * equals and hashCode call methods on bssid, so it must be non-null wherever those are used.
     */
    public final String bssid;
    public final int level;
    public final String ssid;
    /**
     * The WifiHelper that created this point.
     */
    final WifiHelper helper;

    /**
     * Holds four keys; toJson reads them as the BSSID, level, SSID and constant entries, by index.
     */
    private static final String[] strings;
    
    // Decodes the obfuscated JSON keys with a five-value rolling XOR key
    static {
        String[] strings2 = new String[4];
        String[] encoded = { "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            int length = charArray.length;
            int i = 0;
            do {
                int key;
                // The key cycles with the character position, so index 7 (7 % 5 = 2) is XORed with
                // 59.
                switch (i % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 92;
                        break;
                }
                charArray[i] = (char) (key ^ charArray[i]);
                i++;
            } while (length > i);
            strings2[index] = new String(charArray).intern();
        }
        strings = strings2;
    }

    /**
     * Copies the three fields straight from the scan result with no checks.
     */
    public WifiAccessPoint(WifiHelper helper, final ScanResult accessPoint) {
        this.helper = helper;
        bssid = accessPoint.BSSID;
        level = accessPoint.level;
        ssid = accessPoint.SSID;
    }

    public WifiAccessPoint(WifiHelper helper, String bSSID, int level, String sSID) {
        this.helper = helper;
        bssid = bSSID;
        this.level = level;
        ssid = sSID;
    }

    /**
     * If any put fails, the error goes to Logger.shutdown and the object is returned with whatever
     * keys were already added.
     */
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[0], bssid);
            jsonObject.put(strings[2], level);
            jsonObject.put(strings[3], ssid);
            // The fourth entry carries no data from the point; it is always 0.
            jsonObject.put(strings[1], 0);
        } catch (Exception e) {
            Logger.shutdown();
        }
        return jsonObject;
    }

    @Override
    public final int compareTo(Object another) {
        // Subtracts this level from the other's, so stronger signals sort first: this at -70 and
        // other at -50 gives 20, placing this after other. Throws ClassCastException for a
        // non-WifiAccessPoint argument.
        return ((WifiAccessPoint) another).level - level;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = true;
        // A null argument fails instanceof and yields false, which lets collectAccessPoints pass a
        // null connected point.
        if (obj == this || ((obj instanceof WifiAccessPoint) && ((WifiAccessPoint) obj).level == level && ((WifiAccessPoint) obj).bssid
                .equals(bssid))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Mixes the same two fields equals compares, so equal points always share a hash.
        return bssid.hashCode() ^ level;
    }
}
