package com.selvetix.group.model.event;

/**
 * Posted on EventBus when the launch background of the web page screen may be hidden.
 */
public class HideSplashEvent {
}
