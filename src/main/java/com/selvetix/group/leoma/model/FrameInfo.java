package com.selvetix.group.leoma.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

/**
 * The page an InitFrame opens: {"site": url, "data": {k: v, ...}, "referer": url}. With data the
 * page is loaded by POST of k=v pairs, otherwise by GET.
 */
public class FrameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson's JsonObject is not Serializable, so data travels in Java serialization (InitFrame goes
     * into an Intent as "pageData") as its JSON text.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("site", String.class),
            new ObjectStreamField("referer", String.class),
            new ObjectStreamField("dataJson", String.class),
    };

    private String site;
    private JsonObject data;
    private String referer;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public JsonObject getData() {
        return data;
    }

    public String getReferer() {
        return referer;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("site", site);
        fields.put("referer", referer);
        fields.put("dataJson", data == null ? null : data.toString());
        out.writeFields();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        site = (String) fields.get("site", null);
        referer = (String) fields.get("referer", null);
        String dataJson = (String) fields.get("dataJson", null);
        data = dataJson == null ? null : JsonParser.parseString(dataJson).getAsJsonObject();
    }

    @Override
    public String toString() {
        return "FrameInfo{site='" + site + '\'' + ", data=" + data + ", referer='" + referer + '\'' + '}';
    }
}
