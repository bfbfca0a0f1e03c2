/*
 * Titled web screens flagged for removal on close, with overrideUrlDisabled set; subclasses supply
 * the title and URL.
 */
package net.zalsarix.app.fragment;

public class FrgScreenUrl extends FrgScreenWithTitle {
    private final static String TAG = "FrgScreenUrl";

    public FrgScreenUrl() {
        this.shouldBeRemovedOnClose = true;
        this.overrideUrlDisabled = true;
    }

}
