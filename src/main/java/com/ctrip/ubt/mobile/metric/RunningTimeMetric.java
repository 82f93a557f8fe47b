/*
 * Stopwatch that adds up wall-clock time across start and pause cycles. It begins paused at zero.
 */
package com.ctrip.ubt.mobile.metric;

public class RunningTimeMetric {

    private long runTime = 0;

    private long startTime = -1;

    private boolean isPaused = true;

  
    public void clearTimer() {
        startTime = -1;
        runTime = 0;
        isPaused = true;
    }

   
    /**
     * Adds the span since the last start to runTime; a second pause in a row adds nothing.
     * Starting at 1000, pausing at 1500, starting at 2000 and pausing at 2300 gives 800.
     */
    public long pauseTimer() {
        if (!isPaused) {
            long currentTime = System.currentTimeMillis();
            runTime += (currentTime - startTime);
            startTime = -1;
            isPaused = true;
        }
        
        return runTime;
    }

 
    /**
     * Ignored while already running, so a repeated start does not restart the current span.
     */
    public void startTimer() {
        if (isPaused) {
            startTime = System.currentTimeMillis();
            isPaused = false;
        }
    }

    
    /**
     * Returns the accumulated total and then resets to the initial paused, zero state.
     */
    public long stopTimer() {
        long total = pauseTimer();
        clearTimer();
        return total;
    }

    /**
     * Leaves out the span currently running until pauseTimer adds it.
     */
    public long getRunningTime() {
        return runTime;
    }
}
