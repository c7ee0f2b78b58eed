/*
 * Does decimal arithmetic on doubles through BigDecimal.valueOf, which uses each double's shortest
 * text form, so mul(0.1, 3) gives 0.3 rather than 0.30000000000000004.
 */
package com.beldano.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /**
     * a / b，保留scale位小数，四舍五入
     */
    public static double div(double a, double b, int scale) {
        // For example div(10, 3, 2) gives 3.33; a b of 0 throws ArithmeticException.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double mul(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subDouble(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }
}
