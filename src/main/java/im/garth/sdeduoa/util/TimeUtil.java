package im.garth.sdeduoa.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/** For example "2015-03-08 09:30:00". */
	public static String dateToStrLong(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}

	/** Whole minutes from the given time in milliseconds until now. */
	public static long getMM(long time) {
		return (System.currentTimeMillis() - time) / (60 * 1000);
	}
}
