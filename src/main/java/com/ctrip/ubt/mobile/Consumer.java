/*
 * Reads stored messages in batches from the queue storage service and deletes them by id once they
 * are handled, so a caller pairs each get with a later ack of the returned ids; one shared
 * instance is held by the nested enum.
 */
package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.service.QueueStorageService;

import java.util.List;

public class Consumer {

	/**
	 * Batch size used by the no-argument get.
	 */
	private static final int ROW_LIMIT = 400;
	private Consumer() {
	}
	public List<Message> get() {
		return QueueStorageService.getInstance().query(ROW_LIMIT);
	}

	public List<Message> get(int limit) {
		return QueueStorageService.getInstance().query(limit);
	}

	/**
	 * A null or empty id list returns early without touching storage.
	 */
	public void ack(List<Integer> messageList) {
		if (messageList == null || messageList.isEmpty()) {
			return;
		}
		QueueStorageService.getInstance().remove(messageList);
	}

	public static Consumer getInstance() {
		return InstanceEnum.getConsumer(InstanceEnum.MsgConsumer);
	}

	public static enum InstanceEnum {
		MsgConsumer(new Consumer());
		private Consumer instance;
		private InstanceEnum(Consumer instance) {
			this.instance = instance;
		}
		public static Consumer getConsumer(InstanceEnum ie) {
			return ie.instance;
		}
	}
}
