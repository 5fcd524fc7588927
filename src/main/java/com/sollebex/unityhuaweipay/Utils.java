package com.sollebex.unityhuaweipay;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs and verifies HMS pay texts with the merchant's Base64 RSA keys
 * (public X.509, private PKCS#8), as SHA256withRSA.
 */
public class Utils {

    private static final String SIGN_ALGORITHM = "SHA256withRSA";
    /**
     * A fixed charset keeps the signed bytes the same on every device, whatever the default
     * charset is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String publicKey;
    private final String privateKey;

    public Utils(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** The text that is signed: entries sorted by key as key=value joined by &, without sign and nulls. */
    public static String getNoSign(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts keys case-sensitively. A null key throws NullPointerException. For
        // example, {time=5, sign=x, amount=1.00} gives "amount=1.00&time=5".
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            // Values are written with toString, so the Integer 0 becomes "0".
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    /** Signs the text with the private key; answers the Base64 signature. */
    public String sign(String text) throws GeneralSecurityException {
        Signature signer = Signature.getInstance(SIGN_ALGORITHM);
        signer.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
        signer.update(text.getBytes(UTF_8));
        // NO_WRAP keeps the signature on one line, with no line breaks inside it.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Whether sign is the text's Base64 signature by the public key; false when it is wrong or malformed. */
    public boolean doCheck(String text, String sign) {
        try {
            Signature verifier = Signature.getInstance(SIGN_ALGORITHM);
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(text.getBytes(UTF_8));
            return verifier.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
