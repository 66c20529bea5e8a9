/*
 * Encodes the body of a pass-through downlink message: getBuf branches on the numeric type held in
 * the PenetrateDown13, writes that type byte and usually a count byte, then passes the JSON items
 * in sensorDatas to a private helper that appends its fields to the same ByteBuf. For 0xFC and
 * 0xFD a two-byte length placeholder is written first and overwritten afterwards with the byte
 * count the helper returns, so each such helper must return exactly what it wrote. deviceType is
 * read only for 0xF7/0xF8, where it chooses between raw bytes and a structured upgrade packet. Any
 * other type copies the preset data bytes unchanged.
 */
package com.zw.protocol.t808.coder.encode.body.F3;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.device.t808.SensorParam;
import com.zw.common.domain.device.t808.TalkbackRecord;
import com.zw.common.domain.t808.f3.PenetrateDown13;
import com.zw.common.domain.t808.f3.PeripheralsUpgrades;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.StringUtil;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import lombok.AllArgsConstructor;

import java.util.List;

/**
 * @Description 透传消息下发
 **/
@AllArgsConstructor
public class EnPenetrateDown13 extends T808EnCodeBody {
    private final PenetrateDown13 penetrateDown;
    private final JttProtocolTypeEnum deviceType;
    @Override
    public ByteBuf getBuf() {
        // The unpooled heap buffer grows as helpers append, so no size has to be known in advance.
        ByteBuf body = Unpooled.buffer();
        JSONArray sensorDatas = penetrateDown.getSensorDatas();
        Integer type = penetrateDown.getType();
        // The switch unboxes the Integer type.
        switch (type) {
            case 0xF0:
                // 对讲录音记录查询
                body.writeByte(type);
                // Here the count byte comes from getSum rather than from the array size, and only
                // the first array item is encoded when it is positive.
                body.writeByte(penetrateDown.getSum());
                if (penetrateDown.getSum() > 0x00) {
                    talkbackRecord(sensorDatas, body);
                }
                break;
             case 0xF1:
                 // 长续航模式下发
                 body.writeByte(type);
                 // This branch ignores sensorDatas and writes a fixed four-byte payload after the
                 // type.
                 body.writeInt(0x01E50100);
                 break;
            case 0xF5:
                // 透传数据配置下发
                body.writeByte(type);
                // A null array counts as zero items, so only the type and a zero count are written
                // and no helper runs.
                int sum = (sensorDatas == null) ? 0 : sensorDatas.size();
                body.writeByte(sum);
                if (sum > 0x00) {
                    setTransmission(sensorDatas, body);
                }
                break;
            case 0xF6:
                // 传感器标定
                body.writeByte(type);
                sum = (sensorDatas == null) ? 0 : sensorDatas.size();
                body.writeByte(sum);
                if (sum > 0x00) {
                    sensorDemarcate(sum, sensorDatas, body);
                }
                break;
            // 0xF7 has no break and falls into 0xF8, so both types share one encoding.
            case 0xF7:
                // 利用外围设备升级11F
            case 0xF8:
                // 利用外围设备升级10F
                body.writeByte(type);
                sum = (sensorDatas == null) ? 0 : sensorDatas.size();
                body.writeByte(sum);
                // For safety devices each item is a plain integer written as one byte, e.g. [1, 2]
                // gives count 0x02 then 0x01 0x02; otherwise the count is still the array size but
                // only the first item is parsed as an upgrade packet.
                if (deviceType.isSafety()) {
                    for(int i = 0; i < sum; i++) {
                        body.writeByte(sensorDatas.getInteger(i));
                    }
                } else {
                    // 子业务包(FID)
                    if (sum > 0x00) {
                        upgradesPeripherals(sensorDatas, body);
                    }
                }
                break;
            case 0xF9:
                // 私有协议下发包
                body.writeByte(type);
                sum = (sensorDatas == null) ? 0 : sensorDatas.size();
                body.writeByte(sum);
                if (sum > 0x00) {
                    privateParam(sensorDatas, body);
                }
                break;
            case 0xFA:
                // 外围设备轮询时间下发
                body.writeByte(type);

                sum = (sensorDatas == null) ? 0 : sensorDatas.size();
                body.writeByte(sum);
                if (sum > 0x00) {
                    peripheralPolling(sum, sensorDatas, body);
                }
                break;
            case 0xFC:
                // 驾驶员指纹信息下发
                body.writeByte(type);
                body.writeByte(0x01);
                // The writer position of the length field is kept so setShort can overwrite it
                // later without moving the writer index; the stored length counts from the control
                // byte onward, excluding type, the 0x01 byte and the length itself.
                int idx = body.writerIndex();
                body.writeShort(0x00);
                int len = encodeFingerprint(body, sensorDatas);
                body.setShort(idx, len);
                break;
            case 0xFD:
                // 驾驶员信息下发
                body.writeByte(type);
                body.writeByte(0x01);
                int idxLen = body.writerIndex();
                body.writeShort(0x00);
                // Same placeholder-then-patch pattern as 0xFC, with the length counted from the
                // dataType byte.
                int actualLen = encodeDriver(body, sensorDatas);
                body.setShort(idxLen, actualLen);
                break;
            default:
                // No type or count byte is prefixed here; the body is exactly the raw data bytes.
                body.writeBytes(penetrateDown.getData());
                break;
        }

        return body;
    }

    /**
     * 外围设备透传私有协议参数下发
     */
    private void privateParam(JSONArray sensorDatas, ByteBuf buf) {
        // Each item becomes sensorId, a one-byte content length, then the content, e.g. three
        // content bytes give id, 0x03 and those three bytes; writeByte keeps only the low eight
        // bits of the length.
        sensorDatas.forEach(param -> {
            JSONObject json = (JSONObject) param;
            byte[] content = json.getBytes("content");
            buf.writeByte(json.getInteger("sensorId"));
            buf.writeByte(content.length);
            buf.writeBytes(content);
        });
    }

    /**
     * 对讲录音记录查询
     */
    private void talkbackRecord(JSONArray sensorDatas, ByteBuf buf) {
        // 透传业务类型:对讲录音记录内容指令ID
        buf.writeByte(0xE7);
        // 消息长度
        buf.writeByte(0x14);
        // Only the first item is read, and the fixed length byte 0x14 written above does not
        // depend on what follows.
        TalkbackRecord talkbackRecord = sensorDatas.getJSONObject(0).toJavaObject(TalkbackRecord.class);
        // 获取SIM卡号
        String mobile = StringUtil.getSimcard(talkbackRecord.getSimcardNumber(), false);
        // BCD packs two decimal digits into each byte.
        buf.writeBytes(CoderUtil.stringToBcd(mobile));
        String riskNumber = talkbackRecord.getRiskNumber();
        // A risk number shorter than 14 characters is replaced by the last 14 characters of the
        // SIM string.
        if (riskNumber.length() < 14) {
            // 不足14位时取SIM卡号的最后14位
            riskNumber = StringUtil.substringLast(mobile, 14);
        }

        buf.writeBytes(CoderUtil.stringToBcd(riskNumber));

        // 设备传回的记录数
        buf.writeByte(talkbackRecord.getRecordNumber());
        // 对讲时间
        buf.writeBytes(CoderUtil.stringToBcd(talkbackRecord.getRecordStartTime()));
    }

    /**
     * 利用外围设备升级{11F/10F}
     */
    private void upgradesPeripherals(JSONArray sensorDatas, ByteBuf buf) {
        // Only the first item is used; its len value is copied as given and is not computed from
        // the bytes written after it.
        PeripheralsUpgrades upgrades = sensorDatas.getJSONObject(0).toJavaObject(PeripheralsUpgrades.class);
        // 子业务包(FID)
        buf.writeByte(upgrades.getId());
        // 消息长度
        buf.writeShort(upgrades.getLen());
        // 控制指令
        buf.writeByte(upgrades.getControl());
        // Control 0x02 appends a data chunk, 0x03 appends total size and checksums, and 0x04 or
        // any other value appends nothing past the control byte.
        switch (upgrades.getControl()) {
            case 0x02:
                // 总包数
                buf.writeShort(upgrades.getAllPage());
                // 当前包序号
                buf.writeShort(upgrades.getSum());
                // 数据长度
                buf.writeShort(upgrades.getDataLen());
                // 数据
                buf.writeBytes(upgrades.getData());
                break;
            case 0x03:
                // 总字节数
                buf.writeInt(upgrades.getAllByte().intValue());
                // 升级包校验(升级包校验和 - 累加和校验)
                buf.writeInt(upgrades.getUpCheckCode().intValue());
                // 异或校验
                buf.writeByte(upgrades.getXorCheckCode());
                break;
            case 0x04:
                // 无消息体 - 无操作。
            default:
                break;
        }
    }

    /**
     * 外围设备轮询时间下发
     */
    private void peripheralPolling(int sum, JSONArray sensorDatas, ByteBuf buf) {
        // Each device adds exactly four single-byte fields, so two devices add eight bytes after
        // the count byte the caller wrote.
        for (int i = 0; i < sum; i++) {
            SensorParam param = sensorDatas.getJSONObject(i).toJavaObject(SensorParam.class);
            // 外围设备ID
            buf.writeByte(param.getPeripheralID());
            // 外围设备消息长度
            buf.writeByte(param.getPeripheralMsgLen());
            // 轮询时间
            buf.writeByte(param.getPollingTime());
            // 数据消息长度
            buf.writeByte(param.getDataMsgLen());
        }
    }

    /**
     * 传感器标定
     */
    private void sensorDemarcate(int sum, JSONArray sensorDatas, ByteBuf buf) {
        for (int i = 0; i < sum; i++) {
            // This reads the key sensorID; the ID byte is written for every item, even when no
            // calibration content follows.
            JSONObject sensorData = sensorDatas.getJSONObject(i);
            // 传感器ID
            Integer sensorId = sensorData.getInteger("sensorID");
            buf.writeByte(sensorId);
            // The listed oil sensor IDs fall through to one encoder; any other ID contributes only
            // its ID byte.
            switch (sensorId) {
                case 0x41:
                case 0x42:
                case 0x43:
                case 0x44:
                    // 单油箱模拟量油量标定（0x41~0x44）
                case 0x47:
                case 0x48:
                case 0x49:
                case 0x4A:
                case 0x4B:
                case 0x4C:
                case 0x4D:
                    // 双油箱模拟量油量1~6标定（0x47～0x4D）
                case 0x70:
                case 0x71:
                    // 双油箱脉冲油量1～2标定（0x70～0x71）
                    oilSensorDemarcate(sensorData, buf);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 油量传感器标定消息体
     */
    private void oilSensorDemarcate(JSONObject sensorData, ByteBuf buf) {
        // The group count drives the loop instead of the demarcates size; each group adds eight
        // bytes, so two groups give 1 + 16 bytes.
        Integer sensorSum = sensorData.getInteger("sensorSum");
        // 标定组数
        buf.writeByte(sensorSum);
        JSONArray oilDemarcates = sensorData.getJSONArray("demarcates");
        for (int i = 0; i < sensorSum; i++) {
            JSONObject oilDemarcate = oilDemarcates.getJSONObject(i);
            // 通道高度
            buf.writeInt(oilDemarcate.getIntValue("height"));
            // 通道数值(液位值)
            buf.writeInt(oilDemarcate.getIntValue("surplus"));
        }
    }

    /**
     * 设置透传
     */
    private void setTransmission(JSONArray sensorDatas, ByteBuf buf) {
        // Each item writes a one-byte ID, the length byte 0x08, then four shorts, and those four
        // shorts are exactly the eight bytes the length announces.
        sensorDatas.forEach(param -> {
            JSONObject sensorData = (JSONObject) param;
            // 传感器ID
            buf.writeByte(sensorData.getInteger("sensorId"));
            // 消息长度
            buf.writeByte(0x08);
            // 设备地址
            buf.writeShort(sensorData.getInteger("peripheralAddress"));
            // 波特率
            buf.writeShort(sensorData.getInteger("baudRate"));
            // 奇偶校验
            buf.writeShort(sensorData.getInteger("evenOddCheck"));
            // 保留字段
            if(sensorData.containsKey("keep")) {
                // A missing keep key writes a zero reserved field, so every item stays the same
                // size.
                buf.writeShort(sensorData.getInteger("keep"));
            } else {
                buf.writeShort(0);
            }
        });
    }

    /**
     * 编码指纹数据
     * 指令: 0xFC
     * 返回写入的数据长度
     */
    private int encodeFingerprint(ByteBuf body, JSONArray sensorDatas) {
        // Only the first item is used; its control value picks the layout and is also the first
        // byte each helper writes, so it is included in the returned length.
        JSONObject data = sensorDatas.getJSONObject(0);
        int control = data.getIntValue("control");
        switch(control) {
            case 0x01:
                // 展示/注册/删除/录入信息
                return logicFp1(body, data, control);
            case 0x02:
                // 上报识别结果
                return logicFp2(body, data, control);
            case 0x03:
                // 上报指纹信息（含指纹模板）
                return logicFp3(body, data, control);
            case 0x04:
                return logicFp4(body, data, control);
            default:
                break;
        }
        // An unknown control writes nothing, and the patched length stays 0.
        return 0x00;
    }

    /**
     * 展示/注册/删除/录入信息
     */
    private int logicFp1(ByteBuf body, JSONObject data, int control) {
        body.writeByte(control);
        // 控制类型
        body.writeByte(data.getIntValue("type"));
        // 驾驶员身份证号码【18字节】
        body.writeBytes(CoderUtil.asciiPreBytesByLen(data.getString("number"), 18));

        // GBK names take a variable number of bytes, which is why the length byte and the return
        // value use the encoded array and not the string length.
        byte[] name = CoderUtil.GBKStringToBytes(data.getString("name"));
        // 驾驶员姓名的长度【1byte】
        body.writeByte(name.length);
        // 驾驶员姓名【N byte】
        body.writeBytes(name);
        // 21 + N - 从控制指令开始 到 驾驶员姓名结束
        return 0x15 + name.length;
    }

    /**
     * 上报识别结果
     */
    private int logicFp2(ByteBuf body, JSONObject data, int control) {
        // Control 1 + ID number 18 + fingerprint ID 2 gives the fixed 21.
        body.writeByte(control);
        // 驾驶员身份证号码【18字节】
        body.writeBytes(CoderUtil.asciiPreBytesByLen(data.getString("number"), 18));
        // 指纹信息ID【2字节】
        body.writeShort(data.getIntValue("id"));
        // 21 - 从控制指令开始 到 指纹信息ID结束
        return 0x15;
    }

    /**
     * 上报指纹信息（含指纹模板）
     */
    private int logicFp3(ByteBuf body, JSONObject data, int control) {
        body.writeByte(control);
        // 驾驶员身份证号码【18字节】
        body.writeBytes(CoderUtil.asciiPreBytesByLen(data.getString("number"), 18));
        // 指纹信息ID 2byte
        body.writeShort(data.getIntValue("id"));
        // 总长度 2byte
        body.writeShort(data.getIntValue("totalLen"));
        // 包总数 1byte
        body.writeByte(data.getIntValue("totalCount"));
        // 包序号 1byte
        body.writeByte(data.getIntValue("packageNo"));
        // The data length field is taken from the actual byte array, while totalLen, totalCount
        // and packageNo are copied from input unchecked.
        byte[] bytes = data.getBytes("data");
        // 数据长度 2byte
        body.writeShort(bytes.length);
        // 数据 N-byte
        body.writeBytes(bytes);
        // 包校验和 4byte
        body.writeInt(data.getIntValue("packChecksum"));
        // 总校验和 4byte
        body.writeInt(data.getIntValue("totalChecksum"));

        // 35 + N - 从控制指令开始 到 总校验和结束
        return 0x15 + 0x06 + bytes.length + 0x04 + 0x04;
    }

    /**
     * 控制指令 0x04
     */
    private int logicFp4(ByteBuf body, JSONObject data, int control) {
        // Control 1 + type 1 + ID number 18 + fingerprint ID 2 gives the fixed 22.
        body.writeByte(control);
        // 控制类型
        body.writeByte(data.getIntValue("type"));
        // 驾驶员身份证号码【18字节】
        body.writeBytes(CoderUtil.asciiPreBytesByLen(data.getString("number"), 18));
        // 指纹信息ID 2byte
        body.writeShort(data.getIntValue("id"));

        // 22 - 从控制指令开始 到 指纹信息ID结束
        return 0x16;
    }

    /**
     * 编码驾驶员数据
     */
    private int encodeDriver(ByteBuf body, JSONArray sensorDatas) {
        // Only the first item is used, and the dataType byte written in each branch counts toward
        // the returned length.
        JSONObject data = sensorDatas.getJSONObject(0);
        int dataType = data.getIntValue("dataType");
        switch(dataType) {
            case 0:
                // 0:驾驶员登录/退出消息
                body.writeByte(dataType);
                int type = data.getIntValue("startOrEndType");
                body.writeByte(type);
                // A type of 1 ends the message after the dataType and type bytes, hence length 2.
                if (type == 1) {
                    return 0x2;
                }
                String driverName = data.getString("driverName");
                byte[] driverNameData = CoderUtil.GBKStringToBytes(driverName);
                // 驾驶员姓名长度 1byte
                body.writeByte(driverNameData.length);
                // 驾驶员姓名 N-byte
                body.writeBytes(driverNameData);
                // 驾驶员编号 8byte
                body.writeBytes(CoderUtil.asciiPreBytesByLen(data.getString("driverNumber"), 8));
                body.writeByte(data.getIntValue("languages"));
                body.writeShort(data.getIntValue("maxTravelMile"));
                // 照片数据（可选）
                byte[] photographs = data.getBytes("photograph");
                if (photographs == null) {
                    // 14 is dataType 1 + type 1 + name length 1 + driver number 8 + languages 1 +
                    // max mileage 2, so a six-byte name without a photo returns 20.
                    return 0xE + driverNameData.length;
                }
                // The photo is appended raw with no length prefix, so its size is known only from
                // the patched total length.
                body.writeBytes(photographs);
                return 0xE + driverNameData.length + photographs.length;
            case 1:
                // 1:电子围栏区域数据
                body.writeByte(dataType);
                // 围栏数量 1byte
                body.writeByte(data.getIntValue("fenceNumber"));
                // 围栏ID 4byte
                List<Integer> fenceIds = data.getJSONArray("fenceIds").toJavaList(Integer.class);
                for (Integer fenceId : fenceIds) {
                    body.writeInt(fenceId);
                }
                // Two header bytes plus four per fence ID, so three IDs return 14.
                return 0x2 + fenceIds.size() * 0x4;
            default:
                break;
        }

        // Any other dataType writes nothing, and the patched length stays 0.
        return 0x00;
    }
}
