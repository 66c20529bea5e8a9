/*
 * Keeps, per platform id, the third-party platform record and the set of terminal identifications
 * that platform subscribes to, both in concurrent maps. removeThirdPlatMap drops the record and
 * its subscriptions together. subscribe creates the set on first use, and cancelSubscribe does
 * nothing for a platform that has no set.
 */
package com.zw.handle.t808;

import com.zw.common.domain.db.ThirdPlatForm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 第三方转发平台及其订阅的终端标识
 */
@Component
public class T808ForwardedClientManager {
    private final Map<String, ThirdPlatForm> thirdPlatMap = new ConcurrentHashMap<>();

    private final Map<String, Set<String>> subscribeMap = new ConcurrentHashMap<>();

    public void addThirdPlatMap(ThirdPlatForm thirdPlatForm) {
        thirdPlatMap.put(thirdPlatForm.getId(), thirdPlatForm);
    }

    public void removeThirdPlatMap(String platId) {
        thirdPlatMap.remove(platId);
        subscribeMap.remove(platId);
    }

    public void subscribe(String platId, List<String> identifications) {
        // Duplicate identifications collapse in the set, and an empty list still leaves an empty
        // set behind.
        subscribeMap.computeIfAbsent(platId, k -> ConcurrentHashMap.newKeySet()).addAll(identifications);
    }

    public void cancelSubscribe(String platId, List<String> identifications) {
        Set<String> subscribed = subscribeMap.get(platId);
        if (subscribed != null) {
            identifications.forEach(subscribed::remove);
        }
    }
}
