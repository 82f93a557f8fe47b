package com.ctrip.ubt.mobile.common;

/**
 * One state of the dispatcher's state machine. process() does the state's work and returns the
 * key (a Constant state value) of the state to run next.
 */
public interface IState {
    int process();
}
