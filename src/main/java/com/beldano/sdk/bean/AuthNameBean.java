/*
 * Holds the parsed user/auth-name answer; field names match the server's JSON keys, so renaming
 * one stops it being filled.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

/**
 * Answer of user/auth-name: the verified person.
 */
public class AuthNameBean extends BaseHttpResult {

    public DataBean data;

    public static class DataBean {
        public int is_adult;
        public int sex;
        public int age;
        public int left_play_time;
        public String birth_date;
        public String msg;
    }
}
