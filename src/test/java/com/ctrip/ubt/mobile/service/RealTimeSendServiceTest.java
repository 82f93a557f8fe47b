package com.ctrip.ubt.mobile.service;

import static org.junit.Assert.assertEquals;

import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The real-time batch: monitors merged by their Common, one sub pack each in the package sent. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeSendServiceTest {

    private static Common common(String vid) {
        return new Common.Builder().vid(vid).build();
    }

    private static Monitor monitor(String metric) {
        return new Monitor.Builder().metric_name(metric).build();
    }

    @Test
    public void eachCommonOfTheBatchIsSent() {
        Map<Common, List<Monitor>> cache = new LinkedHashMap<>();
        cache.put(common("a"), Arrays.asList(monitor("m1"), monitor("m3")));
        cache.put(common("b"), Arrays.asList(monitor("m2")));
        Package pkg = new RealTimeSendService().packageData(cache);

        assertEquals(2, pkg.part.size());
        int monitors = 0;
        for (SubPack part : pkg.part) {
            monitors += part.monitor.size();
            assertEquals(part.common.vid.equals("a") ? 2 : 1, part.monitor.size());
        }
        assertEquals(3, monitors);
    }
}
