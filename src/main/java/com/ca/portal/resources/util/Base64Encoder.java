package com.ca.portal.resources.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64Encoder.class implements the Encoder interface and provides
 * methods to encode various byte arrays and files into base 64 strig
 * representation.
 * The shared instance returned by getInstance delegates to SunBase64Encoder.
 */

public class Base64Encoder implements Encoder {
	// base64 alphabet, with the padding character at index 64
	private char[] convert = null;
	// the shared encoder instance
        private static Encoder mInstance=null;

	private Base64Encoder() {
		// Sixty-five characters. Index 64 is '=', the padding character.
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
				  "abcdefghijklmnopqrstuvwxyz" +
				  "0123456789" +
				  "+/=";
		convert = alphabet.toCharArray();
	}

	/**
	 * gets the shared encoder instance
	 */	
        public static Encoder getInstance() {
	  // Set on first use to the SunBase64Encoder instance, so callers of getInstance never get
	  // this class's own encode.
	  if (mInstance == null) {
	     // use the SunBase64Encoder
   	     mInstance = SunBase64Encoder.getInstance();
          }

	  return mInstance;
         }

	/**
	 * Encodes the input stream into its base64 representation and
	 * writes to the output stream
	 *
	 * @param in An inputstream
	 * @param out An outputstream
	 * @exception IOException thows when io error occurs when using
	 * the inputstream and outputstream.
	 */
	public void encode(InputStream in, OutputStream out) throws IOException {
		// 4095 is a multiple of 3, so every full chunk encodes without padding and the pieces join
		// into one valid stream; only the last chunk may end in '='.
		byte[] b = new byte[4095];	
		int bytesRead = -1;

		while ((bytesRead = in.read(b,0,b.length)) != -1) {
			byte[] tmpByte = new byte[bytesRead];
			for (int i = 0 ; i < bytesRead ; i++) {
				tmpByte[i] = b[i];
			}
			out.write(encode(tmpByte).getBytes());
		}
	}

	/**
	 * Writes to the stream in its base64 representation
	 *
	 * @param in byte array that we would like to encode
	 * @param out an output stream that the result is to be writeen to
	 */
	public void encode(byte[] in, OutputStream out) throws IOException {
		out.write(encode(in).getBytes());
	}
	
	/**
	 * Returns the base64 representation of the byte array passed in
	 *
	 * @param bytes byte array that we would like to encode
	 * @return the base64 representation of the byte array passed in,
	 * or null for a null or empty array
	 */
	public String encode(byte[] bytes){
		// Null and empty input both give null, not "".
		if (bytes == null)
			return null;

		int length = bytes.length;

		if (length == 0)
			return null;

		// Four output characters per started group of three bytes, so 4 bytes give 8 characters.
		int newlength = ((length + 2) / 3) * 4;

		char[] out = new char[newlength];
		int i = 0;
		int index = 0;
		for (i = 0; i < length; i +=3) {
			// Masking with 0xff stops negative bytes from sign-extending into the higher bits.
			int bits = bytes[i] & 0xff;
			boolean second = false, third = false;
			bits <<= 8;
			if (i+1 < length) {
				bits |= bytes[i+1] & 0xff;
				second = true;
			}
			bits <<= 8;
			if (i+2 < length) {
				bits |= bytes[i+2] & 0xff;
				third = true;
			}
			// Missing second or third bytes become padding. One byte gives two characters plus
			// "==".
			out[index + 3] = convert[third ? (bits & 0x3F) : 64];
			bits >>= 6;
			out[index + 2] = convert[second ? (bits & 0x3F) : 64];
			bits >>= 6;
			out[index + 1] = convert[(bits & 0x3F)];
			bits >>= 6;
			out[index + 0] = convert[(bits & 0x3F)];
			index += 4;
		}
		return new String(out);
	}

	/**
	 * A simple test that prints the encoding of a string produced by
	 * getInstance() as well as the one produced by java.util.Base64's MIME encoder,
	 * or encodes a file into a file with the ".out" suffix.
	 */
	public static void main(String[] argv) throws Exception {
		// Expects a flag and one argument. The -ef output goes to the input file name with ".out"
		// added.
		if (argv.length != 2) {
			System.err.println("Base64Encoder -e encodingString");
			System.err.println("Base64Encoder -ef encodingFile");
			return;
		}

		if ("-e".equals(argv[0])) {
			byte[] in = argv[1].getBytes();
			String out = getInstance().encode(in);
			System.out.println("*** my  encoded string: |"+out+"|");
			String out2 = java.util.Base64.getMimeEncoder().encodeToString(in);
			System.out.println("*** sun encoded string: |"+out2+"|");
		}
		if ("-ef".equals(argv[0])) {
			FileInputStream in = new FileInputStream(argv[1]);
			FileOutputStream out = new FileOutputStream(argv[1]+".out");
			getInstance().encode(in,out);
			in.close();
			out.close();
		}
	}
}
