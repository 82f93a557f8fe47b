/*
 * Paces reloads of a WebView after a failed load according to the network type, and tells the
 * page's handler whether to retry or show an error page. The constructor registers the object for
 * connectivity broadcasts. onReceive only flags a change, which the next retryDegrade applies by
 * resetting all retry state. Each retryDegrade call schedules one delayed task through handle().
 * That task runs on the UI thread, updates the counters, may step the strategy down from 4G to 3G
 * to 2G, and sends message 1 (show error page) or 0 to webviewHandler. Callers end with
 * removeMessages or reset and unregisterReceiver.
 */
package com.selvetix.group.model.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.util.CorpNetworkUtils;

/**
 * 对于连接超时等网络问题场景的优化
 * 按网络类型选择降级策略，定时重试并通知webview刷新或展示错误页
 */
public class WebviewReloadOptimize extends BroadcastReceiver {

    /**
     * Set by every retry task and cleared only by reset or the setter, so callers can see that the
     * current load follows a retry.
     */
    private boolean loadFailed;  //重试触发后标记为加载失败

    public boolean getLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    /**
     * Strategy codes stored in retryTaskType; their values are only compared, never used as counts
     * or delays.
     */
    private static final int RETRY_2G = 2;
    private static final int RETRY_3G = 3;
    private static final int RETRY_4G = 4;

    private Context context;
    private int retryCount;                       //加载失败重试的次数
    private int retryTaskType;                    //使用的是哪种类型的降级策略
    private int period;                           //每一次 重试与重试之间的时间周期
    /**
     * Threshold for the 2G period. When the computed period reaches it, an error page is shown and
     * the threshold doubles, up to 180000 ms.
     */
    private int periodWith2g = 30000;             //2g情况下降级策略时间周期上限
    private int retryCountMax;                    //重试次数的上限
    private boolean needShowErrorPage;            //刷新到了某种状态下需要展示errorpage（所有降级策略触达状态点）
    private boolean networkChanged;               //网络变更
    private boolean hasRetry;                     //有过一次重试降级的过程
    private Handler webviewHandler;               //消息交互（展示错误页）
    private Handler mHandler;                     //降级处理

    public WebviewReloadOptimize(Context context, Handler webviewHandler) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        this.webviewHandler = webviewHandler;
    }

    /**
     * Sets the delay and retry cap for the current strategy and schedules one retry task; each
     * further retry needs another retryDegrade call. Under 2G the period is set to 15000 ms only
     * before the first retry; after that, the value computed by the previous task is kept.
     */
    private void handle() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        switch (retryTaskType) {
            case RETRY_2G:
                if (!hasRetry) {
                    period = 15000;
                }
                retryCountMax = 0;
                break;
            case RETRY_3G:
                period = 15000;
                retryCountMax = 2;
                break;
            case RETRY_4G:
                period = 10000;
                retryCountMax = 3;
                break;
            default:
                period = 15000;
                retryCountMax = 0;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task moves to the UI thread, so counter updates and the message to
                // webviewHandler happen there.
                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        CorpLog.e("WebviewReloadOptimize", "reload retry");
                        retryCount++;
                        hasRetry = true;   //有过一次降级动作
                        loadFailed = true;  //表达这是一次加载失败
                        // Below the cap, the retry just reloads. For 4G (cap 3), retries 1 and 2
                        // send 0, and retry 3 sends 1 and switches to 3G with the count reset. 3G
                        // (cap 2) then sends 0, then 1, and switches to 2G.
                        if (retryCount < retryCountMax) {
                            needShowErrorPage = false;
                        } else {
                            needShowErrorPage = true;
                            switch (retryTaskType) {
                                // 2G has cap 0, so every run lands here. The count is raised a
                                // second time and the period becomes count times 15000 ms. Coming
                                // from 3G with count 0, one run makes count 2 and period 30000,
                                // which reaches the 30000 threshold, so the error page shows, the
                                // threshold becomes 60000 and the count restarts. The next run
                                // gives 30000 and no error page; the one after gives 60000 and an
                                // error page again.
                                case RETRY_2G:
                                    needShowErrorPage = false;
                                    retryCount++;
                                    period = retryCount * 15000;
                                    if (period >= periodWith2g) {
                                        periodWith2g = periodWith2g * 2;
                                        if (periodWith2g >= 180000) {
                                            periodWith2g = 180000;
                                        }
                                        retryCount = 0;
                                        needShowErrorPage = true;
                                    }
                                    break;
                                case RETRY_3G:
                                    retryTaskType = RETRY_2G;
                                    retryCount = 0;
                                    break;
                                case RETRY_4G:
                                    retryTaskType = RETRY_3G;
                                    retryCount = 0;
                                    break;
                                default:
                                    retryCount = 0;
                            }
                        }
                        Message msg = Message.obtain();
                        if (needShowErrorPage) {
                            msg.what = 1;
                        } else {
                            msg.what = 0;
                        }
                        webviewHandler.sendMessage(msg);
                    }
                });
            }
        }, period);
    }

    public void removeMessages() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancels pending tasks and clears counters and flags, but keeps retryTaskType and period.
     * Because hasRetry becomes false, the next retryDegrade chooses the strategy again and handle
     * sets a fresh period.
     */
    public void reset() {
        removeMessages();
        retryCount = 0;
        periodWith2g = 30000;
        needShowErrorPage = false;
        networkChanged = false;
        hasRetry = false;
        loadFailed = false;
    }

    /**
     * 对于网络问题的降级处置
     */
    public void retryDegrade() {
        // A connectivity change seen since the last call discards all retry progress, including
        // any pending task.
        if (networkChanged) {
            reset();           //网络变更后重新选择降级策略
            networkChanged = false;
        }
        if (!hasRetry) {
            //刷新时候的中断降级判断分类处理
            String networkType = CorpNetworkUtils.getNetworkType();
            // Without a network type on a first retry, nothing is scheduled.
            if (TextUtils.isEmpty(networkType)) {
                return;
            }
            switch (networkType) {
                case "3G":
                    retryTaskType = RETRY_3G;
                    break;
                // 4G falls through to WIFI, and both use the fastest strategy; any other reported
                // type uses RETRY_2G.
                case "4G":

                case "WIFI":
                    retryTaskType = RETRY_4G;
                    break;
                default:
                    retryTaskType = RETRY_2G;
            }
        }
        handle();
    }

    /**
     * 网络变化的监听
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only records the change; the strategy is chosen again on the next retryDegrade, not
        // here.
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            networkChanged = true;
        }
    }

    /**
     * 取消广播
     */
    public void unregisterReceiver() {
        // Undoes the registration made in the constructor. Call it once when the owner is torn
        // down, since unregistering a receiver that is no longer registered throws.
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }
}
