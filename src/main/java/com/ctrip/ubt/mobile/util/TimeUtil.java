/*
 * Sleep and join helpers that swallow InterruptedException; safeSleepExactly and safeJoin keep
 * waiting after an interrupt, while safeSleep simply returns early.
 */
package com.ctrip.ubt.mobile.util;

public class TimeUtil {

    private TimeUtil() {

    }

    public static void safeSleepExactly(long intervalInMilSec) {
        long begin = System.currentTimeMillis();
        long intervalLeft = intervalInMilSec;
        while (intervalLeft > 0) {
            try {
                Thread.sleep(intervalLeft);
            } catch ( InterruptedException ex ) {
            }
            // Remaining time is measured from the wall-clock start: for 1000 ms interrupted after
            // 300 ms, the next sleep is about 700 ms.
            intervalLeft = intervalInMilSec - ( System.currentTimeMillis() - begin ); // 计算还需要阻塞的时间
        }
    }

    public static void safeSleep(long intervalInMilSec) {
        try {
            Thread.sleep(intervalInMilSec);
        } catch ( InterruptedException ex ) {
        }
    }
    
	public static void safeJoin(Thread th) {
		while (th.isAlive()) {
			try {
				th.join();
			} catch (InterruptedException ex) {
				// keep waiting until the thread has finished
			}
		}
	}
}
