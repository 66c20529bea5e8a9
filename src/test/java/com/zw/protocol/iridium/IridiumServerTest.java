/*
 * Tests of the Iridium path. Frames sent over TCP must reach a subscribed web client, Kafka, Redis
 * and the decode-log websocket topic, and an unbound mobile must be recorded as unregistered.
 * IridiumDecoder, idle handling, the coordinate shift and reissue marking are also checked
 * directly. frame builds the byte layout that every test feeds in.
 */
package com.zw.protocol.iridium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zw.F3TestSupport;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.redis.RedisHelper;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.OutputStream;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class IridiumServerTest extends F3TestSupport {
    /**
     * Gives the 12-digit time text that frame packs into 6 bytes, two digits per byte.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    @LocalServerPort
    private int httpPort;

    @Value("${web.port}")
    private int webPort;

    @Value("${iridium.port}")
    private int iridiumPort;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private IridiumServerHandler iridiumServerHandler;

    /**
     * 铱星帧: 消息ID, 总长度, 元素(ID, 长度, 内容); 元素 0x02 为位置
     */
    static byte[] frame(String mobile, String time, long alarm, long status, long lat, long lon, int elementId) {
        // The element body is the mobile padded to 12 digits and the 12-digit time, each read as
        // hex digits into 6 bytes, then four 4-byte ints for alarm, status, latitude and
        // longitude: 28 bytes in all.
        ByteBuf element = Unpooled.buffer();
        element.writeBytes(ByteBufUtil.decodeHexDump(String.format("%012d", Long.parseLong(mobile)) + time));
        // Casting to int keeps the low 32 bits, so values up to 0xFFFFFFFF fit.
        element.writeInt((int) alarm).writeInt((int) status).writeInt((int) lat).writeInt((int) lon);
        ByteBuf frame = Unpooled.buffer();
        // The header is message id 0x01 and a total length counting the 3-byte element header plus
        // the body, 3 + 28 = 31; the whole frame is 3 + 31 = 34 bytes.
        frame.writeByte(0x01).writeShort(3 + element.readableBytes());
        frame.writeByte(elementId).writeShort(element.readableBytes()).writeBytes(element);
        byte[] bytes = new byte[frame.readableBytes()];
        frame.readBytes(bytes);
        return bytes;
    }

    static String now(long minutesAgo) {
        return LocalDateTime.now().minusMinutes(minutesAgo).format(TIME);
    }

    /**
     * Each frame gets its own connection, and the 300 ms pause before closing gives the server
     * time to read it.
     */
    private void sendFrame(byte[] frame) throws Exception {
        try (Socket socket = new Socket("localhost", iridiumPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
            Thread.sleep(300);
        }
    }

    @Test
    void frameReachesWebKafkaRedisAndDecodeLog() throws Exception {
        BlockingQueue<String> decodeLogs = new LinkedBlockingQueue<>();
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        stompClient.setMessageConverter(new StringMessageConverter());
        // Connects a STOMP client to the app's /websocket endpoint on the random HTTP port and
        // collects every payload published to /topic/decodeLog.
        StompSession session = stompClient.connect("ws://localhost:" + httpPort + "/websocket",
                new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        session.subscribe("/topic/decodeLog", new StompFrameHandler() {
            @Override
            public java.lang.reflect.Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                decodeLogs.add((String) payload);
            }
        });
        try (LineClient web = new LineClient(webPort)) {
            // Registers the client, binds 13900000001 to ir-dev (monitor id m-ir-dev) and
            // subscribes to 1_ir-dev, waiting for the subscription before any frame is sent.
            web.send(0x0C07, "ir-client");
            web.send(0x0CFF, bindInfo("13900000001", "ir-dev"));
            web.send(0x0C08, Collections.singletonList("1_ir-dev"));
            await(() -> WebClientManager.checkSubscription("1_ir-dev"));

            // 补传(GPS时间早于上传时间)只存储不推送, 之后的实时位置带报警位 1, 18
            byte[] reissued = frame("13900000001", now(60), 0, 0x3, 39901050, 116420790, 0x02);
            // The GPS time is 60 minutes before the upload time, so this frame is marked reissued.
            sendFrame(reissued);
            sendFrame(frame("13900000001", now(0), 0x00040002, 0x3, 39901050, 116420790, 0x02));

            // The first pushed line is the live frame, because the reissued one is stored but not
            // pushed.
            JSONObject location = web.read().getJSONObject("data").getJSONObject("msgBody");
            assertEquals(0, location.getIntValue("reissue"));
            assertEquals(39.90245, location.getDoubleValue("latitude"), 1e-5);
            assertEquals(116.42703, location.getDoubleValue("longitude"), 1e-5);
            // The raw 39901050 divided by 1 000 000 gives 39.90105 unchanged, while latitude and
            // longitude carry the shifted 39.90245 and 116.42703.
            assertEquals(39.90105, location.getDoubleValue("originalLatitude"));
            assertEquals(RedisCacheUtil.STATUS_ALARM, location.getIntValue("vehicleStatus"));
        }
        // The alarm status is also written to Redis under the monitor id m-ir-dev from bindInfo.
        assertEquals(String.valueOf(RedisCacheUtil.STATUS_ALARM), redisHelper.getHashField(
                RedisCacheUtil.VEHICLE_STATUS_KEY, "m-ir-dev", RedisCacheUtil.VEHICLE_STATUS_DB));

        // Both frames are stored, so exactly one of the two records carries reissue 1.
        List<JSONObject> stored = kafkaRecords("f3_storage", "ir-dev", 2);
        assertEquals(2, stored.size());
        // 两帧经不同连接, 到达 kafka 的先后不定
        assertEquals(1, stored.stream()
                .filter(record -> record.getJSONObject("data").getJSONObject("msgBody").getIntValue("reissue") == 1)
                .count());
        assertTrue(stored.stream().allMatch(record -> record.getJSONObject("desc").getIntValue("sendType") == 1));

        // The live frame's two alarm bits are expected as two f3_alarm records, in the asserted
        // order.
        List<JSONObject> alarms = kafkaRecords("f3_alarm", "ir-dev", 2);
        assertEquals(2, alarms.size());
        assertEquals("超速告警报警", alarms.get(0).getJSONObject("data").getString("alarmName"));
        assertEquals("超时驾驶告警", alarms.get(1).getJSONObject("data").getString("alarmName"));

        // The decode log reaches the websocket asynchronously through WebSocketWorker, so the test
        // waits up to 10 seconds for it.
        String log = decodeLogs.poll(10, TimeUnit.SECONDS);
        assertTrue(log != null && log.contains("13900000001") && log.contains("IR Decode"), log);
        session.disconnect();
    }

    @Test
    void unregisteredMobileIsRecordedAndGetsNoDevice() throws Exception {
        // 13900000002 was never bound, so the server records it as unregistered and creates no
        // device for it.
        sendFrame(frame("13900000002", now(0), 0, 0x3, 39901050, 116420790, 0x02));
        await(() -> registerManager.getUnregisteredDevices().containsKey("13900000002"));
        assertNull(deviceManager.getDevice("13900000002", "12"));
    }

    private static T808GpsInfo decode(EmbeddedChannel channel) {
        return (T808GpsInfo) ((T808Message) channel.readInbound()).getMsgBody();
    }

    @Test
    void decoderRules() {
        // 南纬(状态位2)与西经(状态位3)取负, 中国境外不做偏移
        EmbeddedChannel channel = new EmbeddedChannel(new IridiumDecoder());
        // Status 0xC sets bits 2 and 3, so the raw 33868800 and 151209300 become -33.8688 and
        // -151.2093 after division by 1 000 000 and negation.
        channel.writeInbound(Unpooled.wrappedBuffer(frame("13900000003", now(0), 0, 0xC, 33868800, 151209300, 0x02)));
        T808GpsInfo gpsInfo = decode(channel);
        assertEquals(-33.8688, gpsInfo.getLatitude(), 1e-9);
        assertEquals(-151.2093, gpsInfo.getLongitude(), 1e-9);

        // 分两次到达的帧在读全后解析
        byte[] whole = frame("13900000003", now(0), 0, 0, 39901050, 116420790, 0x02);
        // The first 10 bytes of the 34-byte frame hold both 3-byte headers and 4 body bytes, so
        // nothing is emitted until the other 24 bytes arrive.
        channel.writeInbound(Unpooled.wrappedBuffer(whole, 0, 10));
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(whole, 10, whole.length - 10));
        assertEquals("13900000003", ((T808Message) channel.readInbound()).getMsgHead().getMobile());

        // 非 0x02 元素被跳过
        channel.writeInbound(Unpooled.wrappedBuffer(frame("13900000003", now(0), 0, 0, 1, 1, 0x05)));
        assertNull(channel.readInbound());

        // 一次到达的两帧各自解析
        channel.writeInbound(Unpooled.wrappedBuffer(frame("13900000003", now(0), 0, 0, 1, 1, 0x02),
                frame("13900000003", now(0), 0, 0, 2, 2, 0x02)));
        // A raw latitude of 1 yields originalLatitude 1e-6, and the decoded messages keep the
        // order of the frames.
        assertEquals(1e-6, decode(channel).getOriginalLatitude());
        assertEquals(2e-6, decode(channel).getOriginalLatitude());

        // 解析异常的帧 (元素长度超出帧) 只出一次, 之后的帧照常解析
        ByteBuf broken = Unpooled.wrappedBuffer(frame("13900000003", now(0), 0, 0, 3, 3, 0x02));
        // Adding 3 to the total length at offset 1 makes the frame claim the three appended bytes
        // as well, while its element length still says 28.
        broken.setShort(1, broken.getShort(1) + 3);
        channel.writeInbound(Unpooled.wrappedBuffer(broken, Unpooled.wrappedBuffer(new byte[] {5, 1, (byte) 0xF4})));
        assertEquals(3e-6, decode(channel).getOriginalLatitude());
        channel.writeInbound(Unpooled.wrappedBuffer(frame("13900000003", now(0), 0, 0, 4, 4, 0x02)));
        assertEquals(4e-6, decode(channel).getOriginalLatitude());
        // Nothing else is queued, so the broken input produced exactly one location.
        assertNull(channel.readInbound());
    }

    @Test
    void readIdleConnectionIsClosed() {
        EmbeddedChannel channel = new EmbeddedChannel(iridiumServerHandler);
        // A reader-idle event makes the handler close the channel.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
    }

    @Test
    void gcj02ShiftOfBeijingRailwayStation() {
        // Input is in millionths of a degree, so 39901050 is 39.90105 before the shift.
        Double[] gcj = GpsDataTranslate.transform(39901050, 116420790);
        assertEquals(39.90245, gcj[0], 1e-5);
        assertEquals(116.42703, gcj[1], 1e-5);
    }

    @Test
    void reissueMarking() {
        LocationStromInfo info = new LocationStromInfo();
        // checkReissue returns true for both valid times; only the reissue field tells a time 10
        // minutes late from one that is 1 minute late.
        info.setTime(now(10));
        info.setUploadtime(now(0));
        assertTrue(LocationInfoUtil.checkReissue(info));
        assertEquals(1, info.getReissue());

        info.setReissue(0);
        info.setTime(now(1));
        assertTrue(LocationInfoUtil.checkReissue(info));
        assertEquals(0, info.getReissue());

        // A string that is not a valid yyMMddHHmmss time, and a null time, both make checkReissue
        // return false.
        info.setTime("991399999999");
        assertFalse(LocationInfoUtil.checkReissue(info));
        info.setTime(null);
        assertFalse(LocationInfoUtil.checkReissue(info));
    }
}
