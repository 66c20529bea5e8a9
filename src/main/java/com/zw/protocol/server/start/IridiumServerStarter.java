/*
 * Starts the TCP server once Spring Boot has finished starting, on the port from the iridium.port
 * property. Each accepted channel gets its own decoder and encoder, a 300-second read-idle check
 * and the one shared handler.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.handle.ChannelManager;
import com.zw.protocol.iridium.IridiumDecoder;
import com.zw.protocol.iridium.IridiumEncoder;
import com.zw.protocol.iridium.IridiumServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/***
 * 铱星 TCP 服务器启动
 */
@Component
public class IridiumServerStarter implements ApplicationRunner {
	private static final Logger log = LoggerFactory.getLogger(IridiumServerStarter.class);

	@Value("${iridium.port}")
	private Integer port;

	@Autowired
	private IridiumServerHandler iridiumServerHandler;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel channel) {
				ChannelManager.setIsSingle(channel, true);
				// The decoder keeps per-channel buffered bytes, so it is created anew for each
				// channel, while the handler bean is marked sharable.
				channel.pipeline().addLast(new IridiumDecoder()).addLast(new IridiumEncoder())
						.addLast("idleStateHandler", new IdleStateHandler(300, 0, 0))
						.addLast(iridiumServerHandler);
			}
		};
		try {
			// A startup failure is only logged and not rethrown, so the rest of the application
			// keeps running without this server.
			new TCPServerExecutor().start(port, 128, 128, channelInitializer);
		} catch (Exception e) {
			log.error("铱星服务器启动失败", e);
		}
	}
}
