package com.meltevia.taptip.image;

import android.util.Base64;

import com.meltevia.taptip.util.RsaUtils;

/**
 * 密码加密 (v2 接口用): RSA 公钥加密后 Base64, 不换行
 */
public class RsaEncryptor {

    // modulus and exponent are the hex strings of common/public_key.co.
    public static String encrypt(String plain, String modulus, String exponent) {
        try {
            return Base64.encodeToString(RsaUtils.encrypt(plain, RsaUtils.buildPublicKey(modulus, exponent)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
