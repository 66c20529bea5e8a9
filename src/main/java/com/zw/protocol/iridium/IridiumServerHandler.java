/*
 * Receives decoded location messages, which carry a GPS body, and forwards them only for devices
 * already registered under this protocol type that have monitor data. It turns the GPS body into a
 * location record and a stream record, then sends the location and any alarm to web clients. It
 * also closes channels that go idle or inactive. One instance is shared by all channels, so its
 * only fields are the injected managers.
 */
package com.zw.protocol.iridium;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.web.WebClientManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class IridiumServerHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(IridiumServerHandler.class);

	@Autowired
	private DeviceManager deviceManager;
	@Autowired
	private WebClientManager webClientManager;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Only decoded T808 messages reach here, so the casts below hold for what the decoder
		// emits.
		T808Message message = (T808Message) msg;
		T808MsgHead head = message.getMsgHead();
		String mobile = head.getMobile();
		OnlineDevice device = deviceManager.getDevice(mobile, JttProtocolTypeEnum.JIANG_SU_2013.getType());
		// Fixes from devices that are not registered, or that lack monitor info, are dropped
		// without any reply.
		if (device == null) {
			return;
		}
		MonitorInfo monitorInfo = device.getMonitorInfo();
		if (monitorInfo == null) {
			return;
		}

		T808GpsInfo gpsInfo = (T808GpsInfo) message.getMsgBody();
		log.info("IR 定位信息：alarm({})|status({})|{}|{}|{}", gpsInfo.getAlarm(), gpsInfo.getStatus(),
				gpsInfo.getLatitude(), gpsInfo.getLongitude(), gpsInfo.getTime());

		// 定位信息
		LocationInfo locationInfo = LocationInfoUtil.getT808Location(gpsInfo, monitorInfo);

		// The stream record is built from both the derived location record and the raw GPS body.
		LocationStromInfo stromInfo = LocationInfoUtil.T808GpsInfoToStrom(locationInfo, gpsInfo);
		// 定位信息发送
		webClientManager.sendLocationToWeb(device, stromInfo, head, true);
		// 报警信息发送
		webClientManager.sendAlarm(locationInfo);
	}

	/**
	 * 读空闲 (IdleStateHandler, 300 秒未收到数据) 时关闭连接
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		// The idle handler in the pipeline fires this after 300 seconds with no reads; other
		// events are passed along unchanged.
		if (evt instanceof IdleStateEvent) {
			ctx.close();
		} else {
			ctx.fireUserEventTriggered(evt);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		ctx.close();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Only logs the error, so the channel stays open.
		log.error("IR Decode异常", cause);
	}
}
