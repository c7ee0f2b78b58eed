/*
 * Holds the logged-in user for several account answers, all of which share this one DataBean
 * shape.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

/**
 * Answer of login, visitor upgrade, password change and password reset: the logged-in user.
 */
public class LoginResultBean extends BaseHttpResult {

    public DataBean data;

    public static class DataBean {
        /**
         * The server's numeric user id as text, e.g. "10000037".
         */
        public String account;
        /**
         * The alias shown instead of the account; at first the login name.
         */
        public String show_account;
        /**
         * Login type, one of Constants.LoginType.
         */
        public String type;
        public String token;
        /**
         * "1" when the user is verified, else "0".
         */
        public String is_cert;
        /**
         * 1 when a mobile is bound; null when not known.
         */
        public Integer is_bind_mobile;
        public String mobile;
        /**
         * Registration time in the game, in seconds.
         */
        public long new_game_user_regtime;
        /**
         * 1 for an account this login created.
         */
        public int is_new;
        /**
         * Primitive ints read 0 when the answer leaves them out, so a missing is_adult looks the
         * same as 0; is_bind_mobile is an Integer so that its missing case stays null.
         */
        public int is_adult;
        public int age;
        public int left_play_time;
        /**
         * The play-limit message for a verified minor.
         */
        public String msg;
    }
}
