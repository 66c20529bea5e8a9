/*
 * Exercises the admin pages over HTTP: the login answers, the redirect for requests without a
 * session, logout, and saving a system parameter that lands in Redis and is then read back.
 * Requests carry form bodies and a session cookie that is copied by hand.
 */
package com.zw.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.F3TestSupport;
import com.zw.common.redis.RedisHelper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class AdminPagesTest extends F3TestSupport {
    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisHelper redisHelper;

    private ResponseEntity<String> post(String path, String cookie, String... params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // params are read as name, value pairs; an odd count makes params[i + 1] go out of bounds.
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
    }

    private String login() {
        ResponseEntity<String> response = post("/f3/loginByPwd.do", null, "name", "admin", "password", "f3admin");
        assertEquals(0, JSON.parseObject(response.getBody()).getIntValue("result"));
        // Keeps only the name=value part of the first Set-Cookie header, dropping attributes such
        // as Path, so it can be sent back as a Cookie header.
        return response.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
    }

    private ResponseEntity<String> get(String path, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void loginAnswersAndGate() {
        // As asserted, an unknown name gives result 1001, and a wrong password for a known name
        // gives 1002.
        assertEquals(1001, JSON.parseObject(post("/f3/loginByPwd.do", null, "name", "x", "password", "f3admin")
                .getBody()).getIntValue("result"));
        assertEquals(1002, JSON.parseObject(post("/f3/loginByPwd.do", null, "name", "admin", "password", "x")
                .getBody()).getIntValue("result"));
        ResponseEntity<String> gated = post("/f3/getRedisParam.do", null, "field", "a");
        // Without a session cookie, the protected endpoint answers 302 Found with a redirect to
        // /f3/login.do instead of running.
        assertEquals(HttpStatus.FOUND, gated.getStatusCode());
        assertTrue(gated.getHeaders().getLocation().getPath().endsWith("/f3/login.do"));

        String cookie = login();
        assertTrue(get("/f3/system.do", cookie).getBody().contains("getRedisParam.do"));
        get("/f3/loginOut.do", cookie);
        // After logout the same cookie no longer counts: system.do serves the login form,
        // recognised by its loginByPwd.do reference.
        assertTrue(get("/f3/system.do", cookie).getBody().contains("loginByPwd.do"));
    }

    @Test
    void setThenReadParameter() {
        String cookie = login();
        JSONObject value = new JSONObject();
        value.put("field", "test_field");
        // System.nanoTime makes the value new on each run, so a value left in Redis by an earlier
        // run cannot satisfy the assertions.
        value.put("value", "v" + System.nanoTime());
        JSONObject saved = JSON.parseObject(post("/f3/system.do", cookie, "key", "1", "value", value.toJSONString())
                .getBody());
        assertTrue(saved.getBooleanValue("result"));
        // The saved value is read back straight from Redis (hash paas_system_param, field
        // test_field, database 12) and then through getRedisParam.do.
        assertEquals(value.getString("value"), redisHelper.getHashField("paas_system_param", "test_field", 12));
        assertEquals(value.getString("value"), JSON.parseObject(post("/f3/getRedisParam.do", cookie,
                "field", "test_field").getBody()).getString("value"));
        // A field that does not exist is answered with value 1, as asserted.
        assertEquals(1, JSON.parseObject(post("/f3/getRedisParam.do", cookie, "field", "no_such_field")
                .getBody()).getIntValue("value"));

        // "{bad" is not valid JSON, so saving fails with result false and the parse-error message.
        JSONObject bad = JSON.parseObject(post("/f3/system.do", cookie, "key", "1", "value", "{bad").getBody());
        assertFalse(bad.getBooleanValue("result"));
        assertEquals("解析异常,请检查解析数据是否正确!", bad.getString("message"));
    }
}
