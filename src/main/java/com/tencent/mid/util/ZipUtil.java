/*
 * Two static jobs. One RSA-encrypts bytes with the public key last given to setKey; the other
 * gunzips bytes and decodes them as UTF-8 text.
 */
package com.tencent.mid.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

/**
 * 用服务器的RSA公钥加密，及解压服务器的gzip应答
 */
public class ZipUtil {

    /**
     * A single key is shared by every caller. setKey and encrypt synchronize on the class, so a
     * key change never happens in the middle of an encryption.
     */
    private static String key = null;

    /**
     * @param publicKey Base64的X.509 RSA公钥
     */
    public static synchronized void setKey(String publicKey) {
        key = publicKey;
    }

    public static synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // The key is decoded and parsed again on every call, so setKey must have been given a
        // valid Base64 X.509 key first.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        // PKCS1 padding limits the input to the modulus size minus 11 bytes: 117 bytes for a
        // 1024-bit key, 245 for a 2048-bit key. Longer data throws from doFinal.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * gunzip后按UTF-8转为字符串
     */
    public static String decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // read returns -1 at the end of the stream. The loop stops on any value that is not
            // positive.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing the GZIP stream also closes the byte stream under it.
            in.close();
        }
        // The whole output is decoded once, so a multi-byte character split across two buffers
        // still decodes correctly.
        return out.toString("UTF-8");
    }
}
