package com.selvetix.group.share;

/**
 * Posted on the default EventBus each time the share panel is dismissed, for any reason, so a
 * waiting page handler can let go.
 */
public class ShareEvent {
}
