/*
 * Wire protobuf message for per-client fields: app id, visitor id, cookie id, plus agent and
 * custom variable lists of MapFieldEntry pairs. The nested Builder collects fields with chained
 * setters, and build passes them to the private constructor, which delegates to the public one and
 * stores the lists through immutableCopyOf. Equality compares all five fields, and the hash is
 * computed once and cached.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

public final class Common extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_APPID = "";
  public static final String DEFAULT_VID = "";
  public static final String DEFAULT_CID = "";
  /**
   * Empty lists declared as the defaults for the two repeated fields.
   */
  public static final List<MapFieldEntry> DEFAULT_AGENT = Collections.emptyList();
  public static final List<MapFieldEntry> DEFAULT_CUSTVARS = Collections.emptyList();

  /**
   * app id
   */
  @ProtoField(tag = 1, type = STRING)
  public final String appid;

  /**
   * device independent visitor id
   */
  @ProtoField(tag = 2, type = STRING)
  public final String vid;

  /**
   * cookieid
   */
  @ProtoField(tag = 3, type = STRING)
  public final String cid;

  /**
   * platform,os,network,devicename...
   */
  @ProtoField(tag = 4, label = REPEATED, messageType = MapFieldEntry.class)
  public final List<MapFieldEntry> agent;

  /**
   * custom variables
   */
  @ProtoField(tag = 5, label = REPEATED, messageType = MapFieldEntry.class)
  public final List<MapFieldEntry> custvars;

  public Common(String appid, String vid, String cid, List<MapFieldEntry> agent, List<MapFieldEntry> custvars) {
    this.appid = appid;
    this.vid = vid;
    this.cid = cid;
    this.agent = immutableCopyOf(agent);
    this.custvars = immutableCopyOf(custvars);
  }

  private Common(Builder builder) {
    this(builder.appid, builder.vid, builder.cid, builder.agent, builder.custvars);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Common)) return false;
    Common o = (Common) other;
    return equals(appid, o.appid)
        && equals(vid, o.vid)
        && equals(cid, o.cid)
        && equals(agent, o.agent)
        && equals(custvars, o.custvars);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field; 0 means not yet computed, so a hash that
    // works out to 0 is recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = appid != null ? appid.hashCode() : 0;
      result = result * 37 + (vid != null ? vid.hashCode() : 0);
      result = result * 37 + (cid != null ? cid.hashCode() : 0);
      // A null list contributes 1, the same as an empty List, whose hashCode is 1, so null and
      // empty lists give equal hashes.
      result = result * 37 + (agent != null ? agent.hashCode() : 1);
      result = result * 37 + (custvars != null ? custvars.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  /**
   * Static so the Builder's copy constructor can copy the lists through Message.copyOf.
   */
  public static List copyAgentList(List list) {
    return copyOf(list);
  }

  public static List copyCustvarsList(List list) {
    return copyOf(list);
  }

  public static final class Builder extends Message.Builder<Common> {

    public String appid;
    public String vid;
    public String cid;
    public List<MapFieldEntry> agent;
    public List<MapFieldEntry> custvars;

    public Builder() {
    }

    /**
     * Starts a builder from an existing message; a null message leaves every field unset.
     */
    public Builder(Common message) {
      super(message);
      if (message == null) return;
      this.appid = message.appid;
      this.vid = message.vid;
      this.cid = message.cid;
      this.agent = copyAgentList(message.agent);
      this.custvars = copyCustvarsList(message.custvars);
    }

    /**
     * app id
     */
    public Builder appid(String appid) {
      this.appid = appid;
      return this;
    }

    /**
     * device independent visitor id
     */
    public Builder vid(String vid) {
      this.vid = vid;
      return this;
    }

    /**
     * cookieid
     */
    public Builder cid(String cid) {
      this.cid = cid;
      return this;
    }

    /**
     * platform,os,network,devicename...
     */
    public Builder agent(List<MapFieldEntry> agent) {
      // checkForNulls screens the list for null elements before it is stored.
      this.agent = checkForNulls(agent);
      return this;
    }

    /**
     * custom variables
     */
    public Builder custvars(List<MapFieldEntry> custvars) {
      this.custvars = checkForNulls(custvars);
      return this;
    }

    /**
     * Each call makes a new Common from the builder's current fields, so one builder can produce
     * several messages.
     */
    @Override
    public Common build() {
      return new Common(this);
    }
  }
}
