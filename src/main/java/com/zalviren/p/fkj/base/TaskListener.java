/*
 * Callback through which services deliver each finished request with its result.
 */
package com.zalviren.p.fkj.base;

import android.support.annotation.NonNull;

public interface TaskListener {
    public void onServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp);
}
