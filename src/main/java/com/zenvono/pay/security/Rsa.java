/*
 * Decrypts Base64 data with the built-in RSA public key, block by block, and returns the joined
 * plaintext as UTF-8 text.
 */
package com.zenvono.pay.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 解密助手应用用私钥加密的数据（Base64），每128字节为一块
 */
public class Rsa {
    /** 助手应用的RSA公钥（X.509，Base64） */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6tSPj7uocXnAcuQ9CwlTKntwi7wBtP60smIny9TqcDTt8PvIjw3LIWZJgwElwXKFP8Z2bT+UJ52WOvOZ7CE+ceZZdl/DIQhW05hWImltZ6WoXRJLmGgSSZ7OM3K7t63eSj5/+IyYwSA11l8ifiSG2CcZzbLhmJ515FN52V+AJgwIDAQAB";

    public static String decryptByPublic(String content) throws Exception {
        // The key and cipher are built anew on every call; any failure, bad Base64 or a block that
        // does not decrypt, is thrown to the caller.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.decode(content, Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each doFinal gets at most 128 bytes; e.g. 256 decoded bytes give two calls whose outputs
        // are appended in order before the UTF-8 conversion.
        for (int i = 0; i < data.length; i += 128) {
            out.write(cipher.doFinal(data, i, Math.min(128, data.length - i)));
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
