package com.selvetix.group.share;

/**
 * Outcome of one share, handed to ShareManager.CTShareResultListener. The value is what pages get
 * back: H5CommonPlugin reports {@code value - 1 + 100}, so success is 100, failure 101 and cancel
 * 102.
 */
public enum ShareResult {
    /** The other app gave no verdict (SMS and email can't tell sent from closed). */
    CTShareResultNone(0),
    CTShareResultSuccess(1),
    CTShareResultFail(2),
    CTShareResultCancel(3);

    private final int value;

    ShareResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
