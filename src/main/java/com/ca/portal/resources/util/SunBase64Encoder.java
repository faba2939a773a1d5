package com.ca.portal.resources.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the JDK's MIME Base64 encoder (java.util.Base64), which replaced the Sun encoder.
 *
 */
public class SunBase64Encoder implements Encoder {
	/**
	 * Created on first use without locking.
	 */
	private static Encoder mInstance = null;
	private java.util.Base64.Encoder sunEncoder = null;
    /**
     * Default constructor.
     */
    private SunBase64Encoder() {
    	sunEncoder = java.util.Base64.getMimeEncoder();
    }

    /**
     * Returns an instance of the class. This class is a singleton.  This
     * single object instance will be used by all objects.
     *
     * @return The one instance of this class.
     */
    public static Encoder getInstance() {
    	if(mInstance == null) {
    		mInstance = new SunBase64Encoder();
    	}
        return mInstance;
    }


	/**
	 * Encodes input data to base64 encoded data.
	 *
	 * @param in Reads the data to encode from this stream
	 *
	 * @param out Writes the encoded data to this stream
	 */

	public void encode(InputStream in, OutputStream out)	throws IOException {
		// Reads until the end of in; neither stream is closed here.
		out.write(sunEncoder.encode(in.readAllBytes()));
	}

	/**
	 * Encodes input data to base64 encoded data.
	 *
	 * @param in Binary data to encode
	 *
	 * @param out Writes the encoded data to this stream
	 */

	public void encode(byte in[], OutputStream out) throws IOException {
		out.write(sunEncoder.encode(in));
	}


	/**
	 * Encodes input data to base64 encoded data.
	 *
	 * @param in Binary data to encode
	 *
	 * @return Encoded data
	 */

	public String encode(byte in[]) {
		// The Sun encoder wraps long output into lines of 76 characters, so the result can contain
		// line breaks.
		return sunEncoder.encodeToString(in);
	}

    /**
     * Part of this class' test program.
     *
     * @param[in] argv Arguments from the command line.
     *
     * @throws Exception.
     */
    public static void main(String[] argv) throws Exception {
        // Expects exactly two arguments: a flag, then a string or a file name.
        if (argv.length != 2) {
            System.err.println("SunBase64Encoder -e encodingString");
            System.err.println("SunBase64Encoder -ef encodingFile");
            return;
        }

        if ("-e".equals(argv[0])) {
        	// The argument is turned into bytes with the platform default charset.
        	byte[] in = argv[1].getBytes();
        	String out = SunBase64Encoder.getInstance().encode(in);
        	System.out.println("*** my  encoded string: |" + out + "|");
        }

        if ("-ef".equals(argv[0])) {
        	FileInputStream in = new FileInputStream(argv[1]);
        	// Output goes to the input name plus ".out" and overwrites any file already there.
        	FileOutputStream out = new FileOutputStream(argv[1] + ".out");
        	SunBase64Encoder.getInstance().encode(in, out);
        	in.close();
        	out.close();
        }
    }
}
