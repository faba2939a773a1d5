package com.ca.portal.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 encoding (RFC 2045) of byte arrays and streams. Encoded strings are one line, as HTTP
 * headers need them; encoded streams are broken into lines of 76 characters. Decoding accepts
 * both and ignores line breaks.
 */
public class Base64 {

    /**
     * Returns the Base64 text of the bytes, on one line.
     *
     * @param bytes the bytes to encode
     * @return the encoded text
     */
    public String encode(byte[] bytes) {
        // The basic encoder adds no line breaks and pads with '='. Every three bytes become four
        // characters.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encodes everything read from the input and writes the text to the output, in lines of 76
     * characters. Neither stream is closed.
     *
     * @param in the bytes to encode
     * @param out receives the encoded text
     * @throws IOException if reading or writing fails
     */
    public void encode(InputStream in, OutputStream out) throws IOException {
        // The MIME encoder ends lines with CRLF every 76 characters and adds no break after the
        // last one. The whole input is held in memory first.
        out.write(java.util.Base64.getMimeEncoder().encode(readAll(in)));
        out.flush();
    }

    /**
     * Returns the bytes of the Base64 text.
     *
     * @param encoded the encoded text
     * @return the decoded bytes
     * @throws IOException if the text is not valid Base64
     */
    public byte[] decode(String encoded) throws IOException {
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, such as CR and LF, so
            // both encoded forms decode.
            return java.util.Base64.getMimeDecoder().decode(encoded);
        }
        catch (IllegalArgumentException e) {
            // Malformed input reaches callers as an IOException, the same as failures in the
            // stream methods.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Decodes the Base64 text read from the input and writes the bytes to the output. Neither
     * stream is closed.
     *
     * @param in the encoded text
     * @param out receives the decoded bytes
     * @throws IOException if reading or writing fails or the text is not valid Base64
     */
    public void decode(InputStream in, OutputStream out) throws IOException {
        // ISO-8859-1 maps each byte to the char of the same value, so the ASCII text passes
        // through unchanged.
        out.write(decode(new String(readAll(in), "ISO-8859-1")));
        out.flush();
    }

    /**
     * The whole stream is buffered in memory, so input size is bounded by the heap.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataPump.pump(in, buffer);
        return buffer.toByteArray();
    }
}
