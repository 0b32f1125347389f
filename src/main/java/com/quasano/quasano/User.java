/*
 * Plain data holder for one user's session, name, phone, role, coin and diamond balances, friend
 * list and referral code, all set once by the constructor and kept in package-visible mutable
 * fields.
 */
package com.quasano.quasano;

import org.json.JSONArray;

class User {

    String session, username, phone, refCode;
    int role, coins, diamonds;
    JSONArray friends;

    User(String session, String username, String phone, int role, int coins, int diamonds, JSONArray friends, String refCode) {
        this.session = session;
        this.username = username;
        this.phone = phone;
        this.role = role;
        this.coins = coins;
        this.diamonds = diamonds;
        this.friends = friends;
        this.refCode = refCode;
    }

}
