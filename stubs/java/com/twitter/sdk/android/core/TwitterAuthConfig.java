// Stand-in for Twitter Kit's TwitterAuthConfig (com.twitter.sdk.android.core.TwitterAuthConfig): the app's key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    final String consumerKey, consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
