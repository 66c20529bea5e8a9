/*
 * Decimal division rounded half up: divide(2, 3, 2) gives 0.67, and a zero divisor throws
 * ArithmeticException.
 */
package com.zw.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathExtend {
    /**
     * 除法, 保留 scale 位小数(四舍五入)
     */
    public static double divide(double v1, double v2, int scale) {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
