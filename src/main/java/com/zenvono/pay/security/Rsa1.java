/*
 * Produces the Base64 SHA1withRSA signature of a string, using a PKCS#8 private key passed as
 * Base64.
 */
package com.zenvono.pay.security;

import android.util.Base64;

import com.zenvono.pay.utils.LogUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 用游戏的RSA私钥给排好序的"k=v&..."参数签名
 */
public class Rsa1 {

    /** 返回Base64的SHA1withRSA签名，私钥无效时返回null */
    public static String sign(String content, String privateKey) {
        // Any failure, such as a key that does not decode or parse, is logged in debug builds and
        // gives null, so callers need to check for null.
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            // The content is signed as UTF-8 bytes, so a verifier has to hash the same bytes.
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("Rsa1", e);
            return null;
        }
    }
}
