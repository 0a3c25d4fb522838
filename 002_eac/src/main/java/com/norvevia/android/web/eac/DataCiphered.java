/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. The key comes from an MD5 hash of the time token and the API key.
 * encode and decode derive the key the same way, so a decode succeeds only with the same serApiKey
 * and timeToken that were used to encode. Both methods return null on any failure instead of
 * throwing.
 */
package com.norvevia.android.web.eac;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

class DataCiphered {

    private static final String TAG = DataCiphered.class.getSimpleName();

    public static String encode(String text, String serApiKey, String timeToken) {

        byte[] cipherText = null;
        try {
            // calculate md5 hash as the key
            byte[] token = (timeToken + "|" + serApiKey).getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(token, 0, token.length);
            // The 16-byte MD5 digest becomes 32 hex characters, so key.getBytes() below yields 32
            // bytes and the AES key is 256 bits.
            String key = new String(Hex.encodeHex(md.digest()));

            // build the AES key from the hex text of the hash
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");

            // do encode data from the encoded key
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            // text.getBytes() here and new String(text) in decode both use the platform default
            // charset, so both ends must agree on it.
            cipherText = cipher.doFinal(text.getBytes());

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "not find MD5 algorithm");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "encrypt fail");
            e.printStackTrace();
            return null;
        }

        return new String(Base64.encodeBase64(cipherText));
    }

    public static String decode(String cipherText, String serApiKey, String timeToken) {

        byte[] text = null;
        try {
            // calculate md5 hash as the key
            byte[] token = (timeToken + "|" + serApiKey).getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(token, 0, token.length);
            String key = new String(Hex.encodeHex(md.digest()));

            // get secret key from the encoded key
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");

            // do decode data from the decoded key
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            // The input must be Base64 text as produced by encode. A key derived from a different
            // token or API key fails here, and the catch below turns that exception into null.
            text = cipher.doFinal(Base64.decodeBase64(cipherText.getBytes()));

        } catch (Exception e) {
            Log.e(TAG, "decrypt fail, message = " + e.getMessage());
            return null;
        }

        return new String(text);
    }
}
