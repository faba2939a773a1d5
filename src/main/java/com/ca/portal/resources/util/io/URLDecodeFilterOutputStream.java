/*
 * Decodes characters written to it and writes the resulting bytes to the wrapped stream. If
 * encoding is "base64" (any case), each call's characters are Base64-decoded as one block.
 * Otherwise it URL-decodes them: '+' becomes a space, "%XX" becomes the byte with that hex value,
 * and other characters pass through. state and hexDigits are fields, so an escape split across two
 * calls still decodes. Only the char-array write is overridden; byte writes go to the wrapped
 * stream unchanged.
 */
package com.ca.portal.resources.util.io;

import com.ca.portal.resources.util.Base64Decoder;
import com.ca.portal.resources.util.Decoder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * URLDecodeFilterOutputStream.java
 *
 * Converts url encoded output streams into non-url encoded ones.
 **/
public class URLDecodeFilterOutputStream extends FilterOutputStream {

    
    //~ Instance fields ---------------------------------------------------------------------------
	
    // the two hex digits of a %XX escape
    char[] hexDigits = new char[2];
    // 0 = plain text, 1 = after '%', 2 = after first hex digit
    int state = 0;

    /**
     * Any value other than "base64", null included, selects URL decoding.
     */
    private String encoding = null;
    

    //~ Constructors ------------------------------------------------------------------------------

    /**
     * Instantiate URLDecodeFilterOutputStream.java ...
     *
     * @param out 
     * @param encoding 
     */
    public URLDecodeFilterOutputStream(OutputStream out, String encoding) {
        super(out);
        this.encoding = encoding;
    }

    //~ Methods -----------------------------------------------------------------------------------

    /**
    *
    * @param c
    * @param off
    * @param len
    *
    * @throws IOException
    */
    public void write (char []c, int off, int len) throws IOException{
    	
    	if("base64".equalsIgnoreCase(encoding)){
    		// Decode the base64 stream
    		StringBuffer sb = new StringBuffer();
    		for(int i = off; i < off+len; i++){    			
    			sb.append(c[i]);
    		}
    		String to_be_decode = sb.toString();    	
    		Decoder decoder = Base64Decoder.getInstance();
    		byte[] decoded = decoder.decodeBuffer(to_be_decode);
			// This goes through FilterOutputStream.write(byte[]), which writes each byte to the
			// wrapped stream without URL decoding.
			write(decoded);
    		return;
    	}
    	
        for(int i = off; i < off+len; i++) {
            switch(c[i]) {
                case '+': write((int)' '); 
                          break;
                case '%': state = 1; 
                          break;
                default: 
                    switch (state) {
                        // OutputStream.write(int) keeps only the low-order 8 bits of the char.
                        case 0: write((int)c[i]); 
                                break;
                        case 1: hexDigits[0] = c[i]; 
                                state = 2; 
                                break;
                        case 2: hexDigits[1] = c[i];
                        try {
                            // For example, "%41" leaves hexDigits as {'4','1'}, which parse to 65,
                            // so byte 'A' is written. Non-hex digits raise an
                            // IllegalArgumentException without a message, and state is left at 2.
                            write(Integer.parseInt(new String(hexDigits), 16)); 
                        } catch (NumberFormatException nfe) {
                            throw new IllegalArgumentException();
                        }
                        state = 0; 
                        break;
                    }
            }
        }
    }
}
