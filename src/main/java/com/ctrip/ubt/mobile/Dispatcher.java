/*
 * Runs the upload state machine on its own thread: each loop looks up the state for the current
 * key, records that key as the previous state in the shared dispatcher context, and takes the key
 * returned by process as the next state. Only the main process runs the loop. After stop clears
 * the flag, one final send pass runs before the thread ends. startDispatcher can restart the loop
 * after a stop by creating a fresh thread.
 */
package com.ctrip.ubt.mobile;

import android.os.Process;

import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.IState;
import com.ctrip.ubt.mobile.service.LoadQueueState;
import com.ctrip.ubt.mobile.service.SendDataState;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;
import com.ctrip.ubt.mobile.util.TimeUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分发器 核心状态
 * 
 */
public class Dispatcher implements Runnable {
	private static final String LOG_TAG = "UBTMobileAgent-Dispatcher";

	private static volatile Dispatcher instance;

	/**
	 * Loop flag, written by startDispatcher and stop on the caller's thread and read by the
	 * dispatcher thread, hence volatile.
	 */
	private volatile boolean run = false;

	private Map<Integer, IState> stateMap;

	private Integer currentState;

	private Thread dispatcherThread;

	private Dispatcher() {
		// The machine always begins in the queue-loading state; both states are registered once
		// here, so only these two keys ever resolve to a state.
		currentState = Constant.Load_Queue;
		stateMap = new ConcurrentHashMap<Integer, IState>();
		stateMap.put(currentState, new LoadQueueState());
		stateMap.put(Constant.Send_Data, new SendDataState());
		dispatcherThread = new Thread(this, "Dispatcher-Thread");
	}

	public static Dispatcher getInstance() {
		if (instance == null) {
			synchronized (Dispatcher.class) {
				if (instance == null) {
					instance = new Dispatcher();
				}
			}
		}
		return instance;
	}

	@Override
	public void run() {
		//make sure dispatcher run in main-process only.
		try {
			// Any error while checking the process also ends the thread, so the loop never starts
			// in a process that cannot be confirmed as main.
			if (!UBTMobileAgent.getInstance().isRunInMainProcess()) {
				return;
			}
		} catch (Throwable t) {
			LogCatUtil.e(LOG_TAG, t.getMessage(), t);
			return;
		}
		while (run) {
			try {
				LogCatUtil.d(LOG_TAG, "MainProcess: " + Process.myPid() + " run dispatcher.");
				IState state = stateMap.get(currentState);
				if (state != null) {
					DispatcherContext.getInstance().setPrevState(currentState);
					currentState = state.process();
				}
			} catch (Throwable e) {
				// The one-second pause keeps a state that keeps throwing from spinning the loop at
				// full speed; the same state key is retried afterwards because currentState was
				// not updated.
				TimeUtil.safeSleep(1000L);
				LogCatUtil.e(LOG_TAG, SystemUtil.getStackTrace(e));
			}
		}
		//quit last send data
		try {
			// Reloads pending messages into the context first so the final send-state pass has
			// data to send.
			DispatcherContext.getInstance().loadMessageList();
			IState state = stateMap.get(Constant.Send_Data);
			if (state != null) {
				state.process();
				LogCatUtil.i(LOG_TAG, "quit host-app,try last send data.");
			}
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, SystemUtil.getStackTrace(e));
		}
	}

	public void startDispatcher() {
		if (!dispatcherThread.isAlive()) {
			run = true;
			// A Thread object can be started only once, so a finished thread is replaced before
			// start.
			if (dispatcherThread.getState() == Thread.State.TERMINATED) {
				dispatcherThread = new Thread(this, "Dispatcher-Thread");
			}
			dispatcherThread.start();
		}
	}

	public void stop() {
		run = false;
		// The interrupt wakes the thread if it is blocked or sleeping, so it sees the cleared flag
		// promptly.
		dispatcherThread.interrupt();
	}

}
