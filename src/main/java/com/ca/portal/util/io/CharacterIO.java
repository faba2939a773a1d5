package com.ca.portal.util.io;

import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class is responsible for handling reading and writing
 * of character data.
 *
 */
public class CharacterIO
{
    public static String readURLAsString(URL url)
    throws java.io.IOException
    {
        // ISO-8859-1 is the default decoding regardless of any charset the server declares.
        return readURLAsString(url.openConnection(), "ISO-8859-1");
    }

    public static String readURLAsString(URLConnection conn)
    throws java.io.IOException
    {
        return readURLAsString(conn, "ISO-8859-1");
    }

    public static String readURLAsString(URLConnection conn, String encoding)
    throws java.io.IOException
    {
		conn.setDefaultUseCaches(false);
		conn.setAllowUserInteraction(true);
		// setDoOutput(true) is set for the URL connection, and the portal headers must be added
		// before getInputStream connects.
		conn.setDoOutput(true);

        // Add the portal's HTTP headers to the connection.
        HttpHeaders.addHeaders(conn);

        BufferedReader br = null;
        String result = null;

        try
        {
            // Setup a buffered reader tied to the inputstream
            // retrieved from the URL connection.

            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
            result = readAsString(br);
        }
        finally
        {
            // Close the reader if it is open
            if(br != null)
            {
                try
                {
                    br.close();
                }
                catch(Exception e)
                {
                    Log.log(e);
                }
            }
        }
                                                                                                
        return result;
    }


    public static String readAsString(Reader reader) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int length = IOConstants.CHAR_BUFFER_SIZE;
        char[] chars = new char[length];
        int howmany = -1;

        while((howmany = reader.read(chars, 0, length)) != -1)
        {
            sb.append(chars, 0, howmany);
        }

        return sb.toString();
    }
    
    
    public static String readAsString(Reader reader, String outputEncoding) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int length = IOConstants.CHAR_BUFFER_SIZE;
        char[] chars = new char[length];
        int howmany = -1;
        String oneChunk = null;

        while((howmany = reader.read(chars, 0, length)) != -1)
        {
            oneChunk = new String(chars, 0, howmany);
            // The chunks are collected first; the whole text is then encoded and decoded
            // with outputEncoding in one step.
            sb.append(oneChunk);
        }

        return new String(sb.toString().getBytes(outputEncoding), outputEncoding);
    }

    public static byte[] readAsBytes(InputStream in) throws IOException
    {
        byte[] result = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int length = IOConstants.CHAR_BUFFER_SIZE;
            byte[] bytes = new byte[length];
            int howmany = -1;

            while((howmany = in.read(bytes, 0, length)) != -1)
                baos.write(bytes, 0, howmany);

            result = baos.toByteArray();
        } finally {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(Exception e)
                {
                    Log.log(e);
                }
            }
        }
        return result;
    }


    public static String readAsString(InputStream in) throws IOException, UnsupportedEncodingException
    {
        // Uses the JVM default charset from the file.encoding property.
        String inputEncoding = System.getProperty("file.encoding");
                                                                                        
        return readAsString(in, inputEncoding);
    }


    public static String readAsString(InputStream in, String inputEncoding) throws IOException, UnsupportedEncodingException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, inputEncoding));
        String result = readAsString(br);
        br.close();
        return result;
    }

    public static byte[] readURLAsBytes(URLConnection conn) throws IOException
    {
        conn.setDefaultUseCaches(false);
        conn.setAllowUserInteraction(true);
        conn.setDoOutput(true);

        // Add the portal's HTTP headers to the connection.
        HttpHeaders.addHeaders(conn);

        InputStream is = null;
        byte[] result = null;

        try
        {
            is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int length = IOConstants.CHAR_BUFFER_SIZE;
            byte[] bytes = new byte[length];
            int howmany = -1;

            while((howmany = is.read(bytes, 0, length)) != -1)
                baos.write(bytes, 0, howmany);

            result = baos.toByteArray();
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(Exception e)
                {
                    Log.log(e);
                }
            }
        }

        return result;
    }
    
    public static String encodingConverter(InputStream in, String inputEncoding, String outputEncoding) throws IOException, UnsupportedEncodingException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, inputEncoding));
        String result = readAsString(br, outputEncoding);
        br.close();
        return result;
    }
    
    //Goes through the array from the end and identifies whether the
    //data array represents UTF-8 or not
    public static boolean checkUTF8(byte[] bytes){
        int utffound = 0;
        int count;
        outer:
        for(int i =  bytes.length - 1; i >=0; i--) {
            if((bytes[i] & 0xC0) == 0x80) { //use a mask to detect a UTF-8 continuation byte
                count = 1;
                int j = i - 1;
                if(j < 0)
                    return false;// a continuation byte with no lead byte before it
                while(true) {
                    // Up to three continuation bytes are accepted; a fourth in the run rejects the
                    // input.
                    if((bytes[j] & 0xC0) == 0x80) {
                        if(count > 2)
                            return false;// a UTF-8 sequence has at most
                        //3 continuation bytes following the pattern 10xxxxxx
                        count++;
                        --j;
                        if(j < 0)
                            return false;
                        continue;
                    }
                    if((count == 1) && ((bytes[j] & 0xE0) == 0xC0)) {
                    //if there are only two bytes then the first byte follows 
                    //the pattern 110xxxxx
                        utffound++;
                        //the first two byte sequence is only a possible UTF-8 match,
                        //a second one is taken as UTF-8
                        if(utffound == 1)
                            continue outer;
                        return true;
                    }
                    if((count == 2) && ((bytes[j] & 0xF0) == 0xE0)) {
                        //if there are only three bytes then the first byte follows the pattern 1110xxxx
                        //definetly UTF-8
                        return true;
                    }
                    if((count == 3) && ((bytes[j] & 0xF8) == 0xF0)) {
                        //if there are only four bytes then the first byte follows the pattern 11110xxx
                        //definetly UTF-8
                        return true;
                    }
                    return false;
                }
            }
            // Pairwise checks apply to bytes that are not continuation bytes.
            if(i!=0)
            {
                //a lead byte 11xxxxxx must be followed by a continuation byte,
                //not by a byte following the pattern 00xxxxxx
                if(((bytes[i] & 0xC0) == 0x00)&&((bytes[i-1]&0xC0)==0xC0))
                    return false;
                //checking to see if a lead byte is found directly after another lead byte
                if(((bytes[i] & 0xC0) == 0xC0)&&((bytes[i-1]&0xC0)==0xC0))
                    return false;
            }
        }
        String utf8String = "";
        try {
            utf8String =  new String(bytes,"UTF-8");
            //if re-encoding the decoded string gives fewer bytes than the original, it is not UTF-8
            if (utf8String.getBytes("UTF-8").length < bytes.length) 
                return false;
        } catch(UnsupportedEncodingException uee) {
            return true;
        }
        // Pure ASCII or empty input reaches this point and counts as UTF-8.
        return true;//if none of the above checks work , then assume it is UTF-8
    }

    /**
     * Checks for any Non-Standard Illegal Charchaters in Latin1, 
     * such as MS Word's quotes . Returns true if no illegal characters are found
     * 
     * *** DO NOT USE THIS METHOD
     */
 		public static boolean checkISO88591(byte[] bytes){ 	
			for(int i=0; i<bytes.length; i++){
			// Java bytes are signed, so values 0x80 to 0x9F are negative and this comparison never
			// matches.
			if ((bytes[i]> 0x80) && (bytes[i]<0x9F))
				return false;
			}			
			return true;			
		}	 
}
