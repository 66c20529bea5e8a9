/*
 * Keeps the registry of connected web clients and routes device data to them. putChannel links a
 * client id to its channel's remote address through two static maps: clientMap (address to
 * WebClient) and addressMap (id to address). Subscriptions live in a Caffeine cache from a routing
 * key to a set of client ids. The send methods build a key such as "1_" plus a device id and
 * enqueue a JSON envelope per subscriber on the web queue, while sendMsgToClient writes straight
 * to a channel. Location data also goes to Kafka storage, and alarm bits in a location become
 * separate Kafka alarm messages.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.cache.MySqlHandleCache;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.message.KLAlarmInfo;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.kafka.queue.KafkaProducerQueue;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.ItemConstant;
import com.zw.common.utils.MsgUtil;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.RegisterManager;
import com.zw.protocol.web.entity.WebClient;
import com.zw.queue.WebQueue;

import io.netty.channel.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 客戶端管理器
 */
@Component
public class WebClientManager extends AbstractManager {
    private final static Logger log = LoggerFactory.getLogger(WebClientManager.class);

    /**
     * Client ids containing this text mark streaming-media clients; sendMsgToAll passes them only
     * messages that checkStreamMediaMsgId accepts.
     */
    private final static String CLIENT_ID_STREAMING_MEDIA = "streaming_media_client_id";
    /**
     * Upper bound on subscription keys held in the cache; keys beyond it are evicted.
     */
    @Value("${caffeine.size}")
    private Integer caffeineSize;

    /**
     * Minutes a subscription key may go unaccessed before the cache drops it; after that, nobody
     * receives that key's pushes until it is subscribed again.
     */
    @Value("${caffeine.monitorStatusTime}")
    private Integer monitorStatusTime;

    @Autowired
    private RedisCacheUtil redisCacheUtil;

    @Autowired
    private WebQueue webQueue;

    @Autowired
    private KafkaProducerQueue kafkaMessageQueue;

    /**
     * Keyed by the channel's remote address string, with one WebClient per address.
     */
    private static Map<String, WebClient> clientMap;

    /**
     * Routing key to the ids of clients subscribed to it; an absent key means no subscribers.
     */
    private static LoadingCache<String, Set<String>> subscriptionMap;

    /**
     * Client id to remote address, the reverse link used to reach a client's clientMap entry by
     * id.
     */
    private static Map<String, String> addressMap;

    /**
     * The static maps are created here rather than at declaration, so the static methods depend on
     * this bean having been constructed first.
     */
    private WebClientManager() {
        clientMap = new ConcurrentHashMap<>();
        addressMap = new ConcurrentHashMap<>();
    }

    @PostConstruct
    public void initSubscriptionMap() {
        subscriptionMap = Caffeine.newBuilder()
                .maximumSize(caffeineSize)
                .expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES)
                .recordStats()
                .build(key -> createExpensiveGraph(key));
    }

    /**
     * Loader for subscriptionMap.get. Returning null means a missing key is neither created nor
     * cached, and get returns null, which sendMsg treats as no subscribers.
     */
    private Set<String> createExpensiveGraph(String key) {
        return null;
    }

    @Autowired
    private RegisterManager registerManager;


    /**
     * Adds the client behind remoteAddress to key's subscribers. The address must already be
     * registered by putChannel; otherwise the call does nothing.
     */
    public void addSubscription(String key, String remoteAddress) {
        if (StringUtils.isEmpty(remoteAddress) || !clientMap.containsKey(remoteAddress)) {
            return;
        }
        String clientId = clientMap.get(remoteAddress).getClientId();
        if (clientId == null) {
            return;
        }
        // The set is a concurrent set, so pushes can iterate it while it changes. compute creates
        // or joins it atomically, so two clients subscribing to a new key do not overwrite each other.
        subscriptionMap.asMap().compute(key, (k, value) -> {
            Set<String> clientIds = Objects.isNull(value) ? ConcurrentHashMap.newKeySet() : value;
            clientIds.add(clientId);
            return clientIds;
        });
    }

    /**
     * Reverse of addSubscription; an unknown address, a client without an id, or a key with no set
     * is ignored.
     */
    public void removeSubscription(String key, String remoteAddress) {

        if (StringUtils.isEmpty(remoteAddress) || !clientMap.containsKey(remoteAddress)) {
            return;
        }

        String clientId = clientMap.get(remoteAddress).getClientId();

        if (Objects.isNull(clientId)) {
            return;
        }

        // Empty keys are dropped so checkSubscription reports false for them. computeIfPresent keeps
        // the removal atomic with a concurrent subscribe to the same key.
        subscriptionMap.asMap().computeIfPresent(key, (k, clientIds) -> {
            clientIds.remove(clientId);
            return clientIds.isEmpty() ? null : clientIds;
        });
    }

    /**
     * Lists every known client id with its address; connection time and liveness are added only
     * while a WebClient exists for that address. A new SimpleDateFormat per call avoids sharing
     * that non-thread-safe class between callers.
     */
    public JSONArray getClientList() {
        JSONArray array = new JSONArray();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String id : addressMap.keySet()) {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String address = addressMap.get(id);
            json.put("address", address);
            WebClient client = clientMap.get(address);
            if (client != null) {
                json.put("connectionTime", dateFormat.format(client.getConnectionTime()));
                json.put("alive", client.getConnection().isActive());
            }
            array.add(json);
        }
        return array;
    }

    /**
     * Registers or rebinds a client by the channel's remote address. An address already present
     * keeps its WebClient and original connection time while the id and channel are replaced. The
     * id's addressMap entry is overwritten, so the latest address wins for that id.
     */
    public synchronized WebClient putChannel(String id, Channel channel) {
        String address = channel.remoteAddress().toString();
        WebClient client;
        if (clientMap.containsKey(address)) {
            client = clientMap.get(address);
        } else {
            client = new WebClient();
            client.setAddress(address);
            client.setConnectionTime(new Date());
            clientMap.put(address, client);
        }

        addressMap.put(id, address);
        client.setClientId(id);
        client.setConnection(channel);
        return client;
    }

    /**
     * Returns an empty string rather than null when the address has no client.
     */
    public static String getClientIdByAddress(String address) {
        WebClient client = clientMap.get(address);
        if (Objects.nonNull(client)) {
            return client.getClientId();
        }
        return "";
    }

    /**
     * Fully unregisters the client at address: it leaves clientMap, its id leaves addressMap, and
     * the id is stripped from every subscription set. A client with a blank id is only removed
     * from clientMap.
     */
    public static synchronized void removeClient(String address) {
        if (!clientMap.containsKey(address)) return;
        WebClient client = clientMap.get(address);
        clientMap.remove(address);
        String clientId = client.getClientId();
        if (StringUtils.isBlank(clientId)) {
            return;
        }
        addressMap.remove(clientId);
        // asMap() is a concurrent view, so removing entries while iterating does not throw. Each
        // removal is atomic with a concurrent subscribe to the same key.
        for (Map.Entry<String, Set<String>> entry : subscriptionMap.asMap().entrySet()) {
            String key = entry.getKey();
            subscriptionMap.asMap().computeIfPresent(key, (k, clientIdSets) -> {
                clientIdSets.remove(clientId);
                return clientIdSets.isEmpty() ? null : clientIdSets;
            });
        }
    }

    /**
     * 发送位置信息到消息总线
     *
     * @param dev
     * @param gpsInfo
     * @param head
     */
    public void sendLocationToWeb(AbstractDevice dev, LocationStromInfo gpsInfo, T808MsgHead head) {
        sendLocationToWeb(dev, gpsInfo, head, Boolean.TRUE);
    }

    /**
     * Pushes a location to subscribed web clients and, in finally, to Kafka storage. Only the
     * reissue check returns before the try, so it is the one case that skips Kafka. A YuTong
     * device, reissue flag 1, isOverWaiting false, or a caught exception still reach the Kafka
     * push.
     */
    public void sendLocationToWeb(AbstractDevice dev, LocationStromInfo gpsInfo, T808MsgHead head,
                                  Boolean isOverWaiting) {
        if (!LocationInfoUtil.checkReissue(gpsInfo)) {
            return;
        }
        // Read before the try because the finally block needs it.
        int accessNetwork = gpsInfo.getMonitorInfo().getAccessNetwork();
        try {
            if (dev.isCheckYuTong()) {
                return;
            }
            if (Objects.equals(gpsInfo.getReissue(), 1)) {
                return;
            }
            if (!isOverWaiting) {
                return;
            }
            Message message = MsgUtil.getLocationToWebMsg(gpsInfo, head);
            //解析车辆状态信息
            redisCacheUtil.parseVehicleStatusInfo(message);

            sendLocationToWeb(dev.getDeviceId(), message);
        } catch (Exception e) {
            log.error("位置信息推送异常:{}", e.getMessage(), e);
        } finally {
            // Runs after any return or caught exception in the try; a null dev skips the Kafka
            // push.
            if (dev != null) {
                Message message = MsgUtil.getZMQLocationMessage(head, gpsInfo);
                if (gpsInfo.getSafety() == 1) {
                    //存储，分析
                    message.getDesc().setSendType(MessageSendTypeEnum.TO_ACTIVE_SAFETY.value);
                }
                // Checked after the safety flag, so for a YuTong device this send type replaces
                // TO_ACTIVE_SAFETY.
                if (dev.isCheckYuTong()) {
                    //不存储，不分析
                    message.getDesc().setSendType(MessageSendTypeEnum.TO_ACTIVE_SAFETY_NO_STORGE.value);
                }
                pushLocationToKafkaMessage(message, accessNetwork, gpsInfo.getInvalid());
            }
        }

    }

    /**
     * Always sends to storage. Example: invalid 1, accessNetwork 0 and a monitor id update that
     * monitor's access network and record its id in the MySQL handle cache; accessNetwork 1 or
     * invalid 0 skips that step.
     */
    public void pushLocationToKafkaMessage(Message message, int accessNetwork, int invalid) {

        kafkaMessageQueue.sendToStorageMsg(message);
        //更新接入网络: invalid不等于0 && accessNetwork不等于1
        if (invalid != 0 && accessNetwork != 1 && !Objects.isNull(message.getDesc().getMonitorId())) {
            registerManager.updateMonitorAccessNetwork(message.getDesc().getMonitorId());
            MySqlHandleCache.ACCESS_NETWORK_BY_MONITORID.add(message.getDesc().getMonitorId());
        }

    }

    /**
     * 发送位置信息到消息总线
     *
     * @param deviceId
     * @param msg
     */
    public void sendLocationToWeb(String deviceId, Message msg) {
        // The routing key is "1_" plus the device id, e.g. device "abc" gives "1_abc".
        sendMsg("1_", null, deviceId, msg);
    }

    /**
     * Does not touch the channel: it wraps the client id and payload in a JSON envelope and hands
     * it to the web queue.
     */
    private void sendMsg(String clientId, Object msg) {
        JSONObject json = new JSONObject();
        json.put("clientId", clientId);
        json.put("data", msg);
        webQueue.sendMsg(json);
    }

    /**
     * Writes directly to the client registered under clientId. Returns -1 when the id is empty,
     * has no address, or its address has no client or connection; in that last case the address is
     * also dropped from clientMap. Returns 1 when the channel is not writable and nothing is sent.
     * Otherwise it returns whatever WebClient.writeAndFlush returns.
     */
    public Integer sendMsgToClient(String clientId, Object msg) {
        if (StringUtils.isEmpty(clientId)) {
            return -1;
        }
        String address = addressMap.get(clientId);
        if (StringUtils.isEmpty(address)) {
            return -1;
        }
        WebClient client = clientMap.get(address);
        if (Objects.isNull(client) || Objects.isNull(client.getConnection())) {
            clientMap.remove(address);
            return -1;
        } else if (client.getConnection().isWritable()) {
            return client.writeAndFlush(msg);
        } else {
            return 1;
        }
    }

    /**
     * Goes through asMap, so it never invokes the loader; true while the key has an entry in the
     * cache.
     */
    public static boolean checkSubscription(String key) {
        return subscriptionMap.asMap().containsKey(key);
    }

    /**
     * Builds the routing key as prefix, then msgId plus "_" when present, then deviceId. Example:
     * prefix "2_", msgId 5 and device "abc" give "2_5_abc"; "0_" with "abc" and no msgId gives
     * "0_abc". A prefix equal to ItemConstant.WEB_SUBSCRIBE_PUSH_ALL broadcasts through
     * sendMsgToAll instead.
     */
    private void sendMsg(String prefix, Integer msgId, String deviceId, Object msg) {
        String key = prefix == null ? "" : prefix;
        key += (msgId == null ? "" : (msgId + "_"));
        key += (deviceId == null ? "" : deviceId);
        if (Objects.equals(prefix, ItemConstant.WEB_SUBSCRIBE_PUSH_ALL)) {
            sendMsgToAll(msg);
            return;
        }
        // A get counts as access, so a key that keeps receiving pushes does not expire while it is
        // in use.
        Set<String> clientIds = subscriptionMap.get(key);
        if (Objects.isNull(clientIds)) {
            return;
        }
        // The set is concurrent, so subscribe and unsubscribe calls may change it during this
        // loop.
        for (String clientId : clientIds) {
            sendMsg(clientId, msg);
        }
    }

    /**
     * 发送应答类型信息到消息总线
     *
     * @param deviceId
     * @param msgId
     * @param msg
     */
    public void sendAckMsgToWeb(String deviceId, Integer msgId, Message msg) {
        // Reaches subscribers of "2_" plus msgId, "_" and the device id.
        sendMsg("2_", msgId, deviceId, msg);
    }

    /**
     * 发送状态类型信息到消息总线
     *
     * @param msg
     * @param deviceId
     */
    public void sendStatusMsgToWeb(Object msg, String deviceId) {
        // Reaches subscribers of "0_" plus the device id.
        sendMsg("0_", null, deviceId, msg);
    }

    /**
     * 发送信息给所有用户
     *
     * @param msg
     */
    public void sendMsgToAll(Object msg) {

        // A message counts as streaming only if its description id is 1, its data is a
        // T808Message, and checkStreamMediaMsgId accepts it.
        boolean isStreamingMsg = false;

        if (msg instanceof Message) {
            Message message = (Message) msg;
            if (message.getDesc().getMsgID() == 1 && message.getData() instanceof T808Message) {
                isStreamingMsg = checkStreamMediaMsgId((T808Message) message.getData());
            }
        }

        // Streaming-media clients get only streaming messages; every other client gets all
        // messages. Each send goes through the web queue, not the channel.
        for (WebClient client : clientMap.values()) {
            if (client.getClientId().contains(CLIENT_ID_STREAMING_MEDIA)) {
                if (isStreamingMsg) {
                    this.sendMsg(client.getClientId(), msg);
                }
                continue;
            }
            this.sendMsg(client.getClientId(), msg);
        }
    }

    /**
     * 是否为流媒体相关信息的通用应答
     *
     * @return
     */
    private boolean checkStreamMediaMsgId(T808Message message) {
        // Any head id other than 0x0001 is rejected before the body is parsed.
        if (message.getMsgHead().getMsgID() != 0x0001) {
            return false;
        }
        // The body is re-serialized to JSON and parsed as DeviceGeAck, so its answered id can be
        // read whatever type the body holds.
        DeviceGeAck geAck = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), DeviceGeAck.class);
        switch (geAck.getAnswerIDACK()) {
            case 0x9101:
            case 0x9102:
            case 0x9201:
            case 0x9202:
            case 0x9261:
            case 0x9262:
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes clients whose channel is no longer active; removing while iterating the concurrent
     * map's values is allowed.
     */
    @Override
    public void cacheUselessClear() {
        for (WebClient client : clientMap.values()) {
            if (!client.getConnection().isActive()) {
                clientMap.remove(client.getAddress());
            }
        }
    }

    /**
     * 位置信息中判断是否存在告警，存在则上传kafka
     *
     * @param locationInfo
     */
    public void sendAlarm(LocationInfo locationInfo) {

        //存在告警
        long alarm = Optional.ofNullable(locationInfo.getAlarm()).orElse(0L);
        // Skips all four checks when none of the masked bits is set; a null alarm counts as 0.
        if ((alarm & 0x000E0002) == 0) {
            return;
        }
        //超速报警
        if (ConverUtil.binaryLongWithOne(alarm, 1) != 0) {
            KLAlarmInfo alarmInfo = KLAlarmInfo.create(locationInfo, "超速告警报警");
            kafkaMessageQueue.sendToAlarm(MsgUtil.alarmToMsg(alarmInfo));
        }
        //超最大里程告警
        if (ConverUtil.binaryLongWithOne(alarm, 17) != 0) {
            KLAlarmInfo alarmInfo = KLAlarmInfo.create(locationInfo, "超最大里程告警");
            kafkaMessageQueue.sendToAlarm(MsgUtil.alarmToMsg(alarmInfo));
        }
        //超时驾驶告警
        if (ConverUtil.binaryLongWithOne(alarm, 18) != 0) {
            KLAlarmInfo alarmInfo = KLAlarmInfo.create(locationInfo, "超时驾驶告警");
            kafkaMessageQueue.sendToAlarm(MsgUtil.alarmToMsg(alarmInfo));
        }
        //超时停车告警
        if (ConverUtil.binaryLongWithOne(alarm, 19) != 0) {
            KLAlarmInfo alarmInfo = KLAlarmInfo.create(locationInfo, "超时停车告警");
            kafkaMessageQueue.sendToAlarm(MsgUtil.alarmToMsg(alarmInfo));
        }
    }
}
