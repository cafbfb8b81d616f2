// Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): a sign-in stand-in that carries
// the login callbacks a LoginButton registers.
package com.facebook;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
