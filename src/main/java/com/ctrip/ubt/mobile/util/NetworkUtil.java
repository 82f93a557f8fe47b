package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ctrip.ubt.mobile.common.Constant;

/**
 * Connection state and type, as the Constant.NET_TYPE_* codes the dispatcher periods use.
 */
public class NetworkUtil {
    private static final String LOG_TAG = "UBTMobileAgent-NetworkUtil";

    private NetworkUtil() {
    }

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage());
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * NET_TYPE_WIFI, NET_TYPE_2G/3G/4G for mobile data by its radio type, NET_TYPE_OTHER for any
     * other connected network, NET_TYPE_NONE when not connected.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return Constant.NET_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return Constant.NET_TYPE_WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return mobileType(info.getSubtype());
        }
        return Constant.NET_TYPE_OTHER;
    }

    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return Constant.NET_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return Constant.NET_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return Constant.NET_TYPE_4G;
            default:
                return Constant.NET_TYPE_OTHER;
        }
    }

    /** "WIFI", "2G", "3G", "4G", "OTHER" or "NONE". */
    public static String getNetworkName(Context context) {
        int type = getNetworkType(context);
        if (type == Constant.NET_TYPE_WIFI) {
            return "WIFI";
        } else if (type == Constant.NET_TYPE_2G) {
            return "2G";
        } else if (type == Constant.NET_TYPE_3G) {
            return "3G";
        } else if (type == Constant.NET_TYPE_4G) {
            return "4G";
        } else if (type == Constant.NET_TYPE_OTHER) {
            return "OTHER";
        }
        return "NONE";
    }

    /** True when mobile data is switched on and connected. */
    public static boolean isDataState(Context context) {
        if (context == null) {
            return false;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED;
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage());
            return false;
        }
    }
}
