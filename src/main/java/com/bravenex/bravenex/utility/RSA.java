/*
 * Encrypts text with the RSA public key from MyApplication.getRayanInfo(), decoding its Base64
 * X.509 form on each call, and returns the ciphertext as Base64.
 */
package com.bravenex.bravenex.utility;

import android.util.Base64;

import com.bravenex.bravenex.MyApplication;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {

    public static String encrypt(String rawText) {
        String encrypted = "";
        try {
            byte[] decoded = Base64.decode(MyApplication.getRayanInfo().getPublicPemKey(), Base64.DEFAULT);

            // Get public rsaKey
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decoded);
            PublicKey rsaKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);

            // Encrypt
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
            // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, for example
            // 245 bytes for a 2048-bit key. Any exception, including one from a longer input,
            // leaves the result as it was first set.
            byte[] encryptedBytes = cipher.doFinal(rawText.getBytes());
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {

        }
        return encrypted;
    }

}
