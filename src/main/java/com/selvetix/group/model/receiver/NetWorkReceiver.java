/*
 * Refreshes the cached network status through CorpNetworkUtils on every broadcast it receives,
 * ignoring the intent's contents.
 */
package com.selvetix.group.model.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvetix.group.util.CorpNetworkUtils;

public class NetWorkReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    CorpNetworkUtils.updateNetStatus();
  }
}
