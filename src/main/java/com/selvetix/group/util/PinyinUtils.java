package com.selvetix.group.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.Locale;

/**
 * Index letters for the contact list (device_contacts groups contacts by them).
 */
public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * The upper-case letter a name is filed under: a Latin first letter itself, a Chinese first
     * character the first letter of its pinyin ("张三" gives "Z"), anything else "#".
     */
    public static String getPinYinHeadChar(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return "#";
        }
        char first = name.trim().charAt(0);
        if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
            return String.valueOf(first).toUpperCase(Locale.ROOT);
        }
        try {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first, FORMAT);
            if (pinyin != null && pinyin.length > 0 && !TextUtils.isEmpty(pinyin[0])) {
                char letter = pinyin[0].charAt(0);
                if (letter >= 'A' && letter <= 'Z') {
                    return String.valueOf(letter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#";
    }
}
