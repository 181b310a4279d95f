/*
 * Declares activateVoucher, which takes one string argument and returns a boolean outcome.
 */
package net.synoto.android.javascript.interfaces;

public interface JsActivateVoucherInterface {
    @SuppressWarnings("unused")
    boolean activateVoucher(String args);
}
