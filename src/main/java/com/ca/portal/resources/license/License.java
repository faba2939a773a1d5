/*
 * Loads and saves serialized keys, and checks a DSA signature over chosen licence properties. The
 * verify that takes a property list reads the public key file. The four-argument verify then feeds
 * the signed data through digest and compares it with the Base64 value of the signature property.
 * digest sorts the property names and feeds each non-empty name and value, trimmed and lowercased,
 * between two fixed byte blocks. Any signing code must produce exactly the same byte sequence.
 */
package com.ca.portal.resources.license;

import com.ca.portal.resources.util.Base64;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * <CODE>License</CODE> reads and writes the license keys and verifies
 * the signature of a license property file.
 *
 */

public class License {

  public static final String SIGNATURE_ALGORITHM = "DSA";
  public static final int SIGNATURE_ALGORITHM_STRENGTH = 512;

  public static final String PRIVATE_KEY_FILENAME = "private.ser";
  public static final String PUBLIC_KEY_FILENAME = "public.ser";

  public static final String SIGNATURE_PROPERTY_NAME = "signature";

  public static final String [] PROPERTIES = {
    "organization",
    "contact",
    "terms",
    "expiration",
    "maximum.servers",
    "maximum.concurrent.users.per.server",
    "maximum.users"
  };

  /**
   * Read a key from a file.
   */
  public static Key readKey(String filename) throws IOException, ClassNotFoundException {
    // Key files are resolved against the portal.dir system property when set, else against the
    // working directory; writeKey uses the same rule, so a key written there is read back from the
    // same path.
    String porDir = System.getProperty("portal.dir");
    File file = null;

    if (porDir != null) {
      file = new File(porDir, filename);
    }
    else {
      file = new File(filename);
    }
    Key obj = null;
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new FileInputStream(file));
      // The cast throws ClassCastException if the file holds a serialized object that is not a
      // Key.
      obj = (Key) in.readObject();
    }
    finally {
      // Errors from close are ignored, so they neither replace the read result nor hide an
      // exception thrown by the read.
      try {
        if (in != null)
          in.close();
      }
      catch (Exception e) {
      };
    }
    return obj;
  }

  /**
   * Write a key to a file.
   */
  public static void writeKey(String filename, Key obj) throws IOException {

    String porDir = System.getProperty("portal.dir");
    File file = null;

    if (porDir != null) {
      file = new File(porDir, filename);
    }
    else {
      file = new File(filename);
    }
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new FileOutputStream(file));
      out.writeObject(obj);
    }
    finally {
      try {
        if (out != null)
          out.close();
      }
      catch (Exception e) {
      };
    }
  }

  /**
   * Verify the license.
   */
  public static boolean verify(PropFile props, String[] properties) {

    boolean verified = false;

    // Any failure, such as a missing key file, a wrong object type or a malformed signature, is
    // logged and leaves the result false.
    try {

      // retrieve the key
      PublicKey publicKey = (PublicKey) readKey(PUBLIC_KEY_FILENAME);

      // verify the signature
      verified = verify(
          publicKey,
          props,
          properties,
          SIGNATURE_PROPERTY_NAME);
    }
    catch (Exception e) {
      Log.log(e);
    }

    return verified;
  }

  public static boolean verify(
      PublicKey publicKey,
      PropFile props,
      String[] properties,
      String sigProp)
      throws
      SignatureException,
      NoSuchAlgorithmException,
      UnsupportedEncodingException,
      IOException,
      InvalidKeyException {

    // get a signature for this algorithm
    Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);

    // configure the signature to validate it
    sig.initVerify(publicKey);

    // get the message digest for the list of properties
    digest(sig, props, properties);

    // verify the signature
    String signature = props.get(sigProp);
    byte[] bytes = Base64.decodeBytes(signature);
    // Returns false when the decoded bytes do not match the digested properties.
    return sig.verify(bytes);
  }

  public static void digest(Signature sig, PropFile props, String[] properties)
      throws
      NoSuchAlgorithmException,
      UnsupportedEncodingException,
      SignatureException {

    // copy the properties array
    String[] sortedProps = new String[properties.length];
    // The sort works on a copy, so the caller's array keeps its order.
    System.arraycopy(properties, 0, sortedProps, 0, properties.length);

    // sort the array
    Arrays.sort(sortedProps, new Comparator() {
      public int compare(Object a, Object b) {
        // Plain case-sensitive String order; PROPERTIES sorts to contact, expiration,
        // maximum.concurrent.users.per.server, maximum.servers, maximum.users, organization,
        // terms.
        return ( (String) a).compareTo( (String) b);
      }
    });

    // retrieve the message digest for the list of properties,
    // framed by fixed salt bytes
    byte[] b1 = {/* salt placeholder */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // The opening block must match the signer's exactly, or every signature fails.
    sig.update(b1);
    for (int i = 0; i < sortedProps.length; i++) {
      String key = sortedProps[i];
      String val = props.get(key);
      // Absent or empty values add nothing, so leaving a property blank gives the same digest as
      // leaving it out.
      if (val != null && val.length() != 0) {
        // Lowercasing and trimming both key and value means case or surrounding spaces in the file
        // do not change the digest.
        sig.update(key.trim().toLowerCase().getBytes("UTF8"));
        sig.update(val.trim().toLowerCase().getBytes("UTF8"));
      }
    }
    byte[] b2 = {/* salt placeholder */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // The closing block ends the signed data; verify calls sig.verify only after this.
    sig.update(b2);

  }

}
