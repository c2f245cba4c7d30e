/*
 * Reads the active network from ConnectivityManager and reduces it either to an integer code or to
 * a short text label. Neither method keeps state. Both treat a missing ConnectivityManager or a
 * missing active network as no connection.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {
    


    /**
     * Returns 0 for a connected Wi-Fi network, 1 for connected mobile data and -1 otherwise. An
     * active network that is not yet connected, or one of any other type, also gives -1.
     */
    public static int isNetworkAvailable(Context context) {
        
        
        ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null
                    && NetworkInfo.State.CONNECTED.equals(activeNetInfo.getState())
                    && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 0;// WIFI
            } else if (activeNetInfo != null
                    && NetworkInfo.State.CONNECTED.equals(activeNetInfo.getState())
                    && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;// 移动数据
            }
        }
        
        return -1;// 无网络
    }
    
    /**
     * Unlike isNetworkAvailable, this does not check the connected state. Any active network whose
     * type is not mobile is reported as "wifi".
     */
    public static String getNetworkType(Context context) {
        
        ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
        
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                if (type != ConnectivityManager.TYPE_MOBILE) {// 不是手机网络 
                    return "wifi";                    
                } else {// 手机网络 
                    // GPRS, EDGE and CDMA give "2g". UMTS, EVDO revisions 0 and A, and HSDPA give
                    // "3g". IDEN, HSPA and HSUPA return their own labels. Any other mobile
                    // subtype, such as LTE, falls through to "unknow".
                    int sub_type = info.getSubtype();
                    if (TelephonyManager.NETWORK_TYPE_GPRS == sub_type
                            || TelephonyManager.NETWORK_TYPE_EDGE == sub_type
                            || TelephonyManager.NETWORK_TYPE_CDMA == sub_type) {
                        return "2g";
                    } else if (TelephonyManager.NETWORK_TYPE_UMTS == sub_type
                            || TelephonyManager.NETWORK_TYPE_EVDO_0 == sub_type
                            || TelephonyManager.NETWORK_TYPE_EVDO_A == sub_type
                            || TelephonyManager.NETWORK_TYPE_HSDPA == sub_type) {
                        return "3g";
                    } else if (TelephonyManager.NETWORK_TYPE_IDEN == sub_type) { 
                        return "iden";
                    } else if (TelephonyManager.NETWORK_TYPE_HSDPA == sub_type) {
                        return "hsdpa";
                    } else if (TelephonyManager.NETWORK_TYPE_HSPA == sub_type) { 
                        return "hspa";
                    } else if (TelephonyManager.NETWORK_TYPE_HSUPA == sub_type) {
                        return "hsupa";
                    }
                    
                }      
                
            }
        }
        
        // Returned exactly as spelled here, so callers comparing against it must use the same
        // text.
        return "unknow";
    }
}
