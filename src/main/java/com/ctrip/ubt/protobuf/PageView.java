/*
 * Holds one page-view record as an immutable Wire protocol buffer message with ten fields, each
 * keyed by the tag number in its ProtoField annotation. Callers fill a Builder through its chained
 * setters, or seed one from an existing message with the copy constructor. They then call build,
 * which goes through the private constructor into the public ten-argument constructor and then
 * setBuilder. Messages compare field by field in tag order, and hashCode folds the same fields
 * into a value cached in the inherited hashCode field after its first computation. The DEFAULT_
 * constants are zero and empty values; five of them are one shared Long assigned in the static
 * block.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class PageView extends Message
{
    /**
     * Builder class for PageView.
     */

    public static final class Builder extends Message.Builder<PageView>
    {

        /**
         * Mutable staging fields, public so callers may also assign them directly; build reads
         * each one exactly as it stands, null included.
         */
        public Long sequence;

        public Long ts;

        public Long sid;

        public Long pvid;

        public String page;

        public Long prevpvid;

        public String prevpage;

        public Long duration;

        /**
         * The extra_data setter passes its argument through Message.Builder.checkForNulls before
         * it lands here; a direct assignment to this public field skips that step.
         */
        public List<MapFieldEntry> extra_data;

        public Integer realtime;
        
        public Builder()
        {
        }

        /**
         * Seeds a builder from an existing message so that an altered copy can be built; a null
         * argument leaves every field null.
         */
        public Builder(PageView pageview)
        {
            super(pageview);
            if (pageview == null)
            {
                return;
            }
            this.sequence = pageview.sequence;
            this.ts = pageview.ts;
            this.sid = pageview.sid;
            this.pvid = pageview.pvid;
            this.page = pageview.page;
            this.prevpvid = pageview.prevpvid;
            this.prevpage = pageview.prevpage;
            this.duration = pageview.duration;
            // The list goes through copyEntryList, which delegates to Message.copyOf; the other
            // fields are Long, Integer or String values, which are immutable and can be shared as
            // they are.
            this.extra_data = PageView.copyEntryList(pageview.extra_data);
            this.realtime = pageview.realtime;
        }

        public Builder duration(Long value)
        {
            this.duration = value;
            return this;
        }

        /**
         * Unlike the scalar setters, which store their value untouched, this one passes the list
         * through checkForNulls before storing it.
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

        public Builder prevpage(String value)
        {
            this.prevpage = value;
            return this;
        }

        public Builder prevpvid(Long value)
        {
            this.prevpvid = value;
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

        public Builder ts(Long value)
        {
            this.ts = value;
            return this;
        }

        /**
         * Each call creates a new message from the fields as they are at that moment, so one
         * builder can produce several messages.
         */
        @Override
        public PageView build()
        {
            return new PageView(this);
        }
    }


    /**
     * Empty-string default for the page fields; the constructor does not put it in place of a null
     * argument.
     */
    public static final String DEFAULT_PAGE = "";

    public static final String DEFAULT_PREVPAGE = "";

    public static final Long DEFAULT_SEQUENCE = Long.valueOf(0L);

    /**
     * Declared without an initializer; the static block at the end of the class assigns it.
     */
    public static final Long DEFAULT_TS;

    public static final Long DEFAULT_SID;
    public static final Long DEFAULT_PVID;
    public static final Long DEFAULT_PREVPVID;
    public static final Long DEFAULT_DURATION;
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
     * Values are encoded under the annotation's tag number, so changing or reusing a tag breaks
     * the reading of data already encoded.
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
     * 上一个页面视图id
     */
    @ProtoField(tag = 6, type = Datatype.UINT64)
    public final Long prevpvid;

    /**
     * 上一个页面名
     */
    @ProtoField(tag = 7, type = Datatype.STRING)
    public final String prevpage;

    @ProtoField(tag = 8, type = Datatype.UINT64)
    public final Long duration;

    /**
     * Repeated MapFieldEntry field; the constructor assigns it through Message.immutableCopyOf,
     * while every other field is stored as passed.
     */
    @ProtoField(label = Label.REPEATED, messageType = MapFieldEntry.class, tag = 9)
    public final List<MapFieldEntry> extra_data;

    /**
     * Declared as protobuf UINT32 but held in a Java Integer.
     */
    @ProtoField(tag = 10, type = Datatype.UINT32)
    public final Integer realtime;

    /**
     * No DEFAULT_ value is filled in for a null argument, so unset fields read as null on the
     * built message.
     */
    public PageView(Long sequence, Long ts, Long sid, Long pvid, String page, Long prevpvid, String prevpage, Long duration, List<MapFieldEntry> extra_data, Integer realtime)
    {
        this.sequence = sequence;
        this.ts = ts;
        this.sid = sid;
        this.pvid = pvid;
        this.page = page;
        this.prevpvid = prevpvid;
        this.prevpage = prevpage;
        this.duration = duration;
        this.extra_data = Message.immutableCopyOf(extra_data);
        this.realtime = realtime;
    }

    /**
     * Used by Builder.build; setBuilder runs only after the ten-argument constructor has assigned
     * every field.
     */
    private PageView(Builder builder)
    {
        this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.prevpvid, builder.prevpage, builder.duration, builder.extra_data, builder.realtime);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity shortcut; the instanceof test below also returns false for null.
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof PageView))
        {
            return false;
        } else
        {
            PageView pageview = (PageView)o;
            // Compares the ten fields in tag order with the inherited two-argument equals; these
            // are the same fields hashCode folds.
            return equals(sequence, pageview.sequence) && equals(ts, pageview.ts) && equals(sid, pageview.sid) && equals(pvid, pageview.pvid) && equals(page, pageview.page) && equals(prevpvid, pageview.prevpvid) && equals(prevpage, pageview.prevpage) && equals(duration, pageview.duration) && equals(extra_data, pageview.extra_data) && equals(realtime, pageview.realtime);
        }
    }

    @Override
    public int hashCode()
    {
        // Reads the value cached in the inherited hashCode field. Zero means not yet computed, so
        // a message whose hash works out to 0 is recomputed on every call.
        int i = hashCode;
        if (i == 0)
        {
            // The temporaries l, i1, j1, k1 and i are reused across steps. Together they compute h
            // = h * 37 + fieldHash for each field in tag order, and int overflow wraps silently.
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
            if (prevpvid != null)
            {
                i = prevpvid.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (prevpage != null)
            {
                i = prevpage.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            if (duration != null)
            {
                i = duration.hashCode();
            } else
            {
                i = 0;
            }
            j1 = k1 + i;
            k1 = j1 * 37;
            // A null repeated field contributes 1 instead of 0. Example: with every field null,
            // the running value stays 0 up to here and becomes 1; realtime then gives 1 * 37 + 0 =
            // 37.
            if (extra_data != null)
            {
                i = extra_data.hashCode();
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
            // Fields are final, so later calls return this cached value without recomputing it.
            hashCode = i;
        }
        return i;
    }

    /**
     * Raw-typed helper called by the Builder copy constructor; it only delegates to
     * Message.copyOf.
     */
    public static List copyEntryList(List list)
    {
        return Message.copyOf(list);
    }

    /**
     * Static initializers run in textual order, so DEFAULT_SEQUENCE already holds 0L here. The
     * chain leaves DEFAULT_TS, DEFAULT_SID, DEFAULT_PVID, DEFAULT_PREVPVID and DEFAULT_DURATION
     * all pointing to that same Long.
     */
    static 
    {
        DEFAULT_TS = DEFAULT_SEQUENCE;
        DEFAULT_SID = DEFAULT_TS;
        DEFAULT_PVID = DEFAULT_SID;
        DEFAULT_PREVPVID = DEFAULT_PVID;
        DEFAULT_DURATION = DEFAULT_PREVPVID;
    }
}
