/*
 * Lombok data holder for a pass-through downlink: type, count, sensor data JSON array and raw
 * bytes.
 */
package com.zw.common.domain.t808.f3;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * 透传消息下发
 */
@Data
public class PenetrateDown13 {
    private Integer type;

    private Integer sum;

    private JSONArray sensorDatas;

    /**
     * 未知类型原样下发的数据
     */
    private byte[] data;
}
