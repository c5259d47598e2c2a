/*
 * Turns Unix-second timestamps and formatted date strings into display text, either a fixed
 * pattern or a relative label such as minutes or days before now. getBeforeTimeStr asks getDevTime
 * for the difference in one calendar field at a time, from year down to second, and uses the first
 * positive one. The formatters and the calendar are shared static objects.
 */
package com.meldador.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	// date format 
	private static final SimpleDateFormat	dataFormatter	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat	dataFmtSec		= new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat	defFormatter	= new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat	msgFormatter	= new SimpleDateFormat("MM-dd HH:mm");
	private static Calendar					calendar		= Calendar.getInstance();

	/**
	 * Unix时间戳转化人民化时间；
	 * 
	 * @param secTime
	 * @return String
	 */
	public static final String getSubTimeBySec(String secTime)
	{
		// Appending "000" turns seconds into milliseconds as text, e.g. "1700000000" becomes
		// 1700000000000; non-numeric input makes parseLong throw NumberFormatException.
		Date dateBefore = new Date(Long.parseLong(secTime + "000"));
		return getBeforeTimeStr(dateBefore);
	}

	/**
	 * Unix时间戳转化人民化时间，不再与当前时间进行比较；
	 * 
	 * */
	public static final String getTimeMsg(String ctime)
	{
		Date dateBefore = new Date(Long.parseLong(ctime + "000"));
		return msgFormatter.format(dateBefore);
	}
	
	/**
	 * Unix时间戳转化人民化时间，不再与当前时间进行比较；
	 * 
	 * */
	public static final String getFormateData(String ctime)
	{
		Date dateBefore = new Date(Long.parseLong(ctime + "000"));
		return dataFormatter.format(dateBefore);
	}

	/**
	 * 时间比较 ，输出格式为===> "2天前 "
	 * 
	 * @param strTime
	 * @return String
	 * @throws Exception
	 */
	public static final String getSubTime(String strTime) throws Exception
	{
		Date dateBefore = dataFormatter.parse(strTime);
		return getBeforeTimeStr(dateBefore);
	}

	/**
	 * 格式化时间，并以此输出格式===> "yyyy-MM-dd "
	 * 
	 * @param _milliseconds
	 * @return
	 */
	public static String getFormatTime(String _milliseconds)
	{
		Date date = new Date(Long.parseLong(_milliseconds + "000"));
		return dataFmtSec.format(date);
	}

	/**
	 * 时间比较
	 * 
	 * @param dateBefore
	 * @return
	 */
	private static String getBeforeTimeStr(Date dateBefore)
	{
		int subDate;
		String str = "";
		// Fields are compared on their own, not as a span: e.g. Dec 31 against Jan 1 of the next
		// year gives a year difference of 1, so the full date shows though one day passed.
		if (getDevTime(Calendar.YEAR, dateBefore) > 0)
		{
			str = dataFmtSec.format(dateBefore);
		}
		else if ((subDate = getDevTime(Calendar.MONTH, dateBefore)) > 0)
		{
			str = subDate + "月前";
		}
		else if ((subDate = getDevTime(Calendar.DATE, dateBefore)) > 0)
		{
			str = subDate + "天前";
		}
		else if ((subDate = getDevTime(Calendar.HOUR_OF_DAY, dateBefore)) > 0)
		{
			// Any positive hour difference shows the clock time as HH:mm rather than a count of
			// hours.
			str = defFormatter.format(dateBefore);
		}
		else if ((subDate = getDevTime(Calendar.MINUTE, dateBefore)) > 0)
		{
			str = subDate + "分钟前";
		}
		else if ((subDate = getDevTime(Calendar.SECOND, dateBefore)) > 0)
		{
			str = subDate + "秒前";
		}
		else
		{
			str = defFormatter.format(dateBefore);
		}
		return str;
	}

	/**
	 * 时间比较 ，输出对应数字
	 * 
	 * @param dateType
	 * @param dateBefore
	 * @return
	 */
	@SuppressWarnings("static-access")
	private static int getDevTime(int dateType, Date dateBefore)
	{
		// Puts the shared calendar at now, reads the field, then moves it to dateBefore; the
		// result can be negative, e.g. month 3 minus month 5 gives -2, which the caller treats
		// like zero and moves to the next field.
		calendar.setTime(new Date());
		int now = calendar.get(dateType);
		calendar.setTime(dateBefore);
		return now - calendar.get(dateType);
	}
}
