/*
 * Wire protobuf message for one string key and value pair, the element type of the repeated agent
 * and custvars lists in Common. It is built through its Builder or the public constructor, and
 * compares and hashes by both fields.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

public final class MapFieldEntry extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_KEY = "";
  public static final String DEFAULT_VALUE = "";

  @ProtoField(tag = 1, type = STRING)
  public final String key;

  @ProtoField(tag = 2, type = STRING)
  public final String value;

  /**
   * Either argument may be null; equals and hashCode handle null on both sides.
   */
  public MapFieldEntry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  private MapFieldEntry(Builder builder) {
    this(builder.key, builder.value);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof MapFieldEntry)) return false;
    MapFieldEntry o = (MapFieldEntry) other;
    return equals(key, o.key)
        && equals(value, o.value);
  }

  @Override
  public int hashCode() {
    // Cached hash: key "a", whose hash is 97, with a null value gives 97*37 + 0 = 3589, stored so
    // later calls skip the computation.
    int result = hashCode;
    if (result == 0) {
      result = key != null ? key.hashCode() : 0;
      result = result * 37 + (value != null ? value.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<MapFieldEntry> {

    public String key;
    public String value;

    public Builder() {
    }

    /**
     * Copies key and value from message; a null message leaves both unset.
     */
    public Builder(MapFieldEntry message) {
      super(message);
      if (message == null) return;
      this.key = message.key;
      this.value = message.value;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    @Override
    public MapFieldEntry build() {
      return new MapFieldEntry(this);
    }
  }
}
