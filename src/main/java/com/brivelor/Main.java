/*
 * Builds five sample AccessControl entries in memory and prints each one through its multi-line
 * toString, without touching any persistence context.
 */
package com.brivelor;

import com.welmeren.security.business.entity.AccessControl;
import com.welmeren.security.utils.AccessCauseEnum;

import java.util.ArrayList;
import java.util.Calendar;

public class Main {
	public static void main(String[] args) {
		for (AccessControl item : createList()) {
			System.out.println(item);
		}
	}
	
	
	private static ArrayList<AccessControl> createList(){
		ArrayList<AccessControl> list = new ArrayList<AccessControl>();
		int i=0;
		for(i=0;i<5;i++){

			Calendar cal = Calendar.getInstance();
			// Calendar.set here leaves the seconds and milliseconds from getInstance untouched,
			// and its month argument is zero-based.
			cal.set(2013, 1, 26, 10, 50);

			AccessControl item = new AccessControl();
			item.setCause(AccessCauseEnum.SUCCESS.name());
			item.setAccessDate(cal.getTime());
			// Logins run from "teste0" to "teste4".
			item.setLogin("teste" + i);
			item.setSuccess(false);
			list.add(item);
		}

		return list;
	}
}
