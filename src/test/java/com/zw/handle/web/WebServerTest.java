/*
 * Integration tests of the web-platform line server and WebClientManager. They cover registration,
 * subscriptions and pushes, binding and unbinding terminals, commands to a device channel, status
 * fan-out, filtering for the streaming-media client, Kafka forwarding and send result codes. Real
 * clients connect through LineClient. Some tests put mocked Netty channels straight into
 * WebClientManager to control writability and count writes.
 */
package com.zw.handle.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import com.zw.F3TestSupport;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.MsgUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class WebServerTest extends F3TestSupport {
    @Value("${web.port}")
    private int webPort;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private DeviceManager deviceManager;

    /**
     * Sends 0x0C07 with the client id and waits until the server maps this connection's address to
     * that id. Callers send other messages only afterwards, because a subscription sent before
     * registration is dropped.
     */
    private LineClient register(String clientId) throws Exception {
        LineClient client = new LineClient(webPort);
        client.send(0x0C07, clientId);
        await(() -> clientId.equals(WebClientManager.getClientIdByAddress(client.address())));
        return client;
    }

    /**
     * Builds a message whose body carries answerIDACK = answerId; sendMsgToAll filters the
     * streaming-media client by that value.
     */
    private static Message ack(int answerId) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(1);
        JSONObject body = new JSONObject();
        body.put("answerIDACK", answerId);
        return new Message(desc, new T808Message(new T808MsgHead(0x0001, "13900000010", 1), body));
    }

    @Test
    void registeredClientReceivesSubscribedPush() throws Exception {
        try (LineClient client = register("w-client")) {
            // The subscription key is "1_" plus the device id; sendLocationToWeb below takes the
            // bare id "w-dev" and reaches this key.
            client.send(0x0C08, Collections.singletonList("1_w-dev"));
            await(() -> WebClientManager.checkSubscription("1_w-dev"));
            webClientManager.sendLocationToWeb("w-dev", MsgUtil.getT809StatusMsg("pushed"));
            assertEquals("pushed", client.read().getString("data"));

            // 取消订阅后 key 为空即被移除
            client.send(0x0D08, Collections.singletonList("1_w-dev"));
            await(() -> !WebClientManager.checkSubscription("1_w-dev"));
        }
    }

    @Test
    void concurrentSubscriptionsAndPushesLoseNoClient() throws Exception {
        List<Channel> channels = new ArrayList<>();
        List<Callable<Object>> jobs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Channel channel = mock(Channel.class);
            when(channel.remoteAddress()).thenReturn(new InetSocketAddress("127.0.0.2", 1000 + i));
            when(channel.isWritable()).thenReturn(true);
            webClientManager.putChannel("p-client-" + i, channel);
            channels.add(channel);
            String address = channel.remoteAddress().toString();
            jobs.add(() -> {
                for (int key = 0; key < 500; key++) {
                    webClientManager.addSubscription("0_p-dev-" + key, address);
                }
                return null;
            });
        }
        // A fifth job pushes 20 rounds of status messages to all 500 devices while subscriptions
        // are still being added, so reads and writes of the subscription data overlap.
        jobs.add(() -> {
            for (int round = 0; round < 20; round++) {
                for (int key = 0; key < 500; key++) {
                    webClientManager.sendStatusMsgToWeb("during", "p-dev-" + key);
                }
            }
            return null;
        });
        // One thread per job, five in all, so every job runs at once; job.get rethrows any
        // exception a job threw.
        ExecutorService pool = Executors.newFixedThreadPool(jobs.size());
        for (Future<Object> job : pool.invokeAll(jobs)) {
            job.get();
        }
        pool.shutdown();
        for (int key = 0; key < 500; key++) {
            webClientManager.sendStatusMsgToWeb("after", "p-dev-" + key);
        }
        for (Channel channel : channels) {
            // Each channel subscribed to all 500 keys, so exactly 500 writes of "after" per
            // channel show that no concurrent add lost a client. Data is written as JSON text plus
            // a newline, so "after" becomes "\"after\"\n", and the "during" writes do not match.
            verify(channel, timeout(10000).times(500)).writeAndFlush("\"after\"\n");
        }
    }

    @Test
    void subscriptionFromUnregisteredChannelIsDropped() throws Exception {
        try (LineClient client = new LineClient(webPort)) {
            client.send(0x0C08, Collections.singletonList("1_u-dev"));
            // Both lines use one connection and are handled in order, so the subscription arrives
            // before the client id exists and is not kept.
            client.send(0x0C07, "u-client");
            await(() -> "u-client".equals(WebClientManager.getClientIdByAddress(client.address())));
            assertFalse(WebClientManager.checkSubscription("1_u-dev"));
        }
    }

    @Test
    void bindThenUnbindAndUnknownDeviceIsClosed() throws Exception {
        try (LineClient client = register("b-client")) {
            client.send(0x0CFF, bindInfo("13900000011", "b-dev"));
            // 0x0CFF creates monitor info for the identification and an online device record,
            // looked up here with "12".
            await(() -> registerManager.getMonitorInfo("13900000011") != null);
            assertNotNull(deviceManager.getDevice("13900000011", "12"));

            client.send(0x0DFF, bindInfo("13900000011", "b-dev"));
            // 0x0DFF with the same data unbinds: the identification joins the unregistered list
            // and its monitor info goes away.
            await(() -> registerManager.getUnregisteredDevices().containsKey("13900000011"));
            // The close that follows depends on UnknowDeviceWorker's 5-second cycle fitting inside
            // await's 10-second limit.
            assertNull(registerManager.getMonitorInfo("13900000011"));
            // UnknowDeviceWorker 关闭未注册终端
            await(() -> deviceManager.getDeviceById("b-dev") == null);
        }
    }

    @Test
    void commandReachesDeviceChannel() throws Exception {
        try (LineClient client = register("c-client")) {
            client.send(0x0CFF, bindInfo("13900000012", "c-dev"));
            await(() -> registerManager.getMonitorInfo("13900000012") != null);
            OnlineDevice device = deviceManager.getDevice("13900000012", "12");
            Channel channel = mock(Channel.class);
            // A mock channel lets the test see what the server writes to the device without a real
            // terminal connection.
            device.setChannel(channel);

            JSONObject desc = new JSONObject();
            desc.put("deviceId", "c-dev");
            // desc names the bound device c-dev, and the message is expected on that device's
            // channel within 5 seconds.
            client.send(0x8103, new T808Message(new T808MsgHead(0x8103, "13900000012", 7), "params"), desc);
            verify(channel, timeout(5000)).writeAndFlush(argThat(msg -> msg instanceof T808Message
                    && ((T808Message) msg).getMsgHead().getMsgID() == 0x8103));
        }
    }

    @Test
    void t809StatusReachesEveryClient() throws Exception {
        try (LineClient first = register("s-client-1"); LineClient second = register("s-client-2")) {
            JSONObject desc = new JSONObject();
            desc.put("t809PlatId", "plat-1");
            // One client sends 0x1300 with a t809PlatId and no data. Both registered clients, the
            // sender included, must then receive a message with msgID T809_STATUS_MSG_ID and the
            // same plat id.
            first.send(0x1300, null, desc);
            for (LineClient client : new LineClient[] {first, second}) {
                JSONObject status = client.read();
                assertEquals(MsgUtil.T809_STATUS_MSG_ID, status.getJSONObject("desc").getIntValue("msgID"));
                assertEquals("plat-1", status.getJSONObject("desc").getString("t809PlatId"));
            }
        }
    }

    @Test
    void streamingMediaClientOnlyGetsItsAcks() throws Exception {
        try (LineClient media = register("streaming_media_client_id_1"); LineClient other = register("n-client")) {
            // Acks with answerIDACK 0x8103 and 0x9101 go to all clients. The ordinary client reads
            // both in order, while the streaming-media client's first line must already be the
            // 0x9101 ack, so it was never sent 0x8103.
            webClientManager.sendMsgToAll(ack(0x8103));
            webClientManager.sendMsgToAll(ack(0x9101));
            assertEquals(0x8103, answerId(other.read()));
            assertEquals(0x9101, answerId(other.read()));
            assertEquals(0x9101, answerId(media.read()));
        }
    }

    private static int answerId(JSONObject message) {
        return message.getJSONObject("data").getJSONObject("msgBody").getIntValue("answerIDACK");
    }

    @Test
    void kafkaBoundMessages() throws Exception {
        try (LineClient client = register("k-client")) {
            JSONObject desc = new JSONObject();
            desc.put("deviceId", "k-dev");
            // 0x0702 is expected on f3_storage with sendType 1, and 0x1200 on f3_t809 with its
            // data unchanged; both are found by the deviceId text in desc.
            client.send(0x0702, "driver", desc);
            client.send(0x1200, "t809", desc);
        }
        List<JSONObject> stored = kafkaRecords("f3_storage", "k-dev", 1);
        assertEquals(1, stored.get(0).getJSONObject("desc").getIntValue("sendType"));
        assertEquals("t809", kafkaRecords("f3_t809", "k-dev", 1).get(0).getString("data"));
    }

    @Test
    void sendMsgToClientAnswersAndDisconnectRemoves() throws Exception {
        // As asserted, the result is -1 when no client has this id and 1 when the channel is not
        // writable; an unstubbed mock's isWritable returns false.
        assertEquals(-1, webClientManager.sendMsgToClient("no-such-client", "x"));
        Channel unwritable = mock(Channel.class);
        when(unwritable.remoteAddress()).thenReturn(new InetSocketAddress("127.0.0.1", 1));
        webClientManager.putChannel("full-client", unwritable);
        assertEquals(1, webClientManager.sendMsgToClient("full-client", "x"));

        LineClient client = register("d-client");
        String address = client.address();
        client.close();
        // Closing the socket triggers channelInactive, after which the address maps to the empty
        // string and sending to the id returns -1.
        await(() -> "".equals(WebClientManager.getClientIdByAddress(address)));
        assertEquals(-1, webClientManager.sendMsgToClient("d-client", "x"));
    }
}
