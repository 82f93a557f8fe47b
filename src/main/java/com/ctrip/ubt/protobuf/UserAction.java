/*
 * Holds one user-action record as an immutable Wire protocol buffer message with ten fields,
 * including a code, target and category string and a repeated list of MapFieldEntry items. A
 * Builder collects values through chained setters, or is seeded from an existing message. Its
 * build method then calls the private constructor, which fills every field through the public
 * constructor before calling setBuilder. equals and hashCode both walk the fields in tag order,
 * and the hash is cached in the inherited hashCode field once computed. Zero and empty defaults
 * are exposed as constants, three of them one shared Long set in the static block.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class UserAction extends Message
{
    /**
     * Builder class for UserAction.
     */

    public static final class Builder extends Message.Builder<UserAction>
    {

        /**
         * Public mutable staging fields; build copies whatever they hold, null included, into the
         * final message fields.
         */
        public Long sequence;

        public Long ts;

        public Long sid;

        public Long pvid;

        public String page;

        public String action_code;

        /**
         * The extra_data setter checks its argument with Message.Builder.checkForNulls; assigning
         * this public field directly bypasses that.
         */
        public List<MapFieldEntry> extra_data;

        public String target;

        public String category;

        public Integer realtime;

        public Builder()
        {
        }

        /**
         * Starts a builder from an existing action so that a changed copy can be built; a null
         * argument returns with every field left null.
         */
        public Builder(UserAction useraction)
        {
            super(useraction);
            if (useraction == null)
            {
                return;
            }
            this.sequence = useraction.sequence;
            this.ts = useraction.ts;
            this.sid = useraction.sid;
            this.pvid = useraction.pvid;
            this.page = useraction.page;
            this.action_code = useraction.action_code;
            // Only the list is routed through a helper, copyEntryList, which delegates to
            // Message.copyOf; the rest are immutable values and are assigned directly.
            this.extra_data = UserAction.copyEntryList(useraction.extra_data);
            this.target = useraction.target;
            this.category = useraction.category;
            this.realtime = useraction.realtime;
        }

        public Builder action_code(String value)
        {
            this.action_code = value;
            return this;
        }

        public Builder category(String value)
        {
            this.category = value;
            return this;
        }

        /**
         * Builds a fresh message on every call, so the builder can be reused and later changes do
         * not touch earlier results.
         */
        @Override
        public UserAction build()
        {
            return new UserAction(this);
        }

        /**
         * The list is passed through checkForNulls before storing; the string and number setters
         * store their argument untouched.
         */
        public Builder extra_data(List<MapFieldEntry> value)
        {
            this.extra_data = Message.Builder.checkForNulls(value);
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

        public Builder target(String value)
        {
            this.target = value;
            return this;
        }

        public Builder ts(Long value)
        {
            this.ts = value;
            return this;
        }
    }


    /**
     * Empty-string defaults; the constructor does not substitute them for null strings.
     */
    public static final String DEFAULT_PAGE = "";

    public static final String DEFAULT_ACTION_CODE = "";

    public static final String DEFAULT_TARGET = "";

    public static final String DEFAULT_CATEGORY = "";

    public static final Long DEFAULT_SEQUENCE = Long.valueOf(0L);

    /**
     * Left without an initializer here and assigned in the static block at the end of the class.
     */
    public static final Long DEFAULT_TS;

    public static final Long DEFAULT_SID;
    public static final Long DEFAULT_PVID;

    public static final List<MapFieldEntry> DEFAULT_EXTRA_DATA = Collections.emptyList();

    public static final Integer DEFAULT_REALTIME = Integer.valueOf(0);

    private static final long serialVersionUID = 0L;

    /**
     * 事件序列号
     */
    @ProtoField(tag = 1, type = Datatype.UINT64)
    public final Long sequence;


    /**
     * timestamp
     */
    @ProtoField(tag = 2, type = Datatype.UINT64)
    public final Long ts;

    /**
     * Encoded under tag 3; tag numbers, not field names or declaration order, decide how stored
     * data maps back to fields.
     */
    @ProtoField(tag = 3, type = Datatype.UINT64)
    public final Long sid;

    /**
     * 页面视图id
     */
    @ProtoField(tag = 4, type = Datatype.UINT64)
    public final Long pvid;

    /**
     * 页面名
     */
    @ProtoField(tag = 5, type = Datatype.STRING)
    public final String page;

    /**
     * action code
     */
    @ProtoField(tag = 6, type = Datatype.STRING)
    public final String action_code;

    /**
     * Repeated field under tag 7; the constructor assigns it through Message.immutableCopyOf,
     * unlike the other nine fields.
     */
    @ProtoField(label = Label.REPEATED, messageType = MapFieldEntry.class, tag = 7)
    public final List<MapFieldEntry> extra_data;

    @ProtoField(tag = 8, type = Datatype.STRING)
    public final String target;

    @ProtoField(tag = 9, type = Datatype.STRING)
    public final String category;

    /**
     * Protobuf UINT32 held in a Java Integer.
     */
    @ProtoField(tag = 10, type = Datatype.UINT32)
    public final Integer realtime;

    /**
     * Null arguments stay null on the message; nothing here applies the DEFAULT_ constants.
     */
    public UserAction(Long sequence, Long ts, Long sid, Long pvid, String page, String action_code, List<MapFieldEntry> extra_data, String target, String category, Integer realtime)
    {
        this.sequence = sequence;
        this.ts = ts;
        this.sid = sid;
        this.pvid = pvid;
        this.page = page;
        this.action_code = action_code;
        this.extra_data = Message.immutableCopyOf(extra_data);
        this.target = target;
        this.category = category;
        this.realtime = realtime;
    }

    /**
     * Reached only from Builder.build; setBuilder is called after every field has been assigned by
     * the public constructor.
     */
    private UserAction(Builder builder)
    {
        this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.action_code, builder.extra_data, builder.target, builder.category, builder.realtime);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object o)
    {
        // Same-object shortcut; the instanceof check below also rejects null.
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof UserAction))
        {
            return false;
        } else
        {
            UserAction useraction = (UserAction)o;
            // All ten fields are compared in tag order; hashCode combines exactly these fields,
            // which keeps equal messages hashing equally.
            return equals(sequence, useraction.sequence) && equals(ts, useraction.ts) && equals(sid, useraction.sid) && equals(pvid, useraction.pvid) && equals(page, useraction.page) && equals(action_code, useraction.action_code) && equals(extra_data, useraction.extra_data) && equals(target, useraction.target) && equals(category, useraction.category) && equals(realtime, useraction.realtime);
        }
    }

    @Override
    public int hashCode()
    {
        // The inherited hashCode field serves as a cache, with 0 meaning not yet computed; a
        // message whose real hash is 0 is therefore recomputed on every call.
        int i = hashCode;
        if (i == 0)
        {
            // These temporaries are reused so that each step computes running * 37 + fieldHash in
            // tag order; int overflow wraps without error.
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
            if (action_code != null)
            {
                i = action_code.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            // A null list adds 1 where other null fields add 0. Example: with every field null,
            // the value is 0 until here, then 1. Target gives 37, category gives 1369, and
            // realtime gives 1369 * 37 = 50653.
            if (extra_data != null)
            {
                i = extra_data.hashCode();
            } else
            {
                i = 1;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (target != null)
            {
                i = target.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (category != null)
            {
                i = category.hashCode();
            } else
            {
                i = 0;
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
            // Stored so later calls skip the computation; the fields are final, so the cached
            // value stays tied to them.
            hashCode = i;
        }
        return i;
    }

    /**
     * Raw-typed helper used by the Builder copy constructor, delegating to Message.copyOf.
     */
    public static List copyEntryList(List list)
    {
        return Message.copyOf(list);
    }

    /**
     * Static initialization follows textual order, so DEFAULT_SEQUENCE is already 0L when this
     * runs. DEFAULT_TS, DEFAULT_SID and DEFAULT_PVID end up as that same Long object.
     */
    static 
    {
        DEFAULT_TS = DEFAULT_SEQUENCE;
        DEFAULT_SID = DEFAULT_TS;
        DEFAULT_PVID = DEFAULT_SID;
    }
}
