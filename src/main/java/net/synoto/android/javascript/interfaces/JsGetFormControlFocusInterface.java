/*
 * Declares getFormControlWithFocus, which takes no arguments and returns a string result.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetFormControlFocusInterface {
    @SuppressWarnings("unused")
    String getFormControlWithFocus();
}
