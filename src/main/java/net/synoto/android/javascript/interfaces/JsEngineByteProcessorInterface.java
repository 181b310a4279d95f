/*
 * Declares a byte-buffer contract with clearing, length and indexed reads, and pushing int byte
 * values. Bytes can be loaded from Base64, from an unsigned integer of a given length or from
 * UTF-8 text, and exported as Base64. It can also verify a Base64 signature or sign at an index.
 */
package net.synoto.android.javascript.interfaces;

public interface JsEngineByteProcessorInterface {

    @SuppressWarnings("unused")
    boolean Clear();

    @SuppressWarnings("unused")
    int Length();

    @SuppressWarnings("unused")
    int ValueAtIndex(int index);

    @SuppressWarnings("unused")
    boolean Push(int byteVal);

    @SuppressWarnings("unused")
    String AsBase64();

    @SuppressWarnings("unused")
    boolean LoadBase64(String base64encodedString);


    @SuppressWarnings("unused")
    boolean LoadUInt(int value, int len);

    @SuppressWarnings("unused")
    boolean LoadUTF8(String value);

    @SuppressWarnings("unused")
    boolean VerifyBase64Signature(int index, String value);

    @SuppressWarnings("unused")
    void Sign(int index);
}
