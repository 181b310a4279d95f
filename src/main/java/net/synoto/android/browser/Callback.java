/*
 * Declares a single action, run, that takes no arguments and returns nothing.
 */
package net.synoto.android.browser;

public interface Callback {
    void run();
}
