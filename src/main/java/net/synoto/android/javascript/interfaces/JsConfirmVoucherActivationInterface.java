/*
 * Declares confirmVoucherActivation, which takes no arguments and returns a boolean answer.
 */
package net.synoto.android.javascript.interfaces;

public interface JsConfirmVoucherActivationInterface {
    @SuppressWarnings("unused")
    boolean confirmVoucherActivation();
}
