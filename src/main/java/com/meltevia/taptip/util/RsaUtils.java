/*
 * Turns the server's hex modulus and exponent into an RSA public key and encrypts strings with
 * such a key.
 */
package com.meltevia.taptip.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密: 服务器 (common/public_key.co) 给出十六进制的 modulus 和 exponent
 */
public class RsaUtils {

    public static RSAPublicKey buildPublicKey(String modulus, String exponent) throws Exception {
        // Radix 16: a string with non-hex characters throws NumberFormatException.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    // Encrypts the UTF-8 bytes with RSA/ECB/PKCS1Padding; callers Base64 the result.
    public static byte[] encrypt(String text, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding caps the input at the key's byte length minus 11, for example 117 bytes
        // for a 1024-bit key; longer text makes doFinal throw.
        return cipher.doFinal(text.getBytes("UTF-8"));
    }
}
