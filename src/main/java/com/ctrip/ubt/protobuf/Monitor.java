/*
 * Defines a Wire protobuf message for a single metric sample. It carries sequence and timestamp
 * counters, identifiers, a page name, a metric name and value, repeated key-value tags, and a
 * realtime number. A Builder collects the values, and build() runs them through the public
 * constructor, which stores the tags through immutableCopyOf. Field-by-field equality and a lazily
 * cached hash make instances usable as value objects.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.DOUBLE;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Datatype.UINT64;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Every DEFAULT_ constant here is only a published default, because the constructor stores null
 * for any field the builder leaves unset.
 */
public final class Monitor extends Message {

	private static final long serialVersionUID = 0L;

	public static final Long DEFAULT_SEQUENCE = 0L;
	public static final Long DEFAULT_TS = DEFAULT_SEQUENCE;
	public static final Long DEFAULT_SID = DEFAULT_TS;
	public static final Long DEFAULT_PVID = DEFAULT_SID;
	public static final String DEFAULT_PAGE = "";
	public static final String DEFAULT_METRIC_NAME = "";
	public static final Double DEFAULT_METRIC_VALUE = 0D;
	/**
	 * Collections.emptyList() is shared and immutable, so callers must not try to add to
	 * DEFAULT_TAGS.
	 */
	public static final List<MapFieldEntry> DEFAULT_TAGS = Collections.emptyList();
	public static final Integer DEFAULT_REALTIME = 0;

	/** 序列号 */
	@ProtoField(tag = 1, type = UINT64)
	public final Long sequence;

	/** 时间戳 */
	@ProtoField(tag = 2, type = UINT64)
	public final Long ts;

	@ProtoField(tag = 3, type = UINT64)
	public final Long sid;

	@ProtoField(tag = 4, type = UINT64)
	public final Long pvid;

	/** 页面名称 */
	@ProtoField(tag = 5, type = STRING)
	public final String page;

	/** 指标名称 */
	@ProtoField(tag = 6, type = STRING)
	public final String metric_name;

	/** 指标值 */
	@ProtoField(tag = 7, type = DOUBLE)
	public final Double metric_value;

	/** 键值对标签 */
	@ProtoField(tag = 8, label = REPEATED, messageType = MapFieldEntry.class)
	public final List<MapFieldEntry> tags;

	@ProtoField(tag = 9, type = UINT32)
	public final Integer realtime;

	/**
	 * Only tags is passed through immutableCopyOf, so later changes to the caller's list do not
	 * reach the message. The other fields are immutable boxed values or strings and are stored as
	 * they are.
	 */
	public Monitor(Long sequence, Long ts, Long sid, Long pvid, String page, String metric_name, Double metric_value, List<MapFieldEntry> tags, Integer realtime) {
		this.sequence = sequence;
		this.ts = ts;
		this.sid = sid;
		this.pvid = pvid;
		this.page = page;
		this.metric_name = metric_name;
		this.metric_value = metric_value;
		this.tags = immutableCopyOf(tags);
		this.realtime = realtime;
	}

	/**
	 * The arguments follow the declared field order, so adding a field means changing this call,
	 * the public constructor, equals, hashCode and the Builder together.
	 */
	private Monitor(Builder builder) {
		this(builder.sequence, builder.ts, builder.sid, builder.pvid, builder.page, builder.metric_name, builder.metric_value, builder.tags, builder.realtime);
		setBuilder(builder);
	}

	/**
	 * This static helper only delegates to Message.copyOf and uses raw List types, so it offers no
	 * compile-time element type.
	 */
	public static List copyOfTags(List list) {
		return Message.copyOf(list);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Monitor))
			return false;
		Monitor other = (Monitor) o;
		// The tags lists are compared with List equality, so the same entries in a different order
		// make two messages unequal.
		return equals(sequence, other.sequence) && equals(ts, other.ts) && equals(sid, other.sid) && equals(pvid, other.pvid) && equals(page, other.page) && equals(metric_name, other.metric_name)
				&& equals(metric_value, other.metric_value) && equals(tags, other.tags) && equals(realtime, other.realtime);
	}

	@Override
	public int hashCode() {
		// The hash is computed once and cached. A null tags list contributes 1, and an empty list
		// also has List hash 1, so both hash alike. With every field null or empty the trace is 0
		// up to metric_value, 0*37+1 = 1 after tags, and 1*37+0 = 37 after realtime.
		int result = hashCode;
		if (result == 0) {
			result = sequence != null ? sequence.hashCode() : 0;
			result = result * 37 + (ts != null ? ts.hashCode() : 0);
			result = result * 37 + (sid != null ? sid.hashCode() : 0);
			result = result * 37 + (pvid != null ? pvid.hashCode() : 0);
			result = result * 37 + (page != null ? page.hashCode() : 0);
			result = result * 37 + (metric_name != null ? metric_name.hashCode() : 0);
			result = result * 37 + (metric_value != null ? metric_value.hashCode() : 0);
			result = result * 37 + (tags != null ? tags.hashCode() : 1);
			result = result * 37 + (realtime != null ? realtime.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder<Monitor> {

		public Long sequence;
		public Long ts;
		public Long sid;
		public Long pvid;
		public String page;
		public String metric_name;
		public Double metric_value;
		public List<MapFieldEntry> tags;
		public Integer realtime;

		public Builder() {
		}

		/**
		 * Unlike the scalar fields, tags is copied with copyOf, so editing the builder's list
		 * cannot alter the message it came from.
		 */
		public Builder(Monitor message) {
			super(message);
			if (message == null)
				return;
			this.sequence = message.sequence;
			this.ts = message.ts;
			this.sid = message.sid;
			this.pvid = message.pvid;
			this.page = message.page;
			this.metric_name = message.metric_name;
			this.metric_value = message.metric_value;
			this.tags = copyOf(message.tags);
			this.realtime = message.realtime;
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

		public Builder pvid(Long pvid) {
			this.pvid = pvid;
			return this;
		}

		public Builder page(String page) {
			this.page = page;
			return this;
		}

		public Builder metric_name(String metric_name) {
			this.metric_name = metric_name;
			return this;
		}

		public Builder metric_value(Double metric_value) {
			this.metric_value = metric_value;
			return this;
		}

		/**
		 * The list goes through the base's checkForNulls before it is stored, and the same list
		 * object is kept as the builder's tags.
		 */
		public Builder tags(List<MapFieldEntry> tags) {
			this.tags = checkForNulls(tags);
			return this;
		}

		public Builder realtime(Integer realtime) {
			this.realtime = realtime;
			return this;
		}

		@Override
		public Monitor build() {
			return new Monitor(this);
		}
	}
}
