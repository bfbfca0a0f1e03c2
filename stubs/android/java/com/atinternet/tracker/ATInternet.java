// Stand-in for the AT Internet analytics tracker SDK, which is not served here. Screens are not sent
// anywhere: each sendView is kept in sentScreens and logged.
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Mimics the tracker chain getInstance, getDefaultTracker, Screens().add and sendView. Every
 * screen sent from any tracker lands in the one static sentScreens list, and nothing here clears
 * it.
 */
public class ATInternet {

    private static final Logger LOG = Logger.getLogger("ATInternet");
    private static final ATInternet INSTANCE = new ATInternet();
    private final Tracker defaultTracker = new Tracker();

    /**
     * Every screen sent, oldest first.
     */
    public static final List<Screen> sentScreens = Collections.synchronizedList(new ArrayList<Screen>());

    public static ATInternet getInstance() {
        return INSTANCE;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }

    public static class Tracker {
        private final Screens screens = new Screens();

        public Screens Screens() {
            return screens;
        }
    }

    public static class Screens {
        public Screen add(String name, String chapter1, String chapter2, String chapter3) {
            return new Screen(name, chapter1, chapter2, chapter3);
        }
    }

    public static class Screen {
        public final String name, chapter1, chapter2, chapter3;

        Screen(String name, String chapter1, String chapter2, String chapter3) {
            this.name = name;
            this.chapter1 = chapter1;
            this.chapter2 = chapter2;
            this.chapter3 = chapter3;
        }

        public void sendView() {
            sentScreens.add(this);
            LOG.info("sendView: " + this);
        }

        @Override
        public String toString() {
            return name + "|" + chapter1 + "|" + chapter2 + "|" + chapter3;
        }
    }
}
