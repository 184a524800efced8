package com.welmeren.security.business.ejb;

import com.welmeren.security.business.entity.AccessControl;
import com.welmeren.security.utils.AccessCauseEnum;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Example: starts the embedded EJB container with this module, registers one attempt of the login
 * for each cause given and prints what the bean decides. Usage: login [cause ...]
 */
public class AccessControlExample {
	public static void main(String[] args) throws Exception {
		EJBContainer container = EJBContainer.createEJBContainer();
		try {
			Properties jndi = new Properties();
			jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
			AccessControlLocal bean = (AccessControlLocal) new InitialContext(jndi).lookup(AccessControlLocal.JNDI_NAME);
			String login = args[0];
			for (int i = 1; i < args.length; i++) {
				bean.registerAccess(login, AccessCauseEnum.valueOf(args[i]), null);
			}
			System.out.println("validateAttemptsLogins: " + bean.validateAttemptsLogins(login));
			System.out.println("validateTimeLock: " + bean.validateTimeLock(login));
			System.out.println("getTimeToUnlock: " + bean.getTimeToUnlock(login));
			for (AccessControl item : bean.findLoginAttemptsByUserAndDate(login, null)) {
				System.out.println(item);
			}
		} finally {
			container.close();
		}
	}
}
