/*
 * Stores a per-channel isSingle flag in the Netty channel's attribute map.
 */
package com.zw.handle;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class ChannelManager {
    /**
     * valueOf returns the same key for the same name anywhere in the JVM.
     */
    private static final AttributeKey<Boolean> IS_SINGLE = AttributeKey.valueOf("isSingle");

    public static void setIsSingle(Channel channel, boolean isSingle) {
        channel.attr(IS_SINGLE).set(isSingle);
    }
}
