/*
 * Carries the pay/coupons answer as a list of coupons, each with its cdkey, its reduction as text
 * and a selection flag; data stays null when the answer has no list.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

import java.util.List;

/**
 * Answer of pay/coupons: the coupons usable for an amount.
 */
public class CouponBean extends BaseHttpResult {

    public List<DataBean> data;

    public static class DataBean {
        public String cdkey;
        /**
         * The reduction in yuan, as text.
         */
        public String reduce;
        /**
         * 1 when this coupon is the chosen one.
         */
        public int isSelect;
    }
}
