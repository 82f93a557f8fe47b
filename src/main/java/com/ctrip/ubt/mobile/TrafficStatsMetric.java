/*
 * Measures how many bytes this app's uid received and sent since a baseline, then queues the two
 * amounts as user metrics. recordBaseline must run first: it loads the application info and
 * snapshots the uid's byte counters, and sendTrafficMetrics returns early while that info is
 * missing. Each send builds one SubPack per direction, wrapping a metric body with shared tags and
 * common app and agent fields, and stores both as a single m_metric batch through the producer.
 * The baseline is only set in recordBaseline, so each send reports the total since the last
 * baseline.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.UserMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficStatsMetric {

	private static final String LOG_TAG = "UBTMobileAgent-TrafficStatsMetric";

	public static final String RECEIVE_METRIC = "fx.ubt.mobile.traffic.recv";
	public static final String SEND_METRIC = "fx.ubt.mobile.traffic.send";

	private static long recvBytes;
	private static long sendBytes;
	private static ApplicationInfo appInfo;
	private static Map<String, String> tags = new HashMap<>();

	/**
	 * Returns 0 if the SDK level cannot be read, which also turns off the byte counting below.
	 */
	public static int getSdkVersion() {
		int sdkVersion = 0;
		try {
			sdkVersion = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return 0;
		}
		return sdkVersion;
	}


	/**
	 * Application info is loaded only once; later calls reuse it.
	 */
	public static void recordBaseline(Context context, String appId){
		if (appInfo == null) {
			loadApplicationInfo(context);
		}
		if (appInfo == null) {
			return;
		}
		// The per-uid TrafficStats calls are only made from API level 8 on; on older levels the
		// baseline stays as it was.
		if (getSdkVersion() >= 8) {
			recvBytes = TrafficStats.getUidRxBytes(appInfo.uid);
			sendBytes = TrafficStats.getUidTxBytes(appInfo.uid);
			// TrafficStats reports -1 when it cannot count, so that is stored as a zero baseline.
			recvBytes = (recvBytes == -1 ? 0 : recvBytes);
			sendBytes = (sendBytes == -1 ? 0 : sendBytes);
		}
		tags.put("appId", appId);
		tags.put("appVer", "2.2");
		tags.put("network", "wifi/2g/3g");
	}

	public static void sendTrafficMetrics(String appId, int sid , String cid , long ppvid, String pcode, String vid, Map<String,String> extend){

		if (appInfo == null) {
			return;
		}

		// A previous page view id of -1 or lower means there is no page to attach the metric to,
		// so nothing is sent.
		if (ppvid <= -1L) {
			LogCatUtil.e(LOG_TAG, "prevPageViewID<=-1,Ignore sendMetric event.");
			return;
		}

		// The shifts stay 0 below API level 8, so both metrics are then sent with value 0.
		long recvBytesShift = 0;
		long sendBytesShift = 0;
		if (getSdkVersion() >= 8) {
			long uidRxBytes = TrafficStats.getUidRxBytes(appInfo.uid);
			long uidTxBytes = TrafficStats.getUidTxBytes(appInfo.uid);

			// Difference from the baseline: a baseline of 1000 received bytes and a current count
			// of 4500 gives 3500.
			recvBytesShift = uidRxBytes - recvBytes;
			sendBytesShift = uidTxBytes - sendBytes;

			LogCatUtil.d(LOG_TAG, "recvBytes traffic:" + recvBytesShift);
			LogCatUtil.d(LOG_TAG, "sendBytes traffic:" + sendBytesShift);
		}

		try {
			SubPack recvSP = createUBTData(appId, cid, vid, extend, createBody(ppvid, pcode, RECEIVE_METRIC, recvBytesShift, sid));
			SubPack sendSP = createUBTData(appId, cid, vid, extend, createBody(ppvid, pcode, SEND_METRIC, sendBytesShift, sid));

			List<SubPack> tf = new ArrayList<SubPack>();
			tf.add(recvSP);
			tf.add(sendSP);
			saveQueueMsg(tf);
		} catch (Throwable t) {
			LogCatUtil.e(LOG_TAG, t.getMessage());
		}
	}

	/**
	 * The metric value is carried as a double and realtime is set to 0; every entry of the static
	 * tags map becomes one tag.
	 */
	private static UserMetric createBody(long prevPageViewId, String prevPageCode, String metricName, long metricValue,int sessionId) {
		UserMetric.Builder builder = new UserMetric.Builder();
		builder.ts(System.currentTimeMillis());
		builder.sid((long) sessionId);
		builder.pvid(prevPageViewId);
		builder.page(prevPageCode);
		builder.metric_name(metricName);
		builder.metric_value((double) metricValue);
		builder.realtime(0);

		List<MapFieldEntry> content = new ArrayList<>();
		MapFieldEntry mapEntry;
		for (String key : tags.keySet()) {
			mapEntry = new MapFieldEntry(key, tags.get(key));
			content.add(mapEntry);
		}
		builder.tags(content);
		return builder.build();
	}

	private static SubPack createUBTData(String appId,String cid,String vid, Map<String, String> agent, UserMetric pm) {
		Common.Builder cBuilder = new Common.Builder();
		cBuilder.appid(appId);
		cBuilder.vid(vid);
		cBuilder.cid(cid);

		List<MapFieldEntry> agentMapEntryList = new ArrayList<>();
		MapFieldEntry agentMapEntry;
		// Locks the caller's agent map while copying it, so it must not be null; writers that use
		// the same lock cannot change it mid-copy.
		synchronized (agent) {
			for (String key : agent.keySet()) {
				agentMapEntry = new MapFieldEntry(key, agent.get(key));
				agentMapEntryList.add(agentMapEntry);
			}
		}
		cBuilder.agent(agentMapEntryList);

		List<UserMetric> metrics = new ArrayList<>();
		metrics.add(pm);
		Common com = cBuilder.build();
		SubPack.Builder spBuilder = new SubPack.Builder();
		spBuilder.common(com);
		spBuilder.metric(metrics);
		return spBuilder.build();
	}

	public static void loadApplicationInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// On any failure appInfo is set to null, which makes later sends return early.
			appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo = null;
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (Exception e) {
			appInfo = null;
			LogCatUtil.e(LOG_TAG, e.getMessage());
		}
	}

	private static void saveQueueMsg(List<SubPack> trafficMetrics) {
		long offerTime = System.currentTimeMillis();

		// Priority comes from the context for m_metric, falling back to 4; expiry is offer time
		// plus that type's TTL.
		short proir = DispatcherContext.getInstance().getPriorByType(
				"m_metric", (short) 4);
		long ttl = DispatcherContext.getInstance().getTTLByType("m_metric");
		Message message = new Message("m_metric","3", proir,offerTime,null);
		message.setExpireTime(offerTime+ttl);
		Producer.getInstance().addToDB(message, trafficMetrics);
	}

}
