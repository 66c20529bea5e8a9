/*
 * Lombok data holder for a talkback recording query: SIM card, risk number, record number and
 * start time.
 */
package com.zw.common.domain.device.t808;

import lombok.Data;

/**
 * 对讲录音记录查询参数
 */
@Data
public class TalkbackRecord {
    private String simcardNumber;

    /**
     * 风险编号(14位)
     */
    private String riskNumber;

    private Integer recordNumber;

    /**
     * 对讲时间 yyMMddHHmmss
     */
    private String recordStartTime;
}
