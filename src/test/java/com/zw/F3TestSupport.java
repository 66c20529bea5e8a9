/*
 * Base for the integration tests: one Spring Boot context on a random HTTP port with an embedded
 * Kafka broker. It adds helpers to wait for conditions, collect Kafka records, build bind data and
 * talk to the line-based web server.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.JttProtocolTypeEnum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * 所有测试共用一个程序上下文(真实 Redis, 内嵌 kafka)
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1)
public abstract class F3TestSupport {
    @Autowired
    protected EmbeddedKafkaBroker embeddedKafka;

    /**
     * 等待条件成立, 最多 10 秒
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed before the first check. A condition that already holds returns at
        // once; otherwise the condition is retested every 50 ms until it holds or 10 000 ms pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Reached only after a failed check, so once the deadline has passed the calling test
            // fails with this message.
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }

    /**
     * 等待 topic 中含 text 的 count 条消息
     */
    protected List<JSONObject> kafkaRecords(String topic, String text, int count) {
        // A group id built from System.nanoTime gives each call its own consumer group with no
        // committed offsets. "false" turns auto-commit off, so one call's reads do not move
        // offsets for the next.
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(
                KafkaTestUtils.consumerProps("test" + System.nanoTime(), "false", embeddedKafka),
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        consumer.subscribe(Collections.singletonList(topic));
        List<JSONObject> records = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Stops once count matching records are collected or 20 seconds pass. On timeout it
        // returns what it has, so callers must assert the size themselves.
        while (records.size() < count && System.currentTimeMillis() < end) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                // A plain substring test on the raw JSON value, so text may match in any field.
                if (record.value().contains(text)) {
                    records.add(JSON.parseObject(record.value()));
                }
            }
        }
        consumer.close();
        return records;
    }

    /**
     * 0x0CFF 绑定数据: 江苏主动安全协议终端, 监控对象ID 为 "m-" + deviceId
     */
    public static JSONObject bindInfo(String identification, String deviceId) {
        JSONObject monitorInfo = new JSONObject();
        // "m-" + deviceId is the monitor id that tests look up later, for example as the Redis
        // field m-ir-dev.
        monitorInfo.put("monitorId", "m-" + deviceId);
        monitorInfo.put("deviceId", deviceId);
        monitorInfo.put("identification", identification);
        JSONObject bind = new JSONObject();
        bind.put("identification", identification);
        bind.put("deviceType", JttProtocolTypeEnum.JIANG_SU_2013.getType());
        bind.put("oldIdentification", identification);
        bind.put("oldDeviceType", JttProtocolTypeEnum.JIANG_SU_2013.getType());
        bind.put("monitorInfo", monitorInfo);
        return bind;
    }

    /**
     * web平台客户端: 每行一个 JSON Message
     */
    public static class LineClient implements AutoCloseable {
        private final Socket socket;

        private final BufferedReader reader;

        public LineClient(int port) throws Exception {
            socket = new Socket("localhost", port);
            // Reads give up after 10 000 ms with an exception, so a missing reply fails the test
            // instead of hanging it.
            socket.setSoTimeout(10000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        public void send(int msgId, Object data) throws Exception {
            send(msgId, data, new JSONObject());
        }

        public void send(int msgId, Object data, JSONObject desc) throws Exception {
            // msgID is written into the caller's desc object, so that object is changed by the
            // call.
            desc.put("msgID", msgId);
            JSONObject message = new JSONObject();
            message.put("desc", desc);
            message.put("data", data);
            OutputStream out = socket.getOutputStream();
            out.write((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        public JSONObject read() throws Exception {
            return JSON.parseObject(reader.readLine());
        }

        /**
         * 服务器端看到的地址
         */
        public String address() {
            // WebChannelHandler removes clients by remoteAddress().toString(), which equals this
            // string, so tests use it to look up the client id.
            return socket.getLocalSocketAddress().toString();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
