/*
 * Handles each text line from a web-platform connection. Blank lines are ignored, and any other
 * line is parsed as a Message and passed to WebServerHandler. When a connection closes, its client
 * entry is removed by the remote address string, the key that clients are looked up by. Errors are
 * only logged.
 */
package com.zw.protocol.web;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.handle.web.WebClientManager;
import com.zw.handle.web.WebServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * web平台连接: 每行一个 JSON Message
 */
@Component
@ChannelHandler.Sharable
public class WebChannelHandler extends SimpleChannelInboundHandler<String> {
    private static final Logger log = LoggerFactory.getLogger(WebChannelHandler.class);

    @Autowired
    private WebServerHandler webServerHandler;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String line) throws Exception {
        // Skipping these keeps empty or whitespace-only lines away from the JSON parser.
        if (line.trim().isEmpty()) {
            return;
        }
        webServerHandler.handle(ctx, JSON.parseObject(line, Message.class));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        WebClientManager.removeClient(ctx.channel().remoteAddress().toString());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is not closed here, so an error on one line does not end the connection.
        log.error("web平台消息处理异常", cause);
    }
}
