package nl.solleria.jimbo.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	
	public static String TAG = "DateUtils";
	public static String outputFormat = "yyyy-MM-dd' 'HH:mm:ss";
	
	/**
	 * Formats are tried in this order and the first that parses wins, so the output format is also
	 * accepted as input.
	 */
	public static String[] dateFormats = { 
		outputFormat,
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm.ss'Z'"};

    /**
     * Convert a date string into a valid date object.
     * @param date The date as a string
     * @return The DateObject, null if conversion failed.
     */
    public static Date dateFromString(String date) {

    	for (int i=0; i<dateFormats.length; i++) {
	    	// A new formatter is made on each try because SimpleDateFormat is not thread safe;
	    	// parsing uses the default time zone, except that a literal 'Z' is read as UTC.
	    	SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[i]);
	    	if (dateFormats[i].endsWith("'Z'")) {
	    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	}
	    	try {
				return sdf.parse(date);
			} catch (ParseException e) {
				// try the next format
			}
    	}
		Log.d(TAG,"Could not convert date '"+date+"' using our known formats.");
		return null;
    }
    
    /**
     * Convert a date into a defined format string.
     * @param date The Date Object
     * @return A text version using the defined output format
     */
    public static String dateToString(Date date) {
    	// Uses the default time zone and locale; a null date throws.
    	SimpleDateFormat sdf = new SimpleDateFormat(outputFormat);
    	return sdf.format(date);
    }
}
