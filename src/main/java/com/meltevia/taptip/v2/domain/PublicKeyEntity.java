package com.meltevia.taptip.v2.domain;

/**
 * Reply of common/public_key.co: the RSA key (hex modulus and exponent) and the uuid that names it.
 */
public class PublicKeyEntity extends BaseResponseEntity {

    DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        String uuid;
        String modulus;
        String exponent;

        public String getUuid() {
            return uuid;
        }

        public String getModulus() {
            return modulus;
        }

        public String getExponent() {
            return exponent;
        }
    }
}
