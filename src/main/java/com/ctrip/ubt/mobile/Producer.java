/*
 * Validates messages and puts them on the local queue, either one at a time in memory or as a
 * batch written to the database. A batch is built by copying one template message's type, version,
 * priority, offer time and expiry onto a new message for each SubPack. realTimeSendQueueAdd uses
 * that path for monitor data, building an m_monitor template whose expiry is derived from the
 * context's TTL.
 */
package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.List;

public class Producer {
	private static final String LOG_TAG = "UBTMobileAgent-Producer";

	private static final String MESSAGE_NOT_VALID_ERROR = "\u52a0\u5165\u7684\u6d88\u606f\u6570\u636e\u4e2d\u5305\u542b\u7a7a\u5b57\u6bb5";

	private LocalQueue msgQueue;

	private Producer() {
		msgQueue = LocalQueue.getInstance();
	}

	public boolean add(Message msg) {
		// A message that passes validation but carries no SubPack is rejected here.
		if (!messageIsValid(msg) || (msg.getSubPack() == null)) {
			LogCatUtil.i(LOG_TAG, MESSAGE_NOT_VALID_ERROR);
			return false;
		}
		return msgQueue.offer(msg);
	}

	/**
	 * Each SubPack becomes its own message, so three SubPacks give three messages that share one
	 * priority and expiry and are offered to the database together.
	 */
	public boolean addToDB(Message msg, List<SubPack> subPackList) {
		if (!messageIsValid(msg) || (subPackList == null || subPackList.isEmpty())) {
			LogCatUtil.i(LOG_TAG, MESSAGE_NOT_VALID_ERROR);
			return false;
		}
		List<Message> msgList = new ArrayList<Message>(subPackList.size());
		for (SubPack subPack : subPackList) {
			Message message = new Message(msg.getType(), msg.getVersion(), msg.getPriority(),msg.getOfferTime(),subPack);
			message.setExpireTime(msg.getExpireTime());
			msgList.add(message);
		}
		return msgQueue.offerToDB(msgList);
	}

	public boolean addToDB(Message msg, Package body) {
		if (!messageIsValid(msg) || (body == null)) {
			LogCatUtil.i(LOG_TAG, MESSAGE_NOT_VALID_ERROR);
			return false;
		}
		// Same expansion as the list overload, using the package's part list.
		List<SubPack> subPackList = body.part;
		List<Message> msgList = new ArrayList<Message>(subPackList.size());
		for (SubPack subPack : subPackList) {
			Message message = new Message(msg.getType(), msg.getVersion(), msg.getPriority(),msg.getOfferTime(),subPack);
			message.setExpireTime(msg.getExpireTime());
			msgList.add(message);
		}
		return msgQueue.offerToDB(msgList);
	}

	/**
	 * msg must be non-null. Rejects blank type or version, a priority of zero or less, and an
	 * expiry time of zero or less.
	 */
	private boolean messageIsValid(Message msg) {
		String type = msg.getType();
		String version = msg.getVersion();
		if (type == null || version == null
				|| type.trim().length() < 1 || version.trim().length() < 1
				|| msg.getPriority() <= 0 || msg.getExpireTime()<=0) {
			LogCatUtil.i(LOG_TAG, MESSAGE_NOT_VALID_ERROR);
			return false;
		}
		return true;
	}

	public boolean realTimeSendQueueAdd(List<SubPack> subPackList) {
		// The list must be non-null; an empty list returns false.
		if (subPackList.isEmpty()) {
			LogCatUtil.i(LOG_TAG, "add the list is empty");
			return false;
		}
		long timeStamp = System.currentTimeMillis();
		SubPack subPack = subPackList.get(0);
		// Only when the first SubPack has monitor entries is anything stored; otherwise nothing is
		// queued but true is still returned. The true result also ignores whether the database
		// write succeeded.
		if (subPack != null && subPack.monitor.size() > 0) {
			long ttl = DispatcherContext.getInstance().getTTLByType("m_monitor");
			Message message = new Message("m_monitor", "1", (short) 99,timeStamp,null);
			// Expiry is the send time plus the m_monitor TTL: a timestamp of 1000 ms and a TTL of
			// 500 give 1500.
			message.setExpireTime(timeStamp+ttl);
			getInstance().addToDB(message, subPackList);//保证消息发送
		}
		return true;
	}

	public static Producer getInstance() {
		return InstanceEnum.getProducer(InstanceEnum.MsgProducer);
	}

	public static enum InstanceEnum {
		MsgProducer(new Producer());
		private Producer instance;
		private InstanceEnum(Producer instance) {
			this.instance = instance;
		}
		public static Producer getProducer(InstanceEnum ie) {
			return ie.instance;
		}
	}
}
