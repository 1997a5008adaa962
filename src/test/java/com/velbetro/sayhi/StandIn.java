package com.velbetro.sayhi;

import live.hala.Users;

/** The names SoloCallTest still calls; each is the tests' one helper in live.hala.Users. */
public class StandIn {

    public static void logIn(String phone) {
        Users.logIn(phone);
    }

    public static void logOut() {
        Users.logOut();
    }

    public static void await(Users.Condition done) {
        Users.waitFor(done);
    }

    public static int rows(String chat, String text) {
        return Users.rows(chat, text);
    }
}
