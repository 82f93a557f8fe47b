/*
 * Event that tells a GIF loading view whether to show, how long to delay, and whether back is
 * allowed; the two-argument constructor always sets couldBack to true.
 */
package com.selvetix.group.model.event;

public class UpdateGifLoadingView {

    public boolean display = false;
    public long delay = 0;
    public boolean couldBack = false;

    public UpdateGifLoadingView(boolean display, long delay, boolean couldBack) {
        this.display = display;
        this.delay = delay;
        this.couldBack = couldBack;
    }

    public UpdateGifLoadingView(boolean display, long delay) {
        this.display = display;
        this.delay = delay;
        this.couldBack = true;
    }
}
