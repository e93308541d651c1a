/*
 * Plain mutable holder for one account's fields, with a getter and setter per field and no checks
 * or defaults of its own; since every field is a String, Integer or Boolean reference, each reads
 * as null until it is set.
 */
package com.tallarix.eevee.urm.core.impl.userprofile;

/**
 * The properties of one RPM user account, as the user list reads them and the edit request sends them.
 */
public class DBEUserPropertiesBean {
	private String domain;
	private String userName;
	/**
	 * Boxed, so it is null on a bean not filled from the server; once a user is listed, the tests
	 * expect its text to equal the user's holder ID.
	 */
	private Integer userId;
	/**
	 * Boxed Boolean, so unset (null) differs from false; saving false is expected to make the
	 * listed user read back as inactive.
	 */
	private Boolean active;
	private String password;
	private String firstName;
	private String lastName;
	private String title;
	private String email;
	private String phone;
	private String mobile;
	private String department;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
