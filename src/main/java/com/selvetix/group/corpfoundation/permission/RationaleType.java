/*
 * Permission groups shown in the rationale text. Each constant holds an English keyword and a
 * Chinese description, and toString picks one of them from Config.CURRENT_LANGUAGE.
 */
package com.selvetix.group.corpfoundation.permission;

import com.selvetix.group.corpfoundation.base.Config;

public enum RationaleType {
    CALENDAR("CALENDAR", "日历"),
    CAMERA("CAMERA", "相机"),
    CONTACTS("CONTACTS", "联系人"),
    LOCATION("LOCATION", "定位"),
    /**
     * The keyword need not match the constant name: MICROPHONE shows as "AUDIO".
     */
    MICROPHONE("AUDIO", "麦克风"),
    PHONE("PHONE", "电话"),
    /**
     * CALL and PHONE have identical text, so listing both repeats "电话" in the rationale.
     */
    CALL("PHONE", "电话"),
    SENSORS("SENSORS", "传感器"),
    SMS("SMS", "短信"),
    STORAGE("STORAGE", "数据存储"),
    WINDOW("WINDOW", "悬浮窗");


    private String keyword;
    private String description;

    RationaleType(String keyword, String description) {
        this.keyword = keyword;
        this.description = description;
    }

    @Override
    public String toString() {
        String languageType = Config.CURRENT_LANGUAGE;
        // "chs" and "cht" select the Chinese description, and any other value selects the keyword;
        // for example CAMERA gives "相机" or "CAMERA".
        return languageType.equals("chs") || languageType.equals("cht")?description:keyword;
    }
}
