/*
 * Pairs a pay type with its order so a payment held for verification can resume; the no-argument
 * constructor lets a JSON parser build it.
 */
package com.beldano.sdk.bean;

/**
 * A payment waiting for real-name verification: it goes on with this pay type once the user is
 * verified.
 */
public class PayHandData {
    public String payType;
    public PayData payData;

    public PayHandData() {
    }

    public PayHandData(String payType, PayData payData) {
        this.payType = payType;
        this.payData = payData;
    }
}
