/*
 * Turns decoded 808 position bodies into location and storage records. getT808Location copies the
 * matching fields and attaches monitor info, T808GpsInfoToStrom adds the safety and unpositioned
 * flags, and checkReissue marks late uploads.
 */
package com.zw.common.domain.message;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.springframework.beans.BeanUtils;

public class LocationInfoUtil {
    /**
     * GPS时间早于上传时间超过此值视为补传(毫秒)
     */
    private static final long REISSUE_MILLIS = 5 * 60 * 1000L;

    /**
     * Only properties with the same name and a compatible type are copied, so msgId and
     * protocolType are dropped and vehicleStatus stays null.
     */
    public static LocationInfo getT808Location(T808GpsInfo gpsInfo, MonitorInfo monitorInfo) {
        LocationInfo location = new LocationInfo();
        BeanUtils.copyProperties(gpsInfo, location);
        location.setMonitorInfo(monitorInfo);
        return location;
    }

    public static LocationStromInfo T808GpsInfoToStrom(LocationInfo location, T808GpsInfo gpsInfo) {
        LocationStromInfo stromInfo = new LocationStromInfo();
        BeanUtils.copyProperties(location, stromInfo);
        // A null protocolType equals no enum type, which gives safety 0.
        boolean safety = Arrays.stream(JttProtocolTypeEnum.values())
                .anyMatch(type -> type.isSafety() && type.getType().equals(gpsInfo.getProtocolType()));
        stromInfo.setSafety(safety ? 1 : 0);
        // 状态位1: 0 未定位, 1 定位
        stromInfo.setInvalid(ConverUtil.binaryLongWithOne(gpsInfo.getStatus(), 1) == 0 ? 1 : 0);
        return stromInfo;
    }

    /**
     * 校验GPS时间与上传时间, 并标记补传
     *
     * @return 时间缺失或无法解析时为 false
     */
    public static boolean checkReissue(LocationStromInfo info) {
        if (info.getTime() == null || info.getUploadtime() == null) {
            return false;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // non-lenient parsing rejects values such as month 13.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setLenient(false);
        try {
            long gpsTime = format.parse(info.getTime()).getTime();
            long uploadTime = format.parse(info.getUploadtime()).getTime();
            // A GPS time 6 minutes before upload gives 360000 > 300000, so reissue is set; exactly
            // 5 minutes does not set it.
            if (uploadTime - gpsTime > REISSUE_MILLIS) {
                info.setReissue(1);
            }
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
