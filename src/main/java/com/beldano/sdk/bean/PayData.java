/*
 * Describes one order as it moves through payment and is serialized with fastjson; the two getters
 * marked serialize = false keep derived values out of the JSON.
 */
package com.beldano.sdk.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.beldano.sdk.Constants;

/**
 * One order to pay. orderNum is the game's order number, sdkOrderNum the server's.
 */
public class PayData {
    public String goodsType;
    public String goodsName;
    public String goodsId;
    public int goodsNum;
    /**
     * Amount in yuan, as text, e.g. "6.00".
     */
    public String amount;
    public String amount_unit;
    /**
     * The amount before a coupon was taken off.
     */
    public String original_amount;
    public String orderNum;
    public String sdkOrderNum;
    /**
     * One of Constants.PayType.
     */
    public String payType;
    public Coupon coupon;

    public String getSdkOrderNum() {
        return sdkOrderNum;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * True for a platform-coin payment.
     */
    @JSONField(serialize = false)
    public boolean isCoin() {
        // The constant is on the left, so a null payType gives false rather than a
        // NullPointerException.
        return Constants.PayType.PAY_PC.equals(payType);
    }

    /**
     * The amount as a number, 0 when it is empty.
     */
    @JSONField(serialize = false)
    public double getAmountDouble() {
        // Null or empty gives 0; any other text must parse as a number, e.g. "6.00" gives 6.0
        // while text with a unit sign throws NumberFormatException.
        if (TextUtils.isEmpty(amount)) {
            return 0;
        }
        return Double.parseDouble(amount);
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public static class Coupon {
        /**
         * Only the coupon's cdkey travels with the order.
         */
        public String cdkey;
    }
}
