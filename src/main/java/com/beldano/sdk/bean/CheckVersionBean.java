/*
 * Carries the sdk/version answer: DataBean holds the update's address, name and notes, plus
 * notice_mode and update_type, which decide how often the prompt shows and whether it is forced.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

/**
 * Answer of sdk/version: the update on offer.
 */
public class CheckVersionBean extends BaseHttpResult {

    public DataBean data;

    public static class DataBean {
        public String update_url;
        public String version_name;
        public String update_info;
        /**
         * Days after the last prompt during which the prompt still shows; 0 for always.
         */
        public int notice_mode;
        /**
         * 2 for a forced update.
         */
        public int update_type;
    }
}
