/*
 * Declares sendAlert, which takes one string argument and returns nothing.
 */
package net.synoto.android.javascript.interfaces;

public interface JsAlertInterface {
    @SuppressWarnings("unused")
    void sendAlert(String args);
}
