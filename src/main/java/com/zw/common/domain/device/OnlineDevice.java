/*
 * Concrete online terminal built from monitor info and the mirror flag; its channel starts out
 * null.
 */
package com.zw.common.domain.device;

import com.zw.common.domain.MonitorInfo;

public class OnlineDevice extends AbstractDevice {

    public OnlineDevice(MonitorInfo monitorInfo, boolean checkYuTong) {
        setMonitorInfo(monitorInfo);
        setCheckYuTong(checkYuTong);
    }
}
