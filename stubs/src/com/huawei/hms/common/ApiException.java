// Stand-in for Huawei HMS Core's com.huawei.hms.common.ApiException (HMS push SDK; no registry
// serves it): the checked error of an HMS call, e.g. getToken when HMS Core is absent.
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
