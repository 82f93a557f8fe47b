/*
 * Defines a two-part protobuf message, built on the Wire library, that pairs a nested Header with
 * an opaque byte payload. Callers fill a Builder's public fields or call its chained setters, then
 * call build(). build() passes the builder to a private constructor, which delegates to the public
 * constructor and then registers the builder with the Message base through setBuilder. Instances
 * are immutable once built, and equality and hashing compare every field.
 */
package com.ctrip.ubt.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Datatype.UINT64;

/**
 * Neither constructor substitutes a default, so a field left unset in the builder is stored as
 * null rather than as DEFAULT_DATA or a Header default.
 */
public final class MobData extends Message {

	private static final long serialVersionUID = 0L;

	public static final ByteString DEFAULT_DATA = ByteString.EMPTY;

	/** 包装头 */
	@ProtoField(tag = 1)
	public final Header header;

	/** 负载字节 */
	@ProtoField(tag = 2, type = BYTES)
	public final ByteString data;

	/**
	 * Fields are stored exactly as passed, with no copying, so header and data may be null.
	 */
	public MobData(Header header, ByteString data) {
		this.header = header;
		this.data = data;
	}

	/**
	 * The fields are assigned first through this(...), and only then is the builder handed to the
	 * base.
	 */
	private MobData(Builder builder) {
		this(builder.header, builder.data);
		setBuilder(builder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof MobData))
			return false;
		MobData other = (MobData) o;
		// Each field is compared through the base class's two-argument equals helper, so two
		// messages match only if both header and data match.
		return equals(header, other.header) && equals(data, other.data);
	}

	@Override
	public int hashCode() {
		// The hash is cached in the inherited hashCode field, and 0 means not yet computed. With
		// header and data both null the result is 0*37+0 = 0, so that case is recomputed on every
		// call.
		int result = hashCode;
		if (result == 0) {
			result = header != null ? header.hashCode() : 0;
			result = result * 37 + (data != null ? data.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Header extends Message {

		private static final long serialVersionUID = 0L;

		/**
		 * These defaults are not applied anywhere in this class. DEFAULT_CODE and DEFAULT_SENDTS
		 * reuse the same boxed zeros as DEFAULT_TYPE and DEFAULT_SERIALNO.
		 */
		public static final Integer DEFAULT_TYPE = 0;
		public static final Long DEFAULT_SERIALNO = 0L;
		public static final Integer DEFAULT_CODE = DEFAULT_TYPE;
		public static final String DEFAULT_VID = "";
		public static final Long DEFAULT_SENDTS = DEFAULT_SERIALNO;

		/**
		 * A UINT32 value is carried in a signed Integer, so values above Integer.MAX_VALUE read as
		 * negative in Java. The UINT64 Long fields behave the same way above Long.MAX_VALUE.
		 */
		@ProtoField(tag = 1, type = UINT32)
		public final Integer type;

		/** 序列号 */
		@ProtoField(tag = 2, type = UINT64)
		public final Long serialno;

		@ProtoField(tag = 3, type = UINT32)
		public final Integer code;

		@ProtoField(tag = 4, type = STRING)
		public final String vid;

		/** 发送时间戳 */
		@ProtoField(tag = 5, type = UINT64)
		public final Long sendts;

		public Header(Integer type, Long serialno, Integer code, String vid, Long sendts) {
			this.type = type;
			this.serialno = serialno;
			this.code = code;
			this.vid = vid;
			this.sendts = sendts;
		}

		private Header(Builder builder) {
			this(builder.type, builder.serialno, builder.code, builder.vid, builder.sendts);
			setBuilder(builder);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof Header))
				return false;
			Header other = (Header) o;
			return equals(type, other.type) && equals(serialno, other.serialno) && equals(code, other.code) && equals(vid, other.vid) && equals(sendts, other.sendts);
		}

		@Override
		public int hashCode() {
			int result = hashCode;
			if (result == 0) {
				result = type != null ? type.hashCode() : 0;
				result = result * 37 + (serialno != null ? serialno.hashCode() : 0);
				result = result * 37 + (code != null ? code.hashCode() : 0);
				result = result * 37 + (vid != null ? vid.hashCode() : 0);
				result = result * 37 + (sendts != null ? sendts.hashCode() : 0);
				hashCode = result;
			}
			return result;
		}

		public static final class Builder extends Message.Builder<Header> {

			public Integer type;
			public Long serialno;
			public Integer code;
			public String vid;
			public Long sendts;

			public Builder() {
			}

			/**
			 * Passing null leaves every field null. Otherwise the builder copies the references,
			 * which is enough because Header values are immutable.
			 */
			public Builder(Header message) {
				super(message);
				if (message == null)
					return;
				this.type = message.type;
				this.serialno = message.serialno;
				this.code = message.code;
				this.vid = message.vid;
				this.sendts = message.sendts;
			}

			public Builder type(Integer type) {
				this.type = type;
				return this;
			}

			public Builder serialno(Long serialno) {
				this.serialno = serialno;
				return this;
			}

			public Builder code(Integer code) {
				this.code = code;
				return this;
			}

			public Builder vid(String vid) {
				this.vid = vid;
				return this;
			}

			public Builder sendts(Long sendts) {
				this.sendts = sendts;
				return this;
			}

			@Override
			public Header build() {
				// The result can be built with any combination of null fields, since no field is
				// checked here.
				return new Header(this);
			}
		}
	}

	public static final class Builder extends Message.Builder<MobData> {

		public Header header;
		public ByteString data;

		public Builder() {
		}

		/**
		 * Copies the header and payload references from an existing message so that individual
		 * fields can be changed before a rebuild.
		 */
		public Builder(MobData message) {
			super(message);
			if (message == null)
				return;
			this.header = message.header;
			this.data = message.data;
		}

		public Builder header(Header header) {
			this.header = header;
			return this;
		}

		public Builder data(ByteString data) {
			this.data = data;
			return this;
		}

		@Override
		public MobData build() {
			return new MobData(this);
		}
	}
}
