/*
 * Derives a vehicle status from a location message, writes it onto the location, and stores it in
 * a Redis hash keyed by monitor ID in database 0.
 */
package com.zw.component;

import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.redis.RedisHelper;
import com.zw.common.utils.ConverUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 车辆状态缓存
 */
@Component
public class RedisCacheUtil {
    /**
     * Redis 中的车辆状态: field 监控对象ID, value 车辆状态
     */
    public static final String VEHICLE_STATUS_KEY = "f3_vehicle_status";

    public static final int VEHICLE_STATUS_DB = 0;

    /**
     * 车辆状态: ACC关
     */
    private static final int STATUS_ACC_OFF = 0;

    /**
     * 车辆状态: ACC开
     */
    private static final int STATUS_ACC_ON = 1;

    /**
     * 车辆状态: 报警
     */
    public static final int STATUS_ALARM = 2;

    @Autowired
    private RedisHelper redisHelper;

    /**
     * 由位置信息得出车辆状态, 写入位置信息并缓存
     */
    public void parseVehicleStatusInfo(Message message) {
        // The message data must be a T808Message whose body is a LocationInfo; otherwise a
        // ClassCastException is thrown.
        LocationInfo location = (LocationInfo) ((T808Message) message.getData()).getMsgBody();
        int status;
        // Alarm wins over ACC: alarm 4 gives 2 whatever the status; alarm 0 with status 3 has bit
        // 0 set and gives 1; status 2 gives 0.
        if (location.getAlarm() != null && location.getAlarm() != 0) {
            status = STATUS_ALARM;
        } else if (location.getStatus() != null && ConverUtil.binaryLongWithOne(location.getStatus(), 0) == 1) {
            status = STATUS_ACC_ON;
        } else {
            status = STATUS_ACC_OFF;
        }
        location.setVehicleStatus(status);
        // Monitor info must be non-null; the status is stored as a decimal string.
        redisHelper.setHashField(VEHICLE_STATUS_KEY, location.getMonitorInfo().getMonitorId(), String.valueOf(status),
                VEHICLE_STATUS_DB);
    }
}
