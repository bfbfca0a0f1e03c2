// Stand-in for the Pushwoosh push service SDK, which is not served here. No registration leaves the
// process: the call is only recorded in lastRegistration and logged.
package com.pushwoosh;

import java.util.logging.Logger;

public class Pushwoosh {

    private static final Logger LOG = Logger.getLogger("Pushwoosh");
    private static final Pushwoosh INSTANCE = new Pushwoosh();

    /**
     * System.currentTimeMillis() of the last registerForPushNotifications call, 0 before the first.
     */
    public static volatile long lastRegistration;

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public void registerForPushNotifications() {
        lastRegistration = System.currentTimeMillis();
        LOG.info("registerForPushNotifications (stand-in, nothing sent)");
    }
}
