/*
 * Collects page views, user actions, metrics, delta metrics, traces, monitor values and hybrid or
 * React Native logs, and turns each into a protobuf SubPack with one record. Every pack gets a
 * Common header (app id, visitor id, client code, device meta, optionally the global vars) and
 * goes out as a Message on one of three routes: a single real-time send on a worker thread, the
 * real-time monitor queue, or the Producer's local queue and database. The current page code, the
 * page view id counter, the stack of sent page views and the rate-limit counters are shared by all
 * event methods. init must run before events are accepted, because checkEvent drops everything
 * until the dispatcher context reports it is ready. appTerminated flushes cached traces and the
 * local queue and, in the main process only, stops the dispatcher and closes storage.
 */
package com.ctrip.ubt.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.common.DeltaMetricModel;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.ProtobufToUBTData;
import com.ctrip.ubt.mobile.common.PvIdentifyModel;
import com.ctrip.ubt.mobile.common.UBTCacheLRU;
import com.ctrip.ubt.mobile.common.UBTObject;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.metric.ANRMetric;
import com.ctrip.ubt.mobile.metric.CDNCheck;
import com.ctrip.ubt.mobile.metric.ErrorCollection;
import com.ctrip.ubt.mobile.metric.LoadTimeMetric;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.queue.RealTimeSendQueueProtobuf;
import com.ctrip.ubt.mobile.service.HTTPSendData;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.mobile.service.RealTimeSendService;
import com.ctrip.ubt.mobile.service.SendDataState;
import com.ctrip.ubt.mobile.util.ConnectionIPByPing;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.PxDipUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.mobile.util.UUIDUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 终端监控 代理
 */
public class UBTMobileAgent implements UBTAgent {

	/**
	 * Set once by the first successful init call and written into every Common header.
	 */
	private String appID;
	/**
	 * Unlike the other init values, this one is replaced on every init call, including repeated
	 * calls that return early.
	 */
	private String clientCode;
	private Environment currentEnv;

	/**
	 * Restored from the "UBT_LAST_ACTIONTIME" config entry in initBaseParameter, handed to
	 * LoadTimeMetric, and written back by updateSessionInfo at termination.
	 */
	public volatile long lastActionTime;
	/**
	 * Decides whether page views may be created, where getPrevPageViewID reads its value, and
	 * whether appTerminated closes the shared dispatcher, database and sequence file.
	 */
	private volatile boolean runInMainProcess;
	/**
	 * Stays null until initBaseParameter assigns it from the "UBT_SID" config entry. Only
	 * appTerminated reads it, to report traffic metrics.
	 */
	private AtomicInteger sid;

	/**
	 * Registered for connectivity changes in init and unregistered in appTerminated. Every Common
	 * header built after a change carries the new network type in the "access" meta key.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The server IP list is refreshed by ping only in the main process, and only while
				// a network is connected.
				if (isAgentInMainProcess(UBTMobileAgent.this) && NetworkUtil.isNetworkConnected(context)) {
					ConnectionIPByPing.getInstance().refreshIPByPing();
				}

				String netType = SystemInfoMetric.getNetType(context);
				getMeta(UBTMobileAgent.this).put("access", netType);
				LogCatUtil.i("UBTMobileAgent", "networkChangeReceiver on receive, network change to:" + netType);
			} catch (Throwable e) {
				// Any failure is logged here so the receiver never throws back into the broadcast
				// dispatch.
				LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
			}
		}
	};

	/**
	 * Despite its name, this holds the page code of the current page. Actions, metrics and traces
	 * are attributed to it. It keeps "undefine" until the first page view or hybrid page replaces
	 * it.
	 */
	private volatile String prevPageID = "undefine";
	/**
	 * Holds the last page view id that was handed out, -1 before the first one. Native page views,
	 * hybrid page starts and hybrid "uinfo" logs all advance it. initBaseParameter replaces the
	 * whole object with a value restored from the "UBT_PVID" config.
	 */
	private AtomicInteger prevPageViewID = new AtomicInteger(-1);

	/**
	 * Visitor id generated or loaded by UUIDUtil during init. Most events put it in the Common
	 * header, except native-tagged metrics, which bring their own.
	 */
	public String vid;

	/**
	 * Type of the last event checkEvent saw. Together with maxRepeatStat it counts how many events
	 * of the same type arrived in a row.
	 */
	private volatile String prevEventType = "";
	private AtomicLong maxRepeatStat = new AtomicLong(0);
	/**
	 * maxPerSecondStat counts events inside the wall-clock second stored in currentStatSecond.
	 * checkEvent resets it whenever a later second begins.
	 */
	private AtomicLong maxPerSecondStat = new AtomicLong(0);
	private long currentStatSecond = System.currentTimeMillis() / 1000L;

	/**
	 * Global variables from setGlobalVars, sent as custvars only when a pack is built with needEnv
	 * set. The map is unsynchronized and entries are never removed.
	 */
	private Map<String, Object> envMap = new HashMap<>();
	/**
	 * Filled with system info during init and updated with network type and MAC address
	 * afterwards. Because it is a synchronized map, iterating it needs an explicit lock on the map
	 * itself.
	 */
	private Map<String, String> meta = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Ensures only the first init call runs the full setup.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Turned on by hybrid page starts and JS logs, and turned off by native page views.
	 * getCurrentPage uses it to pick where the page codes come from.
	 */
	private AtomicBoolean isHybridPageView = new AtomicBoolean(false);
	/**
	 * Page code that was current before the latest hybrid page or hybrid log took over.
	 * getCurrentPage reports it as the previous page.
	 */
	private String hybridPrevPageID = "";

	/**
	 * Each native page view pushes its pack here. sendPVDurationMetric pops the top pack to time
	 * that page, and getCurrentPage peeks at it.
	 */
	private Stack<SubPack> pvUBTDataHolder = new Stack<>();
	/**
	 * Single worker thread, so real-time single sends leave the caller's thread and go out one at
	 * a time, in the order they were submitted.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Attributes added to the current page view. They are merged into the next duration metric's
	 * tags and then cleared.
	 */
	private Map<String, Object> preAttrMap = new HashMap<>();

	/**
	 * Maps a hybrid page view id, taken from a "uinfo" log, to the native page view id assigned
	 * for it. Later hybrid logs use it to rewrite their id.
	 */
	private UBTCacheLRU<String, String> hybridPvMapping = new UBTCacheLRU<>(5, 5);

	/**
	 * Counter behind createPageviewIdentify, so the first identify returned is 1.
	 */
	private AtomicInteger pvIdentify = new AtomicInteger(0);
	/**
	 * Maps a caller-chosen "PVSpecify" value to the builder of the page view started with it. A
	 * trace sent with the same value takes that page code and page view id.
	 */
	private UBTCacheLRU<String, PageView.Builder> pvIdentityPvMapping = new UBTCacheLRU<>(5, 5);
	/**
	 * Traces whose "PVSpecify" value had no page view yet, waiting for a matching page view, a
	 * 5-second timeout or a flush. The trace method that fills it caps it at 10 entries.
	 */
	private List<PvIdentifyModel> pvTraceCacheList = new ArrayList<>(10);

	/**
	 * 根据 tags 是否携带全局属性分别封装metric数据，发送message并启动发送任务
	 *
	 * @param metricName
	 * @param value
	 * @param tags
	 */
	private void addMetricEvent(final String metricName, final double value, final Map<String, String> tags) {
		// A metric is either tied to this agent's current page, or carries its own context in the
		// sid, pvid, page and vid tags. The second path applies only when all four tags are
		// non-empty. Priority comes from the "m_metric" configuration, with 3 as the default.
		short defaultPriority = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);
		long currentTime = System.currentTimeMillis();
		boolean isNative = isNativeDeltaMetric(tags);

		if (isNative) {
			// A "UBT_PVID" config value other than -1 overrides the in-memory counter. For
			// example, config 7 with counter 5 gives pvid 7, while config -1 with counter 5 gives
			// 5.
			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			UserMetric metric = genMetricBodyData(pvid, prevPageID, metricName, value, tags);

			UserMetric copyMetric = new UserMetric.Builder(metric).build();
			List<UserMetric> metrics = new ArrayList<>();
			metrics.add(copyMetric);

			SubPack subpack = new SubPack.Builder().metric(metrics).build();
			Message msg = new Message("m_metric", "3", defaultPriority, currentTime, subpack);
			addPackProtobuf(msg, true);
		} else {
			// isNativeDeltaMetric returned false, so all four tags are non-empty here. A
			// non-numeric pvid or sid makes Integer.parseInt throw, and the exception propagates
			// to the caller's catch.
			int pvid = TextUtils.isEmpty(tags.get("pvid")) ? -1 : Integer.parseInt(tags.get("pvid"));
			String page = TextUtils.isEmpty(tags.get("page")) ? "-1" : tags.get("page");
			String vid = TextUtils.isEmpty(tags.get("vid")) ? "-1" : tags.get("vid");
			int sid = TextUtils.isEmpty(tags.get("sid")) ? -1 : Integer.parseInt(tags.get("sid"));

			UserMetric metric = genMetricBodyData(pvid, page, metricName, value, tags);

			// The sid from the tags is set on the copy, so the record keeps the session of the
			// context that produced the metric.
			UserMetric copyMetric = new UserMetric.Builder(metric).sid((long) sid).build();
			List<UserMetric> metrics = new ArrayList<>();
			metrics.add(copyMetric);

			SubPack subpack = new SubPack.Builder().metric(metrics).build();
			Message msg = new Message("m_metric", "3", defaultPriority, currentTime, subpack);

			// needEnv is false, so no custvars are attached, and the tag's vid replaces the
			// agent's own vid in the Common header.
			addPackProtobuf(msg, false, vid);
		}
	}

	/**
	 * 组装app向server发送的数据，并添加到dispatch进行统一发送
	 *
	 * @param msg
	 * @param needEnv
	 */
	private void addPackProtobuf(Message msg, boolean needEnv) {
		// Uses the agent's own visitor id for the Common header.
		addPackProtobuf(msg, needEnv, vid);
	}

	private void addPackProtobuf(Message msg, boolean needEnv, String vid) {
		// The Common header is attached before routing, so every route stores or sends a complete
		// pack. It replaces any header the pack already had.
		msg.setSubPack(fillCommonDataToProtobuf(msg.getSubPack(), needEnv, vid));
		addToProtobufSend(msg, false);
	}

	/**
	 * 将 subpack 存入数据库
	 * 
	 * @param msg
	 */
	private void addSubPackDataToDB(Message msg) {
		// Producer.addToDB takes a list, so the single pack is wrapped in a one-element list.
		List<SubPack> subPack = new ArrayList<>();
		subPack.add(msg.getSubPack());
		Producer.getInstance().addToDB(msg, subPack);
	}

	/**
	 * 组装app向server发送的数据，并添加到dispatch进行ubtdata发送
	 * 
	 * @param msg
	 * @param isFromCache
	 */
	private void addToProtobufSend(final Message msg, boolean isFromCache) {
		// The expiry is the offer time plus the per-type TTL. For example, an offer time of 1000
		// and a TTL of 500 give an expiry of 1500.
		long ttl = DispatcherContext.getInstance().getTTLByType(msg.getType());
		msg.setExpireTime(msg.getOfferTime() + ttl);

		// Priority 99 marks real-time delivery. Every other priority goes through the Producer.
		if (99 == msg.getPriority()) {
			// 实时发送
			boolean isNetworkOk = NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext());
			if (isNetworkOk) {
				if ("m_monitor".equals(msg.getType())) {
					// monitor 放入实时发送队列
					RealTimeSendQueueProtobuf.getInstance().put(msg.getSubPack());
				} else {
					// metric/trace 直接实时单条发送
					singleThreadExecutor.execute(new Runnable() {

						@Override
						public void run() {
							// Chooses HTTP or the SubPack channel according to switchTcpToHttp. A
							// send that reports failure writes the message to the database through
							// persistMessage. An exception thrown here is only logged.
							try {
								boolean isUsingHttpSend = DispatcherContext.getInstance().switchTcpToHttp();
								// 查看是否走HTTP 发送
								if (isUsingHttpSend) {
									boolean result = new HTTPSendData().realTimeSendUBTData(ProtobufToUBTData.subpackToUBTData(msg.getSubPack(), msg.getType()));

									if (!result) {
										persistMessage(UBTMobileAgent.this, msg);
									}
								} else {
									boolean result = new SendDataState().realTimeSendSubPackData(msg.getSubPack());

									if (!result) {
										LogCatUtil.w("UBTMobileAgent", "RealTime Send Trace/Metric fail, then save subpack to DB.");
										persistMessage(UBTMobileAgent.this, msg);
									}
								}
							} catch (Exception e) {
								LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
							}
						}
					});
				}
			} else {
				// Offline real-time messages go to the same Producer queue as ordinary ones and
				// keep the expiry set above.
				Producer.getInstance().add(msg);
				LogCatUtil.w("UBTMobileAgent", "Network is not available, so save ubtdata to LocalQueue.");
			}
		} else {
			// 非实时发送
			if (!isFromCache) {
				// Ordinary messages are queued by the Producer. With isFromCache set, the pack
				// goes straight to the database instead.
				Producer.getInstance().add(msg);
			} else {
				addSubPackDataToDB(msg);
			}
		}
	}

	/**
	 * 检查 事件的频率
	 * 
	 * @param type
	 * @return
	 */
	private boolean checkEvent(String type) {
		// Gate applied by most public event methods. It rejects all events until the dispatcher
		// context is ready or while the server disables collection. After that, an event passes
		// only if both the consecutive-repeat limit and the per-second limit let it through.
		boolean contextComplete = DispatcherContext.getInstance().contextInitHasComplete();

		if (!contextComplete || DispatcherContext.getInstance().addEventDisabled()) {
			LogCatUtil.e("UBTMobileAgent", "Context Init not Complete or Server Set UBT-SDK DISABLED.....Event type:" + type);
			return false;
		}

		boolean isRepeatPassValue = true;

		// Counts events of the same type in a row. With the default limit of 200, events 201 to
		// 250 in a run each report a data-loss metric and are rejected, and from the 251st on they
		// are rejected without a report. sendMonitorMetric does not pass through this check, so
		// reporting from here cannot recurse.
		if (prevEventType != null && prevEventType.equalsIgnoreCase(type)) {
			long maxRepeat = DispatcherContext.getInstance().getConfigLong("EVENT_THRESHOLD_MAXREPEAT", 200L);
			long totalNum = maxRepeatStat.incrementAndGet();

			if (totalNum > maxRepeat) {
				if (totalNum <= maxRepeat + 50L) {
					// 前50个超出频率的msg发送埋点监控
					sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.repeatLimitCount.incrementAndGet(), MsgLoseMetric.repeatLimitTags);
				}
				isRepeatPassValue = false;
			}
		} else {
			// A different event type starts a new run at a count of 1.
			prevEventType = type;
			maxRepeatStat.getAndSet(1L);
		}

		boolean isPerSecondPassValue = false;
		long nowSecond = System.currentTimeMillis() / 1000L;
		// The first event in a later second resets both counters and passes, even when its repeat
		// run was over the limit.
		if (nowSecond > currentStatSecond) {
			// 进入新的一秒，计数重置，事件放行
			currentStatSecond = nowSecond;
			maxPerSecondStat.getAndSet(0L);
			maxRepeatStat.getAndSet(1L);
			isRepeatPassValue = true;
			isPerSecondPassValue = true;
		} else {
			// With the default of 100, the counter restarts at 0 after the event that opened the
			// second. The next 100 events in that second pass and the 101st after it is rejected.
			// The first 50 rejections each report data loss.
			long maxPerSecond = DispatcherContext.getInstance().getConfigLong("EVENT_THRESHOLD_MAXPERSECOND", 100L);
			long tempTotal = maxPerSecondStat.incrementAndGet();
			if (tempTotal > maxPerSecond) {
				if (tempTotal <= maxPerSecond + 50L) {
					sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.perSecondLimitCount.incrementAndGet(), MsgLoseMetric.perSecondLimitTags);
				}
			} else {
				isPerSecondPassValue = true;
			}
		}

		// An event must pass both limits.
		boolean result = isRepeatPassValue && isPerSecondPassValue;

		if (!result)
			LogCatUtil.w("UBTMobileAgent", "用户操作频率达到的限流配置");

		return result;
	}

	/**
	 * 组建app向server发送的公共数据协议
	 * 
	 * @param pack
	 * @param needEnv
	 * @param vid
	 * @return
	 */
	private SubPack fillCommonDataToProtobuf(SubPack pack, boolean needEnv, String vid) {
		// Builds the header shared by every pack type: app id, the given visitor id, client code
		// and all current meta entries. The global vars are added as custvars only when needEnv is
		// set. The result is a new SubPack with the input's records and this header.
		Common.Builder commonBuilder = new Common.Builder();
		commonBuilder.appid(appID);
		commonBuilder.vid(vid);
		commonBuilder.cid(this.clientCode);

		List<MapFieldEntry> meta = new ArrayList<>();
		// Iterating a Collections.synchronizedMap requires holding its lock, otherwise the network
		// receiver or the init thread could change it mid-loop.
		synchronized (this.meta) {
			for (String s : this.meta.keySet()) {
				meta.add(new MapFieldEntry(s, this.meta.get(s)));
			}
		}

		commonBuilder.agent(meta);
		if (needEnv) {
			List<MapFieldEntry> envs = new ArrayList<>();
			// String.valueOf turns a null global var value into the text "null".
			for (String s : envMap.keySet()) {
				envs.add(new MapFieldEntry(s, String.valueOf(envMap.get(s))));
			}
			commonBuilder.custvars(envs);
		}
		Common common = commonBuilder.build();
		return new SubPack.Builder(pack).common(common).build();
	}

	/**
	 * 组装App向server发送的metric类型数据（UBTMetricData）
	 * 
	 * @param pvid
	 * @param page
	 * @param metric_name
	 * @param metric_value
	 * @param tags
	 * @return
	 */
	private UserMetric genMetricBodyData(int pvid, String page, String metric_name, double metric_value, Map<String, String> tags) {
		// Null tags produce an empty tag list. The record is stamped with the current time and is
		// always marked non-real-time.
		Map<String, String> metricTags = tags == null ? new HashMap<String, String>() : new HashMap<>(tags);

		UserMetric.Builder metricBuilder = new UserMetric.Builder();
		metricBuilder.ts(System.currentTimeMillis());
		metricBuilder.pvid((long) pvid);
		metricBuilder.page(page);
		metricBuilder.metric_name(metric_name);
		metricBuilder.metric_value(metric_value);
		metricBuilder.realtime(0);

		List<MapFieldEntry> metricTagsMap = new ArrayList<>();
		Set<String> keys = metricTags.keySet();
		for (String key : keys) {
			metricTagsMap.add(new MapFieldEntry(key, metricTags.get(key)));
		}
		metricBuilder.tags(metricTagsMap);

		return metricBuilder.build();
	}

	/**
	 * 组装app向server发送的pagview数据
	 *
	 * @param pageID
	 * @param attributes
	 * @return
	 */
	private PageView.Builder genPVBuilder(String pageID, Map<String, Object> attributes) {

		// Returns null when the page id is blank, when called outside the main process, or when
		// the rate limit drops the event. Otherwise it returns a filled builder. If an exception
		// occurs after validation, it is logged and the partly filled builder is still returned.
		PageView.Builder builder = new PageView.Builder();
		try {
			// Validate
			if (pageID == null || pageID.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "pageID为空,忽略 m_pv");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return null;
			}

			if (!isRunInMainProcess()) {
				LogCatUtil.w("UBTMobileAgent", "pageView只能主进程进行调用...");
				return null;
			}

			if (!checkEvent("m_pv")) {
				return null;
			}

			// A native page view ends hybrid mode, so getCurrentPage switches back to the page
			// view stack.
			isHybridPageView.compareAndSet(true, false);

			// The previous page's duration is sent before the counter and page code change, so the
			// metric is still attributed to the old page.
			sendPVDurationMetric();

			Map<String, Object> attr = attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
			// For example, with the counter at 4, the new page view gets pvid 5 and prevpvid 4.
			// Its prevpage is the page that was current before this call.
			int preViewID = prevPageViewID.get();

			builder.ts(System.currentTimeMillis());
			builder.page(pageID);
			builder.pvid((long) prevPageViewID.incrementAndGet());
			builder.prevpvid((long) preViewID);
			builder.prevpage(prevPageID);
			builder.realtime(0);
			builder.duration(0L);

			// Attribute values are turned into strings by TypeConvertUtil, so the extra data is
			// always string to string.
			List<MapFieldEntry> extra_data = new ArrayList<>();
			for (String key : attr.keySet()) {
				extra_data.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(attr.get(key))));
			}

			builder.extra_data(extra_data);
			LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid() + " invoke genPVBuilder. pageID is:" + pageID);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
		return builder;
	}

	/**
	 * 组装app向server发送的trace数据
	 *
	 * @param traceKey
	 * @param traceData
	 * @param traceTagPriotity
	 * @return
	 */
	private UserTrace.Builder genTraceBuilder(String traceKey, Object traceData, short traceTagPriotity) {

		// Returns null for a blank key or a rate-limited event. Otherwise it returns a builder for
		// the current page and page view id, with traceData flattened into string pairs.
		UserTrace.Builder builder = new UserTrace.Builder();
		try {
			if (traceKey == null || traceKey.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "无效参数:key为空.Ignore trace event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return null;
			}

			if (!checkEvent("m_trace")) {
				LogCatUtil.w("UBTMobileAgent", "lose trace data, trace key is:" + traceKey);
				return null;
			}

			Map<String, String> jsonMap = TypeConvertUtil.objectConvertToJson(traceData);
			// A priority below 1 is replaced by the configured "m_trace" priority. Only an
			// effective priority of 99 makes the trace real-time.
			int priority = (int) checkPriority("m_trace", traceTagPriotity);
			int realtime = priority == 99 ? 1 : 0;

			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			long timestamp = System.currentTimeMillis();
			builder.pvid((long) pvid);
			builder.ts(timestamp);
			builder.page(prevPageID);
			builder.trace_code(traceKey);
			builder.realtime(realtime);

			// Real-time traces get their session and sequence numbers now, because they may be
			// sent on their own, ahead of the queued messages.
			if (realtime == 1) {
				builder.sid(WriteSequence.createSidSequenceNum());
				builder.sequence(WriteSequence.createMonitorSequenceNum());
			}

			List<MapFieldEntry> extra_data = new ArrayList<>();
			for (Entry<String, String> entry : jsonMap.entrySet()) {
				extra_data.add(new MapFieldEntry(entry.getKey(), entry.getValue()));
			}
			builder.extra_data(extra_data);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
		return builder;
	}

	/**
	 * 获取混合应用hybridPvid对应的nativpvid
	 * 
	 * @param hybridPvid
	 * @return
	 */
	private String getMappingNativePvid(String hybridPvid) {
		// Scans the mapping entries for an exact key match. It returns an empty string for a null
		// or empty id, when nothing matches, or after a logged exception.
		String nativePvid = "";

		if (hybridPvid == null || hybridPvid.length() < 1) {
			return nativePvid;
		}

		try {
			Set<Entry<String, String>> entries = hybridPvMapping.entrySet();
			for (Entry<String, String> entry : entries) {
				if (hybridPvid.equals(entry.getKey())) {
					nativePvid = entry.getValue();
					break;
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage());
		}

		return nativePvid;
	}

	/**
	 * 初始化，加载缓存数据
	 * 
	 * @param context
	 */
	private void initBaseParameter(final Context context) {
		// Runs during init after runInMainProcess has been set, because the visitor id lookup
		// depends on it. Session id, page view counter and last action time are restored from
		// config, so they carry over from earlier runs.
		WriteSequence.sequenceFileInit(context);
		TrafficStatsMetric.recordBaseline(context.getApplicationContext(), appID);
		MsgLoseMetric.initLoseTags(appID, "2.2");
		vid = UUIDUtil.generateAndSaveUUID(context.getApplicationContext(), isRunInMainProcess());

		sid = new AtomicInteger(DispatcherContext.getInstance().getConfigInt("UBT_SID", 0));
		prevPageViewID = new AtomicInteger(DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1));

		lastActionTime = DispatcherContext.getInstance().getConfigLong("UBT_LAST_ACTIONTIME", 0L);

		// Device meta is filled before init returns, so later Common headers include it.
		addMeta(context);

		// Only the main process starts this background work: MAC address, random seed, CDN check,
		// load-time tracking, expiry of stored messages and the ANR watch.
		if (runInMainProcess) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String macAdd = SystemInfoMetric.getMacAddressAboveSDK23();
					// The MAC address is added to meta only when the lookup returns a non-empty
					// value.
					if (!"".equals(macAdd)) {
						getMeta(UBTMobileAgent.this).put("mac", macAdd);
					}
					DispatcherContext.getInstance().genUBTRandom();
					if (NetworkUtil.isNetworkConnected(context)) {
						CDNCheck.getInstance().init(context);
					}
					LoadTimeMetric.getInstance().init(context, lastActionTime);
					QueueStorageService.getInstance().removeIfTimeout(System.currentTimeMillis());
					ANRMetric.startANRWatch();
				}
			}).start();
		}
	}

	private boolean isNativeDeltaMetric(Map<String, String> metricTags) {
		// True when tags are missing or any of sid, pvid, page or vid is empty. The metric is then
		// tied to the agent's own page context.
		return metricTags == null || metricTags.isEmpty()
				// 全局属性无效
				|| TextUtils.isEmpty(metricTags.get("sid")) || TextUtils.isEmpty(metricTags.get("pvid"))
				|| TextUtils.isEmpty(metricTags.get("page")) || TextUtils.isEmpty(metricTags.get("vid"));
	}

	/**
	 * 发送 pageview 类型数据
	 *
	 * @param prePage_pathID
	 * @param timestamp
	 */
	private void pageViewSend(PageView.Builder pageBuilder, String prePage_pathID, long timestamp) {
		// A null builder, meaning the page view was rejected, is ignored. Otherwise the page
		// becomes current, its pack is kept for the duration metric, the message is queued, and
		// the new counter value is saved to config.
		if (pageBuilder == null) {
			return;
		}

		try {
			PageView pageView = pageBuilder.build();
			List<PageView> pageViews = new ArrayList<>();
			pageViews.add(pageView);
			SubPack pack = new SubPack.Builder().pv(pageViews).build();
			// The pack gets its Common header before it is pushed, so the stored copy is complete.
			// addPackProtobuf builds the header again for the queued message.
			pack = fillCommonDataToProtobuf(pack, true, vid);
			// The current page is switched only after the builder has captured the old page as
			// prevpage.
			prevPageID = prePage_pathID;
			pvUBTDataHolder.push(pack);

			short priority = DispatcherContext.getInstance().getPriorByType("m_pv", (short) 10);
			Message msg = new Message("m_pv", "2", priority, timestamp, pack);

			addPackProtobuf(msg, true);

			// Saving the counter lets other processes read it through getPrevPageViewID, and lets
			// later events use it as the "UBT_PVID" override.
			DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage());
		}
	}

	/**
	 * 处理缓存的事件，比较 identify、延迟等
	 * 
	 * @param identify
	 * @param pvBuilder
	 */
	private void processTraceCacheList(String identify, PageView.Builder pvBuilder) {
		// Each cached trace whose identify matches takes the page view's page and pvid, is sent
		// and is removed. A non-matching trace is sent with its original page once it is more than
		// 5000 ms old. For example, a trace stamped at 10000 goes out at 15001 but still waits at
		// 15000.
		try {
			long currentTime = System.currentTimeMillis();
			Iterator<PvIdentifyModel> it = pvTraceCacheList.iterator();
			while (it.hasNext()) {
				PvIdentifyModel pvIdentifyModel = it.next();
				UserTrace.Builder traceBuilder = pvIdentifyModel.getTraceBuilder();
				if (identify.equals(pvIdentifyModel.getIdentify())) {
					traceBuilder.page(pvBuilder.page);
					traceBuilder.pvid(pvBuilder.pvid);
					traceSend(traceBuilder, pvIdentifyModel.getTracePriority());
					it.remove();
				} else {
					if (currentTime - traceBuilder.ts > 5000L) {
						traceSend(traceBuilder, pvIdentifyModel.getTracePriority());
						it.remove();
					}
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage());
		}
	}

	/**
	 * 发送缓存的 trace事件
	 */
	private void sendAllTraceCache() {
		// Sends every cached trace with the page it was created with and empties the list. This is
		// used when the cache is full and at termination.
		Iterator<PvIdentifyModel> it = pvTraceCacheList.iterator();
		while (it.hasNext()) {
			PvIdentifyModel pvIdentifyModel = it.next();
			traceSend(pvIdentifyModel.getTraceBuilder(), pvIdentifyModel.getTracePriority());
			it.remove();
		}
	}

	/**
	 * 发送sdk内部的监测数据
	 * 
	 * @param metricName
	 * @param metricValue
	 * @param metricTag
	 */
	private void sendMonitorMetric(final String metricName, double metricValue, Map<String, String> metricTag) {
		// Reports internal counters such as data loss. It goes through addMetricEvent and not
		// checkEvent, so these reports are never rate-limited and can be issued from inside
		// checkEvent.
		try {
			if (metricName == null || metricName.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "无效参数:name为空.Ignore sendMonitorMetric event.");
				return;
			}
			addMetricEvent(metricName, metricValue, metricTag);
			LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid() + " invoke sendMonitorMetric.");
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	/**
	 * 发送当前活跃的pageview 持续时间
	 */
	private void sendPVDurationMetric() {
		try {
			// Popping means each page view produces at most one duration metric. A page view
			// already timed, or one replaced by a hybrid page, adds nothing.
			if (pvUBTDataHolder.isEmpty())
				return;
			long timestamp = System.currentTimeMillis();
			SubPack pack = pvUBTDataHolder.pop();
			if (pack.pv.size() < 1)
				return;

			Map<String, String> metricTag = new HashMap<>();
			PageView pageView = new SubPack.Builder(pack).pv.get(0);
			metricTag.put("pagecode", pageView.page);
			// The duration is the time since the page view was stamped. For example, stamped at
			// 1000 and now 4500 gives 3500 ms.
			long duration = timestamp - pageView.ts;

			// Attributes appended through appendCurrentPVAttributes are attached to this duration
			// metric and then discarded.
			if (preAttrMap.size() > 0) {
				metricTag.putAll(TypeConvertUtil.hashMapConvert(preAttrMap));
				preAttrMap.clear();
			}

			// This goes through sendMetric and so through checkEvent, which means the duration can
			// be dropped by the rate limit.
			sendMetric("fx.ubt.mobile.pv.duration", duration, metricTag);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage());
		}
	}

	/**
	 * 发送trace事件，并启动发送任务
	 * 
	 * @param builder
	 * @param traceTagPriotity
	 */
	private void traceSend(UserTrace.Builder builder, short traceTagPriotity) {
		// A null builder, meaning the trace was rejected, is ignored.
		if (builder == null) {
			return;
		}

		try {
			UserTrace conversionType = builder.build();
			List<UserTrace> conversionTypes = new ArrayList<>();
			conversionTypes.add(conversionType);
			SubPack pack = new SubPack.Builder().trace(conversionTypes).build();
			// The message keeps the trace's own timestamp as offer time, so a trace released late
			// from the cache has its expiry counted from when it was created.
			Message msg = new Message("m_trace", "3", traceTagPriotity, builder.ts, pack);

			addPackProtobuf(msg, true);
			LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid() + " invoke trace.");
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	/**
	 * 更新sessiondata数据到缓存中
	 */
	private void updateSessionInfo() {
		// Only the last action time is saved, as the session info read back by initBaseParameter
		// on the next start.
		Map<String, String> sessionInfo = new HashMap<>(8);
		sessionInfo.put("UBT_LAST_ACTIONTIME", String.valueOf(lastActionTime));
		DispatcherContext.getInstance().updateConfig(sessionInfo);
	}

	@Override
	public void appTerminated() {
		try {
			// Traces still waiting for a pv and the active page duration are sent first so they
			// are queued before the local queue is dumped.
			sendAllTraceCache();
			sendPVDurationMetric();
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke appTerminated.");
			ErrorCollection.getInstance().sendErrorMetric();

			// Messages still in memory are moved out, given sequence and session numbers, and
			// saved to storage, so they survive the process ending.
			ArrayList<Message> tempMsgs = new ArrayList<>(LocalQueue.getInstance().getQueueMaxMsgs());
			LocalQueue.getInstance().dump(tempMsgs);
			List<Message> dumpMsgs = FillSequenceSid.fillSeqAndSid(tempMsgs);
			QueueStorageService.getInstance().save(dumpMsgs);

			// Only the main process closes the shared resources. The dispatcher is stopped before
			// the DB and the sequence file are closed, and the receiver registered in init is
			// removed last in every process.
			if (isRunInMainProcess()) {
				updateSessionInfo();
				TrafficStatsMetric.sendTrafficMetrics(appID, sid.get(), this.clientCode, prevPageViewID.get(), prevPageID, vid, meta);
				Dispatcher.getInstance().stop();
				QueueStorageService.getInstance().closeDB();
				WriteSequence.sequenceFileClose();
			}
			// Android throws IllegalArgumentException for a receiver that is not registered, and
			// the catch below absorbs it.
			DispatcherContext.getInstance().getContext().unregisterReceiver(networkChangeReceiver);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	@Deprecated
	public void appendCurrentPVAttributes(Map<String, Object> attr) {
		try {
			// Attributes accumulate across calls until the next duration metric consumes them. A
			// later value replaces an earlier one for the same key.
			if (attr == null || attr.isEmpty())
				return;

			preAttrMap.putAll(attr);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	public HashMap<String, Object> getCommonDataForDebug() {
		// Requires a completed init, because currentEnv is set there. The live meta map itself is
		// returned under "meta", not a copy.
		HashMap<String, Object> map = new HashMap<>();
		Object uid = envMap.get("UID");
		String guid = uid != null && uid != "" ? uid.toString() : "";

		map.put("vid", vid);
		map.put("cid", clientCode);
		map.put("uid", guid);
		map.put("meta", meta);
		map.put("env", currentEnv.toString());
		map.put("debug", "1");
		map.put("appid", appID);
		map.put("desity", PxDipUtil.getDesity(DispatcherContext.getInstance().getContext()));
		return map;
	}

	@Override
	public Map<String, String> getCurrentPage() {
		// In hybrid mode the page codes come from the tracked page fields. Otherwise they come
		// from the top of the page view stack. If the stack is empty, both page codes are empty
		// strings.
		Map<String, String> currentPage = new HashMap<>();
		try {
			currentPage.put("clientcode", clientCode);
			currentPage.put("vid", vid);
			currentPage.put("sid", String.valueOf(WriteSequence.getSessionId()));
			currentPage.put("pvid", String.valueOf(prevPageViewID.get()));

			String pageCode = "";
			String prevPageCode = "";
			if (isHybridPageView.get()) {
				pageCode = prevPageID;
				prevPageCode = hybridPrevPageID;
			} else {
				if (!pvUBTDataHolder.isEmpty()) {
					SubPack pack = pvUBTDataHolder.peek();
					PageView pageView = pack.pv.get(0);
					if (pageView != null) {
						pageCode = pageView.page;
						prevPageCode = pageView.prevpage;
					}
				}
			}

			currentPage.put("page", pageCode);
			// AtomicBoolean's string form is the current value, so this gives "true" or "false".
			currentPage.put("hybrid", String.valueOf(isHybridPageView));
			currentPage.put("prevpage", prevPageCode);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage());
		}

		return currentPage;
	}

	public String getClientCode() {
		return clientCode;
	}

	public Environment getCurrentEnv() {
		return currentEnv;
	}

	public String getPageID() {
		return prevPageID;
	}

	public int getPrevPageViewID() {
		// Processes other than the main one keep no live counter, so they read the value the main
		// process last saved to config.
		if (!isRunInMainProcess()) {
			return DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
		}
		return prevPageViewID.get();
	}

	public String getVid() {
		return vid;
	}

	@Override
	public void init(Context context, String appID, String cliecntCode, boolean isInMainProcess, Environment env) {
		// validate
		if (!initialized.compareAndSet(false, true)) {
			this.clientCode = cliecntCode;
			return;
		}

		this.appID = appID;
		this.clientCode = cliecntCode;

		this.runInMainProcess = isInMainProcess;
		this.currentEnv = env;

		try {
			// Order matters: the SDK context is initialized first, then the saved state is
			// restored, the server IPs are loaded, the receiver is registered, and the real-time
			// sender thread is started.
			UBTInitiator.getInstance().initializeUBT(context, isInMainProcess, env);
			initBaseParameter(context);
			ConnectionIPByPing.getInstance().getConfigServerIPList();
			// 注册网络监听广播
			IntentFilter networkChangeFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			context.registerReceiver(networkChangeReceiver, networkChangeFilter);

			new Thread(new RealTimeSendService()).start();

		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public void initDeltaMetric(String metricName, double initValue) {
		try {
			// Math.abs(x) > Double.MAX_VALUE holds only for infinities, so only an empty name or
			// an infinite value is rejected. Setting a baseline is not rate-limited.
			if (TextUtils.isEmpty(metricName) || Math.abs(initValue) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent", "metricName为空或者initValue值溢出,忽略 initDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}
			DeltaMetricModel.initOrUpdateDeltaMetric(metricName, initValue);
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke initDeltaMetric.");
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	public boolean isRunInMainProcess() {
		return runInMainProcess;
	}

	/**
	 * The lifecycle callbacks below do nothing.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	public boolean processURL(String url) {
		return UBTQRDebug.getInstance().processURL(url);
	}

	@Override
	public void sendDeltaMetric(final String metricName, double value, Map<String, String> metricTag) {
		try {
			// Rejects empty names and infinite values, applies the rate limit, and then asks
			// DeltaMetricModel for the change since the last stored value, which also updates the
			// stored value.
			if (TextUtils.isEmpty(metricName) || Math.abs(value) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent", "metricName为空或者curValue值溢出,忽略 sendDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}

			if (!checkEvent("m_metric")) {
				return;
			}

			double deltaValue = DeltaMetricModel.initOrUpdateDeltaMetric(metricName, value);
			if (Math.abs(deltaValue) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent", "sendDeltaMetric deltaValue值溢出,忽略 sendDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}

			// The tags decide, through addMetricEvent, whether the delta is tied to this agent's
			// page or to the context given in the tags.
			addMetricEvent(metricName, deltaValue, metricTag);
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke sendDeltaMetric.");
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public void sendEvent(String type, String eventTarget, String eventTargetCategory, Map<String, Object> userAction) {
		try {
			// validate
			if (type == null || type.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "无效参数:type为空.Ignore userAction event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}

			if (!checkEvent("m_action")) {
				LogCatUtil.w("UBTMobileAgent", "lose sendEvent data, Event type is:" + type);
				return;
			}

			Map<String, Object> action = userAction == null ? new HashMap<String, Object>() : new HashMap<>(userAction);
			short defaultPriority = DispatcherContext.getInstance().getPriorByType("m_action", (short) 4);

			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			long time = System.currentTimeMillis();

			UserAction.Builder typeMapBuilder = new UserAction.Builder();
			typeMapBuilder.ts(time);
			typeMapBuilder.pvid((long) pvid);
			typeMapBuilder.page(prevPageID);
			typeMapBuilder.action_code(type);
			typeMapBuilder.target(eventTarget);
			typeMapBuilder.category(eventTargetCategory);
			typeMapBuilder.realtime(0);

			List<MapFieldEntry> extra_data = new ArrayList<>();
			for (String key : action.keySet()) {
				extra_data.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(action.get(key))));
			}

			typeMapBuilder.extra_data(extra_data);

			List<UserAction> typeMapList = new ArrayList<>();
			typeMapList.add(typeMapBuilder.build());
			SubPack actionPack = new SubPack.Builder().action(typeMapList).build();
			Message msg = new Message("m_action", "3", defaultPriority, time, actionPack);

			addPackProtobuf(msg, true);
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke sendEvent.");
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public void sendMetric(String name, Number value, Map<String, ? extends Object> metricTag) {
		// Uses the configured "m_metric" priority, with 3 as the default.
		sendMetric(name, value, metricTag, DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3));
	}

	@Override
	public void setGlobalVars(Map<String, Object> vars) {
		try {
			if (vars == null || vars.isEmpty())
				return;

			// Entries with empty keys are skipped. Null values are kept and later sent as the text
			// "null".
			for (Entry<String, Object> entry : vars.entrySet()) {
				String key = entry.getKey();
				if (!TextUtils.isEmpty(key)) {
					envMap.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public String startHybridPage(String pageCode) {
		// Starts a hybrid page and returns its context as JSON for the web side. For example, with
		// the counter at 8, "ppv" is "8" and "pvid" is "9". Hybrid pages are not pushed onto the
		// page view stack, so no duration metric is sent for them.
		Map<String, String> pageInfo = new HashMap<>();
		isHybridPageView.compareAndSet(false, true);

		pageInfo.put("ver", "1.0");
		pageInfo.put("vid", vid);
		pageInfo.put("sid", String.valueOf(WriteSequence.createSidSequenceNum()));
		pageInfo.put("ppi", prevPageID);
		// The previous id is read before the increment on the next line. In a non-main process it
		// comes from config.
		pageInfo.put("ppv", String.valueOf(getPrevPageViewID()));
		pageInfo.put("pvid", String.valueOf(prevPageViewID.incrementAndGet()));
		pageInfo.put("seq", String.valueOf(WriteSequence.createMsgSequenceNum()));

		hybridPrevPageID = prevPageID;
		prevPageID = pageCode;

		DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));

		LogCatUtil.i("UBTMobileAgent", "Start Hybrid Page Json:" + JSON.toJSONString(pageInfo) + "\n");
		return JSON.toJSONString(pageInfo);
	}

	@Override
	public int startPageView(String pageId) {
		// Starts a page view with no attributes.
		return startPageView(pageId, null);
	}

	/**
	 * 向服务器发送 metric 类型的数据
	 *
	 * @param metricName
	 * @param value
	 * @param metricTag
	 * @param priority
	 */
	@Override
	public void sendMetric(String metricName, Number value, Map<String, ? extends Object> metricTag, short priority) {
		// Blank names or null values are reported as data loss. A priority below 1 is replaced by
		// the configured one. For example, 0 becomes the "m_metric" setting while 5 stays 5. An
		// effective priority of 99 makes the metric real-time.
		try {
			// validate
			if (metricName == null || value == null || metricName.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "无效参数:name,value为空.Ignore sendMetric event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}

			if (!checkEvent("m_metric")) {
				LogCatUtil.w("UBTMobileAgent", "lose sendMetric data, Metric key is:" + metricName);
				return;
			}

			int priorityValue = checkPriority("m_metric", priority);
			int realtime = priorityValue == 99 ? 1 : 0;
			Map<String, Object> metricTagMap = metricTag == null ? new HashMap<String, Object>() : new HashMap<String, Object>(metricTag);

			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			long timestamp = System.currentTimeMillis();

			UserMetric.Builder typeMapBuilder = new UserMetric.Builder();
			typeMapBuilder.ts(timestamp);
			typeMapBuilder.pvid((long) pvid);
			typeMapBuilder.page(prevPageID);
			typeMapBuilder.metric_name(metricName);
			typeMapBuilder.metric_value(value.doubleValue());
			typeMapBuilder.realtime(realtime);

			// Real-time metrics get their session and sequence numbers now, for the same reason as
			// real-time traces.
			if (realtime == 1) {
				typeMapBuilder.sid(WriteSequence.createSidSequenceNum());
				typeMapBuilder.sequence(WriteSequence.createMonitorSequenceNum());
			}

			List<MapFieldEntry> extra_data = new ArrayList<>();
			for (String key : metricTagMap.keySet()) {
				extra_data.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(metricTagMap.get(key))));
			}

			typeMapBuilder.tags(extra_data);

			List<UserMetric> typeMapList = new ArrayList<>();
			typeMapList.add(typeMapBuilder.build());
			SubPack actionPack = new SubPack.Builder().metric(typeMapList).build();
			Message msg = new Message("m_metric", "3", (short) priorityValue, timestamp, actionPack);

			addPackProtobuf(msg, true);
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke sendMetric." + "name:" + metricName + " value:" + value + " priority:" + priorityValue);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	/**
	 * 向服务器发送 trace 类型的数据
	 * 
	 * @param traceKey
	 * @param traceData
	 */
	@Override
	public void trace(String traceKey, Object traceData) {
		// Uses the configured "m_trace" priority, 6 by default.
		short traceTagPriotity = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
		trace(traceKey, traceData, traceTagPriotity);
	}

	/**
	 * 向服务器发送 trace 类型的数据
	 * 
	 * @param traceKey
	 * @param traceData
	 * @param traceTagPriotity
	 */
	@Override
	public void trace(String traceKey, Object traceData, short traceTagPriotity) {
		try {
			// A rejected trace yields a null builder, which traceSend ignores.
			UserTrace.Builder builder = genTraceBuilder(traceKey, traceData, traceTagPriotity);
			traceSend(builder, traceTagPriotity);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public UBTObject traceWithCode(String traceCode) {
		// Returns null only if building the object fails.
		try {
			short traceTagPriotity = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
			return new UBTObject(traceCode, traceTagPriotity);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 发送 混合应用log
	 * 
	 * @param eventName
	 * @param data
	 * @return
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean trackJSLog(String eventName, Map data) {
		try {
			// Turns a web-side log into a hybrid record. It reads "priority", "dataType", the JSON
			// array "c" (page code at index 0, hybrid page view id at index 3) and the payload
			// "d". It is not rate-limited. It returns false when anything fails, for example when
			// "c" is missing or is not valid JSON.
			isHybridPageView.compareAndSet(false, true);

			Map<String, String> hybriddata = data == null ? new HashMap<String, String>() : new HashMap<>(data);

			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			short priority;

			String priorityValue = TypeConvertUtil.objectToString(hybriddata.get("priority"));

			if (!"".equals(priorityValue)) {
				// The priority text is rounded and then checked. For example, "2.6" becomes 3, and
				// "0" is replaced by the configured "m_hybrid" priority. Without a priority the
				// default is 4.
				priority = checkPriority("m_hybrid", (short) Math.round(Float.parseFloat(priorityValue)));
			} else {
				priority = (short) 4;
			}
			long timestamp = System.currentTimeMillis();
			int realtime = priority == 99 ? 1 : 0;
			String datatype = TypeConvertUtil.objectToString(hybriddata.get("dataType"));
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			String vid = this.vid;
			// A session number is taken for the Common array. Real-time logs draw another one
			// below for the record itself.
			String sid = String.valueOf(WriteSequence.createSidSequenceNum());

			Hybrid.Builder builder = new Hybrid.Builder();

			if (realtime == 1) {
				builder.sequence(WriteSequence.createHybridSequenceNum());
				builder.sid(WriteSequence.createSidSequenceNum());
			}
			builder.ts(timestamp);
			builder.type(datatype);
			builder.realtime(realtime);

			JSONArray common = JSON.parseArray(TypeConvertUtil.objectToString(hybriddata.get("c")));
			String page = common.getString(0);
			String d = TypeConvertUtil.objectToString(hybriddata.get("d"));

			String mappingHybridPvid = common.getString(3);

			// "uinfo" starts a new hybrid page view. Index 1 and 2 of the payload become the
			// previous native page and page view id, the counter advances, and the web-side id is
			// mapped to the new native id.
			if ("uinfo".equals(datatype)) {
				JSONArray to = JSON.parseArray(d);
				to.set(1, prevPageID);
				to.set(2, String.valueOf(getPrevPageViewID()));
				d = to.toJSONString();
				pvid = prevPageViewID.incrementAndGet();
				hybridPvMapping.put(mappingHybridPvid, String.valueOf(pvid));
				common.set(3, String.valueOf(pvid));
			} else {
				if ("t".equals(datatype)) {
					Map<String, Object> pv = JSON.parseObject(d);
					// For example, visitor id "v", session "12" and page view id 5 give "v.12.5".
					pv.put("pv", String.format("%s.%s.%s", vid, sid, String.valueOf(pvid)));
					pv.put("pi", page);
					List<Map<String, Object>> fromTo = new ArrayList<>();
					fromTo.add(pv);
					d = JSON.toJSONString(fromTo);
				} else if ("restiming".equals(datatype)) {
					JSONObject kjson = JSON.parseObject(d);
					List<Object> json = new ArrayList<>();
					json.add(kjson);
					d = JSON.toJSONString(json);
				}

				// For other log types, index 3 becomes the mapped native id when the web-side id
				// is known, and the current page view id otherwise.
				String nativepvid = getMappingNativePvid(mappingHybridPvid);
				if (!"".equals(nativepvid)) {
					common.set(3, nativepvid);
				} else {
					common.set(3, pvid);
				}
			}

			// Visitor id and session are always overwritten with the native values.
			common.set(1, vid);
			common.set(2, sid);

			builder.common(common.toJSONString());
			builder.pvid((long) pvid);
			builder.page(page);
			builder.data(d);

			List<Hybrid> typeMapList = new ArrayList<>();
			typeMapList.add(builder.build());

			SubPack pack = new SubPack.Builder().hybrid(typeMapList).build();
			Message msg = new Message("m_hybrid", "1", priority, timestamp, pack);

			addPackProtobuf(msg, true);
			// After sending, the hybrid page becomes the current page and the old one is kept as
			// the hybrid previous page.
			hybridPrevPageID = prevPageID;
			prevPageID = page;

			DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
			return false;
		}
		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke trackJSLog.");
		return true;
	}

	@Override
	public void trackMonitor(String monitorKey, Number monitorValue, Map<String, ? extends Object> monitorTag) {
		try {
			// validate
			if (monitorKey == null || monitorValue == null || monitorKey.trim().length() < 1) {
				LogCatUtil.e("UBTMobileAgent", "无效参数:name,value为空.Ignore trackMonitor event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.invalidParamCount.incrementAndGet(), MsgLoseMetric.invalidParamTags);
				return;
			}

			if (!checkEvent("m_monitor")) {
				LogCatUtil.w("UBTMobileAgent", "lose trackMonitor data, Monitor key is:" + monitorKey);
				return;
			}

			short priorityValue = DispatcherContext.getInstance().getPriorByType("m_monitor", (short) 99);
			Map<String, Object> metricTag = monitorTag == null ? new HashMap<String, Object>() : new HashMap<String, Object>(monitorTag);

			int configPVID = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			int pvid = configPVID == -1 ? prevPageViewID.get() : configPVID;
			long timestamp = System.currentTimeMillis();

			Monitor.Builder typeMapBuilder = new Monitor.Builder();
			typeMapBuilder.ts(timestamp);
			typeMapBuilder.sequence(WriteSequence.createMonitorSequenceNum());
			typeMapBuilder.sid(WriteSequence.createSidSequenceNum());
			typeMapBuilder.pvid((long) pvid);
			typeMapBuilder.page(prevPageID);
			typeMapBuilder.metric_name(monitorKey);
			typeMapBuilder.metric_value(monitorValue.doubleValue());
			typeMapBuilder.realtime(1);

			List<MapFieldEntry> extra_data = new ArrayList<>();
			for (String key : metricTag.keySet()) {
				extra_data.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(metricTag.get(key))));
			}

			typeMapBuilder.tags(extra_data);

			List<Monitor> typeMapList = new ArrayList<>();
			typeMapList.add(typeMapBuilder.build());
			SubPack actionPack = new SubPack.Builder().monitor(typeMapList).build();
			Message msg = new Message("m_monitor", "1", priorityValue, timestamp, actionPack);

			addPackProtobuf(msg, true);
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke trackMonitor." + " name:" + monitorKey + " value:" + monitorValue);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	/**
	 * 启动 pageView
	 * 
	 * @param pageID
	 * @return
	 */
	@Override
	public int startPageView(String pageID, Map<String, Object> attributes) {
		try {
			// Returns the current counter whether or not a page view was created. A rejected page
			// view returns the id from before the call.
			PageView.Builder builder = genPVBuilder(pageID, attributes);
			if (builder != null) {
				pageViewSend(builder, pageID, builder.ts);
				LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid() + " invoke pageView.");
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
		return prevPageViewID.get();
	}

	/**
	 * Private, so the only instance is the one held by InstanceEnum.
	 */
	private UBTMobileAgent() {

	}

	@Override
	public void wrapReactJSException(Map rnData) {
		// Converts a React Native error map ("message", "stack" as a JSON frame array, "type",
		// plus any extra keys) into a hybrid log of type "error" and passes it to trackJSLog. A
		// null or empty map only logs a warning and returns early.
		String message = "";
		try {
			if (rnData != null && !rnData.isEmpty()) {
				Map<String, Object> rn = new HashMap<>(rnData);
				message = TypeConvertUtil.objectToString(rn.get("message"));
				String stack = TypeConvertUtil.objectToString(rn.get("stack"));
				StringBuilder builder = new StringBuilder();

				JSONArray jsonArray = JSON.parseArray(stack);
				String column = "";
				String line = "";
				String file = "";
				// The first frame supplies line, column and file. Every frame is then written as
				// "method @file :line :column" followed by CRLF.
				if (jsonArray != null) {
					if (jsonArray.size() >= 1) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(0);
						line = StringUtil.formatNullString(jsonObject.getString("lineNumber"));
						column = StringUtil.formatNullString(jsonObject.getString("column"));
						file = StringUtil.formatNullString(jsonObject.getString("file"));
					}

					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						builder.append(String.format("%s @%s :%d :%d", json.getString("methodName"), json.getString("file"), json.getIntValue("lineNumber"),
								json.getIntValue("column")));
						builder.append("\r\n");
					}
				}

				Map<String, Object> m = new HashMap<>(5);
				m.put("dataType", "error");
				// Priority "0" makes trackJSLog use the configured "m_hybrid" priority.
				m.put("priority", "0");

				List<Object> c = new ArrayList<>(12);
				c.add(prevPageID);
				c.add(vid);
				c.add("");
				// trackJSLog later overwrites index 1, 2 and 3 of this array with the native
				// visitor id, session and page view id.
				c.add(getPrevPageViewID());
				c.add("");
				c.add("");
				c.add("");
				c.add("2.7.0");
				c.add("");
				c.add("CRN");
				m.put("c", JSON.toJSONString(c));

				List<Object> d = new ArrayList<>(18);
				d.add("9");
				d.add(message);
				d.add(line);
				d.add(file);
				d.add("Crn-error");
				d.add("");
				d.add(System.currentTimeMillis());
				d.add("1");
				d.add("0");
				d.add(TypeConvertUtil.objectToString(rn.get("type")));
				d.add(column);
				d.add(builder.toString());

				// Keys other than message, stack and type are sent as the last payload element.
				Map<String, Object> rnDataClone = new HashMap<>(rnData);

				rnDataClone.remove("message");
				rnDataClone.remove("stack");
				rnDataClone.remove("type");

				d.add(rnDataClone);
				m.put("d", JSON.toJSONString(d));
				trackJSLog("trackJSLog", m);
			} else {
				LogCatUtil.w("UBTMobileAgent", "wrapReactJSException rnData is null, will ignore.");
				return;
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}

		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke wrapReactJSException, errorName is:" + message);
	}

	/**
	 * 启动 trace 事件
	 * 
	 * @param traceKey
	 * @param traceData
	 * @param options
	 */
	@Override
	public void trace(String traceKey, Object traceData, Map<String, String> options) {
		// Without a "PVSpecify" option this is a normal trace. With one, the trace takes the page
		// and id of the page view registered under that value. If none exists yet, the trace is
		// cached until a matching page view arrives or the cache is flushed.
		String value = "";
		try {
			short traceTagPriotity = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
			if (options == null || options.isEmpty()) {
				trace(traceKey, traceData, traceTagPriotity);
			} else {
				value = options.get("PVSpecify");
				if (value != null && value.length() >= 1) {
					UserTrace.Builder builder = genTraceBuilder(traceKey, traceData, traceTagPriotity);
					if (builder == null) {
						return;
					}

					Set<Entry<String, PageView.Builder>> pvMapEntries = pvIdentityPvMapping.entrySet();
					PageView.Builder pvBuilder = null;
					for (Entry<String, PageView.Builder> entry : pvMapEntries) {
						if (value.equals(entry.getKey())) {
							pvBuilder = entry.getValue();
							break;
						}
					}
					if (pvBuilder != null) {
						builder.page(pvBuilder.page);
						builder.pvid(pvBuilder.pvid);
						traceSend(builder, traceTagPriotity);
					} else {
						PvIdentifyModel model = new PvIdentifyModel(value, builder, traceTagPriotity);
						// A full cache of 10 is flushed before adding. For example, 10 cached
						// traces are sent with their own pages and the list then holds only the
						// new one.
						if (pvTraceCacheList.size() >= 10) {
							sendAllTraceCache();
						}
						pvTraceCacheList.add(model);
					}
				} else {
					trace(traceKey, traceData, traceTagPriotity);
				}
			}
			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke trace, specifyValue is:" + value);
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
	}

	@Override
	public int startPageView(String pageID, Map<String, Object> attributes, Map<String, String> options) {
		// With a "PVSpecify" value, the page view builder is registered under it before sending.
		// Traces already waiting for that value are then released, and later traces with the value
		// use the mapping directly.
		String value = "";
		try {
			if (options == null || options.isEmpty()) {
				startPageView(pageID, attributes);
			} else {
				value = options.get("PVSpecify");
				if (value != null && value.length() >= 1) {
					PageView.Builder builder = genPVBuilder(pageID, attributes);
					if (builder != null) {
						pvIdentityPvMapping.put(value, builder);
						pageViewSend(builder, pageID, builder.ts);
						// This runs after pageViewSend so released traces are queued behind the
						// page view. It also sends any other cached trace older than 5 seconds.
						processTraceCacheList(value, builder);
						LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke pageView, specifyValue is:" + value);
					} else {
						LogCatUtil.d("UBTMobileAgent", "genPVBuilder is null, so discard this pv, specifyValue is:" + value);
					}
				} else {
					startPageView(pageID, attributes);
				}

			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}
		return prevPageViewID.get();
	}

	/**
	 * Static accessors give the receiver and the worker thread access to private state and
	 * methods.
	 */
	public static boolean isAgentInMainProcess(UBTMobileAgent agent) {
		return agent.runInMainProcess;
	}

	private void addMeta(Context context) {
		meta.putAll(SystemInfoMetric.getSystemInfo(context));
	}

	public static Map getMeta(UBTMobileAgent agent) {
		// Returns the live synchronized meta map. Writes through it are seen by the next Common
		// header built.
		return agent.meta;
	}

	public static void persistMessage(UBTMobileAgent agent, Message msg) {
		agent.addSubPackDataToDB(msg);
	}

	/**
	 * 检查事件的优先级
	 * 
	 * @param type
	 * @param priority
	 * @return
	 */
	private short checkPriority(String type, short priority) {
		// Only priorities below 1 are replaced by the configured value for the type. Anything else
		// is kept as given.
		if (priority < 1) {
			priority = DispatcherContext.getInstance().getPriorByType(type);
		}
		return priority;
	}

	public static UBTMobileAgent getInstance() {
		// Returns the agent held by the enum, which is created when InstanceEnum is first
		// initialized.
		return InstanceEnum.getAgent(InstanceEnum.UBTMobileAgent);
	}

	/**
	 * 创建 pageview 的唯一 identify
	 * 
	 * @return
	 */
	@Override
	public int createPageviewIdentify() {
		// Atomic, so concurrent callers get distinct values: 1, 2, 3, and so on.
		return pvIdentify.incrementAndGet();
	}

	/**
	 * 枚举单例
	 */
	public enum InstanceEnum {
		/**
		 * The single agent instance, built through the private constructor.
		 */
		UBTMobileAgent(new UBTMobileAgent());

		private UBTMobileAgent instance;

		private InstanceEnum(UBTMobileAgent instance) {
			this.instance = instance;
		}

		public static UBTMobileAgent getAgent(InstanceEnum i) {
			return i.instance;
		}

	}

}
