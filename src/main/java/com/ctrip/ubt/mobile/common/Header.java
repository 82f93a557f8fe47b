package com.ctrip.ubt.mobile.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Head of a JSON package: the record type and version, and the positional common values (agent,
 * appid, cid, vid, sid, custvars). Equal headers share one package, so equals and hashCode cover
 * all three.
 */
public class Header implements Serializable {
    private static final long serialVersionUID = 3529150317352497231L;

    private String type;
    private String version;
    private List<Object> common = new ArrayList<Object>();

    public Header() {
    }

    public Header(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Object> getCommon() {
        return common;
    }

    public void setCommon(List<Object> common) {
        this.common = common == null ? new ArrayList<Object>() : common;
    }

    public void addCommon(Object o) {
        common.add(o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Header)) {
            return false;
        }
        Header h = (Header) o;
        return eq(type, h.type) && eq(version, h.version) && eq(common, h.common);
    }

    @Override
    public int hashCode() {
        int result = type == null ? 0 : type.hashCode();
        result = 31 * result + (version == null ? 0 : version.hashCode());
        result = 31 * result + (common == null ? 0 : common.hashCode());
        return result;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
