/*
 * Declares getFormControlValue, which looks up a string value by the given name.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetFormControlInterface {
    @SuppressWarnings("unused")
    String getFormControlValue(String name);
}
