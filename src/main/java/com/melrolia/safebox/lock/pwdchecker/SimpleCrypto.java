/*
 * Encrypts and decrypts strings with AES in CBC mode and carries them as hex text that fits a text
 * column. Both directions derive the key from the seed through key and use toHex and fromHex to
 * move between bytes and text. decrypt reads the IV back from the first 16 bytes that encrypt
 * wrote.
 */
package com.melrolia.safebox.lock.pwdchecker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key of SHA-256(seed). The result is hex of a random 16-byte IV followed by the
 * ciphertext.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(String seed, String clear) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call makes the same input encrypt to different hex each time, so
        // stored values can be compared only after decrypting. A 5-byte input pads to 16 bytes,
        // giving 32 bytes, or 64 hex characters.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return toHex(out);
    }

    public static String decrypt(String seed, String hex) throws Exception {
        byte[] data = fromHex(hex);
        // Data no longer than the IV carries no ciphertext block; a wrong seed or damaged data
        // typically surfaces as an exception from doFinal.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(clear, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String seed) throws Exception {
        // SHA-256 yields 32 bytes, so the AES key is 256 bits for any seed length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf keeps negative bytes correct: byte 0xAB, which is -85, gives the
            // digits a and b.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // An odd length or a non-hex character throws; both upper- and lowercase digits are
        // accepted.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
