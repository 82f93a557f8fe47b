/*
 * Shared constants for the analytics SDK: version strings, numeric state and network-type codes,
 * millisecond time units, storage names, message type names, and the keys under which
 * configuration values are stored and read. DispatcherContext reads the keys through its getConfig
 * methods with its own defaults, and compares the network codes against NetworkUtil's results.
 */
package com.ctrip.ubt.mobile.common;

public class Constant {

    public final static String UBT_VER = "2.7.0";
    /**
     * 网络状态
     */
    public final static Integer Init = 0;
    /**
     * State codes run from Init 0 to Crash_Report 5.
     */
    public final static Integer Load_Config = 1;
    public final static Integer Check_Net = 2;
    public final static Integer Load_Queue = 3;
    public final static Integer Send_Data = 4;
    public final static Integer Crash_Report = 5;

    /**
     * Network types reuse the state values: NONE 0, 2G 1, 3G 2, 4G 3, OTHER 4 and WIFI 5. They are
     * boxed Integers; comparing one with an int unboxes it, so DispatcherContext matches them by
     * value.
     */
    public final static Integer NET_TYPE_NONE = Init;
    public final static Integer NET_TYPE_2G = Load_Config;
    public final static Integer NET_TYPE_3G = Check_Net;
    public final static Integer NET_TYPE_4G = Load_Queue;
    public final static Integer NET_TYPE_OTHER = Send_Data;
    public final static Integer NET_TYPE_WIFI = Crash_Report;

    /**
     * Android常量配置
     */
    public final static int SECOND = 1000, MINUTE = SECOND * 60, HOUR = MINUTE * 60, DAY = HOUR * 24, WEEK = DAY * 7;
    public final static String TAG = "UBTMobileAgent";

    public final static String ACTION_VERSION = "3";
    public final static String TRACE_VERSION = "3";
    public final static String MONITOR_VERSION = "1";
    public final static String PAGEVIEW_VERSION = "2";
    public final static String HYBRID_VERSION = "1";
    public final static String METRIC_VERSION = "3";
    public static final String START_HYBRID_PAGE_VER = "1.0";

    /**
     * Window name used as the first segment of action paths. prefixPath below expands to
     * //CTRIP_ANDROID_VIEW/PhoneWindow/DecorView, which equals
     * UBTUserActionTracker.userActionPrefixPath plus the DecorView segment added when the content
     * view's parent is found.
     */
    public final static String windowName = "CTRIP_ANDROID_VIEW";
    // 动作轨迹xpath前缀
    public final static String prefixPath = "//" + windowName + "/PhoneWindow/DecorView";

    // db
    public final static String DB_NAME = "UBT.db";
    public final static int DB_VERSION = 1;

    public final static String Debug_Mode = "Debug_Mode";

    /**
     * Inclusive bounds for IP weights, 0 to 2000.
     */
    public final static int MIN_IP_WEIGHT = 0, MAX_IP_WEIGHT = 2000;

    public final static String Metric_Key_PVDuration = "fx.ubt.mobile.pv.duration";

    public final static String Metric_Key_AppANR = "fx.ubt.mobile.appanr";

    /**
     * 2000 * 1000 = 2,000,000.
     */
    public final static Integer PROTOBUF_PACK_MAX_SIZE = 2000 * 1000;

    //type
    public final static String TYPE_ACTION = "m_action";
    /**
     * The m_ type names are appended to MESSAGE_PRIORITY and MESSAGE_TTL with an underscore to
     * form per-type keys, for example MESSAGE_PRIORITY_m_pv.
     */
    public final static String TYPE_HYBRID = "m_hybrid";
    public final static String TYPE_MONITOR = "m_monitor";
    public final static String TYPE_PAGEVIEW = "m_pv";
    public final static String TYPE_TRACE = "m_trace";
    public final static String TYPE_METRIC = "m_metric";

    // files
    public static final Integer PACK_MAX_SIZE = 4000;

    public final static String MSG_SEQ_NUM = "msg_sequence_num_file";
    public final static String HYB_SEQ_NUM = "hybrid_sequence_num_file";
    public final static String MON_SEQ_NUM = "monitor_sequence_num_file";
    public final static String SID_SEQ_NUM = "sid_sequence_num_file";

    public final static String SDK_OS = "Android";

    //config
    public final static String CONFIG_REV_KEY = "rev";
    public final static String CONFIG_VER_KEY = "ver";
    public final static String CONFIG_VER = "2.2";
    public final static String CONFIG_UPDATE = "CONFIG_UPDATE";
    public final static String CONFIG_TEST_CDN = "TEST_CDN";
    public final static String CONFIG_TEST_CDN_TIME = "TEST_CDN_TIME";
    public final static String USE_TCP = "USE_TCP";
    public final static String SESSION_EXPIRE = "SESSION_EXPIRY";
    public final static String REALTIMESENDQUEUE_MAX_SIZE = "REALTIME_QUEUE_SIZE";
    public final static String DB_STORAGE_MAX_SIZE = "LOCALQUEUE_MAXSIZE";
    public final static String QUEUE_MAX_MESSAGES = "LOCALQUEUE_MAXMESSAGES";
    public final static String DISPATCH_URL = "DISPATCH_URL";
    public final static String DISPATCH_URL_DEBUG = "DISPATCH_URL_DEBUG";

    /**
     * UBT_RANDOM holds the sampling value 1..100 stored by DispatcherContext.genUBTRandom.
     */
    public final static String UBT_SID = "UBT_SID";
    public final static String UBT_RANDOM = "UBT_RANDOM";
    public final static String UBT_LAST_ACTIONTIME = "UBT_LAST_ACTIONTIME";
    public final static String UBT_UUID = "UBT_UUID";
    public final static String UBT_MSQ_SEQ_NUM = "UBT_MSG_SEQ_NUM";
    public final static String UBT_PVID = "UBT_PVID";
    public final static String UBT_FlAG = "UBT_FLAG";

    // consumer整体回流域名
    public final static String TCP_HOST = "TCP_HOST";
    public final static String TCP_IP_LIST = "IP_LIST";
    public final static String TCP_IP_LIST_DEBUG = "IP_LIST_DEBUG";

    /**
     * Events are disabled only when this key holds exactly "1".
     */
    public final static String DISABLED = "DISABLED";

    /**
     * Priority bounds are a default minimum of 1 and realtime 99; DispatcherContext falls back to
     * 4 when no priority is configured.
     */
    public final static short DISPATCH_DEFAULT_MIN_PRIORITY = 1;
    public final static short DISPATCH_REALTIME_PRIORITY = 99;
    public final static String EVENT_MAX_REPEAT = "EVENT_THRESHOLD_MAXREPEAT";
    public final static String EVENT_MAX_PER_SECOND = "EVENT_THRESHOLD_MAXPERSECOND";
    /**
     * T_ACT_TRACK and ANR_TRACK are weights that switch tracking on when the stored random value
     * 1..100 is at most the weight. USE_TCP works the other way; see switchTcpToHttp.
     */
    public final static String T_ACT_TRACK = "T_ACT_TRACK";
    public final static String ANR_TRACK = "ANR_TRACK";
    public final static String MESSAGE_PRIOR = "MESSAGE_PRIORITY";
    public final static String MESSAGE_TTL = "MESSAGE_TTL";

    /**
     * Dispatch periods are in milliseconds; unset values default to 15 s on Wi-Fi, 20 s on 4G, 30
     * s on 3G and 60 s otherwise.
     */
    public final static String DISPATCH_2G_PERIOD = "DISPATCH_PERIOD_CELLULAR_2G";
    public final static String DISPATCH_3G_PERIOD = "DISPATCH_PERIOD_CELLULAR_3G";
    public final static String DISPATCH_4G_PERIOD = "DISPATCH_PERIOD_CELLULAR_4G";
    public final static String DISPATCH_WIFI_PERIOD = "DISPATCH_PERIOD_WIFI";

    /**
     * Config refresh periods are in milliseconds; unset values default to one hour on Wi-Fi, 4G
     * and 3G, and six hours otherwise.
     */
    public final static String CONFIG_2G_PERIOD = "CONFIG_UPDATEPERIOD_CELLULAR_2G";
    public final static String CONFIG_3G_PERIOD = "CONFIG_UPDATEPERIOD_CELLULAR_3G";
    public final static String CONFIG_4G_PERIOD = "CONFIG_UPDATEPERIOD_CELLULAR_4G";
    public final static String CONFIG_WIFI_PERIOD = "CONFIG_UPDATEPERIOD_WIFI";
}
