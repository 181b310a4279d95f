/*
 * Holds a growable byte buffer that scripts work on through the engine interface. The Load methods
 * replace the whole buffer from Base64, a big-endian int or UTF-8 text, and Push appends single
 * bytes. AsBase64, Length and ValueAtIndex read the buffer back. Sign replaces the buffer with its
 * signature under a per-client certificate asset, while VerifyBase64Signature checks the current
 * buffer against a supplied Base64 signature and leaves the buffer unchanged.
 */
package net.synoto.android.javascript;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.synoto.android.javascript.interfaces.JsEngineByteProcessorInterface;
import net.synoto.android.security.SignatureUtil;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.voucher.TextFormatter;
import timber.log.Timber;

@SuppressWarnings("ALL")
public class ByteProcessor implements JsEngineByteProcessorInterface {
    /**
     * Boxed bytes let the list grow; the code converts them to and from primitive arrays on every
     * load, sign and verify.
     */
    private ArrayList<Byte> bytes;

    private boolean loadBytes(byte[] newbytes) {
        bytes.clear();
        Byte[] newbytes_w = new Byte[newbytes.length];
        int i = 0;
        for (byte b : newbytes)
            newbytes_w[i++] = b;
        bytes.addAll(Arrays.asList(newbytes_w));
        return true;
    }

    private byte[] toByteArray() {
        byte[] bts = new byte[bytes.size()];
        for (int i=0; i < bytes.size(); i++)
            bts[i] = bytes.get(i);
        return bts;
    }
    public ByteProcessor() {
        bytes = new ArrayList<Byte>();
    }

    public String AsBase64() {
        // Android's DEFAULT flag wraps the output with line breaks, so the returned string may
        // contain newlines.
        return Base64.encodeToString(com.google.common.primitives.Bytes.toArray(bytes), Base64.DEFAULT);
    }

    public boolean Clear() {
        bytes.clear();
        return true;
    }

    public int Length() {
        return bytes.size();
    }

    public boolean LoadBase64(String base64) {
        // The buffer is cleared before decoding, so a failed decode leaves it empty and returns
        // false; a null argument fails the same way, because getBytes throws inside the try.
        bytes.clear();
        try {
            byte[] abytes = org.apache.commons.codec.binary.Base64.decodeBase64(base64.getBytes());
            Byte[] newbytes = new Byte[abytes.length];
            int i = 0;
            for (byte b : abytes)
                newbytes[i++] = b;
            bytes.addAll(Arrays.asList(newbytes));
            return true;
        }
        catch (Exception e) {
            Timber.e("Exception converting string to base64");
            return false;
        }
    }

    public boolean LoadUInt(int val, int radix) {
        bytes.clear();
        // Bytes are written big-endian: 258 loads as the four bytes 00 00 01 02, and -1 loads as
        // FF FF FF FF.
        byte[] newbytes = ByteBuffer.allocate(4).putInt(val).array();
        Byte[] newbytes_w = new Byte[newbytes.length];
        int i = 0;
        for (byte b : newbytes)
            newbytes_w[i++] = b;
        bytes.addAll(Arrays.asList(newbytes_w));
        return true;
    }

    public boolean LoadUTF8(String sentence) {
        bytes.clear();
        try {
            byte[] newbytes = sentence.getBytes("UTF8");
            Byte[] newbytes_w = new Byte[newbytes.length];
            int i = 0;
            for (byte b : newbytes)
                newbytes_w[i++] = b;
            bytes.addAll(Arrays.asList(newbytes_w));
            return true;
        }
        catch (UnsupportedEncodingException e) {
            Timber.e("Exception in encoding: %s", e.getLocalizedMessage());
            return false;
        }
    }

    public boolean Push(int val) {
        // Only the low eight bits are kept, so 300 is stored as 44.
        bytes.add((byte)val);
        return true;
    }

    public void Sign(int nClient) {
        // For client 3 this reads the asset clientcertificate_3.pem. Its text goes to the signer,
        // and the returned signature replaces the buffer contents.
        String certName = "clientcertificate_" + nClient + ".pem";
        String certPath = TextFormatter.readAsset(AppContextHolder.getContext(), certName);
        byte[] signed = SignatureUtil.sign(toByteArray(), certPath);
        loadBytes(signed);
    }

    public int ValueAtIndex(int idx) {
        // Bytes are signed, so a stored 0xFF comes back as -1; an index outside 0 to Length()-1
        // throws.
        return bytes.get(idx);
    }

    public boolean VerifyBase64Signature(int nClient, String base64) {
        String certName = "clientcertificate_" + nClient + ".pem";
        String certPath = TextFormatter.readAsset(AppContextHolder.getContext(), certName);
        boolean verified = SignatureUtil.verifySignature(toByteArray(), Base64.decode(base64, Base64.DEFAULT), certPath);
        return verified;
    }
}
