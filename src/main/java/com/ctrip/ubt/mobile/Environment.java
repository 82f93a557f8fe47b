package com.ctrip.ubt.mobile;

/**
 * Server environment the SDK reports to. PRD uses the production dispatch and config hosts, TEST
 * and FWS the FWS config host, UAT the UAT ones.
 */
public enum Environment {
    PRD,
    UAT,
    FWS,
    TEST
}
