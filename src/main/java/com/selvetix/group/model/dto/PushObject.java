/*
 * Model of a push message that Gson fills in: alert, badge, sound, numeric id, title and a
 * free-form params JSON object. toBean parses a whole message, while setParams(String) parses only
 * the params part. Both catch parsing errors and do not rethrow them, so a bad input produces null
 * or leaves a value unchanged rather than raising an exception.
 */
package com.selvetix.group.model.dto;

import android.text.TextUtils;

import com.selvetix.group.corpfoundation.logger.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class PushObject {
    private String alert;
    private int badge;
    private String sound;
    private int id;
    private JsonObject params;
    private String title;


    /**
     * Returns null when Gson throws, because the exception is only printed; callers need to check
     * the result before using it.
     */
    public static PushObject toBean(String json) {
        PushObject pushObject = null;
        try {
            Gson gson = new Gson();
            pushObject = gson.fromJson(json, PushObject.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushObject;
    }
    public String getAlert() {
        // A null or empty alert is replaced by an empty string and stored, so this getter never
        // returns null. toString reads the field directly, though, and shows null until this
        // getter has run.
        if (TextUtils.isEmpty(alert)) {
            alert = "";
        }
        return alert;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    /**
     * If jsonStr is malformed, the error is logged and params keeps its previous value.
     */
    public void setParams(String jsonStr) {
        try {
            Gson gson = new Gson();
            this.params = gson.fromJson(jsonStr, JsonObject.class);
        } catch (Exception e) {
            LogUtils.logE(e);
        }

    }

    public int getBadge() {
        return badge;
    }

    public int getId() {
        return id;
    }




    public JsonObject getParams() {
        return params;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setId(int id) {
        this.id = id;
    }




    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an alert that getAlert has not yet normalised appears as null.
        return "PushObject{" +
                "alert='" + alert + '\'' +
                ", badge=" + badge +
                ", sound='" + sound + '\'' +
                ", id=" + id +
                ", params=" + params +
                ", title='" + title + '\'' +
                '}';
    }
}
