/*
 * Holds process-wide counters for messages lost before upload and tag maps that label each loss
 * reason. initLoseTags fills every tag map with the app id, app version and a reason string taken
 * from LoseReason. The counters start at zero and are plain shared statics with no reset here.
 */
package com.ctrip.ubt.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 大宽表分包丢消息计数器
 */
public class MsgLoseMetric {

	/**
	 * Tag maps are plain HashMaps shared by all callers; they stay empty until initLoseTags is
	 * given a non-blank app id and version.
	 */
	public static Map<String, String> nopvTags = new HashMap<>();
	public static Map<String, String> argsTags = new HashMap<>();
	public static Map<String, String> repeatTags = new HashMap<>();
	public static Map<String, String> maxPerSecTags = new HashMap<>();

	public static AtomicInteger insertFailedCount = new AtomicInteger(0);
	public static AtomicInteger dropByPriorCount = new AtomicInteger(0);
	public static AtomicInteger dropByExpireCount = new AtomicInteger(0);
	public static AtomicInteger dropByForceCount = new AtomicInteger(0);
	public static AtomicInteger invalidParamCount = new AtomicInteger(0);
	public static AtomicInteger repeatLimitCount = new AtomicInteger(0);
	public static AtomicInteger perSecondLimitCount = new AtomicInteger(0);
	/**
	 * These three fields reference the same map objects as argsTags, repeatTags and maxPerSecTags,
	 * so filling the originals also fills these.
	 */
	public static Map<String, String> invalidParamTags = argsTags;
	public static Map<String, String> repeatLimitTags = repeatTags;
	public static Map<String, String> perSecondLimitTags = maxPerSecTags;

	public enum LoseReason {
		insert_failed,
		drop_by_prior,
		drop_by_expire,
		drop_by_force,
		drop_by_args,
		drop_by_nopv,
		drop_by_repeat,
		drop_by_maxpersec;
	}

	private MsgLoseMetric() {}

	public static void initLoseTags(String appId, String appVer){
		// A null or whitespace-only id or version leaves every map untouched, so a later call with
		// valid values is still needed.
		if (appId == null || appVer == null
				|| appId.trim().length() < 1 || appVer.trim().length() < 1){
			return;
		}
		nopvTags.put("appId", appId);
		nopvTags.put("appVer", appVer);
		// The reason value is the enum constant's name, for example drop_by_nopv.
		nopvTags.put("reason", LoseReason.drop_by_nopv.name());

		argsTags.put("appId", appId);
		argsTags.put("appVer", appVer);
		argsTags.put("reason", LoseReason.drop_by_args.name());

		repeatTags.put("appId", appId);
		repeatTags.put("appVer", appVer);
		repeatTags.put("reason", LoseReason.drop_by_repeat.name());

		maxPerSecTags.put("appId", appId);
		maxPerSecTags.put("appVer", appVer);
		maxPerSecTags.put("reason", LoseReason.drop_by_maxpersec.name());
	}

}
