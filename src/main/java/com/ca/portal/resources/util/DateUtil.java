package com.ca.portal.resources.util;

import com.ca.portal.util.i18n.TranslatorController;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * DateUtil is a utility class with methods which deal with Dates
 */

public class DateUtil {

    /**
     * Parse a String with a date representation and attempt to return
     * a Date object. The String may be either:
     * a) date and time separated by a space
     * b) date only
     * in any of the SHORT, MEDIUM, LONG or FULL styles.
     * The work is shifted to the Java util package to save us the trouble.
     *
     * @param dateString the date/time String
     * @param useUSLocale boolean flag determines whether US Locale is used
     * to format the date
     * @return an Obect representing the date.
     * @throws ParseException if the given date is in unrecognizable format  
     */
    public static Date parseDate(String dateString, boolean useUSLocale) throws ParseException {
        // for each date style
        int[] formats = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};

        // Tries all 16 date-style and time-style pairs from SHORT to FULL and returns the first
        // that parses. DateFormat.parse(String) need not consume the whole string, so an earlier,
        // shorter style can win.
        for (int i = 0; i < formats.length; i++) {
	    // for each time style
            for (int j = 0; j < formats.length; j++) {
		// Without useUSLocale the default locale decides which texts match.
		DateFormat df;
		if (useUSLocale)
                    df = DateFormat.getDateTimeInstance(formats[i], formats[j], Locale.US);
                else
                    df = DateFormat.getDateTimeInstance(formats[i], formats[j]);
               
		try {
                   return df.parse(dateString);
	       }
		catch (ParseException pe) {
                    continue;
                }
            }
        }

        // Let's try just a date alone then
        for (int i = 0; i < formats.length; i++) {
            // Reached only if no date-with-time form matched; the date styles are tried in the
            // same order.
            DateFormat df;
            if (useUSLocale)
        	df = DateFormat.getDateInstance(formats[i], Locale.US);
            else
        	df = DateFormat.getDateInstance(formats[i]);
            
	    try {
                return df.parse(dateString);
            }
	    catch (ParseException pe) {
        	continue;
    	    }
        }

        // Can't make any sense of that string
	throw new ParseException(TranslatorController.getInstance().getDefaultTranslator().translate("Incorrect date format: \"{0}\"", new String[]{dateString}), 0);
    }
}
