/*
 * Asks whether work tagged with an upload batch token should stop.
 */
package com.zalviren.p.fkj.service.upload;

public interface UpCancellation {
    boolean isCancelled(int uploadToken);
}
