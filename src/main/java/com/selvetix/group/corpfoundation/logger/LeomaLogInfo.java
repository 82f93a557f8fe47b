/*
 * Collects readable log entries in a thread-safe list held by a lazily created singleton, and
 * uploads them as one batch through LogUtils. Three add methods format entries: an error entry
 * with tag, response code and raw payload; an exception entry with method name and stack text; and
 * a message entry headed by a Status label, optional tag and timestamp. JSON payloads are
 * reformatted through JsonUtils before storage. sendTrace stands apart: it uploads a single INFO
 * message at once and leaves the list untouched.
 */
package com.selvetix.group.corpfoundation.logger;

import android.text.TextUtils;

import com.selvetix.group.corpfoundation.http.HttpClientCallBack;
import com.selvetix.group.corpfoundation.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 存储Leoma 日志
 */
public class LeomaLogInfo{
    /**
     * Copy-on-write, so toString and the upload snapshot can iterate while other threads add
     * entries. Every add copies the backing array.
     */
    private CopyOnWriteArrayList<String> logStack = new CopyOnWriteArrayList<>();
    private static LeomaLogInfo instance;
    /**
     * getName and toString both return the label passed to the constant, not the constant's Java
     * name.
     */
    public enum Status{
        //功能使用状态
        APPSTART("应用启动"),
        ONRESUME("页面活跃"),
        ONSTOP("页面进入后台"),
        ONDESTORY("页面销毁"),
        INVOKEHANDLER("调用接口"),
        INVOKEHANDLERREPEAT("重复调用接口"),
        NETWORK("网络请求"),
        LOADFAILED("加载失败"),
        APPEXIT("应用退出"),

        //接口请求状态
        NETWORKTIMEOUT("网络超时"),
        NETWORKERROR("网络异常");



        private String name;
         Status(String name ){
           this.name = name;
        }
        public static String getName(Status status){
             // A null status throws NullPointerException here, which affects addLogAtMessageLevel.
             return status.name;
        }
        @Override
        public String toString() {
            return this.name;
        }
    }

    public interface onLogUploadFinish{
         /**
          * Called only after a successful upload; a failed upload never calls it.
          */
         void onFinish();
    }

    private LeomaLogInfo(){

    }
    public static LeomaLogInfo getInstance(){
        if (null==instance){
            instance = new LeomaLogInfo();
        }
        return instance;
    }


    /**
     * Returns the live list itself, as a raw type, so changes through it affect the stored
     * entries.
     */
    public static CopyOnWriteArrayList getLogStack(LeomaLogInfo data){
        return data.logStack;
    }




    /**
     * 获取当前时间，例如：2018-04-20 12:12:12
     */
    private String generateTimestamp() {
        // A fresh formatter on each call, because SimpleDateFormat instances are not thread-safe;
        // it uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(System.currentTimeMillis());
    }

    /**
     * 使用接口出现异常
     * @param tag  例如： waiting_method
     * @param response  返回值
     * @param raw  原始数据，json 格式时会被格式化
     */
    public void addLogAtErrorLevel(String tag, int response, String raw){

        // Stays empty and is appended when raw ends up empty, so such an entry stops after the
        // return-code line.
        String rawInfo = "";
        if (TextUtils.isEmpty(raw)){
            raw = "";
        }
        // Text that is not JSON is stored as given.
        if(JsonUtils.isJson(raw)){
            raw = JsonUtils.toJson(raw);
        }


        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("--------------------------------").append("\n\n");
        sb.append("[接口返回异常]:");

        // With an empty tag the header line ends right after the colon.
        sb.append(TextUtils.isEmpty(tag) ? "\n" : tag + "\n");

        sb.append("[返回值]:").append(response).append("\n");

        // Example: tag "waiting_method", response 500, raw empty gives a separator, then a header
        // line ending in "waiting_method", then a line ending in ":500".
        sb.append(!TextUtils.isEmpty(raw) ? raw + "\n" : rawInfo);

        logStack.add(sb.toString());
    }


    /**
     * 使用接口导致程序崩溃
     * @param method        方法名
     * @param exception     调用栈
     */
    public void addLogAtExceptionLevel(String method, String exception){
        StringBuilder sb = new StringBuilder();

        sb.append("\n").append("--------------------------------").append("\n\n");
        sb.append("[程序崩溃]:");

        sb.append(TextUtils.isEmpty(method) ? "\n" : method + "\n");

        // An empty exception leaves the stack label followed by nothing.
        sb.append("调用栈:").append("\n").append(TextUtils.isEmpty(exception) ? "" : exception);

         logStack.add(sb.toString());
    }


    /**
     * 普通log
     */
    public void addLogAtMessageLevel(Status status, String tag1, String message){

        if(TextUtils.isEmpty(tag1)){
            tag1 = "";
        }
        if(TextUtils.isEmpty(message)){
            message = "";
        }

        if(JsonUtils.isJson(message)){
            if(!TextUtils.isEmpty(message)){
                message = JsonUtils.toJson(message);
            }
        }

        // [状态 标签] - 时间戳
        StringBuilder sb = new StringBuilder();

        // Example: status NETWORK, tag1 "login", empty message gives "[<NETWORK label> login] -
        // <timestamp>" and a newline, with no message line.
        sb.append("[").append(Status.getName(status)).append(!TextUtils.isEmpty(tag1) ? " " + tag1 :"").append("]").append(" - ").append(generateTimestamp()).append(!TextUtils.isEmpty(message) ?  "\n" + message +"\n" : "\n");

        logStack.add(sb.toString());
    }

    /**
     * 操作追踪
     * @param status    status
     * @param message   消息
     */
    public void sendTrace(Status status, String message){
        // An empty message uses the status label as both title and text. Both callback methods are
        // empty, so the result is dropped and never retried.
        LogUtils.uploadLog(LogUtils.buildLog(LogInfo.Level.INFO, LogInfo.Type.MESSAGE, status.toString(), TextUtils.isEmpty(message) ? status.toString() : message),  new HttpClientCallBack() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : logStack) {
            sb.append(s);
        }
        return sb.toString();
    }


    public void uploadLogInfo(LogInfo.Level level, LogInfo.Type type, onLogUploadFinish finishListener){
        // Sends every entry as one message with an empty title. The list is cleared only on
        // success, so after a failure the entries remain for the next attempt. Only the entries
        // that were sent are removed; entries added while the upload was in flight are kept.
        final Object[] sent = logStack.toArray();
        StringBuilder content = new StringBuilder();
        for (Object s : sent) {
            content.append(s);
        }
        // The empty string is passed as the title argument to LogUtils.buildLog.
        LogUtils.uploadLog(LogUtils.buildLog(level, type, "", content.toString()),  new HttpClientCallBack() {
            @Override
            public void onResponse(Object response) {
                for (Object s : sent) {
                    getLogStack(LeomaLogInfo.this).remove(s);
                }
                if(null!=finishListener){
                    finishListener.onFinish();
                }
            }
            @Override
            public void onFailure(String msg) {
            }
        });
    }
}
