/*
 * Process-wide singleton holding the SDK's shared dispatch state: the application Context, the
 * ConfigService, the batch of messages loaded from Consumer for sending, a cache of bodies grouped
 * by Header, and validity and state flags. initContextAndConfigURL must run before configuration
 * is read; until then every getConfig method returns the caller's default. Sampling switches
 * compare configured weights with a random value from 1 to 100 kept in configuration. Period and
 * TTL lookups pick their keys by network type or message type.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;
import android.location.Location;

import com.ctrip.ubt.mobile.Consumer;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class DispatcherContext {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile DispatcherContext instance;

    private ConfigService config;
    private volatile Context context;
    private List<Message> messageList;
    /**
     * The map itself is a ConcurrentHashMap; each body list is a plain ArrayList filled under the
     * synchronized addUBTData.
     */
    private Map<Header, List<Body>> cache;

    private boolean configValid;
    private boolean netValid;
    private int prevState;

    private DispatcherContext() {
        configValid = false;
        netValid = false;
        prevState = Constant.Init;
        cache = new ConcurrentHashMap<Header, List<Body>>();
        messageList = new ArrayList<Message>();
        context = null;
    }

    public static DispatcherContext getInstance() {
        if (instance == null) {
            synchronized (DispatcherContext.class) {
                if (instance == null) {
                    instance = new DispatcherContext();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call takes effect; later calls, even with another URL, are ignored. The
     * application context is kept, so no Activity is held.
     */
    public void initContextAndConfigURL(Context ctx, String configServiceUrl) {
        if (context == null) {
            synchronized (DispatcherContext.class) {
                if (context == null) {
                    context = ctx.getApplicationContext();
                    config = new ConfigService(context, configServiceUrl);
                }
            }
        }
    }

    public void setConfigValid(boolean flag) {
        configValid = flag;
    }

    public boolean isValidConfig() {
        return configValid;
    }

    public void setNetValid(boolean flag) {
        netValid = flag;
    }

    public boolean isValidNet() {
        return netValid;
    }

    public int getPrevState() {
        return prevState;
    }

    public void setPrevState(int state) {
        prevState = state;
    }

    public void cleanMessageList() {
        messageList.clear();
    }

    public boolean hasNoData() {
        return messageList.isEmpty();
    }

    /**
     * Appends to whatever the list already holds; returns false when Consumer returns null or
     * nothing.
     */
    public boolean loadMessageList() {
        List<Message> loadList = Consumer.getInstance().get();
        if (loadList == null || loadList.isEmpty()) {
            // List is empty
            return false;
        } else {
            messageList.addAll(loadList);
            return true;
        }
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public boolean contextInitHasComplete() {
        return !(context == null);
    }

    public String getNetworkName() {
        return NetworkUtil.getNetworkName(context);
    }

    public void startLoadConfig() {
        if (config != null) {
            config.startLoadConfig();
        }
    }

    public int getConfigInt(String k, int def) {
        return config == null ? def : config.getIntProperty(k, def);
    }

    public String getConfigString(String k, String def) {
        return config == null ? def : config.getStringProperty(k, def);
    }

    /**
     * The int is cast to short, so values outside the short range wrap; for example, 70000 becomes
     * 4464.
     */
    public short getConfigShort(String k, short def) {
        return config == null ? def : (short) config.getIntProperty(k, def);
    }


    /**
     * The header is not used; both overloads drop the whole loaded batch and pass the sequence
     * numbers to Consumer.
     */
    public void ack(Header header, List<Integer> messageSeqs) {
        messageList.clear();
        Consumer.getInstance().ack(messageSeqs);
    }

    public void ack(List<Integer> messageSeqs) {
        messageList.clear();
        Consumer.getInstance().ack(messageSeqs);
    }

    public void updateConfig(Map<String, String> items) {
        if (null != config) {
            config.commit(items);
        }
    }

    public void updateConfig(String k, String v) {
        if (null != config) {
            config.commit(k, v);
        }
    }


    public long getConfigLong(String k, long def) {
        return config == null ? def : config.getLongProperty(k, def);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized so that two threads adding the first body for a header cannot each create a
     * list and lose one.
     */
    public synchronized void addUBTData(UBTData ubtData) {
        List<Body> bodyList = cache.get(ubtData.getHeader());
        if (bodyList == null) {
            bodyList = new ArrayList<Body>();
            cache.put(ubtData.getHeader(), bodyList);
        }
        bodyList.add(ubtData.getBody());
    }

    public Map<Header, List<Body>> getCache() {
        return cache;
    }

    public void descard(Header header) {
        cache.remove(header);
    }

    public Location getGPSLocation() {
        return SystemUtil.getGPSLocation(context);
    }

    public boolean isApplicationBroughtToBackground() {
        // False until a context has been set.
        if (context == null) {
            return false;
        }
        return SystemUtil.isApplicationBroughtToBackground(context);
    }

    /**
     * Reuses the stored value when it is in 1..100; a missing value reads as 0 and triggers a new
     * one. Before init, updateConfig does nothing and getConfigInt returns 0, so a new value is
     * drawn on every call.
     */
    public int getAndUpdateRandomValue() {
        int random = getConfigInt(Constant.UBT_RANDOM, 0);
        if (random <= 0 || random > 100) {
            random = genUBTRandom();
        }
        return random;
    }

    public int genUBTRandom() {
        Random random = new Random();
        // nextInt(100) yields 0..99, so the value is 1..100.
        int value = random.nextInt(100) + 1;
        updateConfig(Constant.UBT_RANDOM, String.valueOf(value));
        return value;
    }

    public int getConfigPeriod() {
        // network is an int and the constants are Integers, so each == compares by value after
        // unboxing.
        int network = NetworkUtil.getNetworkType(context);
        int result = Constant.HOUR;
        if (network == Constant.NET_TYPE_WIFI) {
            result = getConfigInt(Constant.CONFIG_WIFI_PERIOD, Constant.HOUR);
        } else if (network == Constant.NET_TYPE_4G) {
            result = getConfigInt(Constant.CONFIG_4G_PERIOD, Constant.HOUR);
        } else if (network == Constant.NET_TYPE_3G) {
            result = getConfigInt(Constant.CONFIG_3G_PERIOD, Constant.HOUR);
        } else {
            result = getConfigInt(Constant.CONFIG_2G_PERIOD, Constant.HOUR * 6);
        }
        // A non-positive configured value is replaced by 6 minutes, which is 360000 ms.
        if (result <= 0) {
            result = Constant.MINUTE * 6;
        }
        return result;
    }

    public int getDispathPeriod() {
        int network = NetworkUtil.getNetworkType(context);
        int result = Constant.SECOND * 30;
        if (network == Constant.NET_TYPE_WIFI) {
            result = getConfigInt(Constant.DISPATCH_WIFI_PERIOD, Constant.SECOND * 15);
        } else if (network == Constant.NET_TYPE_4G) {
            result = getConfigInt(Constant.DISPATCH_4G_PERIOD, Constant.SECOND * 20);
        } else if (network == Constant.NET_TYPE_3G) {
            result = getConfigInt(Constant.DISPATCH_3G_PERIOD, Constant.SECOND * 30);
        } else {
            result = getConfigInt(Constant.DISPATCH_2G_PERIOD, Constant.MINUTE);
        }
        // A non-positive configured value is replaced by 30 s; the initial 30 s above is always
        // overwritten by one of the branches.
        if (result <= 0) {
            result = 30 * Constant.SECOND;
        }
        return result;
    }

    public short getPriorByType(String type) {
        // The type-specific key is tried first, for example MESSAGE_PRIORITY_m_action. The general
        // key is consulted only when that yields 0 or less, which, with the default 4, means a
        // configured non-positive value.
        short result = getConfigShort(Constant.MESSAGE_PRIOR + "_" + type, (short) 4);
        if (result <= 0) {
            result = getConfigShort(Constant.MESSAGE_PRIOR, (short) 4);
        }
        return result;
    }

    public short getPriorByType(String type, short defValue) {
        short result = getConfigShort(Constant.MESSAGE_PRIOR + "_" + type, defValue);
        if (result <= 0) {
            result = getConfigShort(Constant.MESSAGE_PRIOR, defValue);
        }
        return result;
    }

    public long getTTLByType(String type) {
        // Seven days is 604,800,000 ms; the fallback works the same way as the priority lookup.
        long result = getConfigLong(Constant.MESSAGE_TTL + "_" + type, 7 * Constant.DAY);
        if (result <= 0) {
            result = getConfigLong(Constant.MESSAGE_TTL, 7 * Constant.DAY);
        }
        return result;
    }

    public boolean switchActionTrack() {
        // With weight 0 this is never true, because the random value is at least 1; a weight of
        // 100 or more makes it always true.
        int weight = getConfigInt(Constant.T_ACT_TRACK, 0);
        return (getAndUpdateRandomValue() <= weight);
    }

    public boolean switchANRTrack() {
        int weight = getConfigInt(Constant.ANR_TRACK, 0);
        return (getAndUpdateRandomValue() <= weight);
    }

    public boolean switchTcpToHttp() {
        int weight = getConfigInt(Constant.USE_TCP, 0);
        // Inverted test: true when the random value exceeds USE_TCP, so USE_TCP 100 never switches
        // and 0 always does.
        return (getAndUpdateRandomValue() > weight);
    }

    public boolean addEventDisabled() {
        // Only the exact string "1" disables.
        String addEventDisable = getConfigString(Constant.DISABLED, "0");
        return addEventDisable.equals("1");
    }

}
