/*
 * Declares scanBarcode, which takes one string argument and returns a string result.
 */
package net.synoto.android.javascript.interfaces;

public interface JsScanBarcodeInterface {
    @SuppressWarnings("unused")
    String scanBarcode(String args);
}
