package com.ca.portal.base.i18n;

import com.ca.portal.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Assumes you are going to use a stream and will store the resultant string
 * "Stream" is implicit, must send in a stream
 */
public class JapaneseConverter {

    /**
     * JISAutoDetect is a decode-only charset in the JDK, so it can read input but not write
     * output.
     */
    public static final String ENCODING_AUTO = "JISAutoDetect";
    public static final String ENCODING_SJIS = "Shift_JIS";
    public static final String ENCODING_EUC = "EUC_JP";
    /**
     * Same value as ENCODING_SJIS, so the "ISO" variants produce Shift_JIS output.
     */
    public static final String ENCODING_ISO = "Shift_JIS";

    // no instantiation please
    private JapaneseConverter(){}

    /** Build a string from a stream (incoming always auto) */
    public static String getDataAutoDetect(InputStream in)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
    {
        StringBuffer buf = new StringBuffer();
        String s;
        BufferedReader br = new BufferedReader(
                      new InputStreamReader(in, ENCODING_AUTO));
        while ((s = br.readLine()) != null)
        {
            buf.append(s);
            buf.append("\n");
        }

        return buf.toString();
    }


    public static String getData(InputStream in, String encoding)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
    {
        StringBuffer buf = new StringBuffer();
        String s;
        // The encoding parameter does not choose the reader, which always auto-detects.
        BufferedReader br = new BufferedReader(
                      new InputStreamReader(in, ENCODING_AUTO));
        while ((s = br.readLine()) != null)
        {
            // The line is already decoded by the reader, so it is appended as it is.
            buf.append(s);
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Writes goop to a Shift-JIS stream
     * The data passed in is assumed to be in the native JVM encoding (unicode)
     */
    public static void writeSjisData(String data, OutputStream out)
    throws IOException, UnsupportedEncodingException
    {
        writeEncodedData(data, out, ENCODING_SJIS);
    }


    /**
     * Writes goop to an EUC-JP stream
     * The data passed in is assumed to be in the native JVM encoding (unicode)
     */
    public static void writeEucData(String data, OutputStream out)
    throws IOException, UnsupportedEncodingException
    {
        writeEncodedData(data, out, ENCODING_EUC);
    }


    /**
     * Writes goop to a Shift_JIS(ISO) stream
     * The data passed in is assumed to be in the native JVM encoding (unicode)
     */
    public static void writeIsoData(String data, OutputStream out)
    throws IOException, UnsupportedEncodingException
    {
        writeEncodedData(data, out, ENCODING_ISO);
    }


    /**
     * Write data in the given encoding
     */
    public static void writeOtherData(String data, OutputStream out, String encoding)
    throws IOException, UnsupportedEncodingException
    {
        writeEncodedData(data, out, encoding);
    }


    private static void writeEncodedData(String data, OutputStream out, String encoding)
    throws IOException, UnsupportedEncodingException
    {
        // Null or whitespace-only data writes nothing. The writer is flushed but not closed, so
        // the caller still owns out.
        if ((data != null) && (data.trim().length() > 0)) {
            // Establish Buffered Writer
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, encoding));
            bw.write(data, 0, data.length());
            bw.flush();
        }
    }


    // //////////////////////////
    // HELPER METHODS
    // /////////////////////////


    public static String urlEncodedSjis(String source)
    throws IOException, UnsupportedEncodingException
    {
        if (source == null) {
          return null;
        }
        
        return convertString(source, ENCODING_SJIS);
    }


    public static String urlEncodedEuc(String source)
    throws IOException, UnsupportedEncodingException
    {
        if (source == null) {
          return null;
        }
        
        return convertString(source, ENCODING_EUC);
    }


    public static String urlEncodedIso(String source)
    throws IOException, UnsupportedEncodingException
    {
        if (source == null) {
          return null;
        }
        
        return convertString(source, ENCODING_ISO);
    }




    private static String convertString(String source, String encoding)
    throws IOException, UnsupportedEncodingException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Because ENCODING_ISO equals ENCODING_SJIS, that case never reaches the third branch, and
        // any other encoding leaves out empty.
        if (ENCODING_SJIS.equals(encoding)) {
            writeSjisData(source, out);
        } else if (ENCODING_EUC.equals(encoding)) {
            writeEucData(source, out);
        } else if (ENCODING_ISO.equals(encoding)) {
            writeIsoData(source, out);
        }

        out.close();

        byte[] b = out.toByteArray();
        StringBuffer enc = new StringBuffer();

        // For Shift_JIS each byte is taken as the ISO-8859-1 character of that value, which URL-encodes
        // back to the byte whatever the platform charset; printable ASCII stays as it is.
        if (ENCODING_SJIS.equals(encoding)) {
            for (int i = 0; i < b.length; i++) {
                byte[] tmp = new byte[1];
                tmp[0] = b[i];
                String s = new String(tmp, "ISO-8859-1");
                enc.append(URLEncoder.encode(s, "ISO-8859-1"));
            }
        } else {
            for (int i = 0; i < b.length; i++) {
                // force at least two hex digits so the last two can always be taken
                String s = Integer.toHexString((b[i] & 0xff) | 0x100);
                enc.append("%").append( s.charAt(s.length() - 2) ).append( s.charAt(s.length() - 1) );
            }
        }

        return enc.toString();
    }


    // //////////////////////////
    // MAIN LINE (for verification/testing)
    // /////////////////////////

    private static void complain(String message) {
        System.err.println();
        System.err.println(message);
        System.err.println();
        // Exits with status 0 even for usage errors.
        System.exit(0);
    }
    
    public static void main(String[] args) {
    	try {
        File f = new File(args[0]);
        byte[] b = new byte[(int) f.length()];
        (new FileInputStream(f)).read(b, 0, b.length);
        String data = new String(b, ENCODING_AUTO);
        System.out.println(urlEncodedEuc(data));
        System.out.println(urlEncodedSjis(data));
        System.out.println(urlEncodedIso(data));
        } catch (Exception e) {
        	Log.log(e);
        }
    }
    
    public static void _main(String[] args) {
        if (args.length != 3) {
            complain("Usage: JapaneseConverter [infile] [outfile] JIS | EUC");
        }
        String inFile = args[0];
        String outFile = args[1];
        String encoding = args[2];
        // Read in file
        try {
            File f = new File(args[0]);
            byte[] b = new byte[(int) f.length()];
            (new FileInputStream(f)).read(b, 0, b.length);
            String data = new String(b, ENCODING_AUTO);

            // Write to designated encoding
            FileOutputStream out = new FileOutputStream(outFile);
            // Only SJIS, EUC and ISO are accepted, whatever the first usage text says.
            if ("SJIS".equalsIgnoreCase(encoding)) {
                writeSjisData(data, out);
            } else if ("EUC".equalsIgnoreCase(encoding)) {
                writeEucData(data, out);
            } else if ("ISO".equalsIgnoreCase(encoding)) {
                writeIsoData(data, out);
            } else {
                complain("Usage: EucJisTest [infile] [outfile] SJIS | EUC | ISO");
            }
            out.close();
        } catch (Exception e) {
        	Log.log(e);
            complain(e.getMessage());
        }

    }

}
