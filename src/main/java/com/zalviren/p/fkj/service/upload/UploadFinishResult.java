/*
 * Outcome of an upload step or request: own cancel, superseded batch, success or failure.
 */
package com.zalviren.p.fkj.service.upload;

public enum UploadFinishResult {
    CANCEL_POWER,
    CANCEL_OLD_TOKEN,
    SUCCESS,
    FAILURE
}
