/*
 * Static string helpers for joining and splitting delimited text, hex MD5 digests, timestamp
 * parsing through one shared formatter, and rendering millisecond durations as compact text such
 * as "1h 2m 5s".
 */
package com.quatatia.confluence.kb.utils;

import com.opensymphony.util.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class ZStringUtils {

	
	/**
	 * Shared by all callers, so parseDate locks on it, because SimpleDateFormat keeps mutable
	 * state while parsing.
	 */
	private static final SimpleDateFormat sfDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	/**
	 * A null collection gives null and an empty one gives ""; separators go only between elements.
	 */
	public static String implode(Collection<String> array, String separator){
        if (array != null) {
            StringBuffer out = new StringBuffer();
            boolean first = true;
            for (String v : array) {
                if (first) {
                    first = false;
                } else {
                    out.append(separator);
                }
                out.append(v);
            }
            return out.toString();
        }
		return null;
	}
	
	public static Collection<String> explode(String s, String sep){
		if(TextUtils.stringSet(s)){
			// The separator is a set of delimiter characters, and empty tokens are skipped, so
			// "a,,b" split on "," gives [a, b].
			StringTokenizer st = new StringTokenizer(s, sep);
			Collection<String> v = new ArrayList<String>();
			while(st.hasMoreTokens()){
				v.add(st.nextToken());
			}
			
			return v;
		}
		
		return new ArrayList<String>();
	}
	
	/**
	 * Gets Hash md5 from String
     * @throws NoSuchAlgorithmException
     */
	public static String getHashMD5(String body) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(StandardCharsets.UTF_8.encode(body));

		// Signum 1 reads the digest as a positive number, and %032x restores any leading zeros,
		// giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, md5.digest()));
	}
	
	public static Date parseDate(String value){
		if(value != null){
			try {
				synchronized (sfDateTimeFormat) {
					return sfDateTimeFormat.parse(value);
				}
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}
	
	public static String buildTimeSpent(long duration){
		// Zero gives null, while 1 to 999 ms reaches formatDuration with every unit zero and gives
		// "".
		if(duration == 0) {
			return null;
		}
		
		long seconds =  TimeUnit.MILLISECONDS.toSeconds(duration);
		long remSeconds = seconds;
		// Example: 3,725,000 ms is 3725 s, which keeps 5 s and carries 3720; that is 62 min, which
		// keeps 2 and carries 60; that is 1 h and 0 days, so the result is "1h 2m 5s".
		if(seconds >= 60) {
			seconds = seconds % 60;
			remSeconds = remSeconds - seconds;
		}
		
		long minutes = TimeUnit.SECONDS.toMinutes(remSeconds);
		long remMinutes = minutes;
		if(minutes >= 60) {
			minutes = minutes % 60;
			remMinutes -= minutes;
		}
		
		long hours = TimeUnit.MINUTES.toHours(remMinutes);
		long remHours = hours;
		if(hours >= 24) {
			hours = hours % 24;
			remHours -= hours;
		}
		
		long days = TimeUnit.HOURS.toDays(remHours);
		return formatDuration(days, hours, minutes, seconds);
}
	
	private static String formatDuration(long days, long hours, long minutes, long seconds) {
		List<String> tsArray = new ArrayList<>();
		if(days > 0) {
			tsArray.add(String.format("%sd", days));
		}
		if(hours > 0) {
			tsArray.add(String.format("%sh", hours));
		}
		if(minutes > 0) {
			tsArray.add(String.format("%sm", minutes));
		}
		if(seconds > 0) {
			tsArray.add(String.format("%ss", seconds));
		}
		
		return String.join(" ", tsArray);
	}
}
