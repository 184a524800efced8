/*
 * Date helpers that convert between java.util.Date, java.sql.Date and XMLGregorianCalendar by
 * keeping only day, month and year, and that measure whole days or minutes from a given date to
 * the current time using Joda-Time. The SQL conversion goes through the XML calendar, so the time
 * of day is dropped along the way.
 */
package com.welmeren.security.utils;

import com.sun.org.apache.xerces.internal.jaxp.datatype.DatatypeFactoryImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.PeriodType;

public class DateUtils{
	/**
	 * Returns a Date at midnight in the default time zone: a String must be in ddMMyyyy form
	 * ("25122020" gives 25 Dec 2020), while any other object is first formatted that way and
	 * parsed back, which drops its time of day. Parse failures give null.
	 */
	public static Date formatDate(Object date) {
		if (date == null)
			return null;
		String source = null;
		Date result = null;
		if (date instanceof String){
			source = (String) date;
		}
		if (source == null) {
			String newDate = new SimpleDateFormat("ddMMyyyy").format(date);
			try {
				result = new SimpleDateFormat("ddMMyyyy").parse(newDate);
			} catch (ParseException e) {
				result = null;
			}
		} else
			try {
				result = new SimpleDateFormat("ddMMyyyy").parse(source);
			} catch (ParseException e) {
				result = null;
			}
		return result;
	}

	/**
	 * A null input yields null, since dateToXMLGregorianCalendar returns null for it; other
	 * exceptions are printed and also give null.
	 */
	public static java.sql.Date dateToSqlDate(Date data) {
		java.sql.Date date = null;
		try {
			XMLGregorianCalendar xmlGregorianCalendar = dateToXMLGregorianCalendar(data);
			date = XMLGregorianCalendarToDates(xmlGregorianCalendar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static java.sql.Date XMLGregorianCalendarToDates(XMLGregorianCalendar xmlData){
	      java.sql.Date dataRetorno=null;
	      try{
	          if(xmlData!=null){
	              // The deprecated constructor counts years from 1900 and months from zero, so 15
	              // Mar 2020 becomes (120, 2, 15).
	              dataRetorno=new java.sql.Date(xmlData.getYear()-1900, xmlData.getMonth()-1, xmlData.getDay());
	          }
	      } catch(Exception ex){
	          
	      }
	      return dataRetorno;
	  }	

	public static XMLGregorianCalendar dateToXMLGregorianCalendar(Date data) throws DatatypeConfigurationException {
		boolean vazio = false;
	
		try {
		    // Probes for null: the exception sets the flag instead of propagating.
		    data.getTime();
		} catch (Exception ex) {
		    vazio = true;
		}
	
		if (!vazio) {
		    // Reverses the 1900 and zero-based month offsets; FIELD_UNDEFINED leaves the time zone
		    // unset.
		    return DatatypeFactoryImpl.newInstance().newXMLGregorianCalendarDate(data.getYear() + 1900, data.getMonth() + 1, data.getDate(),
			    DatatypeConstants.FIELD_UNDEFINED);
		}
	
		return null;
	}
	
	/**
	 * Retornar em dias a diferença entre uma data e a data atual
	 * 
	 * @return Integer
	 **/
	public static Integer getDateInterval(java.util.Date startDate) {
		Integer result = 0;
		if (startDate != null) {	
			DateTime start = new DateTime(startDate.getTime());
			DateTime end = new DateTime(new java.util.Date().getTime());
			// Joda's Interval rejects an end before its start, so a startDate in the future throws
			// IllegalArgumentException; null gives 0.
			Interval v = new Interval(start.getMillis(), end.getMillis());
			result = v.toPeriod(PeriodType.days()).getDays();
		}
		return result;
	}

	/**
	 * Retornar em minutos a diferença entre uma data e a data atual
	 * 
	 * @return Integer
	 **/
	public static Integer getMinutesInterval(java.util.Date startDate) {
		Integer result = 0;
		if (startDate != null) {
			DateTime start = new DateTime(startDate.getTime());
			DateTime end = new DateTime(new java.util.Date().getTime());
			Interval v = new Interval(start.getMillis(), end.getMillis());
			// Counts only whole minutes elapsed, so 90 seconds gives 1.
			result = v.toPeriod(PeriodType.minutes()).getMinutes();
		}
		return result;
	}		
}
