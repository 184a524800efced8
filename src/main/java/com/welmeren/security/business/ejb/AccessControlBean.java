/*
 * Records login attempts as AccessControl rows and answers lockout questions from the stored
 * history. registerAccess persists a row stamped with the current time, and its success flag is
 * true only for cause SUCCESS. The validate and unlock-time methods read the newest rows of a
 * login, excluding BLOCKED_SECTION and skipping the newest one. They compare those rows with a
 * retry limit and a lock duration in minutes, both read from system properties. Query and
 * persistence failures are logged and rethrown as PasswordUtilsException, which the two write
 * methods wrap in EJBException.
 */
package com.welmeren.security.business.ejb;

import com.welmeren.security.business.entity.AccessControl;
import com.welmeren.security.utils.AccessCauseEnum;
import com.welmeren.security.utils.DateUtils;
import com.welmeren.security.utils.PasswordUtils;
import com.welmeren.security.utils.exception.PasswordUtilsException;

import java.util.ArrayList;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Stateless
public class AccessControlBean implements AccessControlLocal {

	private static final Logger log = Logger.getLogger(AccessControlBean.class);
			
	/**
	 * Container-injected persistence context; every query, persist and merge in this bean goes
	 * through it.
	 */
	@PersistenceContext(name = "DSFoundationAutorizadorEJB")
	private EntityManager em;

	/** Métodos de AccessControlLocal */
	@Override
	public void registerAccess(String login, AccessCauseEnum cause, Integer userId) {
		// A PasswordUtilsException here reaches the caller as an EJBException.
		try {
			this.persistAccessControl(populateAccessControl(login, cause, userId));
		} catch (PasswordUtilsException e) {
			throw new EJBException(e);
		}
	}
	
	@Override
	public void updateRegisterAccessWhenSectionBlocked(String login) {
		try {
			// Marks the newest row of any cause as BLOCKED_SECTION, which takes it out of attempt
			// counting. With no rows, get(0) throws and the caller gets an EJBException.
			this.updateLoginAttempt(this.findLoginAttemptsByUserToUpdate(login), AccessCauseEnum.BLOCKED_SECTION);
		} catch (PasswordUtilsException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * SUPPORTS lets these read-only checks join a caller's transaction or run without one.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean validateAttemptsLogins(String login) throws Exception {
		return this.getLoginAttemptsByUser(login);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean validateTimeLock(String login) throws Exception {
		return this.getTimeLockForUser(login);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Integer getTimeToUnlock(String login) throws Exception {
		return this.calculateTimeToUnlockByUser(login);
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean validateLockedScreen(Date lastModified) {

		try {
			// Any exception from the password-period check is printed to standard error and
			// reported as false.
			return PasswordUtils.validatePeriodChangePassword(lastModified);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	

	/** Métodos Locais */
	private boolean getLoginAttemptsByUser(String login) throws PasswordUtilsException {
		// Returns true, meaning the retry limit is reached, only when exactly limit rows come back
		// and none has cause SUCCESS. Example with the default limit 5: up to six rows are fetched
		// and the newest is dropped. Five failures among the remaining five give true; four rows,
		// or one SUCCESS among them, give false.
		Integer property = this.getLoginAttemptsFromProperties();
		ArrayList<AccessControl> accessControlList = this.findLoginAttemptsByUser(login, property);
		boolean result = true;
		
				
		if(accessControlList == null || accessControlList.size() != property){
			result = false;
		}else {
			for (AccessControl item : accessControlList) {
				if(item.getCause().compareTo(AccessCauseEnum.SUCCESS.name()) == 0){
					result = false; 
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Variant used for the unlock time: it judges by the success flag rather than the cause, and
	 * rows whose cause is BLOCKED_SECTION are never counted as successes.
	 */
	private boolean getLoginAttemptsByUser(Integer property, ArrayList<AccessControl> accessControlList) throws PasswordUtilsException {

		boolean result = true;
		
		if(accessControlList == null || accessControlList.size() != property){
			result = false;
		}else {
			for (AccessControl item : accessControlList) {
				if(item.getCause().compareTo(AccessCauseEnum.BLOCKED_SECTION.name()) != 0){
					if(item.isSuccess() == true  ){
						result = false; 
					}
				}
				
			}
		}
		
		return result;
	}

	/**
	 * Minutes left before a locked login may retry, or 0 when the retry limit is not reached.
	 */
	private Integer calculateTimeToUnlockByUser(String login) throws Exception {
		Integer result = 0;
		Integer property = this.getLoginAttemptsFromProperties();
		ArrayList<AccessControl> accessControlList = this.findLoginAttemptsByUser(login, property);

		//Verifica se o acesso ja esta bloqueado
		if(getLoginAttemptsByUser(property, accessControlList)){

			//Se algum dos registros estiver sem sucesso, calcula o
			//tempo de bloqueio a partir do registro mais recente.
			for (AccessControl item : accessControlList) {
				if(!item.isSuccess()){
					// The interval is always measured from the first row, the newest one kept
					// after the latest was dropped; the loop only decides whether to compute it.
					// Example: lock of 10 minutes and that row 4 minutes old gives 6.
					Integer minutesInterval = DateUtils.getMinutesInterval(accessControlList.get(0).getAccessDate());
					result = this.getMinTimeLockFromProperties() - minutesInterval;
					break;
				}
			}

		}

		// An expired lock gives a negative difference, for example 10 - 15 = -5, which is clamped
		// to 0.
		result = result < 0 ? 0 : result;

		return result;
	}

	/**
	 * True while the lock is still active. The limit-1 query yields the second-newest
	 * non-BLOCKED_SECTION row, or the only row when just one exists. The lock holds while that
	 * row's age in minutes does not exceed the time lock, so with 10 minutes an age of exactly 10
	 * still gives true and 11 gives false.
	 */
	private boolean getTimeLockForUser(String login) throws Exception {
		ArrayList<AccessControl> accessControlList = this.findLastLoginAttemptsByUser(login);
		boolean result = true;

		// No history means no lock.
		if(accessControlList == null || accessControlList.size() == 0){
			result = false;
		}else {
			Date lastAccessDate = accessControlList.get(0).getAccessDate();
			Integer intervalMinutes = DateUtils.getMinutesInterval(lastAccessDate);

			if(intervalMinutes > this.getMinTimeLockFromProperties()){
				result = false;
			} 
		}

		return result;
	}
	/**
	 * Finds the previous login attempt of the user, ignoring records with cause BLOCKED_SECTION.
	 * @param login
	 * @return list of <code>com.welmeren.security.business.entity.AccessControl</code>
	 * @throws PasswordUtilsException
	 */
	private ArrayList<AccessControl> findLastLoginAttemptsByUser(String login) throws PasswordUtilsException {
		return this.findLoginAttemptsByUser(login, 1);
	}
	
	/**
	 * Fetches limit + 1 rows newest first by id and drops the first, so the newest
	 * non-BLOCKED_SECTION row is left out of the result. When only one row exists it is kept.
	 * Example: limit 5 with eight rows stored returns the second to sixth newest.
	 */
	public ArrayList<AccessControl> findLoginAttemptsByUser(String login, Integer property) throws PasswordUtilsException {
		try {
			// The BLOCKED_SECTION name is written into the query as a literal, so those rows never
			// reach any caller of this method.
			Query query = this.em.createQuery(
					new StringBuilder("SELECT ac FROM AccessControl ac WHERE ac.login=:login AND ac.cause != '")
					.append(AccessCauseEnum.BLOCKED_SECTION.name())
					.append("' ")
					.append("ORDER BY ac.id DESC")
					.toString()
					).setMaxResults(property + 1);
			query.setParameter("login", login);
			ArrayList<AccessControl> result = (ArrayList<AccessControl>) query.getResultList();
			
			
			if(result.size()>1){
				result.remove(0);
			}
			
			return result;
		}catch (NoResultException e) {
			return null;
		}catch (Exception e) {
			// Only the message of the original exception is logged; the caller receives a
			// PasswordUtilsException with a fixed text.
			log.error(e.getLocalizedMessage());
			throw new PasswordUtilsException("Ocorreu um erro na busca dos registros de login "
					+ "Entre em contato com o administrador do sistema!");
			
		}
	}

	/**
	 * Returns the newest row of any cause, including BLOCKED_SECTION. An empty result makes get(0)
	 * throw, which the generic handler turns into PasswordUtilsException.
	 */
	public AccessControl findLoginAttemptsByUserToUpdate(String login) throws PasswordUtilsException {
		try {
			Query query = this.em.createQuery("SELECT ac FROM AccessControl ac WHERE ac.login=:login ORDER BY ac.id DESC");
			query.setParameter("login", login);
			
			ArrayList<AccessControl> result = (ArrayList<AccessControl>) query.getResultList();
			
			return result.get(0);
		}catch (NoResultException e) {
			return null;
		}catch (Exception e) {
			log.error(e.getLocalizedMessage());
			throw new PasswordUtilsException("Ocorreu um erro na busca dos registros de login "
					+ "Entre em contato com o administrador do sistema!");
			
		}
	}

	/**
	 * Retry limit from the system property, defaulting to 5; a non-numeric value becomes a
	 * PasswordUtilsException. It is read on every call, so a changed property applies to the next
	 * check.
	 */
	private Integer getLoginAttemptsFromProperties() throws PasswordUtilsException {
		try{
			return Integer.parseInt(System.getProperty("com.welmeren.security.access.maximumNumberOfRetries", "5"));
		}catch(NumberFormatException e){
			throw new PasswordUtilsException("Ocorreu um erro ao ler o valor da propriedade "
					+ "'com.welmeren.security.access.maximumNumberOfRetries'."
					+ "Entre em contato com o administrador do sistema!");
		}
	}

	/**
	 * Lock duration in minutes, defaulting to 10 and parsed the same way as the retry limit.
	 */
	private Integer getMinTimeLockFromProperties() throws Exception {
		try{
			return Integer.parseInt(System.getProperty("com.welmeren.security.access.timeLock", "10"));
		}catch(NumberFormatException e){
			throw new PasswordUtilsException("Ocorreu um erro ao ler o valor da propriedade "
					+ "'com.welmeren.security.access.timeLock'."
					+ "Entre em contato com o administrador do sistema!");
		}
	}

	/**
	 * Updates the cause of <code>AccessControl</code> with the cause parameter only if it is not BLOCKED_SECTION,
	 * but if it is, creates a new row on <code>AccessControl</code> with the cause parameter
	 * @param accessControl
	 * @param cause
	 * @throws PasswordUtilsException
	 */
	private void updateLoginAttempt(AccessControl accessControl, AccessCauseEnum cause) throws PasswordUtilsException {
		// When the newest row is already BLOCKED_SECTION, a fresh row is added with the same login
		// and user id and the current time, so the existing block record stays as it is.
		if(accessControl.getCause().equals(AccessCauseEnum.BLOCKED_SECTION.name())){
			this.persistAccessControl(this.populateAccessControl(accessControl.getLogin(), cause, accessControl.getUserId()));
		} else {
			// Otherwise the row itself is relabeled, and merge writes the new cause within the
			// current transaction.
			accessControl.setCause(cause.name());
			this.updateAccessControl(accessControl);
		}
	}
	private void updateAccessControl(AccessControl accessControl) throws PasswordUtilsException {
		try {
			this.em.merge(accessControl);
		}catch (Exception e) {
			log.error(e.getLocalizedMessage());
			throw new PasswordUtilsException("Ocorreu um erro ao atualizar a entidade "
					+ "'AccessControl'. Entre em contato com o administrador do sistema!");
		}
	}

	private void persistAccessControl(AccessControl accessControl) throws PasswordUtilsException {
		try {
			this.em.persist(accessControl);
		}catch (Exception e) {
			log.error(e.getLocalizedMessage());
			throw new PasswordUtilsException("Ocorreu um erro ao persistir a entidade "
					+ "'AccessControl'. Entre em contato com o administrador do sistema!");
		}

	}

	/**
	 * The id stays null here and is assigned from the table generator when the entity is
	 * persisted.
	 */
	private AccessControl populateAccessControl(String login, AccessCauseEnum cause, Integer userId) {
		AccessControl access = new AccessControl();
		access.setLogin(login);
		access.setCause(cause.name());
		access.setUserId(userId);
		access.setAccessDate(new Date());
		// Only SUCCESS yields a successful row; every other cause, BLOCKED_SECTION included, is
		// stored as a failure.
		access.setSuccess(cause.equals(AccessCauseEnum.SUCCESS));

		log.debug(access.toString());
		return access;
	}
	
	@Override
	public ArrayList<AccessControl>  findLoginAttemptsByUserAndDate(String login, Date data) throws PasswordUtilsException {
		try {
			Query query;
			
			//Fim do dia informado
			Date endOfDay = new Date();
			if (data != null){
				endOfDay.setDate(data.getDate());
				endOfDay.setMonth(data.getMonth());
				endOfDay.setYear(data.getYear());
				endOfDay.setHours(23);
				endOfDay.setMinutes(59);
				endOfDay.setSeconds(59);
			}
			
			// A null or empty login filters by date range only, and a null date drops the date
			// filter. The range starts at data itself, so its time of day counts.
			if (login==null || login.isEmpty()){
				query = this.em.createQuery(" SELECT ac FROM AccessControl ac " +
						(data == null ? "" : "WHERE ac.accessDate BETWEEN (:value1) and (:value2) ") +
						"ORDER BY ac.id DESC"
					);
				
				if (data != null){
					query.setParameter("value1", data);
					query.setParameter("value2", endOfDay);
				}
				
			}else if(data==null){
				
					query = this.em.createQuery("SELECT ac FROM AccessControl ac " +
							"WHERE ac.login=:login " +
							"ORDER BY ac.id DESC"
						);
					query.setParameter("login", login);
					
			}else{
				query = this.em.createQuery(" SELECT ac FROM AccessControl ac " +
						"WHERE ac.login=:login and ac.accessDate BETWEEN (:value1) and (:value2) " +
						"ORDER BY ac.id DESC"
					);
				
				query.setParameter("login", login);
				query.setParameter("value1", data);
				query.setParameter("value2", endOfDay);
			}
			
			
			
			// Rows come back newest first by id in every branch.
			return (ArrayList<AccessControl>) query.getResultList();
			
		}catch (NoResultException n) {
			return null;
		}catch (Exception e) {
			log.error(e.getLocalizedMessage());
			throw new PasswordUtilsException("Ocorreu um erro na busca dos registros de login "
					+ "Entre em contato com o administrador do sistema!");
			
		}
		
	}
}
