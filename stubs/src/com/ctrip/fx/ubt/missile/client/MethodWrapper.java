/*
 * Stand-in for com.ctrip.fx.ubt.missile.client.MethodWrapper, the callback interface of a
 * bytecode-hook client that no registry serves. Written from its one use
 * (com.ctrip.ubt.mobile.UBTUserActionTracker): the hook calls before() ahead of a wrapped method
 * and after() once it has run, with the map before() returned.
 */
package com.ctrip.fx.ubt.missile.client;

import java.util.Map;

public interface MethodWrapper {

    /** Called before the wrapped method runs; obj is its receiver, args its arguments. */
    Map<String, Object> before(Object obj, Object... args);

    /**
     * Called after the wrapped method has run, with what before() returned, the receiver, the
     * sender (for touch dispatch, the Activity) and the arguments.
     */
    void after(Map<String, Object> map, Object obj, Object sender, Object... args);
}
