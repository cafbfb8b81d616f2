/*
 * Holds only a public sender ID string constant, with no behavior.
 */
package com.evderix.ahora;

public class GCMIntentService {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

}
