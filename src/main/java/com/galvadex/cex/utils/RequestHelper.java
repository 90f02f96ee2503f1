/*
 * Wraps one AES/CBC/PKCS5Padding Cipher with a fixed key and IV built once in the constructor,
 * plus hex helpers. encrypt takes text and returns raw cipher bytes, which ApiClient hex-encodes;
 * decrypt takes that hex text back. Each call re-initialises the shared Cipher, so calls on one
 * instance must not overlap across threads.
 */
package com.galvadex.cex.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RequestHelper {
    private String ivString = "fedcba9876543210";
    private String keyString = "REPLACE_WITH_KEY";

    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    public RequestHelper() {
        // Both strings are turned into bytes with the platform charset. The IV must come to 16
        // bytes and the key to 16, 24 or 32 bytes, or init fails inside encrypt and decrypt.
        ivSpec = new IvParameterSpec(ivString.getBytes());
        keySpec = new SecretKeySpec(keyString.getBytes(), "AES");

        // If getInstance fails, cipher stays null and every later encrypt or decrypt throws its
        // wrapped exception.
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f'};
        // Masking after the shift drops sign-extended bits, so byte -1 (0xff) gives "ff" and byte
        // 10 gives "0a".
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }

    public static String bytesToHex(byte[] ba) {
        // Convenience method to convert an array of bytes to a hex String
        StringBuffer buf = new StringBuffer();
        for(byte b : ba) { 
            buf.append(byteToHex(b)); 
        }
        return buf.toString();
    }

    /**
     * Reads two hex digits per byte and ignores a trailing odd digit, so "abc" gives one byte
     * 0xab. Fewer than two characters gives null, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }
    }
    
    public byte[] encrypt(String input) throws Exception {
        // PKCS5 padding rounds the output up to the next multiple of 16 bytes, so a 20-byte input
        // gives 32 bytes and an exact 16-byte input also gives 32.
        if (input == null || input.length() == 0) throw new Exception("Empty string");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte [] encrypted = cipher.doFinal(input.getBytes("UTF-8"));
            return encrypted;
        } catch (Exception e) { 
            // Every failure is rethrown as a plain Exception whose message starts with a prefix;
            // the original exception type and cause are not kept.
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) throw new Exception("Empty string");

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }     
    }
}
