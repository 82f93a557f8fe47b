/*
 * Decides the next dispatcher state from connectivity. With no usable network it marks the net
 * invalid and returns Check_Net to try again. On wifi without a valid config it returns
 * Load_Config, and otherwise it returns Load_Queue.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;

import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.IState;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.TimeUtil;

/**
 * @Description 检查网络状态，切入工作状态的基础
 */
@Deprecated
public class CheckNetState implements IState {

	private static final String LOG_TAG = "UBTMobileAgent-CheckNetState";
	
	@Override
	public int process() {
		
		// Repeating this check back to back would spin, so a 200 ms pause is taken when the
		// previous state was also Check_Net.
		if(Constant.Check_Net == DispatcherContext.getInstance().getPrevState())
			TimeUtil.safeSleep(200);
		
		LogCatUtil.d(LOG_TAG, "Check net");
		Context t_context = DispatcherContext.getInstance().getContext();
		
		if(NetworkUtil.isNetworkConnected(t_context)){
			int t_net_type = NetworkUtil.getNetworkType(t_context);
			if(t_net_type == Constant.NET_TYPE_NONE)
			{
				DispatcherContext.getInstance().setNetValid(false);
				return Constant.Check_Net;
			}
			else if(t_net_type <= Constant.NET_TYPE_OTHER)
			{
				//附加条件，判断数据模式打开的情况下才能work
				boolean t_ret = NetworkUtil.isDataState(t_context);
				// For types up to NET_TYPE_OTHER, the net counts as valid only when data mode is
				// on.
				if(t_ret){
					DispatcherContext.getInstance().setNetValid(true);
				}else{
					DispatcherContext.getInstance().setNetValid(false);
					return Constant.Check_Net;
				}
				
			}
			else if(t_net_type == Constant.NET_TYPE_WIFI)
			{
				// On wifi the net-valid flag is left untouched until a valid config has been
				// loaded.
				if(!DispatcherContext.getInstance().isValidConfig()){
					return Constant.Load_Config;
				}else{
					DispatcherContext.getInstance().setNetValid(true);
				}
			}
			
			// Any connected type that is not NONE, not at most NET_TYPE_OTHER and not WIFI also
			// reaches here, with the net-valid flag left as it was.
			return Constant.Load_Queue;
		}else{
			DispatcherContext.getInstance().setNetValid(false);
			return Constant.Check_Net;
		}
	}
}
