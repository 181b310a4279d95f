/*
 * Declares getNumber, which takes no arguments and supplies a single double value.
 */
package net.synoto.android.javascript.interfaces;

public interface JsEngineNumberInterface {
    double getNumber();
}
