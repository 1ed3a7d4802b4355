/*
 * Static helpers for reading intent extras, checking email and phone text with regular
 * expressions, looking up a dealer by id, reformatting date and time strings, and formatting
 * integers. The shared formatters come from createDateFormat with US locale and UTC zone. toUsDate
 * and toTime12 return their input unchanged when it does not parse.
 */
package com.elvovel.util;

import android.content.Intent;

import com.elvovel.activity.App;
import com.elvovel.model.Dealer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	private static final DateFormat usDateFormat = createDateFormat("MM/dd/yyyy");
	private static final DateFormat isoDateFormat = createDateFormat("yyyy-MM-dd");
	private static final DateFormat time24Format = createDateFormat("HH:mm");
	private static final DateFormat time12Format = createDateFormat("hh:mm a");

	public static <T> T getIntentExtra(Intent intent, String key, T defaultValue) {
		// The default is returned when the intent, its extras or the value is missing. The cast is
		// unchecked, so the stored type is not verified here.
		return (intent==null || intent.getExtras()==null || intent.getExtras().get(key)==null) ?
				defaultValue : 
					(T) intent.getExtras().get(key);
	}

	public static boolean isValidEmail(String email) {
		Pattern p = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	public static boolean isValidPhone(String phone){
		// Trimming comes first, so outer spaces do not count toward the 5 to 25 allowed characters
		// (digits, spaces, hyphens, parentheses, plus). A null argument throws
		// NullPointerException here.
		phone=phone.trim();
		Pattern p = Pattern.compile("^[\\d\\s\\-\\)\\(\\+]{5,25}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	public static Dealer findItemById(Integer id){
		// Linear scan of the repository's dealers. Null is returned when the list is null or no id
		// matches.
		if(App.getServices().getDealerRepository().getDealers()==null){
			return null;
		}else{
			for (Dealer dealer : App.getServices().getDealerRepository().getDealers()) {
				if(dealer.getDealerId().equals(id)){
					return dealer;
				}
			}
		}
		return null;
	}

	/**
	 * Transforms date from format "yyyy-MM-dd" to format "MM/dd/yyyy"
	 * @param date Date in format "yyyy-MM-dd"
	 * @return Date in format "MM/dd/yyyy"
	 */
	public static String toUsDate(String date) {
		try {
			// Year-month-day text is parsed and written back as month/day/year. On failure the
			// stack trace is printed and the input is returned.
			Date d = isoDateFormat.parse(date);
			return usDateFormat.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
			return date;
		}
	}

	/**
	 * Transforms time from format "HH:mm" to format "hh:mm a"
	 * @param time Time in format "HH:mm"
	 * @return Time in format "hh:mm a"
	 */
	public static String toTime12(String time) {
		try {
			// Both formatters use GMT, so the clock time passes through unchanged. For example,
			// "13:05" gives "01:05 PM" under the US locale.
			time24Format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = time24Format.parse(time);
			time12Format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return time12Format.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}
	
	public static String formatNumber(int number) {
		return NumberFormat.getInstance(new Locale("en_US")).format(number);
	}

	/**
	 * Each call builds a new formatter with US locale, UTC zone and a US calendar. The four static
	 * fields each hold one.
	 */
	public static SimpleDateFormat createDateFormat(String defPattern) {
		SimpleDateFormat format = new SimpleDateFormat(defPattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setCalendar(Calendar.getInstance(Locale.US));
		return format;
	}

}
