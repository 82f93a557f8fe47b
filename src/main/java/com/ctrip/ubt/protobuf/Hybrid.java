/*
 * Wire protobuf message for one hybrid tracking event: sequence, send timestamp, server sequence
 * and page view id as unsigned 64-bit values, then page, event type, the common and data payloads
 * as strings, and a realtime flag. The nested Builder gathers fields through chained setters, and
 * build hands them to the private constructor, which delegates to the public one. Fields stay as
 * given; unset ones remain null and the DEFAULT_ constants are not applied here.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class Hybrid extends Message {

  private static final long serialVersionUID = 0L;

  /**
   * Defaults declared for each field of the proto schema; nothing in this class assigns them.
   */
  public static final Long DEFAULT_SEQUENCE = 0L;
  public static final Long DEFAULT_TS = 0L;
  public static final Long DEFAULT_SID = 0L;
  public static final Long DEFAULT_PVID = 0L;
  public static final String DEFAULT_PAGE = "";
  public static final String DEFAULT_TYPE = "";
  public static final String DEFAULT_COMMON = "";
  public static final String DEFAULT_DATA = "";
  public static final Integer DEFAULT_REALTIME = 0;

  /**
   * message delivery sequence, it may be dropped
   */
  @ProtoField(tag = 1, type = Datatype.UINT64)
  public final Long sequence;

  /**
   * send ts
   */
  @ProtoField(tag = 2, type = Datatype.UINT64)
  public final Long ts;

  /**
   * server side send seq
   */
  @ProtoField(tag = 3, type = Datatype.UINT64)
  public final Long sid;

  /**
   * page view id
   */
  @ProtoField(tag = 4, type = Datatype.UINT64)
  public final Long pvid;

  /**
   * page id
   */
  @ProtoField(tag = 5, type = Datatype.STRING)
  public final String page;

  /**
   * event type
   */
  @ProtoField(tag = 6, type = Datatype.STRING)
  public final String type;

  /**
   * common property, serialized json object or base64 encoded pb object
   */
  @ProtoField(tag = 7, type = Datatype.STRING)
  public final String common;

  /**
   * data property, serialized json object or base64 encoded pb object
   */
  @ProtoField(tag = 8, type = Datatype.STRING)
  public final String data;

  /**
   * 0 for false: not in realtime, 1 for true: in real time
   */
  @ProtoField(tag = 9, type = Datatype.UINT32)
  public final Integer realtime;

  /**
   * Stores each argument as is, nulls included; nothing here keeps realtime to 0 or 1.
   */
  public Hybrid(Long sequence, Long ts, Long sid, Long pvid, String page, String type, String common, String data, Integer realtime) {
    this.sequence = sequence;
    this.ts = ts;
    this.sid = sid;
    this.pvid = pvid;
    this.page = page;
    this.type = type;
    this.common = common;
    this.data = data;
    this.realtime = realtime;
  }

  private Hybrid(Builder builder) {
    this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.type, builder.common, builder.data, builder.realtime);
    // setBuilder runs after this(...) has assigned the fields, since Java requires the delegating
    // constructor call to come first.
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Hybrid)) return false;
    Hybrid o = (Hybrid) other;
    // Two events are equal only when all nine fields match, each compared through the Message base
    // class's equals helper.
    return equals(sequence, o.sequence)
        && equals(ts, o.ts)
        && equals(sid, o.sid)
        && equals(pvid, o.pvid)
        && equals(page, o.page)
        && equals(type, o.type)
        && equals(common, o.common)
        && equals(data, o.data)
        && equals(realtime, o.realtime);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field, with 0 meaning not yet computed.
    int result = hashCode;
    if (result == 0) {
      // Each field is folded in with multiplier 37 and a null adds 0: with only sequence 1L and ts
      // 2L set, the start is 1, then 1*37 + 2 = 39, then each of the seven null fields multiplies
      // by 37, wrapping as int.
      result = sequence != null ? sequence.hashCode() : 0;
      result = result * 37 + (ts != null ? ts.hashCode() : 0);
      result = result * 37 + (sid != null ? sid.hashCode() : 0);
      result = result * 37 + (pvid != null ? pvid.hashCode() : 0);
      result = result * 37 + (page != null ? page.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (common != null ? common.hashCode() : 0);
      result = result * 37 + (data != null ? data.hashCode() : 0);
      result = result * 37 + (realtime != null ? realtime.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<Hybrid> {

    public Long sequence;
    public Long ts;
    public Long sid;
    public Long pvid;
    public String page;
    public String type;
    public String common;
    public String data;
    public Integer realtime;

    public Builder() {
    }

    /**
     * Copies all nine fields from message; a null message leaves the builder empty.
     */
    public Builder(Hybrid message) {
      super(message);
      if (message == null) return;
      this.sequence = message.sequence;
      this.ts = message.ts;
      this.sid = message.sid;
      this.pvid = message.pvid;
      this.page = message.page;
      this.type = message.type;
      this.common = message.common;
      this.data = message.data;
      this.realtime = message.realtime;
    }

    /**
     * message delivery sequence, it may be dropped
     */
    public Builder sequence(Long sequence) {
      this.sequence = sequence;
      return this;
    }

    /**
     * send ts
     */
    public Builder ts(Long ts) {
      this.ts = ts;
      return this;
    }

    /**
     * server side send seq
     */
    public Builder sid(Long sid) {
      this.sid = sid;
      return this;
    }

    /**
     * page view id
     */
    public Builder pvid(Long pvid) {
      this.pvid = pvid;
      return this;
    }

    /**
     * page id
     */
    public Builder page(String page) {
      this.page = page;
      return this;
    }

    /**
     * event type
     */
    public Builder type(String type) {
      this.type = type;
      return this;
    }

    /**
     * common property, serialized json object or base64 encoded pb object
     */
    public Builder common(String common) {
      this.common = common;
      return this;
    }

    /**
     * data property, serialized json object or base64 encoded pb object
     */
    public Builder data(String data) {
      this.data = data;
      return this;
    }

    /**
     * 0 for false: not in realtime, 1 for true: in real time
     */
    public Builder realtime(Integer realtime) {
      // Any Integer is accepted; the 0 or 1 meaning in the field comment is not checked.
      this.realtime = realtime;
      return this;
    }

    @Override
    public Hybrid build() {
      // A new Hybrid per call, built from the builder's current values.
      return new Hybrid(this);
    }
  }
}
