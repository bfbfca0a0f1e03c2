// Stand-in for the Pushwoosh push service SDK's notification settings, which are not served here.
// The mode is only kept in multiNotificationMode and logged.
package com.pushwoosh.notification;

import java.util.logging.Logger;

public class PushwooshNotificationSettings {

    private static final Logger LOG = Logger.getLogger("Pushwoosh");

    /**
     * The last value set, null before any call.
     */
    public static volatile Boolean multiNotificationMode;

    public static void setMultiNotificationMode(boolean on) {
        multiNotificationMode = on;
        LOG.info("setMultiNotificationMode: " + on + " (stand-in)");
    }
}
