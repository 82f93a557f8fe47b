/*
 * Mutable holder for a boolean, with an attached string that starts as null; both can be changed
 * after construction.
 */
package com.selvetix.group.corpfoundation.logger;

public class BOOL {
    private boolean val;
    private String passVal;

    public BOOL(boolean val) {
        this.val = val;
    }

    public boolean Val() {
        return val;
    }

    public void Val(boolean val) {
        this.val = val;
    }

    public String getPassVal() {
        return passVal;
    }

    public void setPassVal(String passVal) {
        this.passVal = passVal;
    }
}
