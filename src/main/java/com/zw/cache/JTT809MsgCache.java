/*
 * Keeps two Caffeine caches keyed by mobile number, each capped at 500 entries and expired 30
 * minutes after the last read or write, recording a sent 9503 with its serial number and a sent
 * 1602.
 */
package com.zw.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class JTT809MsgCache {

    //缓存下发的9503
    //key: mobile value：serialNumber
    private static final Cache<String, Long> MSG_9503_CACHE = Caffeine.newBuilder()
            .maximumSize(500)
            .expireAfterAccess(30, TimeUnit.MINUTES).build();

    //缓存下发的1602
    //key: mobile value：mobile
    private static final Cache<String, String> MSG_1602_CACHE = Caffeine.newBuilder()
            .maximumSize(500)
            .expireAfterAccess(30, TimeUnit.MINUTES).build();

    public static void put9503(final String mobile,final Long serialNumber){
        MSG_9503_CACHE.put(mobile,serialNumber);
    }

    public static Long get9503(final String mobile){
        // When the mobile is absent, Caffeine stores the computed 0L, so a miss returns 0 and also
        // adds a 0 entry that counts toward the 500 limit.
        return MSG_9503_CACHE.get(mobile,key -> 0L);
    }

    public static void put1602(final String mobile){
        MSG_1602_CACHE.put(mobile,mobile);
    }

    public static boolean contains1602(final String mobile){
        return null != MSG_1602_CACHE.getIfPresent(mobile);
    }

}
