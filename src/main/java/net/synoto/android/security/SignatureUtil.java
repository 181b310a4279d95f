package net.synoto.android.security;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import timber.log.Timber;

public class SignatureUtil {

    private static PrivateKey loadPrivateKey(String key) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        StringBuilder pkcs8Lines = new StringBuilder();
        BufferedReader rdr = new BufferedReader(new StringReader(key));
        String line;
        // The first line (the PEM header) is read and skipped.
        while (rdr.readLine() != null) {
            while ((line = rdr.readLine()) != null) {
                if (line.contains("KEY-----"))
                    continue;
                else
                    pkcs8Lines.append(line);
            }
        }

        // Strip all whitespace from the collected key body.
        String pkcs8Pem = pkcs8Lines.toString();
        pkcs8Pem = pkcs8Pem.replaceAll("\\s+", "");

        // Base64 decode the result

        byte[] pkcs8EncodedBytes = Base64.decode(pkcs8Pem, Base64.DEFAULT);

        // extract the private key

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(keySpec);
    }

    public static boolean verifySignature(final byte[] data, final byte[] signature, final String pemEncodedPublicKey) {
        try {
            PublicKey publicKey = loadPublicKey(pemEncodedPublicKey);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception err) {
            Timber.e("Exception verifying signature: %s", err.getLocalizedMessage());
        }
        return false;
    }

    public static byte[] sign(final byte[] data, final String pemEncodedPrivateKey) {
        try {
            PrivateKey privateKey = loadPrivateKey(pemEncodedPrivateKey);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(privateKey);
            sig.update(data);
            return sig.sign();
        } catch (Exception err) {
            Timber.e("Exception signing: %s", err.getLocalizedMessage());
        }
        return null;
    }

    private static PublicKey loadPublicKey(String publicKeyPEM) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        StringBuilder pemLines = new StringBuilder();
        BufferedReader rdr = new BufferedReader(new StringReader(publicKeyPEM));
        String line;
        while ((line = rdr.readLine()) != null) {
            if (line.contains("KEY-----")) {
                continue;
            }
            pemLines.append(line);
        }

        String publicKeyPEM3 = pemLines.toString();
        publicKeyPEM3 = publicKeyPEM3.replaceAll("\\s+", "");
        byte[] decoded = Base64.decode(publicKeyPEM3, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePublic(keySpec);
    }
}
