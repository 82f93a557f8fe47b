package com.ctrip.ubt.mobile;

import android.content.Context;

import com.ctrip.ubt.mobile.common.UBTObject;

import java.util.Map;

/**
 * Public SDK surface. init is expected before the other calls, since it receives the context, app
 * id and environment.
 */
public interface UBTAgent {

    /**
     * sdk 初始化过程
     * @param context
     * @param appId
     * @param appVer
     * @param isDebug 是否需要打印内部调试日志
     * @param env SDK环境选择
     */
    public void init(Context context, String appId, String appVer, boolean isDebug, Environment env);


    public int createPageviewIdentify();

    /**
     * 上报页面访问事件
     * 
     * @param page
     * @param param
     * @param extensions
     */
    public int startPageView(String page, Map<String, Object> param, Map<String, String> extensions);

    /**
     * Shorter overloads of startPageView. Their defaults for the omitted maps are set by the
     * implementation.
     */
    public int startPageView(String page, Map<String,Object> param);

    public int startPageView(String page);

    /**
     * 批量更新当前页面的属性
     * @param param
     */
    public void appendCurrentPVAttributes(Map<String, Object> param);

    /**
     * 更新全局属性
     * @param param
     */
    public void setGlobalVars(Map<String, Object> param);

    /**
     * 记录事件埋点
     * @param eventId
     * @param value
     * @param priority
     */
    public void trace(String eventId, Object value, short priority);


    /**
     * Delta metrics pair with initDeltaMetric, which takes the same metric name and a double
     * value.
     */
    public void sendDeltaMetric(String name, double value, Map<String, String> tags);


    /**
     * 给定衡量标准和对应的值,上报指标
     * 
     * @param name
     */
    public void sendMetric(String name, Number value, Map<String, ? extends Object> tags,
                           short priority);

    /**
     * 给定衡量标准和对应的值,上报指标
     * 
     * @param name
     */
    public void sendMetric(String name, Number value, Map<String, ? extends Object> tags);

    /**
     * 通知sdk退出
     */
    public void appTerminated();

    public void initDeltaMetric(String metricName, double value);

    public Map<String, String> getCurrentPage();

    public void trackMonitor(String module,Number errno,  Map<String, ? extends Object> extensions);

    /**
     * Lifecycle hooks named after Android Activity callbacks. onDestory is spelled as declared,
     * and implementers must match that spelling.
     */
    public void onDestory();

    public void onCreate();

    public void onPause();

    public void onStart();

    public void onResume();

    /**
     * 记录事件埋点
     * @param eventId
     * @param value
     * @param attributes
     */
    public void trace(String eventId, Object value, Map<String,String> attributes);

    /**
     * 记录事件埋点
     * @param eventId
     * @param value
     */
    public void trace(String eventId, Object value);


    public UBTObject traceWithCode(String eventId);


    /**
     * These take raw Maps, so key and value types are not checked at compile time.
     */
    public void wrapReactJSException(Map param);

    public boolean trackJSLog(String log, Map param);

    /**
     * Returns a String for the given hybrid page URL.
     */
    public String startHybridPage(String url);

    /**
     * Attribute values are Objects. Any conversion is left to the implementation.
     */
    public void sendEvent(String appProduct, String eventCode, String eventType, Map<String, Object> attribute);

}
