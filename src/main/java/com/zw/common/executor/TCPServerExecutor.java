/*
 * Starts a Netty NIO TCP server with one acceptor thread and a configurable worker group, and
 * hands each accepted socket to the given initializer.
 */
package com.zw.common.executor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Netty TCP 服务器
 */
public class TCPServerExecutor {

    /**
     * 绑定端口后返回, 服务器在 Netty 线程中运行
     *
     * @param backlog      连接队列长度
     * @param workerThreads 工作线程数
     */
    public void start(int port, int backlog, int workerThreads, ChannelInitializer<SocketChannel> initializer)
            throws InterruptedException {
        // sync() blocks until the bind completes and rethrows a bind failure, such as a port
        // already in use; after return, the server keeps running on its event loops.
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(workerThreads))
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, backlog)
                .childHandler(initializer)
                .bind(port).sync();
    }
}
