package de.brisavia.csvtogdx;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/** The current time in the given SimpleDateFormat pattern. */
	public static String now(String dateFormat) {
		return new SimpleDateFormat(dateFormat).format(new Date());
	}
}
