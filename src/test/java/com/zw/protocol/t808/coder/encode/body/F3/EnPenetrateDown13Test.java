/*
 * Tests that EnPenetrateDown13 turns a pass-through downlink message, parsed from JSON, into the
 * expected bytes, compared as lowercase hex. Each case builds the message with fastjson and
 * encodes it under a protocol type, which is 2013 unless given. The first byte is the message
 * type, usually followed by an item count and per-item fields. Several cases check that derived
 * length fields equal the bytes actually written.
 */
package com.zw.protocol.t808.coder.encode.body.F3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.f3.PenetrateDown13;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBufUtil;

import org.junit.jupiter.api.Test;

class EnPenetrateDown13Test {
    private static String encode(String json, JttProtocolTypeEnum type) {
        // Single quotes become double quotes so the JSON can sit in Java literals without
        // escaping.
        PenetrateDown13 down = JSON.parseObject(json.replace('\'', '"'), PenetrateDown13.class);
        return ByteBufUtil.hexDump(new EnPenetrateDown13(down, type).getBuf());
    }

    private static String encode(String json) {
        return encode(json, JttProtocolTypeEnum.JT_808_2013);
    }

    /**
     * Length 0x14 = 20: SIM 6, padded risk number 7, record count 1, time 6.
     */
    @Test
    void talkbackRecordIs0x14Bytes() {
        // SIM 12位BCD, 风险编号不足14位时取SIM卡号后14位(前补0), 记录数, BCD时间
        assertEquals("f001e714" + "013900000030" + "00013900000030" + "02" + "261217101010",
                encode("{'type':240,'sum':1,'sensorDatas':[{'simcardNumber':'13900000030','riskNumber':'1',"
                        + "'recordNumber':2,'recordStartTime':'261217101010'}]}"));
        // With sum 0 and no list, only the type and a zero count are written.
        assertEquals("f000", encode("{'type':240,'sum':0}"));
    }

    @Test
    void fixedAndListTypes() {
        assertEquals("f101e50100", encode("{'type':241}"));
        // Each 0xF5 item is an id byte, a length byte of 8, then four two-byte fields; a missing
        // keep writes 0000.
        assertEquals("f50201080002000300040005" + "0908000100010001" + "0000",
                encode("{'type':245,'sensorDatas':[{'sensorId':1,'peripheralAddress':2,'baudRate':3,"
                        + "'evenOddCheck':4,'keep':5},{'sensorId':9,'peripheralAddress':1,'baudRate':1,"
                        + "'evenOddCheck':1}]}"));
        assertEquals("f500", encode("{'type':245}"));
        // The first item is id 0x41, count 1, then height 10 and surplus 20 as four-byte values;
        // the second has no calibration list, so only its id byte is emitted.
        assertEquals("f602" + "4101" + "0000000a00000014" + "01",
                encode("{'type':246,'sensorDatas':[{'sensorID':65,'sensorSum':1,'demarcates':[{'height':10,"
                        + "'surplus':20}]},{'sensorID':1}]}"));
        // Content is Base64; its two decoded bytes 01 ff follow the length byte 02.
        assertEquals("f901070201ff", encode("{'type':249,'sensorDatas':[{'sensorId':7,'content':'Af8='}]}"));
        // 条数取数组大小, 与 sum 字段无关
        assertEquals("fa0101020304",
                encode("{'type':250,'sum':2,'sensorDatas':[{'peripheralID':1,'peripheralMsgLen':2,"
                        + "'pollingTime':3,'dataMsgLen':4}]}"));
        // Type 16 writes only the decoded data, with no type byte.
        assertEquals("010203", encode("{'type':16,'data':'AQID'}"));
    }

    @Test
    void peripheralUpgradeBySafetyType() {
        // Under the Jiangsu type the 0xF7 list is plain bytes after a count; under 2013 the
        // following cases encode structured items.
        assertEquals("f7020102", encode("{'type':247,'sensorDatas':[1,2]}", JttProtocolTypeEnum.JIANG_SU_2013));
        // Field widths: id 1, len 2, control 1, allByte and upCheckCode 4 each, xor 1.
        assertEquals("f801" + "03000903" + "00000064" + "00000005" + "06",
                encode("{'type':248,'sensorDatas':[{'id':3,'len':9,'control':3,'allByte':100,'upCheckCode':5,"
                        + "'xorCheckCode':6}]}"));
        assertEquals("f701" + "03000802" + "0002" + "0001" + "0002" + "0908",
                encode("{'type':247,'sensorDatas':[{'id':3,'len':8,'control':2,'allPage':2,'sum':1,'dataLen':2,"
                        + "'data':'CQg='}]}"));
    }

    /**
     * Length 0x19 = 25: control and type 2, padded id number 18, name length 1, GBK name 4.
     */
    @Test
    void lengthFieldsEqualBytesWritten() {
        // 0xFC: 控制指令1, 身份证号前补0x00至18字节, GBK姓名
        assertEquals("fc010019" + "0102" + "00".repeat(15) + "414243" + "04" + "d5c5c8fd",
                encode("{'type':252,'sensorDatas':[{'control':1,'type':2,'number':'ABC','name':'张三'}]}"));
        // Control 2 has no type byte, so the length is 0x15 = 1 + 18 + 2.
        assertEquals("fc010015" + "02" + "00".repeat(15) + "414243" + "0005",
                encode("{'type':252,'sensorDatas':[{'control':2,'number':'ABC','id':5}]}"));
        // Length 0x25 = 37: control 1, number 18, id 2, totalLen 2, count 1, package 1, data
        // length 2, data 2, two four-byte checksums 8.
        assertEquals("fc010025" + "03" + "00".repeat(15) + "414243" + "0005" + "0002" + "01" + "01" + "0002" + "0102"
                        + "00000003" + "00000004",
                encode("{'type':252,'sensorDatas':[{'control':3,'number':'ABC','id':5,'totalLen':2,'totalCount':1,"
                        + "'packageNo':1,'data':'AQI=','packChecksum':3,'totalChecksum':4}]}"));
        // Control 4 keeps the type byte: 2 + 18 + 2 = 0x16.
        assertEquals("fc010016" + "0401" + "00".repeat(15) + "414243" + "0005",
                encode("{'type':252,'sensorDatas':[{'control':4,'type':1,'number':'ABC','id':5}]}"));
        // 0xFD: 驾驶员登录, 编号前补0x00至8字节
        assertEquals("fd010012" + "0000" + "04d5c5c8fd" + "0000000000313233" + "01" + "012c",
                encode("{'type':253,'sensorDatas':[{'dataType':0,'startOrEndType':0,'driverName':'张三',"
                        + "'driverNumber':'123','languages':1,'maxTravelMile':300}]}"));
        // The login above is 0x12 = 18 bytes, with mileage 300 written as 012c; logout writes only
        // the two type bytes.
        assertEquals("fd010002" + "0001", encode("{'type':253,'sensorDatas':[{'dataType':0,'startOrEndType':1}]}"));
        // Length 10: two type bytes plus two four-byte fence ids.
        assertEquals("fd01000a" + "0102" + "00000001" + "00000002",
                encode("{'type':253,'sensorDatas':[{'dataType':1,'fenceNumber':2,'fenceIds':[1,2]}]}"));
    }
}
