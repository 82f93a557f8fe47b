/*
 * Serializable record for one log entry, converted to JSON by Gson. Annotated fields use JSON keys
 * tag1 to tag4 and PgId in place of their Java names. level, tag_session, value and
 * valueWithoutTimeStamp keep their own names as keys. Type gives a word and Level gives its
 * numeric id as text, to fill the string fields. The static helpers build titles that all start
 * with "Corp_".
 */
package com.selvetix.group.corpfoundation.logger;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 可映射 LogInfo 结构的 POJO <br>
 * <br>
 * 用于提供便捷的日志生成以及 LogUtils#uploadLog 的参数
 */
public class LogInfo implements Serializable {
    /**
     * 日志类型：常规日志以及异常日志
     */
    public enum Type{
        /**
         * toString returns this label, so Type.MESSAGE prints as "Message".
         */
        MESSAGE("Message"),
        EXCEPTION("Exception");

        Type(String str){
            name = str;
        }

        private String name;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * 五种日志等级，toString 返回等级编号
     */
    public enum Level{
        /**
         * Each level pairs a name with an id; WARNING.toString() gives "2" and FATAL gives "4".
         */
        DEBUG("DEBUG", 0),
        INFO("INFO", 1),
        WARNING("WARNING", 2),
        ERROR("ERROR",3),
        FATAL("FATAL", 4);

        Level(String name, int value){
            this.name = name;
            this.id = value;
        }

        private String name;
        private int id;



        @Override
        public String toString() {
            return id + "";
        }
    }
    /**
     * Holds text such as "1", the form Level.toString() produces.
     */
    private String level;
    @SerializedName("tag1")
    private String tag_platform;
    /**
     * Not annotated, so its JSON key is "tag_session".
     */
    private String tag_session;
    @SerializedName("tag2")
    private String tag_type;
    @SerializedName("tag3")
    private String tag_device;
    @SerializedName("tag4")
    private String tag_v;           // 版本号
    /**
     * Serialized under the key "PgId".
     */
    @SerializedName("PgId")
    private String title;           // title
    private String value;           // 详细内容

    private String valueWithoutTimeStamp;

    public static String getTitleForException(Throwable throwable) {
        if (throwable == null) return "Corp_Exception";
        // Uses the simple class name, so an IOException gives "Corp_IOException". An anonymous
        // class has an empty simple name and gives just "Corp_".
        return "Corp_" + throwable.getClass().getSimpleName();
    }

    public static String getTitleForHttp() {
        return "Corp_Http";
    }

    public static String getTitleForLeoma(String tag) {
        // A null tag gives "Corp_null".
        return "Corp_" + tag;
    }


    public String getLevel() {
        return level;
    }

    public String getTag_device() {
        return tag_device;
    }

    public String getTag_platform() {
        return tag_platform;
    }

    public String getTag_session() {
        return tag_session;
    }

    public String getTag_type() {
        return tag_type;
    }

    public String getTag_v() {
        return tag_v;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getValueWithoutTimeStamp() {
        return valueWithoutTimeStamp;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setTag_device(String tag_device) {
        this.tag_device = tag_device;
    }

    public void setTag_platform(String tag_platform) {
        this.tag_platform = tag_platform;
    }

    public void setTag_session(String tag_session) {
        this.tag_session = tag_session;
    }

    public void setTag_type(String tag_type) {
        this.tag_type = tag_type;
    }

    public void setTag_v(String tag_v) {
        this.tag_v = tag_v;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueWithoutTimeStamp(String valueWithoutTimeStamp) {
        this.valueWithoutTimeStamp = valueWithoutTimeStamp;
    }

    /**
     * 无参构造，可用于动态设置参数
     */
    public LogInfo(){

    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the five tag fields, in this order; level, title and both value fields are left
        // out. Unset fields print as "null", so a fresh object gives "null,null,null,null,null".
        sb.append(tag_platform)
                .append(',')
                .append(tag_session)
                .append(',')
                .append(tag_type)
                .append(',')
                .append(tag_device)
                .append(',')
                .append(tag_v);

        return sb.toString();
    }
}
