// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken): the token a sign-in grants.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + "}";
    }
}
