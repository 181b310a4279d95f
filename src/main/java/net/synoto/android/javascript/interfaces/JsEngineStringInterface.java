/*
 * Declares getData, which takes no arguments and supplies a single string value.
 */
package net.synoto.android.javascript.interfaces;

public interface JsEngineStringInterface {
    @SuppressWarnings("unused")
    String getData();
}
