/*
 * Online terminal state that pairs monitor info with a Netty channel, which may be null.
 */
package com.zw.common.domain.device;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.t808.T808Message;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * 在线终端
 */
@Data
public abstract class AbstractDevice {
    private MonitorInfo monitorInfo;

    /**
     * 终端连接, 可能为空
     */
    private Channel channel;

    /**
     * 宇通开启时的 "9" + 手机号 镜像终端
     */
    private boolean checkYuTong;

    /**
     * Returns null while no monitor info is set, instead of throwing.
     */
    public String getDeviceId() {
        return monitorInfo == null ? null : monitorInfo.getDeviceId();
    }

    /**
     * With no channel, the message is dropped without error.
     */
    public void writeAndFlush(T808Message message) {
        if (channel != null) {
            channel.writeAndFlush(message);
        }
    }
}
