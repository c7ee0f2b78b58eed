/*
 * Carries the user/red-white answer: a flag saying whether verifying earns a red packet, and a
 * message for it.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

/**
 * Answer of user/red-white: whether verification is rewarded with a red packet.
 */
public class RedWhiteConfigBean extends BaseHttpResult {

    public DataBean data;

    public static class DataBean {
        /**
         * 1 when verifying earns a red packet.
         */
        public int name_auth_repacket;
        public String name_auth_repacket_msg;
    }
}
