package com.selvetix.group.corpdebug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.host.AppHost;
import com.ctrip.ct.corpdebug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug screen switches the app's host (reached only in debug builds; Env.isDebug stays false). */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Test
    public void pickingAUrlSwitchesTheHost() {
        assertFalse(Env.isDebug);
        AppHost host = new AppHost();
        DebugActivity debug = host.launch(DebugActivity.class, null);
        host.tap("btn_switch_url");
        ListView list = debug.findViewById(R.id.listview);
        String url = (String) list.getItemAtPosition(1);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.settle();
        assertEquals(url, Config.PROD_HOST);
        assertTrue(debug.isFinishing() || debug.isDestroyed());
    }
}
