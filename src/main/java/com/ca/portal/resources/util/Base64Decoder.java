package com.ca.portal.resources.util;

/**
 * Gives the shared Base64 Decoder, the counterpart of Base64Encoder.getInstance().
 */
public class Base64Decoder {

    /**
     * No instances; only the static getInstance is used.
     */
    private Base64Decoder() {
    }

    /**
     * Returns the shared decoder, the SunBase64Decoder instance.
     */
    public static Decoder getInstance() {
        return SunBase64Decoder.getInstance();
    }
}
