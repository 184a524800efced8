/*
 * Checks password strength rules and whether a password's age has reached the configured maximum
 * period in days.
 */
package com.welmeren.security.utils;

import com.welmeren.security.utils.exception.PasswordUtilsException;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class PasswordUtils{
	
	public static boolean validatePassword(String password){
		// Needs a null-safe input; e.g. "abcdefgh" fails as letters only, "abcd1234" passes.
		if ((!password.trim().isEmpty()) && (password.trim().length() >= 8) && (!StringUtils.isAlpha(password.trim())) && (!StringUtils.isNumeric(password.trim())) ){
			return true;
		}
		return false;		
	}
	

	public static boolean validatePeriodChangePassword(Date lastModified) throws Exception{
		try{
			Integer daysPass = DateUtils.getDateInterval(lastModified);
			// Defaults to 365 days; a value 400 days old then returns true.
			Integer daysProperties = Integer.parseInt(System.getProperty("com.welmeren.security.password.maximumPeriod", "365"));
			System.out.println("daysProperties "+daysProperties);
			System.out.println("daysPass "+daysPass);
			if(daysProperties <= daysPass) { 
				return true;
			}else { 
				return false;
			}
		}catch(Exception e) {
			// Every failure, including a non-numeric property value, is reported with this
			// message.
			throw new PasswordUtilsException("Ocorreu um erro ao ler o valor da propriedade 'com.welmeren.security.password.maximumPeriod'. Entre em contato com o administrador do sistema!");
		}
	}	
	
}
