/*
 * Checks that JTT809MsgCache answers 0 for an unknown 9503 key and false for an unknown 1602 key,
 * and returns what was stored after a put.
 */
package com.zw.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JTT809MsgCacheTest {
    @Test
    void caches9503And1602() {
        // This first get runs before any put, so it relies on no other test storing this mobile.
        assertEquals(0L, JTT809MsgCache.get9503("13900000020"));
        JTT809MsgCache.put9503("13900000020", 42L);
        assertEquals(42L, JTT809MsgCache.get9503("13900000020"));

        assertFalse(JTT809MsgCache.contains1602("13900000020"));
        JTT809MsgCache.put1602("13900000020");
        assertTrue(JTT809MsgCache.contains1602("13900000020"));
    }
}
