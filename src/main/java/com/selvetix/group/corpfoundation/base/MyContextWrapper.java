/*
 * Applies an app-chosen language to a Context's resources and hands back a ContextWrapper around
 * that same context. wrap updates the JVM default Locale and the Configuration's locale, plus the
 * default LocaleList on API 24 and above, then pushes the configuration into the context's
 * Resources in place; getContextWrapper() does the same with the held context and
 * Config.CURRENT_LANGUAGE, so CorpContextHolder.setContext must have run first.
 */
package com.selvetix.group.corpfoundation.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.group.corpfoundation.utils.Utils;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {
    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper getContextWrapper(Context context, String currentLanguage) {
        return MyContextWrapper.wrap(context, currentLanguage);
    }

    public static ContextWrapper getContextWrapper() {
        return MyContextWrapper.wrap(CorpContextHolder.getContext(), Config.CURRENT_LANGUAGE);
    }

    /**
     * The codes 'chs' and 'cht' both become 'zh', but the comparison with the system language
     * happens before that mapping; if they differ the locale has no country, e.g. 'en' gives
     * Locale('en'), and if they match region CN is added, so 'cht' yields zh_CN just like 'chs'.
     */
    public static ContextWrapper wrap(Context context, String language) {
        Log.e("ContextWrapper","current language is "+language);
        Log.e("ContextWrapper","system language is "+Utils.getSystemLanguage());
        Configuration config = context.getResources().getConfiguration();
        if(!TextUtils.isEmpty(language)){
            if(!Utils.getSystemLanguage().equals(language)){
                if(language.equals("chs") || language.equals("cht"))language="zh";
                Locale locale = new Locale(language);
                Locale.setDefault(locale);
                if (Build.VERSION.SDK_INT >= 24) {
                    setSystemLocale(config, locale);
                } else {
                    setSystemLocaleLegacy(config, locale);
                }
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }else{
                if(language.equals("chs") || language.equals("cht"))language="zh";
                Locale locale = new Locale(language,"CN");
                Locale.setDefault(locale);
                if (Build.VERSION.SDK_INT >= 24) {
                    setSystemLocale(config, locale);
                } else {
                    setSystemLocaleLegacy(config, locale);
                }
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
        // A null or empty language skips every change above and only wraps the context.
        return new MyContextWrapper(context);
    }


    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.setLocale(locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale){
        config.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        config.setLocales(localeList);
    }
}
