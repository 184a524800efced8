/*
 * JPA entity mapped to table accesscontrol, with one row per recorded login attempt or block
 * marker. Each row holds a login, a success flag, a timestamp, a cause name and a user id. Ids
 * come from a counter row in table ID_GEN, and the formatted date field is not persisted.
 */
package com.welmeren.security.business.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.validator.NotNull;

/**
 * Entity implementation class for Entity: AccessControl
 * 
 */
@Entity
@Table(name = "accesscontrol")
@TableGenerator(
		name = "SEQ_ACCESSCONTROL", 
		table = "ID_GEN",
		pkColumnName = "SEQ_NAME",
		valueColumnName = "SEQ_COUNT",
		pkColumnValue = "accesscontrol_id",
		allocationSize = 1)
public class AccessControl implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize 1 makes each insert take the next value straight from the ID_GEN counter row.
	 * Queries in the bean order by this id to find the newest attempts.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "SEQ_ACCESSCONTROL")
	@NotNull
	@PrimaryKeyJoinColumn
	private Integer id;
	
	private String login;
	
	/**
	 * A primitive, so a new instance is false until set.
	 */
	private boolean success;
	
	/**
	 * Stored as a full timestamp; the lock checks measure minutes from it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date accessDate;
	
	/**
	 * Holds an AccessCauseEnum constant name as plain text. Lookups compare against name()
	 * strings, so renaming a constant separates it from stored rows.
	 */
	private String cause;
	
	private Integer userId;

	/**
	 * Transient: ignored by persistence and kept only in memory.
	 */
	@Transient
	private String formatedDate;
	
	public String getFormatedDate() {
		return formatedDate;
	}

	public void setFormatedDate(String formatedDate) {
		this.formatedDate = formatedDate;
	}

	public AccessControl() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getLogin() {
		return login;
	}
	
	public void setLogin(String login) {
		this.login = login;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public Date getAccessDate() {
		return accessDate;
	}
	
	public void setAccessDate(Date accessDate) {
		this.accessDate = accessDate;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public Integer getUserId() {
		return userId;
	}
	
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * Prints every persisted field as a bracketed pair on its own line and omits the formatted
	 * date; the bean's debug logging uses it.
	 */
	public String toString () {
		StringBuilder sb = new StringBuilder();
		
		sb.append(new StringBuilder("[id: ").append(this.id).append("]\n").toString());
		sb.append(new StringBuilder("[login: ").append(this.login).append("]\n").toString());
		sb.append(new StringBuilder("[success: ").append(this.success).append("]\n").toString());
		sb.append(new StringBuilder("[accessDate: ").append(this.accessDate).append("]\n").toString());
		sb.append(new StringBuilder("[cause: ").append(this.cause).append("]\n").toString());
		sb.append(new StringBuilder("[userId: ").append(this.userId).append("]\n").toString());
		
		return sb.toString();
	}
}
