package com.ca.portal.base.database;

import com.ca.portal.base.properties.Database;
import com.ca.portal.util.Log;

/**
 * This class performs character encoding in order to store Unicode
 * meta-data into a non-Unicode database.
 */
public class LocalizationUtility
{
    /**
     * Not used in the shown code.
     */
    private static final boolean DEBUG = false;
    private static final String ENGLISH_ENCODING = "ISO-8859-1";
    private static String encoding = ENGLISH_ENCODING;
    /**
     * Read once when the class loads; a later change to "database.transliteration" has no effect
     * until reload.
     */
    private static boolean doEncoding = "true".equalsIgnoreCase(
                    Database.getInstance().get("database.transliteration"));
    
    /**
     * Not synchronized; the new encoding applies to all later calls in every thread.
     */
    public static void setEncoding(String e)
    {
        encoding = e;
    }

    public static String getEncoding()
    {
        return encoding;
    }

    /**
     * This method will transliterate NON-Unicode data coming from a
     * non-Unicode database.
     */
    public static String getLocalizedString(String data)
    {
        if (data == null) return null;

        if (doEncoding)
        {
            try
            {
                // Takes each character's ISO-8859-1 byte and decodes the bytes with the chosen
                // encoding. Any failure falls back to the input unchanged.
                String localized = new String(data.getBytes("ISO-8859-1"), encoding);
                return localized;
            }
            catch (Exception e)
            {
            }
        }
        return data;
    }

    /**
     * This method will transliterate non-Unicode data to a format
     * that will be stored properly in a non-Unicode database.
     */
    public static String getASCIIString(String data)
    {
        if (data == null) return null;

        if (doEncoding)
        {
            try
            {
                // Reverse of getLocalizedString: encodes with the chosen encoding, then keeps one
                // char per byte so the database stores raw bytes.
                String ascii = new String(data.getBytes(encoding), "ISO-8859-1");
                return ascii;
            }
            catch (Exception e)
            {
            }
        }
        return data;
    }

    /**
     * This method will transliterate non-Unicode data to a format
     * that will be stored properly in a non-Unicode database. The
     * number of bytes is limited by the parameter "numofbytes". It
     * is important that we don't store more than the allowed number 
     * bytes that the the underlying database supports.
     */
    public static String getASCIIString(String str, int numofbytes)
    {
        if (str == null) return null;

        if (doEncoding)
        {
            try
            {
                byte[] bytes = str.getBytes(encoding);
                // Trims only for a positive limit; zero or a negative value returns the whole
                // string.
                if (bytes.length > numofbytes && numofbytes > 0)
                {
                    int i = str.length();
                    do
                    {
                        // Shrinks the char count by the byte overflow ratio: limit 10, 8 chars, 16
                        // bytes gives 10*8/16 = 5 chars, repeated until the bytes fit.
                        i = numofbytes * i / bytes.length;
                        // A cut made by character can split a surrogate pair, so that char may not
                        // encode as intended.
                        str = str.substring(0, i);
                        bytes = str.getBytes(encoding);
                    }
                    while (bytes.length > numofbytes);
                    
                    return new String(bytes, "ISO-8859-1");
                }
                else
                {
                    return new String(bytes, "ISO-8859-1");
                }
            }
            catch (Exception e)
            {
                Log.log(e);
            }
        }
        return str;
    }    
}
