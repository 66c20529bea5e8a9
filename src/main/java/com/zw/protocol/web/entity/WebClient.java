/*
 * Holds a web-platform client's address, id, connect time and Netty channel; Lombok generates the
 * accessors.
 */
package com.zw.protocol.web.entity;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;

import java.util.Date;

import lombok.Data;

/**
 * web平台客户端
 */
@Data
public class WebClient {
    private String address;

    private String clientId;

    private Date connectionTime;

    private Channel connection;

    /**
     * 以一行 JSON 写出
     */
    public Integer writeAndFlush(Object msg) {
        // The newline ends the message for the client's line reader. The method returns 0 without
        // waiting for the write to finish.
        connection.writeAndFlush(JSON.toJSONString(msg) + "\n");
        return 0;
    }
}
