/*
 * Formats epoch milliseconds and Date values as text, and counts or shifts days. Each call builds
 * its own SimpleDateFormat or Calendar, so no formatter state is shared between callers. Patterns
 * use the default time zone except the duration format, which uses UTC, and the day counters
 * return 0 when any step throws.
 */
package com.quararex.inote.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint( "SimpleDateFormat" )
public class DateUtil {

	/**
	 * 通过long来得到和格式化时间
	 */
	public static String getDateStrByLong( long longdate ) {
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		Date date = new Date( longdate );
		return formatter.format( date );
	}

	/**
	 * 通过long来得到和格式化时间
	 */
	public static String getAudioLong( long longdate ) {
		// The value is formatted in UTC so no zone offset is added; 90000 ms gives 00:01:30.
		SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm:ss" );
		formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		Date date = new Date( longdate );
		return formatter.format( date );
	}

	/**
	 * 通过long来得到和格式化时间
	 */
	public static String getDateStrByShort( long longdate ) {
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
		Date date = new Date( longdate );
		return formatter.format( date );
	}

	/**
	 * 获得日期的字符串
	 */
	public static String getImageDateName( long longdate ) {
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd" );
		Date date = new Date( longdate );
		return formatter.format( date );
	}

	/**
	 * 获得两个date相差的天数
	 */
	public static int betweenDay( Date day1, Date day2 ) {
		SimpleDateFormat myFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
		int day = 0;
		try {
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so both values
			// become local midnights; e.g. 5 March 18:00 and 3 March 08:00 become 5 and 3 March,
			// giving 2.
			Date date = myFormatter.parse( myFormatter.format( day1 ) );
			Date mydate = myFormatter.parse( myFormatter.format( day2 ) );
			// The float division and Math.round absorb days of 23 or 25 hours at daylight-saving
			// changes, which would otherwise leave a fraction.
			float tmp = ( date.getTime() - mydate.getTime() ) / ( 24 * 60 * 60 * 1000F );
			day = Math.round( tmp );
		} catch (Exception e) {
		}
		return day;
	}

	/**
	 * 获得日期的字符串
	 */
	public static String getDataToString( long time ) {
		// 显示日期
		Date currentTime = new Date( time );
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		return formatter.format( currentTime );
	}

	/**
	 * 获得日期的字符串
	 */
	public static String getDataToStringShort( long time ) {
		// 显示日期
		Date currentTime = new Date( time );
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
		return formatter.format( currentTime );
	}

	/**
	 * 获得日期的字符串
	 */
	public static String getDataToStringShort( Date date ) {
		// 显示日期
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
		return formatter.format( date );
	}

	/**
	 * 获得前一天的或者指定天数的时间
	 */
	public static long getDayTime( long millis, int oldvalue ) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( millis );
		// Calendar.add rolls over months and years, so 31 January plus 1 gives 1 February, and a
		// negative oldvalue moves backwards.
		c.add( Calendar.DAY_OF_MONTH, oldvalue );
		Date old = c.getTime();
		return old.getTime();
	}

	/**
	 * 获得前一天的或者指定天数的时间
	 */
	public static Date getDayTime( Date date, int oldvalue ) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( date.getTime() );
		c.add( Calendar.DAY_OF_MONTH, oldvalue );
		return c.getTime();
	}

	/**
	 * 去掉时间部分，只保留日期；解析失败时返回原值
	 */
	public static Date getDataFilter( Date old ) {
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
		String dateString = formatter.format( old );
		Date date;
		try {
			// Parsing the date-only text yields midnight of the same day in the default zone.
			date = formatter.parse( dateString );
		} catch (ParseException e) {
			date = old;
		}
		return date;
	}

	/**
	 * 获得两个时间相隔的天数
	 */
	public static long getTwoDay( String day1, String day2 ) {
		SimpleDateFormat myFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
		long day = 0;
		try {
			Date date = myFormatter.parse( day1 );
			Date mydate = myFormatter.parse( day2 );
			// Long division truncates toward zero, so only whole days between the parsed midnights
			// count; an unparseable string leaves 0.
			day = ( date.getTime() - mydate.getTime() ) / ( 24 * 60 * 60 * 1000 );
		} catch (Exception e) {
		}
		return day;
	}

	/**
	 * 获得两个时间相隔的天数
	 */
	public static int getTwoDay( long day1, long day2 ) {
		int day = 0;
		try {
			Date date1 = new Date( day1 );
			Date date2 = new Date( day2 );
			// The raw millisecond difference is not aligned to midnight, so 36 hours gives 1 and
			// minus 36 hours gives -1.
			day = (int) ( ( date1.getTime() - date2.getTime() ) / ( 24 * 60 * 60 * 1000 ) );
		} catch (Exception e) {
		}
		return day;
	}

	/**
	 * 获得两个时间相隔的天数
	 */
	public static long getTwoDay( Date day1, Date day2 ) {
		long day = 0;
		try {
			// A null argument throws here, and the catch returns 0.
			day = ( day1.getTime() - day2.getTime() ) / ( 24 * 60 * 60 * 1000 );
		} catch (Exception e) {
		}
		return day;
	}

	/**
	 * 线程睡眠
	 */
	public static void sleep( long time ) {
		try {
			// An interrupt is caught and ignored, so the method simply returns early.
			Thread.sleep( time );
		} catch (Exception e) {
		}
	}

}
