/*
 * Thin Jedis wrapper: each call borrows a pooled connection, selects the database, runs one hash
 * command, and the try-with-resources returns the connection.
 */
package com.zw.common.redis;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 操作, 每次调用选择库
 */
@Component
public class RedisHelper {
    private final JedisPool pool;

    public RedisHelper(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        pool = new JedisPool(host, port);
    }

    public String getHashField(String key, String field, int db) {
        try (Jedis jedis = pool.getResource()) {
            // Pooled connections keep whatever database was last selected, so each call selects db
            // before its command instead of relying on an earlier one.
            jedis.select(db);
            return jedis.hget(key, field);
        }
    }

    public void setHashField(String key, String field, String value, int db) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(db);
            jedis.hset(key, field, value);
        }
    }

    public Map<String, String> getHashAll(String key, int db) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(db);
            // Jedis returns an empty map when the key is missing.
            return jedis.hgetAll(key);
        }
    }
}
