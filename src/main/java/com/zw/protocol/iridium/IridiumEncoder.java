/*
 * Writes no bytes for any outbound message; the pipeline has no encoding for this protocol.
 */
package com.zw.protocol.iridium;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class IridiumEncoder extends MessageToByteEncoder<Object> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
	}

}
