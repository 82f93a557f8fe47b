/*
 * Holds one named numeric measurement with its page, session-style ids and a repeated list of
 * MapFieldEntry tags as an immutable Wire protocol buffer message. A Builder gathers the nine
 * values through chained setters, or from an existing message. Its build method passes them
 * through the private constructor to the public one and then calls setBuilder. Equality and
 * hashing cover the same nine fields in tag order, and the hash is cached in the inherited
 * hashCode field after the first call. Default constants give zero or empty values, with
 * DEFAULT_TS, DEFAULT_SID and DEFAULT_PVID sharing one Long assigned in the static block.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class UserMetric extends Message
{
    /**
     * Builder class for UserMetric.
     */

    public static final class Builder extends Message.Builder<UserMetric>
    {

        /**
         * Public staging fields; build takes each value as it stands, null included.
         */
        public Long sequence;

        public Long ts;

        public Long sid;

        public Long pvid;

        public String page;

        public String metric_name;

        public Double metric_value;

        /**
         * Set through the tags setter, which applies Message.Builder.checkForNulls; a direct
         * assignment skips that check.
         */
        public List<MapFieldEntry> tags;

        public Integer realtime;

        public Builder()
        {
        }

        /**
         * Copies an existing metric into a new builder for modification; a null argument leaves
         * all fields null.
         */
        public Builder(UserMetric usermetric)
        {
            super(usermetric);
            if (usermetric == null)
            {
                return;
            }
            this.sequence = usermetric.sequence;
            this.ts = usermetric.ts;
            this.sid = usermetric.sid;
            this.pvid = usermetric.pvid;
            this.page = usermetric.page;
            this.metric_name = usermetric.metric_name;
            this.metric_value = usermetric.metric_value;
            // The list goes through copyEntryList, which delegates to Message.copyOf; the other
            // values are immutable and are shared directly.
            this.tags = UserMetric.copyEntryList(usermetric.tags);
            this.realtime = usermetric.realtime;
        }

        public Builder metric_name(String value)
        {
            this.metric_name = value;
            return this;
        }

        public Builder metric_value(Double value)
        {
            this.metric_value = value;
            return this;
        }

        public Builder page(String value)
        {
            this.page = value;
            return this;
        }

        public Builder pvid(Long value)
        {
            this.pvid = value;
            return this;
        }

        public Builder realtime(Integer value)
        {
            this.realtime = value;
            return this;
        }

        public Builder sequence(Long value)
        {
            this.sequence = value;
            return this;
        }

        public Builder sid(Long value)
        {
            this.sid = value;
            return this;
        }

        public Builder tags(List<MapFieldEntry> value)
        {
            // The list is passed through checkForNulls before storing, unlike the scalar setters,
            // which keep their argument as given.
            this.tags = Message.Builder.checkForNulls(value);
            return this;
        }

        public Builder ts(Long value)
        {
            this.ts = value;
            return this;
        }

        /**
         * Creates a new message per call, so one builder can yield several messages.
         */
        @Override
        public UserMetric build()
        {
            return new UserMetric(this);
        }
    }


    public static final String DEFAULT_PAGE = "";

    public static final String DEFAULT_METRIC_NAME = "";

    public static final Long DEFAULT_SEQUENCE = Long.valueOf(0L);

    /**
     * No initializer here; the static block at the end of the class assigns it.
     */
    public static final Long DEFAULT_TS;

    public static final Long DEFAULT_SID;

    public static final Long DEFAULT_PVID;

    /**
     * Boxed 0.0 default for metric_value; like the other defaults, the constructor does not apply
     * it to a null argument.
     */
    public static final Double DEFAULT_METRIC_VALUE = Double.valueOf(0.0D);

    public static final List<MapFieldEntry> DEFAULT_TAGS = Collections.emptyList();

    public static final Integer DEFAULT_REALTIME = Integer.valueOf(0);

    private static final long serialVersionUID = 0L;

    /**
     * 序列号
     */
    @ProtoField(tag = 1, type = Datatype.UINT64)
    public final Long sequence;


    /**
     * timestamp
     */
    @ProtoField(tag = 2, type = Datatype.UINT64)
    public final Long ts;

    /**
     * Tag numbers, not names or declaration order, link encoded data to fields, so they must stay
     * fixed.
     */
    @ProtoField(tag = 3, type = Datatype.UINT64)
    public final Long sid;

    @ProtoField(tag = 4, type = Datatype.UINT64)
    public final Long pvid;

    /**
     * 页面名
     */
    @ProtoField(tag = 5, type = Datatype.STRING)
    public final String page;

    /**
     * metric名字
     */
    @ProtoField(tag = 6, type = Datatype.STRING)
    public final String metric_name;

    /**
     * metric值
     */
    @ProtoField(tag = 7, type = Datatype.DOUBLE)
    public final Double metric_value;

    /**
     * Repeated field under tag 8; the constructor assigns it through Message.immutableCopyOf,
     * unlike the scalar fields.
     */
    @ProtoField(label = Label.REPEATED, messageType = MapFieldEntry.class, tag = 8)
    public final List<MapFieldEntry> tags;

    @ProtoField(tag = 9, type = Datatype.UINT32)
    public final Integer realtime;

    /**
     * Each scalar argument is stored as passed, null included.
     */
    public UserMetric(Long sequence, Long ts, Long sid, Long pvid, String page, String metric_name, Double metric_value, List<MapFieldEntry> tags, Integer realtime)
    {
        this.sequence = sequence;
        this.ts = ts;
        this.sid = sid;
        this.pvid = pvid;
        this.page = page;
        this.metric_name = metric_name;
        this.metric_value = metric_value;
        this.tags = Message.immutableCopyOf(tags);
        this.realtime = realtime;
    }

    /**
     * Called from Builder.build; setBuilder follows the full field assignment done by the public
     * constructor.
     */
    private UserMetric(Builder builder)
    {
        this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.metric_name, builder.metric_value, builder.tags, builder.realtime);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object o)
    {
        // Same-instance shortcut; the instanceof test below returns false for null.
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof UserMetric))
        {
            return false;
        } else
        {
            UserMetric usermetric = (UserMetric)o;
            // Compares the nine fields in tag order, the same set hashCode folds.
            return equals(sequence, usermetric.sequence) && equals(ts, usermetric.ts) && equals(sid, usermetric.sid) && equals(pvid, usermetric.pvid) && equals(page, usermetric.page) && equals(metric_name, usermetric.metric_name) && equals(metric_value, usermetric.metric_value) && equals(tags, usermetric.tags) && equals(realtime, usermetric.realtime);
        }
    }

    @Override
    public int hashCode()
    {
        // A cached value of 0 means not yet computed, so a message whose hash is truly 0 is
        // recomputed on each call.
        int i = hashCode;
        if (i == 0)
        {
            // The temporaries are reused so that each step computes running * 37 + fieldHash in
            // tag order, with silent int overflow.
            int l;
            int i1;
            int j1;
            int k1;
            if (sequence != null)
            {
                l = sequence.hashCode();
            } else
            {
                l = 0;
            }
            l *= 37;
            if (ts != null)
            {
                i1 = ts.hashCode();
            } else
            {
                i1 = 0;
            }
            i = (l + i1) * 37;
            if (sid != null)
            {
                l = sid.hashCode();
            } else
            {
                l = 0;
            }
            j1 = i + l;
            k1 = j1 * 37;
            if (pvid != null)
            {
                i = pvid.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (page != null)
            {
                i = page.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (metric_name != null)
            {
                i = metric_name.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            // Double.hashCode is derived from the value's bit pattern, so 0.0 and -0.0 contribute
            // different hashes.
            if (metric_value != null)
            {
                i = metric_value.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            // A null list contributes 1, not 0. Example: with every field null, the value is 0
            // until here, then 1, and realtime gives 1 * 37 + 0 = 37.
            if (tags != null)
            {
                i = tags.hashCode();
            } else
            {
                i = 1;
            }
            j1 = k1 + i;
            i1 = j1 * 37;
            if (realtime != null)
            {
                i = realtime.hashCode();
            } else
            {
                i = 0;
            }
            i = i1 + i;
            // Cached for later calls; the fields are final, so it need not be recomputed.
            hashCode = i;
        }
        return i;
    }

    /**
     * Raw-typed helper for the Builder copy constructor, delegating to Message.copyOf.
     */
    public static List copyEntryList(List list)
    {
        return Message.copyOf(list);
    }

    /**
     * Runs after DEFAULT_SEQUENCE's initializer because static initialization follows textual
     * order, so the three defaults all refer to that 0L Long.
     */
    static 
    {
        DEFAULT_TS = DEFAULT_SEQUENCE;
        DEFAULT_SID = DEFAULT_TS;
        DEFAULT_PVID = DEFAULT_SID;
    }
}
