/*
 * Defines the outer batching envelope for Wire protobuf records. A Package holds a repeated list
 * of SubPack entries. Each SubPack pairs one Common message with separate repeated lists of
 * PageView, Monitor, UserTrace, UserMetric, UserAction and Hybrid records. Both levels follow the
 * same pattern: a Builder gathers fields, build() calls a private constructor that delegates to
 * the public one, and the public constructor stores each list through immutableCopyOf before the
 * builder is registered with setBuilder. Equality compares every field, and hashes are cached
 * after the first computation.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * The message has one repeated field, so a Package is simply the ordered list of its sub-packages.
 */
public final class Package extends Message {

	private static final long serialVersionUID = 0L;

	/**
	 * This empty default is never substituted by the constructor. It is shared and immutable.
	 */
	public static final List<SubPack> DEFAULT_PART = Collections.emptyList();

	/** 数据子包 */
	@ProtoField(tag = 1, label = REPEATED, messageType = SubPack.class)
	public final List<SubPack> part;

	public Package(List<SubPack> part) {
		// Copying through immutableCopyOf separates the message from the caller's list, so
		// mutating the argument afterwards does not change this Package.
		this.part = immutableCopyOf(part);
	}

	private Package(Builder builder) {
		this(builder.part);
		setBuilder(builder);
	}

	/**
	 * This static helper only delegates to Message.copyOf and uses raw List types.
	 */
	public static List copyOfPart(List list) {
		return Message.copyOf(list);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Package))
			return false;
		Package other = (Package) o;
		// Order matters, because part is compared as a List and the same sub-packages in another
		// order are unequal.
		return equals(part, other.part);
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if (result == 0) {
			// A null list and an empty list both hash to 1, since the null branch returns 1 and an
			// empty List also hashes to 1.
			result = part != null ? part.hashCode() : 1;
			hashCode = result;
		}
		return result;
	}

	/**
	 * A SubPack groups one Common message with one list per record kind. A sub-package can
	 * therefore mix kinds, and any list can be empty.
	 */
	public static final class SubPack extends Message {

		private static final long serialVersionUID = 0L;

		public static final List<PageView> DEFAULT_PV = Collections.emptyList();
		public static final List<Monitor> DEFAULT_MONITOR = Collections.emptyList();
		public static final List<UserTrace> DEFAULT_TRACE = Collections.emptyList();
		public static final List<UserMetric> DEFAULT_METRIC = Collections.emptyList();
		public static final List<UserAction> DEFAULT_ACTION = Collections.emptyList();
		public static final List<Hybrid> DEFAULT_HYBRID = Collections.emptyList();

		@ProtoField(tag = 1)
		public final Common common;

		/** 页面访问列表 */
		@ProtoField(tag = 2, label = REPEATED, messageType = PageView.class)
		public final List<PageView> pv;

		/** 监控列表 */
		@ProtoField(tag = 3, label = REPEATED, messageType = Monitor.class)
		public final List<Monitor> monitor;

		/** 跟踪列表 */
		@ProtoField(tag = 4, label = REPEATED, messageType = UserTrace.class)
		public final List<UserTrace> trace;

		/** 指标列表 */
		@ProtoField(tag = 5, label = REPEATED, messageType = UserMetric.class)
		public final List<UserMetric> metric;

		/** 用户操作列表 */
		@ProtoField(tag = 6, label = REPEATED, messageType = UserAction.class)
		public final List<UserAction> action;

		/** Hybrid 列表 */
		@ProtoField(tag = 7, label = REPEATED, messageType = Hybrid.class)
		public final List<Hybrid> hybrid;

		/**
		 * Every list goes through immutableCopyOf independently, while common is stored by
		 * reference because it is an immutable message.
		 */
		public SubPack(Common common, List<PageView> pv, List<Monitor> monitor, List<UserTrace> trace, List<UserMetric> metric, List<UserAction> action, List<Hybrid> hybrid) {
			this.common = common;
			this.pv = immutableCopyOf(pv);
			this.monitor = immutableCopyOf(monitor);
			this.trace = immutableCopyOf(trace);
			this.metric = immutableCopyOf(metric);
			this.action = immutableCopyOf(action);
			this.hybrid = immutableCopyOf(hybrid);
		}

		private SubPack(Builder builder) {
			// The arguments must stay in the declared field order. Swapping two list arguments of
			// different element types would not compile, but the order still has to match the
			// constructor.
			this(builder.common, builder.pv, builder.monitor, builder.trace, builder.metric, builder.action, builder.hybrid);
			setBuilder(builder);
		}

		/**
		 * These six helpers all forward to Message.copyOf and differ only in name.
		 */
		public static List copyOfPv(List list) {
			return Message.copyOf(list);
		}

		public static List copyOfMonitor(List list) {
			return Message.copyOf(list);
		}

		public static List copyOfTrace(List list) {
			return Message.copyOf(list);
		}

		public static List copyOfMetric(List list) {
			return Message.copyOf(list);
		}

		public static List copyOfAction(List list) {
			return Message.copyOf(list);
		}

		public static List copyOfHybrid(List list) {
			return Message.copyOf(list);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof SubPack))
				return false;
			SubPack other = (SubPack) o;
			// All seven fields must match, and the six lists are order-sensitive.
			return equals(common, other.common) && equals(pv, other.pv) && equals(monitor, other.monitor) && equals(trace, other.trace) && equals(metric, other.metric)
					&& equals(action, other.action) && equals(hybrid, other.hybrid);
		}

		@Override
		public int hashCode() {
			int result = hashCode;
			if (result == 0) {
				// Each list adds 1 when it is null or empty. With common null and all six lists
				// empty the trace is 0, 1, 38, 1407, 52060, 1926221 and 71270178. That nonzero
				// result is the one the cache then keeps.
				result = common != null ? common.hashCode() : 0;
				result = result * 37 + (pv != null ? pv.hashCode() : 1);
				result = result * 37 + (monitor != null ? monitor.hashCode() : 1);
				result = result * 37 + (trace != null ? trace.hashCode() : 1);
				result = result * 37 + (metric != null ? metric.hashCode() : 1);
				result = result * 37 + (action != null ? action.hashCode() : 1);
				result = result * 37 + (hybrid != null ? hybrid.hashCode() : 1);
				hashCode = result;
			}
			return result;
		}

		public static final class Builder extends Message.Builder<SubPack> {

			public Common common;
			public List<PageView> pv;
			public List<Monitor> monitor;
			public List<UserTrace> trace;
			public List<UserMetric> metric;
			public List<UserAction> action;
			public List<Hybrid> hybrid;

			public Builder() {
			}

			/**
			 * The six lists are copied through copyOf, so the builder can edit them without
			 * affecting the source message. common is shared by reference.
			 */
			public Builder(SubPack message) {
				super(message);
				if (message == null)
					return;
				this.common = message.common;
				this.pv = copyOf(message.pv);
				this.monitor = copyOf(message.monitor);
				this.trace = copyOf(message.trace);
				this.metric = copyOf(message.metric);
				this.action = copyOf(message.action);
				this.hybrid = copyOf(message.hybrid);
			}

			public Builder common(Common common) {
				this.common = common;
				return this;
			}

			/**
			 * Each list setter passes its argument through the base's checkForNulls before storing
			 * it, and the setters can be called in any order.
			 */
			public Builder pv(List<PageView> pv) {
				this.pv = checkForNulls(pv);
				return this;
			}

			public Builder monitor(List<Monitor> monitor) {
				this.monitor = checkForNulls(monitor);
				return this;
			}

			public Builder trace(List<UserTrace> trace) {
				this.trace = checkForNulls(trace);
				return this;
			}

			public Builder metric(List<UserMetric> metric) {
				this.metric = checkForNulls(metric);
				return this;
			}

			public Builder action(List<UserAction> action) {
				this.action = checkForNulls(action);
				return this;
			}

			public Builder hybrid(List<Hybrid> hybrid) {
				this.hybrid = checkForNulls(hybrid);
				return this;
			}

			@Override
			public SubPack build() {
				return new SubPack(this);
			}
		}
	}

	public static final class Builder extends Message.Builder<Package> {

		public List<SubPack> part;

		public Builder() {
		}

		/**
		 * Passing null leaves part null. Otherwise part is copied so that the builder's list can
		 * be changed independently.
		 */
		public Builder(Package message) {
			super(message);
			if (message == null)
				return;
			this.part = copyOf(message.part);
		}

		/**
		 * The argument goes through the base's checkForNulls, and the same list object is kept
		 * until build() copies it.
		 */
		public Builder part(List<SubPack> part) {
			this.part = checkForNulls(part);
			return this;
		}

		@Override
		public Package build() {
			return new Package(this);
		}
	}
}
