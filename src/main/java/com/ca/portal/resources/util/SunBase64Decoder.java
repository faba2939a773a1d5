package com.ca.portal.resources.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the JDK's MIME Base64 decoder (java.util.Base64), which replaced the Sun decoder.
 *
 */
public class SunBase64Decoder implements Decoder {
	/**
	 * Created on first use without locking.
	 */
	private static Decoder mInstance = null;
	private java.util.Base64.Decoder sunDecoder = null;
    /**
     * Default constructor.
     */
    private SunBase64Decoder() {
    	sunDecoder = java.util.Base64.getMimeDecoder();
    }

    /**
     * Returns an instance of the class. This class is a singleton.  This
     * single object instance will be used by all objects.
     *
     * @return The one instance of this class.
     */
    public static Decoder getInstance() {
    	if(mInstance == null) {
    		mInstance = new SunBase64Decoder();
    	}
        return mInstance;
    }


	/**
	 * Decodes from a stream to a stream.
	 *
	 * @param in The encoded data
	 *
	 * @param out Writes the decoded data to this stream
	 *
	 * @exception IOException
	 */

	public void decodeBuffer(InputStream in, OutputStream out)	throws IOException {
		// Reads until the end of in; neither stream is closed here.
		out.write(sunDecoder.decode(in.readAllBytes()));
	}


	/**
	 * Decodes base64 encoded data.
	 *
	 * @param in Encoded data
	 *
	 * @return Decoded binary data
	 */

	public byte[] decodeBuffer(String in) throws IOException {
		return sunDecoder.decode(in);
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
            System.err.println("SunBase64Decoder -d decodingString");
            System.err.println("SunBase64Decoder -df decodingFile");
            return;
        }

        if ("-d".equals(argv[0])) {
        	// The decoded bytes are turned into text with the platform default charset.
        	byte[] out = SunBase64Decoder.getInstance().decodeBuffer(argv[1]);
        	System.out.println("*** my  decoded string: |" + new String(out) + "|");
        }

        if ("-df".equals(argv[0])) {
        	FileInputStream in = new FileInputStream(argv[1]);
        	// Output goes to the input name plus ".out" and overwrites any file already there.
        	FileOutputStream out = new FileOutputStream(argv[1] + ".out");
        	SunBase64Decoder.getInstance().decodeBuffer(in, out);
        	in.close();
        	out.close();
        }
    }
}
