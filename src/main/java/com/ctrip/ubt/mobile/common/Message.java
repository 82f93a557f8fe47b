package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Package.SubPack;

/**
 * One queued analytics record: its type (m_pv, m_action, m_metric, m_trace, m_monitor, m_hybrid),
 * format version, priority (99 = real-time), offer and expiry times, the row id it got in
 * ubt_mobile_msg, and its payload as a protobuf SubPack (or, for old rows, as UBTData).
 */
public class Message implements Comparable<Message> {

    private int id;
    private String type;
    private String version;
    private short priority;
    private long offerTime;
    private long expireTime;
    private SubPack subPack;
    private UBTData ubtData;

    public Message() {
    }

    public Message(String type, String version, short priority, long offerTime, SubPack subPack) {
        this.type = type;
        this.version = version;
        this.priority = priority;
        this.offerTime = offerTime;
        this.subPack = subPack;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public long getOfferTime() {
        return offerTime;
    }

    public void setOfferTime(long offerTime) {
        this.offerTime = offerTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public SubPack getSubPack() {
        return subPack;
    }

    public void setSubPack(SubPack subPack) {
        this.subPack = subPack;
    }

    public UBTData getUbtData() {
        return ubtData;
    }

    public void setUbtData(UBTData ubtData) {
        this.ubtData = ubtData;
    }

    /**
     * Oldest offer first, so sequence numbers handed out over a sorted list follow the order in
     * which the records were made.
     */
    @Override
    public int compareTo(Message other) {
        if (offerTime != other.offerTime) {
            return offerTime < other.offerTime ? -1 : 1;
        }
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Message{id=" + id + ", type=" + type + ", version=" + version + ", priority=" + priority
                + ", offerTime=" + offerTime + ", expireTime=" + expireTime + "}";
    }
}
