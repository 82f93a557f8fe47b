/*
 * Reports facts about the device network through the Android context held in
 * FoundationContextHolder: whether an active network is available, a carrier label taken from the
 * subscriber ID, the first non-loopback IP address, and a coarse connection label. The methods
 * that need the context return a fixed default when it is null. Most failures in system lookups
 * are caught and turned into fallback values. getCarrierName passes the subscriber ID to
 * getNetworkProvider, and getNetworkTypeInfo uses getSwitchedType to group connection types before
 * it picks a label.
 */
package ctrip.foundation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ctrip.foundation.FoundationContextHolder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkStateUtil {
    public static boolean checkNetworkState() {
        Context context = FoundationContextHolder.context;
        // With no context the check cannot run, so the network is reported as available. A missing
        // ConnectivityManager instead returns false.
        if (context == null) {
            return true;
        }
        NetworkInfo info;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }
        // An exception from getActiveNetworkInfo is printed and treated the same as having no
        // active network.
        try {
            info = connManager.getActiveNetworkInfo();
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        }
        if (info == null || !info.isAvailable()) {
            return false;
        }
        return true;
    }

    public static String getCarrierName() {
        String imsi = "";
        Context context = FoundationContextHolder.context;
        if (context == null) {
            return imsi;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // getSubscriberId may be refused with a SecurityException. The catch then leaves
                // imsi as the empty string, which maps to an empty carrier name.
                imsi = telephonyManager.getSubscriberId();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        String carrierName = getNetworkProvider(imsi);
        // getNetworkProvider returns null only for a null subscriber ID, and that case becomes the
        // empty string here.
        if (carrierName == null) {
            return "";
        }
        return carrierName;
    }

    public static String getIPAddress(boolean useIPv4) {
        String ipAdress = "";
        try {
            // Walks the interfaces and their addresses in enumeration order. It returns the first
            // non-loopback address of the requested family, upper-cased. Any exception falls
            // through to the empty string.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // strip the IPv6 zone index
                            int delim = sAddr.indexOf('%');
                            // For example, FE80::1%WLAN0 becomes FE80::1, and an address without
                            // '%' is returned whole.
                            if (delim < 0) {
                                return sAddr;
                            }
                            return sAddr.substring(0, delim);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return ipAdress;
    }

    /**
     * Picks one of three fixed carrier labels by prefix; for example, "46001..." gives the second
     * label. An unmatched ID gives the empty string, and a null ID is returned as null.
     */
    private static String getNetworkProvider(String imsi) {
        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020")) {
                return "移动";
            }
            if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                return "联通";
            }
            if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                return "电信";
            }
            return "";
        }
        return imsi;
    }

    public static String getNetworkTypeInfo() {
        NetworkInfo activeNetwork;
        // "Unknown" stays when there is no context, a manager is missing, the connection type is
        // neither of the two handled, or the telephony type has no bucket. "None" is set when no
        // network is both connected and available.
        String netWorkType = "Unknown";
        Context context = FoundationContextHolder.context;
        if (context == null) {
            return netWorkType;
        }
        try {
            ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager tel_manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (conn_manager != null && tel_manager != null) {
                activeNetwork = conn_manager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
                    int conn_type = getSwitchedType(activeNetwork.getType());
                    int network_type = tel_manager.getNetworkType();
                    // conn_type 0 covers the connection types grouped by getSwitchedType. For
                    // these, the telephony network type chooses the generation label.
                    if (conn_type == 1) {
                        netWorkType = "WIFI";
                    } else if (conn_type == 0) {
                        switch (network_type) {
                            // Type 0, and any value not listed, leaves the label as "Unknown".
                            case 0:
                                break;
                            case 1:
                            case 2:
                            case 4:
                            case 7:
                            case 11:
                                netWorkType = "2G";
                                break;
                            case 3:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                                netWorkType = "3G";
                                break;
                            case 13:
                                netWorkType = "4G";
                                break;
                            default:
                                break;
                        }
                        // Any telephony type of 19 or above is labelled 4G regardless of the
                        // switch. For example, 20 gives "4G" while 16 stays "Unknown".
                        if (network_type >= 19) {
                            netWorkType = "4G";
                        }
                    }
                } else {
                    netWorkType = "None";
                }
            }
            return netWorkType;
        } catch (Exception e) {
            return netWorkType;
        }
    }

    /**
     * Folds connection types 2 through 5 into 0, so getNetworkTypeInfo sends them down the same
     * branch as type 0. Every other value passes through unchanged; for example, 9 stays 9 and is
     * then labelled "Unknown".
     */
    private static int getSwitchedType(int networkType) {
        switch (networkType) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return 0;
            default:
                return networkType;
        }
    }
}
