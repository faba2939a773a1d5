package com.ca.portal.util;

import com.ca.portal.util.io.BinaryIO;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signs a list of values with a private key file and checks such a signature with the matching
 * public key file (the remember-me cookie uses cookie.priv and cookie.pub in the install
 * directory). The key files hold the keys' standard encodings (PKCS#8 for the private key,
 * X.509 for the public key). When the private key file does not exist, encrypt creates a new
 * key pair and writes both files, the public one beside it with the suffix ".pub".
 */
public class SignatureEncryption {

    private static final String KEY_ALGORITHM = "DSA";

    /**
     * The key size applies only when a new key pair is made. Existing key files keep their own
     * size.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * The signature algorithm must match KEY_ALGORITHM, or initSign and initVerify reject the
     * keys.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withDSA";

    private static final String HEX = "0123456789abcdef";

    private SignatureEncryption() {
    }

    /**
     * Signs the values with the private key in the given file.
     *
     * @param values the values to sign, in order
     * @param privateKeyFile path of the private key file
     * @return the signature as hexadecimal text
     * @throws IOException if a key file cannot be read or written
     * @throws GeneralSecurityException if signing fails
     */
    public static String encrypt(String[] values, String privateKeyFile)
        throws IOException, GeneralSecurityException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initSign(readPrivateKey(privateKeyFile));
        update(sig, values);
        byte[] signature = sig.sign();

        StringBuffer sb = new StringBuffer(signature.length * 2);
        for (int i = 0; i < signature.length; i++) {
            // Two lower-case hex digits per byte, high digit first. The masks undo sign extension,
            // so byte -1 gives "ff".
            sb.append(HEX.charAt((signature[i] >> 4) & 0xf)).append(HEX.charAt(signature[i] & 0xf));
        }
        return sb.toString();
    }

    /**
     * Checks that the signature was made by encrypt for the same values, with the private key
     * matching the public key in the given file.
     *
     * @param signature the hexadecimal text from encrypt
     * @param values the values that should have been signed, in order
     * @param publicKeyFile path of the public key file
     * @return true if the signature matches; false otherwise, also when there is no key file
     * @throws IOException if the key file cannot be read
     * @throws GeneralSecurityException if the key cannot be used
     */
    public static boolean verify(String signature, String[] values, String publicKeyFile)
        throws IOException, GeneralSecurityException {
        // Odd-length text cannot be hex pairs. A missing key file gives false instead of an
        // exception.
        if (signature == null || signature.length() % 2 != 0 || !new File(publicKeyFile).isFile()) {
            return false;
        }
        byte[] bytes = new byte[signature.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit also accepts upper-case digits, so "FF" is read like "ff".
            int high = Character.digit(signature.charAt(2 * i), 16);
            int low = Character.digit(signature.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return false;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }

        byte[] encoded = BinaryIO.readBytesFromFile(new File(publicKeyFile));
        PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(key);
        update(sig, values);
        try {
            // A malformed signature throws SignatureException instead of returning false.
            return sig.verify(bytes);
        }
        catch (SignatureException e) {
            // not a signature of this algorithm at all
            return false;
        }
    }

    /**
     * Feeds the values to the signature, each as UTF-8 followed by a zero byte, so that
     * {"ab", "c"} and {"a", "bc"} sign differently.
     */
    private static void update(Signature sig, String[] values) throws IOException, SignatureException {
        for (int i = 0; i < values.length; i++) {
            // A null value adds only the zero byte, so null and "" sign the same.
            if (values[i] != null) {
                sig.update(values[i].getBytes("UTF-8"));
            }
            // The separator comes after every value, including the last.
            sig.update((byte) 0);
        }
    }

    /**
     * Reads the private key, first creating the key pair when the file does not exist.
     */
    private static synchronized PrivateKey readPrivateKey(String privateKeyFile)
        throws IOException, GeneralSecurityException {
        File file = new File(privateKeyFile);
        // Only the private key file is checked. An existing public file is overwritten by the new
        // pair.
        if (!file.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            generator.initialize(KEY_SIZE);
            KeyPair pair = generator.generateKeyPair();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // For example, "cookie.priv" gives "cookie.pub". A name without a dot gets ".pub"
            // appended.
            File publicFile = new File(file.getParentFile(), (dot == -1 ? name : name.substring(0, dot)) + ".pub");
            // The public key is written first. The private file's existence is what stops
            // regeneration, so a failure between the two writes leads to a new pair on the next
            // call.
            BinaryIO.saveBytesToFile(pair.getPublic().getEncoded(), publicFile);
            BinaryIO.saveBytesToFile(pair.getPrivate().getEncoded(), file);
            Log.log("SignatureEncryption: created the key pair " + file + " and " + publicFile);
        }
        // The file must hold a PKCS#8 DSA key, or KeyFactory throws.
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(BinaryIO.readBytesFromFile(file)));
    }
}
