/*
 * Turns timestamps into short relative labels or date text; the timestamps come as "yyyy-MM-dd
 * HH:mm:ss" text or as epoch milliseconds in decimal text. Each method builds its own
 * SimpleDateFormat. The string methods return an empty string for empty input and for text they
 * cannot parse.
 */
package com.pelsarix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	
	public static String formatRelativeDate(String dateText) {
		String result = "";
		if ("".equals(dateText)) {
			return result;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = dateFormat.parse(dateText);
			
			// 北京时间
			long beijingOffset = 8 * 3600 * 1000;
			// 系统当前时区
			long localOffset = TimeZone.getDefault().getRawOffset();
			// 日期毫秒数
			long dateMillis = date.getTime();
			// Reads the text as wall-clock time at a fixed UTC+8 offset. On a UTC device,
			// "10:00:00" parses as 10:00 UTC and is moved back 8 hours to 02:00 UTC. The raw
			// offset leaves daylight saving out.
			long localMillis = dateMillis - (beijingOffset - localOffset);
			Calendar calendar = Calendar.getInstance();
			// 当前时间
			long nowMillis = calendar.getTimeInMillis();
			// 间隔
			long millisBetween = nowMillis - localMillis;
			// 按照24小时 = 86400000, 计算间隔多少天
			long days = millisBetween / 86400000;
			// 按照1小时 = 3600000, 计算间隔多少小时
			long hours = (millisBetween - (days * 86400000)) / 3600000;
			// 按照1分钟 = 60000, 计算间隔多少分钟
			long minutes = (millisBetween - (days * 86400000) - (hours * 3600000)) / 60000;

			// Checks run from the largest unit down, so 90 minutes gives hours 1 and minutes 30
			// and returns the hour label. A future time makes every part zero or negative and
			// falls through to the last label, as does a gap of 15 minutes or less.
			if (days > 0) {
				return dateFormat.format(new Date(localMillis)).substring(0, 10);
			}
			if (hours > 0) {
				return hours + "小时前";
			}
			if (minutes > 15) {
				return minutes + "分钟前";
			}
			return "刚刚";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String formatRecentDate(String dateText) {
		String result = "";
		if ("".equals(dateText)) {
			return result;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = dateFormat.parse(dateText);
			Date currentTime = new Date(System.currentTimeMillis());
			// 间隔
			long millisBetween = currentTime.getTime() - date.getTime();
			// 按照24小时 = 86400000, 计算间隔多少天
			long days = millisBetween / 86400000;
			// 按照1小时 = 3600000, 计算间隔多少小时
			long hours = (millisBetween - (days * 86400000)) / 3600000;
			// 按照1分钟 = 60000, 计算间隔多少分钟
			long minutes = (millisBetween - (days * 86400000) - (hours * 3600000)) / 60000;

			// Over 3 days returns the input's own date part, and 1 to 3 days returns a day count;
			// no zone shift is applied here.
			if (days > 3) {
				return dateText.substring(0, 10);
			}
			if (days > 0) {
				return days + "天前";
			}
			if (hours > 0) {
				return hours + "小时前";
			}
			if (minutes > 0) {
				return minutes + "分钟前";
			}
			return "刚刚";
		} catch (Exception e) {
		}
		return result;
	}
	
	public static String formatTimeAgo(String dateText) {
		String result = "";
		if ("".equals(dateText)) {
			return result;
		}
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The input is epoch milliseconds. The format-and-parse round trip drops the
			// milliseconds before the gap is taken in whole minutes.
			String time = dateFormat.format(Long.parseLong(dateText));
			Date date = dateFormat.parse(time);
			Date now = new Date();
			// 间隔
			long interval = (now.getTime() - date.getTime()) / (60 * 1000);
			long hour = interval / 60;
			long day = hour / 24;
			// Months count as 30 days and years as 12 such months, so 50 days (72000 minutes)
			// gives month 1 and the month label.
			long month = day / 30;
			long year = month / 12;
			if (year > 0) {
				return year + "年前";
			}
			if (month > 0) {
				return month + "个月前";
			}
			if (day > 0) {
				return day + "天前";
			}
			if (hour > 0) {
				return hour + "小时前";
			}
			if (interval > 0) {
				return interval + "分钟前";
			}
			return "刚刚";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String formatMillisAsDate(String dateText){
		String result = "";
		if ("".equals(dateText)) {
			return result;
		}
		try {
			// Formats the milliseconds as a local date. Parsing it back and formatting again
			// yields the same text.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String time = dateFormat.format(Long.parseLong(dateText));
			Date date = dateFormat.parse(time);
			return dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String formatDate(Date date, String pattern){
		String ret = "";
		String defaultPattern = "yyyy-MM-dd HH:mm:ss";
		// A null pattern falls back to the default, and an invalid pattern throws inside the try
		// and leaves an empty string.
		if (pattern == null) {
			pattern = defaultPattern;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			ret = format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
