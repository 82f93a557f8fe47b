package com.selvetix.group.corpfoundation.utils;

import io.reactivex.ObservableEmitter;

public class RxUtils {

    /**
     * True when there is no emitter or its subscriber has gone, so nothing more may be emitted.
     */
    public static boolean isDisposed(ObservableEmitter<?> emitter) {
        return emitter == null || emitter.isDisposed();
    }
}
