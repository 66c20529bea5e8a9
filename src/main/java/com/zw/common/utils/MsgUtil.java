/*
 * Wraps locations, alarms and 809 platform status into Message envelopes whose descriptor carries
 * the message ID and the device and monitor IDs.
 */
package com.zw.common.utils;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.message.KLAlarmInfo;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;

/**
 * 构建推送给web平台及kafka的消息
 */
public class MsgUtil {
    /**
     * 809平台状态消息ID
     */
    public static final int T809_STATUS_MSG_ID = 0x0F09;

    public static Message getLocationToWebMsg(LocationStromInfo gpsInfo, T808MsgHead head) {
        // Gives the same result as getZMQLocationMessage, with the arguments in the other order.
        return getZMQLocationMessage(head, gpsInfo);
    }

    /**
     * 位置消息: desc 带监控对象, data 为 T808Message(消息头, 位置)
     */
    public static Message getZMQLocationMessage(T808MsgHead head, LocationStromInfo gpsInfo) {
        MonitorInfo monitorInfo = gpsInfo.getMonitorInfo();
        // The message ID comes from the 808 header; gpsInfo must carry non-null monitor info.
        MsgDesc desc = getDesc(head.getMsgID(), monitorInfo.getDeviceId(), monitorInfo.getMonitorId());
        return new Message(desc, new T808Message(head, gpsInfo));
    }

    public static Message alarmToMsg(KLAlarmInfo alarmInfo) {
        // The message ID is fixed at 0x0200 whatever alarm is reported.
        return new Message(getDesc(0x0200, alarmInfo.getDeviceId(), alarmInfo.getMonitorId()), alarmInfo);
    }

    public static Message getT809StatusMsg(String platId) {
        MsgDesc desc = getDesc(T809_STATUS_MSG_ID, null, null);
        desc.setT809PlatId(platId);
        // Device and monitor IDs stay null; the platform id is placed both in the descriptor and
        // in the payload.
        return new Message(desc, platId);
    }

    private static MsgDesc getDesc(Integer msgId, String deviceId, String monitorId) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(msgId);
        desc.setDeviceId(deviceId);
        desc.setMonitorId(monitorId);
        return desc;
    }
}
