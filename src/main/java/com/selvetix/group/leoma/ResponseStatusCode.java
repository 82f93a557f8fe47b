package com.selvetix.group.leoma;

/**
 * Each value is sent as status.code. Any value other than Success is logged by finishHandler as an
 * error.
 */
public enum ResponseStatusCode {
    Success(0),//成功
    Illegal(99),//非法
    Cancel(100),//取消
    Fail(101),//失败
    Deny(102),//被禁止
    Error(103),//错误
    Inaccuracy(104),//不准确
    ErrorTip(105); //错误直接提示用户使用

    public int val;

    private ResponseStatusCode(int value) {
        this.val = value;
    }

    public int value() {
        return this.val;
    }
}
