package com.ca.portal.resources.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encoder.java defines the interface that must be implemented to encode
 * any binary input stream or byte array. It
 * extends the idea of base 64 encoding and provides three methods that
 * support base 64 encoding using binary input stream, output stream and byte array.
 */
  
public interface Encoder {
	/**
	 * Encodes the input stream into its base64 representation and
	 * writes to the output stream
	 *
	 * @param in An inputstream
	 * @param os An outputstream
	 * @exception IOException thows when io error occurs when using
	 * the inputstream and outputstream.
	 */
	public void encode(InputStream in, OutputStream os) throws IOException; 

	/**
	 * Writes to the stream in its base64 representation
	 *
	 * @param bin byte array that we would like to encode
	 * @param out an output stream that the result is to be writeen to
	 */
	public void encode(byte[] bin, OutputStream out) throws IOException; 
	
	/**
	 * Returns the base64 representation of the byte array passed in
	 *
	 * @param bin byte array that we would like to encode
	 * @return the base64 representation of the byte array passed in
	 */
	public String encode(byte[] bin);
}
