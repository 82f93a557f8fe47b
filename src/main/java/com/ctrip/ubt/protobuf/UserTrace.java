/*
 * Defines an immutable Wire protobuf message for one trace record, with eight fields tagged 1 to
 * 8: four unsigned 64-bit numbers, two strings, a repeated list of MapFieldEntry messages and an
 * unsigned 32-bit number. A message is built either through the public constructor or by filling a
 * Builder and calling build, which passes the Builder's fields to that constructor. equals
 * compares all eight fields. hashCode folds the same eight fields into one value and caches it in
 * the inherited hashCode field.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class UserTrace extends Message {

    /**
     * The constructor stores each field as passed, so an unset field stays null; these constants
     * are separate fallback values that readers can apply themselves.
     */
    public static final Long DEFAULT_PVID = 0L;
    private static final long serialVersionUID = 0L;
    public static final Long DEFAULT_SEQUENCE = 0L;
    public static final Long DEFAULT_TS = 0L;
    public static final Long DEFAULT_SID = 0L;
    public static final String DEFAULT_PAGE = "";
    public static final String DEFAULT_TRACE_CODE = "";
    public static final List<MapFieldEntry> DEFAULT_EXTRA_DATA = Collections.emptyList();
    public static final Integer DEFAULT_REALTIME = 0;

    /**
     * Tag numbers and wire types fix the encoded form, so changing either one breaks decoding of
     * data already encoded with the old values.
     */
    @ProtoField(tag = 1, type = Message.Datatype.UINT64)
    public final Long sequence;

    @ProtoField(tag = 2, type = Message.Datatype.UINT64)
    public final Long ts;

    @ProtoField(tag = 3, type = Message.Datatype.UINT64)
    public final Long sid;

    @ProtoField(tag = 4, type = Message.Datatype.UINT64)
    public final Long pvid;

    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public final String page;

    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public final String trace_code;

    /**
     * The only repeated field; the constructor stores it through Message.immutableCopyOf rather
     * than as given.
     */
    @ProtoField(tag = 7, messageType = MapFieldEntry.class, label = Message.Label.REPEATED)
    public final List<MapFieldEntry> extra_data;

    @ProtoField(tag = 8, type = Message.Datatype.UINT32)
    public final Integer realtime;

    /**
     * Copies the builder's eight fields through the public constructor, then hands the builder to
     * the base class so any state the base Builder holds is carried into the message as well.
     */
    private UserTrace(Builder builder) {
        this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.trace_code, builder.extra_data, builder.realtime);
        setBuilder(builder);
    }

    /**
     * Raw-typed helper used by Builder's copy constructor, so a new builder gets a list from
     * Message.copyOf instead of sharing the message's list.
     */
    public static List copyExtraData(List list) {
        return Message.copyOf(list);
    }

    /**
     * Returns true for the same instance, false for anything that is not a UserTrace, and
     * otherwise true only when every one of the eight field pairs matches under the base class's
     * equals helper.
     */
    public boolean equals(Object obj) {
        boolean isEqual = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UserTrace)) {
            return false;
        }
        UserTrace userTrace = (UserTrace) obj;
        if (!(equals(this.sequence, userTrace.sequence) && equals(this.ts, userTrace.ts) && equals(this.sid, userTrace.sid) && equals(this.pvid, userTrace.pvid) && equals(this.page, userTrace.page) && equals(this.trace_code, userTrace.trace_code) && equals(this.extra_data, userTrace.extra_data) && equals(this.realtime, userTrace.realtime))) {
            isEqual = false;
        }
        return isEqual;
    }

    /**
     * Only extra_data goes through Message.immutableCopyOf; the other seven values are stored as
     * given, nulls included.
     */
    public UserTrace(Long sequence, Long ts, Long sid, Long pvid, String page, String trace_code, List<MapFieldEntry> list, Integer realtime) {
        this.sequence = sequence;
        this.ts = ts;
        this.sid = sid;
        this.pvid = pvid;
        this.page = page;
        this.trace_code = trace_code;
        this.extra_data = Message.immutableCopyOf(list);
        this.realtime = realtime;
    }

    /**
     * A cached value of 0 means "not yet computed", so a message whose real hash is 0 recomputes
     * it on every call; the cache works because every field is final.
     */
    public int hashCode() {
        int result = this.hashCode;
        if (result != 0) {
            return result;
        }
        int partial;
        Long longValue = this.sequence;
        int realtimeHash = 0;
        if (longValue != null) {
            partial = longValue.hashCode();
        } else {
            partial = 0;
        }
        // Each step multiplies the running value by 37 and adds the next field's hash, with null
        // adding 0; for example, with sequence 1 and both ts and sid null, the value after sid is
        // (1*37+0)*37*37 = 50653.
        int accumulated = (partial * 37) + (this.ts != null ? this.ts.hashCode() : 0);
        Long idValue = this.sid;
        int combined = ((accumulated * 37) + (idValue != null ? idValue.hashCode() : 0)) * 37;
        idValue = this.pvid;
        partial = (combined + (idValue != null ? idValue.hashCode() : 0)) * 37;
        String text = this.page;
        accumulated = (partial + (text != null ? text.hashCode() : 0)) * 37;
        text = this.trace_code;
        combined = accumulated + (text != null ? text.hashCode() : 0);
        List list = this.extra_data;
        // A null extra_data list adds 1 instead of the 0 that a null adds for every other field.
        partial = ((combined * 37) + (list != null ? list.hashCode() : 1)) * 37;
        Integer realtimeValue = this.realtime;
        if (realtimeValue != null) {
            realtimeHash = realtimeValue.hashCode();
        }
        result = partial + realtimeHash;
        this.hashCode = result;
        return result;
    }

    /**
     * A mutable counterpart of the message, with public fields that can be set directly or through
     * chained setters that each return this; each call to build creates a new UserTrace, so one
     * builder can produce several messages.
     */
    public static final class Builder extends com.squareup.wire.Message.Builder<UserTrace> {
        public Long ts;
        public Long pvid;
        public Long sequence;
        public String trace_code;
        public Long sid;
        public String page;
        public Integer realtime;
        public List<MapFieldEntry> extra_data;

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        public Builder pvid(Long pvid) {
            this.pvid = pvid;
            return this;
        }

        public Builder realtime(Integer realtime) {
            this.realtime = realtime;
            return this;
        }

        public UserTrace build() {
            return new UserTrace(this);
        }

        /**
         * With a null source the builder starts empty; otherwise it takes every field of the
         * source, and extra_data goes through copyExtraData instead of being shared.
         */
        public Builder(UserTrace userTrace) {
            super(userTrace);
            if (userTrace != null) {
                this.sequence = userTrace.sequence;
                this.ts = userTrace.ts;
                this.sid = userTrace.sid;
                this.pvid = userTrace.pvid;
                this.page = userTrace.page;
                this.trace_code = userTrace.trace_code;
                this.extra_data = UserTrace.copyExtraData(userTrace.extra_data);
                this.realtime = userTrace.realtime;
            }
        }

        public Builder extra_data(List<MapFieldEntry> list) {
            // The list passes through checkForNulls before it is stored.
            this.extra_data = Message.Builder.checkForNulls(list);
            return this;
        }

        public Builder() {
        }

        public Builder trace_code(String trace_code) {
            this.trace_code = trace_code;
            return this;
        }

        public Builder sequence(Long sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder ts(Long ts) {
            this.ts = ts;
            return this;
        }

        public Builder sid(Long sid) {
            this.sid = sid;
            return this;
        }
    }

}
