/*
 * Keeps key-value settings in SharedPreferences and refreshes them from a remote config service.
 * startLoadConfig runs run on a background thread. In the main process that thread builds the
 * request URL with the stored rev, downloads and flattens the JSON reply in downConfig, and saves
 * the result with commit. The typed getters read those stored strings back, falling back to the
 * caller's default when the store is missing, the value is blank or parsing fails.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.HashMap;
import java.util.Map;

public class ConfigService implements Runnable {

	private static final String LOG_TAG = "UBTMobileAgent-ConfigService";

	/**
	 * Null when constructed without a Context; the getters then return their defaults and the
	 * commit methods write nothing.
	 */
	private SharedPreferences settings = null;

	private String config_update_url = null;

	/**
	 * Holds one thread per run; startLoadConfig replaces it once it has terminated, since a Java
	 * Thread cannot be started twice.
	 */
	private Thread loadConfigThread = null;

	public ConfigService(Context t_context, String t_config_update_url) {
		super();

		if (t_context != null) {
			settings = t_context.getSharedPreferences("ubt_settings", 4);
		}

		this.config_update_url = t_config_update_url;

		loadConfigThread = new Thread(this, "LoadConfig-Thread");
		loadConfigThread.setPriority(Thread.MAX_PRIORITY);
	}

	public void commit(Map<String, String> t_config) {

		// Null or empty input writes nothing.
		if (this.settings == null || t_config == null || t_config.isEmpty())
			return;

		SharedPreferences.Editor editor = settings.edit();

		for (Map.Entry<String, String> m : t_config.entrySet()) {
			editor.putString(m.getKey(), m.getValue());
		}

		// apply updates the in-memory preferences at once and writes to disk asynchronously, so
		// the caller does not block.
		editor.apply();
	}

	/**
	 * 从指定的配置服务器下载配置信息，用于启动上传服务
	 * 
	 * @throws Throwable 
	 */
	public Map<String, String> downConfig(String t_config_url) throws Throwable {

		Map<String, String> result = new HashMap<>();

		String t_jsonStr = HttpDownUtil.download(t_config_url);

		// Every failure path returns null rather than an empty map, and loadRemoteConfig treats
		// the two alike.
		if (t_jsonStr == null || t_jsonStr.trim().length() < 1) {
			LogCatUtil.w(ConfigService.LOG_TAG, String.format("http download config from %s return empty.", t_config_url));
			return null;
		}

		JSONObject t_jsonObj = JSON.parseObject(t_jsonStr);
		JSONObject t_resStatus = t_jsonObj
				.getJSONObject("ResponseStatus");

		if (t_resStatus == null
				|| !"Success".equals(t_resStatus
						.getString("Ack"))) {
			return null;
		}

		String t_config_result = t_jsonObj
				.getString("Result");

		if (t_config_result == null || t_config_result.trim().length() < 1) {
			return null;
		}

		Map<String, Object> t_json_map = JSON.parseObject(t_config_result);

		for (Map.Entry<String, Object> m : t_json_map.entrySet()) {

			String t_property = m.getKey();

			if (t_property == null || t_property.trim().length() < 1) {
				continue;
			}

			// Keys inside "properties" are lifted to the top level, so Result
			// {"rev":3,"properties":{"a":1,"b":null}} yields rev="3", a="1" and b="". A lifted key
			// and a top-level key with the same name share one entry, and the later put wins.
			if ("properties".equals(t_property)) {

				// Re-serializing with WriteMapNullValue keeps null members, so they reach the loop
				// below and are stored as empty strings.
				String t_subList = JSON.toJSONString(m.getValue(), SerializerFeature.WriteMapNullValue);
				Map<String, Object> t_sub_json_map = JSON.parseObject(t_subList);

				for (Map.Entry<String, Object> s : t_sub_json_map.entrySet()) {
					String t_sub_property = s.getKey();
					if (t_sub_property == null
							|| t_sub_property.trim().length() < 1) {
						continue;
					}

					result.put(
							t_sub_property,
							s.getValue() == null ? "" : String.valueOf(s
									.getValue()));
				}

				continue;
			}

			result.put(t_property,
					(m.getValue() == null ? "" : String.valueOf(m.getValue())));
		}

		return result;
	}

	public int getIntProperty(String t_key, int t_defVal) {
		try {

			// The default is passed in as text, so a missing or blank entry parses back to
			// t_defVal. Unparseable text such as "abc" throws and is caught, which also returns
			// t_defVal.
			String t_ret = getStringProperty(t_key, String.valueOf(t_defVal));
			return Integer.parseInt(t_ret);

		} catch (Throwable e) {
			LogCatUtil.e(ConfigService.LOG_TAG, e.getMessage());
			return t_defVal;
		}
	}

	public long getLongProperty(String t_key, long t_defVal) {
		try {

			String t_ret = getStringProperty(t_key, String.valueOf(t_defVal));
			return Long.parseLong(t_ret);

		} catch (Throwable e) {
			LogCatUtil.e(ConfigService.LOG_TAG, e.getMessage());
			return t_defVal;
		}
	}

	public String getStringProperty(String t_key, String t_defVal) {
		try {

			if (this.settings == null)
				return t_defVal;

			String t_ret = settings.getString(t_key, t_defVal);
			// A stored value made only of whitespace counts as absent.
			t_ret = (t_ret == null || t_ret.trim().length() < 1 ? t_defVal
					: t_ret);

			return t_ret;
		} catch (Throwable e) {
			LogCatUtil.e(ConfigService.LOG_TAG, e.getMessage());
			return t_defVal;
		}
	}

	public void loadRemoteConfig() throws Throwable {
		StringBuilder t_config_url = new StringBuilder(this.config_update_url);
		// A base ending in "?" takes the parameters directly; otherwise "&" is appended first. For
		// example, "cfg?app=1" becomes "cfg?app=1&ver=2.2&rev=-1&format=json" when no rev is
		// stored.
		if (!this.config_update_url.endsWith("?")) {
			//url不以?结尾时，需要增加&连接符
			t_config_url.append("&");
		}

		String t_ver = "2.2";
		// If an earlier reply carried a rev key, commit stored it and it is sent here; "-1" is
		// sent until then.
		String t_rev = getStringProperty("rev", "-1");

		t_config_url.append("ver=").append(t_ver).append("&rev=").append(t_rev)
				.append("&format=json");

		Map<String, String> t_config = this.downConfig(t_config_url.toString());
		
		LogCatUtil.d(LOG_TAG, "MainProcess: " + android.os.Process.myPid() + " loadRemoteConfig from " + t_config_url.toString());
		
		if (t_config == null || t_config.isEmpty()) {
			LogCatUtil.w(ConfigService.LOG_TAG, "MainProcess: " + android.os.Process.myPid() + " loadRemoteConfig return empty.");
			return;
		}

		// Downloaded keys overwrite stored ones, while keys absent from the reply keep their
		// stored values.
		commit(t_config);
	}

	@Override
	public void run() {
		try {
			//仅在主进程中加载远程配置
			if(UBTMobileAgent.getInstance().isRunInMainProcess())
			{
				loadRemoteConfig();
			}
		} catch (Throwable e) {
			// Download and parse errors are only logged, so a failed refresh leaves the stored
			// settings as they were.
			LogCatUtil.e(LOG_TAG, e.getMessage(), e);
		}
	}

	public  void startLoadConfig(){
		// A call made while a load is still running is ignored.
		if(!loadConfigThread.isAlive()){
			if (loadConfigThread.getState() == Thread.State.TERMINATED) {
				loadConfigThread = new Thread(this, "LoadConfig-Thread");
				loadConfigThread.setPriority(Thread.MAX_PRIORITY);
			}
			loadConfigThread.start();
		}
	}

	public void commit(String Property, String Value) {
		// An empty Value is accepted; only a blank key or a null value is rejected.
		if (Property == null || Property.trim().length() < 1 || Value == null)
			return;
		if (this.settings == null)
			return;

		SharedPreferences.Editor editor = this.settings.edit();
		editor.putString(Property, Value);
		editor.apply();
	}
}
