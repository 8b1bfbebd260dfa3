/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. generateKeys (random values) or
 * setKeys (derived from strings) must run before encrypt or decode, because until then key and iv
 * are null and building the cipher fails.
 */
package com.tencent.mid.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding加解密，密钥与IV各16字节
 */
public class Encryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 16;

    private byte[] key = null;
    private byte[] iv = null;

    /**
     * 随机生成密钥和IV
     */
    public void generateKeys() {
        SecureRandom random = new SecureRandom();
        key = new byte[KEY_LENGTH];
        iv = new byte[KEY_LENGTH];
        random.nextBytes(key);
        random.nextBytes(iv);
    }

    /**
     * 取两字符串的UTF-8字节，不足16字节补0，超出截断
     */
    public void setKeys(String key, String iv) {
        Charset utf8 = Charset.forName("UTF-8");
        // copyOf pads with zero bytes or truncates to 16. A 3-byte string gets 13 zeros appended;
        // a 20-byte string keeps its first 16 bytes.
        this.key = Arrays.copyOf(key.getBytes(utf8), KEY_LENGTH);
        this.iv = Arrays.copyOf(iv.getBytes(utf8), KEY_LENGTH);
    }

    /**
     * Returns the array itself, so a caller that changes it also changes the key used afterwards.
     */
    public byte[] getKeyBytes() {
        return key;
    }

    public byte[] getIvBytes() {
        return iv;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // Padding always adds at least one byte, so n input bytes give (n / 16 + 1) * 16 output
        // bytes. For example, 20 bytes become 32 and 16 bytes become 32.
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    public byte[] decode(byte[] data) throws GeneralSecurityException {
        // Throws a GeneralSecurityException when the input is not a multiple of 16 bytes or its
        // padding does not check out.
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher is built on every call, so no cipher state carries over between calls.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
