/*
 * Once the Spring application is up, starts the TCP server for web-platform clients on the
 * configured web.port. Each accepted connection gets a pipeline that splits bytes into lines,
 * decodes and encodes them as UTF-8 text, and hands each line to the single WebChannelHandler
 * bean.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.protocol.web.WebChannelHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/***
 * web平台 TCP 服务器启动
 */
@Component
public class WebServerStarter implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(WebServerStarter.class);

    @Value("${web.port}")
    private Integer port;

    @Autowired
    private WebChannelHandler webChannelHandler;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // A run of more than 1024 * 1024 bytes without a line break fails the frame
                // decoder. The same handler instance is added to every channel, which its
                // @Sharable marking permits, so it must keep no per-connection state.
                channel.pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024))
                        .addLast(new StringDecoder(StandardCharsets.UTF_8))
                        .addLast(new StringEncoder(StandardCharsets.UTF_8))
                        .addLast(webChannelHandler);
            }
        };
        try {
            new TCPServerExecutor().start(port, 128, 128, channelInitializer);
        } catch (Exception e) {
            // A start failure is only logged, so the application keeps running without the web
            // server.
            log.error("web服务器启动失败", e);
        }
    }
}
