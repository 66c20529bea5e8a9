/*
 * Dispatches messages from the web platform by their description message id. Most ids map to one
 * call on another component. Web client registration and subscriptions go to WebClientManager.
 * Device binding and registration go to RegisterManager and DeviceManager. Third-party forwarding
 * goes to T808ForwardedClientManager, and a few ids go to Kafka. A large group of ids turns the
 * payload into a T808Message and writes it to the online device, and also to a "9"-prefixed alias
 * device when the YuTong option is on. Unknown ids are ignored.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zw.common.domain.AccessPlatform;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.device.BindInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.DeviceUnbound;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.ThirdPlatFormSubscribe;
import com.zw.common.kafka.queue.KafkaProducerQueue;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.utils.MsgUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.t808.T808ReceiveManager;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 相应web平台传入的消息
 */
@Component
public class WebServerHandler {
    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private KafkaProducerQueue kafkaMessageQueue;

    @Autowired
    private T808ForwardedClientManager t808ForwardedClientManager;

    /**
     * Payloads arrive untyped, so each typed case re-serializes message.getData() to JSON and
     * parses it into the class it needs. Subscribing with 0x0C08 only works after the same channel
     * has registered with 0x0C07, because subscriptions are resolved through the channel's remote
     * address.
     */
    public void handle(ChannelHandlerContext ctx, Message message) throws Exception {
        MsgDesc desc = message.getDesc();
        Integer msgId = desc.getMsgID();
        // Only the 0x0DFF case reads this string; the other cases serialize the data again
        // themselves.
        String messageData = JSON.toJSONString(message.getData());
        switch (msgId) {
            case 0x0C08:
                addSubscribe(message, ctx);
                break;


            case 0x0D08:
                removeSubscribe(message, ctx);
                break;
            case 0x0C07:
                // The payload's text is the client id, which is bound to this channel's remote
                // address.
                webClientManager.putChannel(message.getData().toString(), ctx.channel());
                break;
            case 0x0D09:
                // The payload's text is the id of the device whose connection is closed.
                deviceManager.closeDeviceById(message.getData().toString());
                break;
            case 0x0FFF:
                registerManager.initMonitorInfo();
                break;
            case 0xCCFF:
                // The data is a list of bindings; for each one, both the old and the new
                // identification, with their device types, go to invalidUnregistered.
                List<BindInfo> bindInfoList = JSON.parseArray(JSON.toJSONString(message.getData()), BindInfo.class);
                for (BindInfo bindInfo : bindInfoList) {
                    registerManager.invalidUnregistered(bindInfo.getOldIdentification(), bindInfo.getOldDeviceType());
                    registerManager.invalidUnregistered(bindInfo.getIdentification(), bindInfo.getDeviceType());
                }
                break;
            case 0x0CFF:
                BindInfo boundBind = JSON.parseObject(JSON.toJSONString(message.getData()), BindInfo.class);
                deviceBinding(boundBind);
                break;
            case 0x0DFF:
                DeviceUnbound deviceUnbound = JSON.parseObject(messageData, DeviceUnbound.class);
                registerManager.removeRegisteredDevice(deviceUnbound.getIdentification(), deviceUnbound.getDeviceType());
                break;
            case 0x0FFE:
                registerManager.clearUnregisteredDevice();
                break;
            //第三方订阅
            case 0x0C04: {
                ThirdPlatForm thirdPlatForm = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatForm.class);
                t808ForwardedClientManager.addThirdPlatMap(thirdPlatForm);
                break;
            }
            case 0x0C05: {
                //转发订阅
                ThirdPlatFormSubscribe addThirdPlatFormSubscribe = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatFormSubscribe.class);
                transmitDeviceAdd(addThirdPlatFormSubscribe);
                break;
            }
            case 0x0D04: {
                t808ForwardedClientManager.removeThirdPlatMap(message.getData().toString());
                break;
            }
            case 0x0D05: {
                ThirdPlatFormSubscribe removeThirdPlatFormSubscribe = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatFormSubscribe.class);
                transmitDeviceDel(removeThirdPlatFormSubscribe);
                break;
            }
            case 0x1008:
            case 0x1300:
            case 0x1400:
            case 0x1500:
            case 0x1700:
            case 0x1800:
            case 0x1802:
            case 0x1C00:
            case 0x1F00:
            case 0x14000:
                // The incoming payload is not forwarded; every web client gets a status message
                // built from the description's T809 platform id.
                webClientManager.sendMsgToAll(MsgUtil.getT809StatusMsg(desc.getT809PlatId()));
                break;
            case 0x1200:
            case 0x1600:
                kafkaMessageQueue.sendToT809Msg(message);
                break;
            case 0x20AA:
                AccessPlatform accessPlatform = JSON.parseObject(JSON.toJSONString(message.getData()), AccessPlatform.class);
                // Only status 1 registers the IP; other statuses do nothing here, while 0x20BB
                // unregisters whatever the status.
                if (accessPlatform.getStatus() == 1) {
                    T808ReceiveManager.registerIP(accessPlatform.getIp(), accessPlatform.getId());
                }
                break;
            case 0x20BB:
                AccessPlatform accessPlatformDisable = JSON.parseObject(JSON.toJSONString(message.getData()), AccessPlatform.class);
                T808ReceiveManager.unregisterIP(accessPlatformDisable.getIp());
                break;

            case 0x8103:
            case 0x8104:
            case 0x8105:
            case 0x8106:
            case 0x8107:
            case 0x8108:
            case 0x8201:
            case 0x8202:
            case 0x8203:
            case 0x8204:
            case 0x8208:
            case 0x8300:
            case 0x8301:
            case 0x8302:
            case 0x8303:
            case 0x8304:
            case 0x8400:
            case 0x8401:
            case 0x8500:
            case 0x8600:
            case 0x8601:
            case 0x8602:
            case 0x8603:
            case 0x8604:
            case 0x8605:
            case 0x8608:
            case 0x8700:
            case 0x8701:
            case 0x8702:
            case 0x8801:
            case 0x8802:
            case 0x8803:
            case 0x8804:
            case 0x8805:
            case 0x8900:
            case 0x8901:
            case 0x8E10:
            case 0x8E11:
            case 0x8E12:
            case 0x8E20:
            case 0x8E21:
            case 0x8E22:
            case 0x9003:
            case 0x9101:
            case 0x9102:
            case 0x9105:
            case 0x9201:
            case 0x9202:
            case 0x9205:
            case 0x9206:
            case 0x9207:
            case 0x9208:
            case 0x920F:
            case 0x9218:
            case 0x9261:
            case 0x9262:
            case 0x9301:
            case 0x9302:
            case 0x9303:
            case 0x9304:
            case 0x9305:
            case 0x9306:
            case 0x9502:
            case 0x9504:
            case 0x9506:
            case 0x9507:
            case 0x9508:
            case 0x9706:
            case 0x9720:
                // Each of these ids forwards the payload unchanged to the device named in the
                // description.
                T808Message t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
                sendDevice(message.getDesc().getDeviceId(), t808Message);
                break;
            case 0x0702:
                // Marked for active-safety handling before it goes to Kafka storage.
                message.getDesc().setSendType(MessageSendTypeEnum.TO_ACTIVE_SAFETY.value);
                kafkaMessageQueue.sendToStorageMsg(message);
                break;
            case 0x8606:
                handleSetLine(message);
                break;
            case 0x8607:
                handleDeleteLine(message);
                break;
            default:
                break;
        }
    }

    /**
     * Both line handlers send the payload to the device exactly as the generic device-bound cases
     * do.
     */
    private void handleSetLine(Message message) {
        T808Message t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
        sendDevice(message.getDesc().getDeviceId(), t808Message);
    }

    private void handleDeleteLine(Message message) {
        T808Message t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
        sendDevice(message.getDesc().getDeviceId(), t808Message);
    }

    /**
     * 处理主副绑定
     *
     * @param bindInfo
     */
    private void deviceBinding(BindInfo bindInfo) {
        // A change of identification or device type removes both the old and new registrations and
        // closes the old device's connection. After that, the new identification is always
        // re-registered and the online device updated. Example: old "A"/1 to new "B"/1 removes A
        // and B, closes A and registers B; an unchanged "A"/1 only refreshes A.
        if (!Objects.equals(bindInfo.getOldIdentification(), bindInfo.getIdentification()) || !Objects.equals(bindInfo.getOldDeviceType(), bindInfo.getDeviceType())) {
            registerManager.removeRegisteredDevice(bindInfo.getOldIdentification(), bindInfo.getOldDeviceType());
            registerManager.removeRegisteredDevice(bindInfo.getIdentification(), bindInfo.getDeviceType());
            deviceManager.closeDevice(bindInfo.getOldIdentification(), bindInfo.getOldDeviceType());
        }
        registerManager.invalidUnregistered(bindInfo.getIdentification(), bindInfo.getDeviceType());
        registerManager.putRegisteredDevice(bindInfo.getIdentification(), bindInfo.getMonitorInfo());
        deviceManager.updateDevice(bindInfo.getIdentification(), bindInfo.getMonitorInfo());
    }

    //第三方订阅增加
    private void transmitDeviceAdd(ThirdPlatFormSubscribe thirdPlatFormSubscribe) {
        // Passes the platform id and its identification list straight to the forwarded-client
        // manager; 693 does the same for removal.
        t808ForwardedClientManager.subscribe(thirdPlatFormSubscribe.getPlatId(), thirdPlatFormSubscribe.getIdentifications());
    }

    //第三方订阅删除
    private void transmitDeviceDel(ThirdPlatFormSubscribe thirdPlatFormSubscribe) {
        t808ForwardedClientManager.cancelSubscribe(thirdPlatFormSubscribe.getPlatId(), thirdPlatFormSubscribe.getIdentifications());
    }

    /**
     * Writes to the device found by id when it has a channel. With YuTong enabled, it also looks
     * up the device whose mobile is "9" plus the message's mobile, with the same device type
     * ("123" becomes "9123"). That device gets a clone carrying the new mobile, so the original
     * message is never altered.
     */
    private void sendDevice(String deviceId, T808Message t808Message) {
        OnlineDevice device = deviceManager.getDeviceById(deviceId);
        if (Objects.nonNull(device) && Objects.nonNull(device.getChannel())) {
            device.writeAndFlush(t808Message);
        }
        if (!deviceManager.isYuTongEnable()) return;
        String tempMobile = "9" + t808Message.getMsgHead().getMobile();
        device = deviceManager.getDevice(tempMobile, t808Message.getMsgHead().getDeviceType());
        if (Objects.nonNull(device) && Objects.nonNull(device.getChannel())) {
            T808Message tempYuTong = t808Message.clone();
            tempYuTong.getMsgHead().setMobile(tempMobile);
            device.writeAndFlush(tempYuTong);
        }
    }

    /**
     * 增加至监控列表
     *
     * @param msg
     */
    private void addSubscribe(Message msg, ChannelHandlerContext ctx) {
        // The data must be a JSONArray of string keys. Each key is subscribed for the client at
        // this channel's remote address, the same string putChannel uses as the clientMap key.
        JSONArray info = (JSONArray) msg.getData();
        String remoteAddress = ctx.channel().remoteAddress().toString();
        for (Object key : info) {
            webClientManager.addSubscription((String) key, remoteAddress);
        }
    }

    /**
     * 从监控列表移除
     *
     * @param msg
     */
    private void removeSubscribe(Message msg, ChannelHandlerContext ctx) {
        // Unsubscribes each key; removeSubscription ignores unknown addresses and keys.
        JSONArray info = (JSONArray) msg.getData();
        String remoteAddress = ctx.channel().remoteAddress().toString();
        for (Object key : info) {
            webClientManager.removeSubscription((String) key, remoteAddress);
        }
    }

}
