/*
 * Base type for 808 message bodies; each subclass supplies its encoded bytes as a ByteBuf.
 */
package com.zw.protocol.t808.coder.encode;

import io.netty.buffer.ByteBuf;

/**
 * 808消息体编码
 */
public abstract class T808EnCodeBody {
    public abstract ByteBuf getBuf();
}
