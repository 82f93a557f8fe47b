/*
 * Starts the SDK in a set order: store the environment, choose the upload URL, give the dispatcher
 * context the application context and a config URL, start config loading and then the dispatcher
 * thread, start the queue storage and its dump and clean services, and install the crash handler.
 * Both URLs are chosen from the Environment value. A single instance is created by the nested enum
 * and handed out by getInstance.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.service.CrashHandler;
import com.ctrip.ubt.mobile.service.QueueCleanService;
import com.ctrip.ubt.mobile.service.QueueDumpService;
import com.ctrip.ubt.mobile.service.QueueStorageService;

/**
 * sdk 初始化环节，包含了所有模块的初始化配置操作。
 */
public class UBTInitiator {
	/**
	 * Starts false and changes only through setNeedDebugLog; initializeUBT does not set it.
	 */
	private boolean needDebugLog = false;

	private String defaultDispatchURL;

	private Environment environment;

	private void initDefaultDispatchURL(Environment env) {

		// PRD gets the production upload address; every other environment gets the UAT one.
		if (env == Environment.PRD) {
			this.defaultDispatchURL = "https://s.tracker.example/bf.gif";
		} else {
			this.defaultDispatchURL =  "https://s.uat.tracker.example/bf.gif";
		}
	}

	private void startConfigLoaderAndDispatcher() {
		DispatcherContext.getInstance().startLoadConfig();
		Dispatcher.getInstance().startDispatcher();
	}

	private void startQueueService(Context context) {
		QueueStorageService.initDBManage(context.getApplicationContext());
		QueueDumpService.getInstance().start();
		QueueCleanService.getInstance().start();
	}

	public void initializeUBT(Context context, boolean isDebug, Environment env) {
        environment = env;

        initDefaultDispatchURL(env);
        // The context and config URL are set before config loading starts on the next call, so the
        // loader has both when it runs.
        DispatcherContext.getInstance().initContextAndConfigURL(context, getConfigUpdateURL(env));;
        startConfigLoaderAndDispatcher();
        // Uses the application context so the storage does not hold on to a shorter-lived context
        // passed by the caller.
        startQueueService(context);
		CrashHandler.getInstance().init(context);
	}

	private UBTInitiator() {
	}

	private String getConfigUpdateURL(Environment env) {
		String fat = "https://gateway.uat.config.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
		String prod = "https://m.config.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
		String fws = "https://gateway.fws.config.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
		// Defaults to the UAT config URL; PRD switches to production, and TEST and FWS share the
		// FWS URL, while any other value keeps the default.
		String ret = fat;
		switch (env){
			case PRD: {
				ret = prod;
				break;
			}
			case TEST:
			case FWS: {
				ret = fws;
				break;
			}
			default:break;
		}
		return ret;
	}

	public static UBTInitiator getInstance() {
		return InstanceEnum.getInitiator(InstanceEnum.Initiator);
	}

	public String getDefaultDispatchURL() {
		return defaultDispatchURL;
	}

    public Environment getEnvironment(){
	    return environment;
    }

	public boolean getNeedDebugLog() {
		return needDebugLog;
	}

	public void setNeedDebugLog(boolean needDebugLog) {
		this.needDebugLog = needDebugLog;
	}


	public enum InstanceEnum {
		/**
		 * The enum constant creates the single instance when the enum is first used, avoiding
		 * explicit locking.
		 */
		Initiator(new UBTInitiator());
		private UBTInitiator instance;

		InstanceEnum(UBTInitiator instance) {
			this.instance = instance;
		}

		public static UBTInitiator getInitiator(InstanceEnum ie) {
			return ie.instance;
		}
	}
}
