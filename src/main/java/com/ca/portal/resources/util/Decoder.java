package com.ca.portal.resources.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoder.java defines the interface that must be implemented to decode
 * base64 encoded files or strings.
 *
 * @see com.ca.portal.resources.util.Encoder
 */
  
public interface Decoder {
	/**
	 * Decodes the base64 encoded input stream into binary and writes
	 * to the output stream
	 *
	 * @param in An inputstream
	 * @param out An outputstream
	 * @exception IOException thows when io error occurs when using
	 * the inputstream and outputstream.
	 */
	public void decodeBuffer(InputStream in, OutputStream out) throws IOException; 

	/**
	 * Decodes the string that is base64 encoded into binary and put it in
	 * a byte array
	 *
	 * @param b64String A base64 encoded string
	 * @return byte[] A byte array of the binary data 
	 * @exception IOException thows when the string cannot be decoded.
	 */
	public byte[] decodeBuffer(String b64String) throws IOException; 
}
