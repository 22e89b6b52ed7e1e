/*
 * Holds one site's connection settings and flags. The type constants choose the protocol, isFTP
 * tests for it and getAddressWithProtocol uses it to complete an address typed without a scheme.
 */
package fr.seltenex.vocalphone.models;

import java.io.Serializable;

/**
 * A site that dictations are sent to and catalogues imported from. The type is the position in
 * the site editor's type spinner.
 */
public class Site implements IModel<Integer>, Serializable {

	private static final long serialVersionUID = -3216549873215478963L;

	/**
	 * A new Site starts as TYPE_WS_V7. isFTP compares these boxed values with equals rather than
	 * ==.
	 */
	public static final Integer TYPE_FTP = 0;
	public static final Integer TYPE_WS_V7 = 1;
	public static final Integer TYPE_WS_V8 = 2;
	public static final Integer TYPE_EXCHANGE = 3;

	private Integer id;
	private String login;
	private String name;
	private String address;
	private String domain;
	private String email;
	private String password;
	private String loginAuthor;
	/**
	 * A new Site starts unselected, with shouldPurposeMail false, and hidden is false as an unset
	 * primitive, so none of them needs a setter call.
	 */
	private Boolean selected = false;
	private Boolean shouldPurposeMail = false;
	private Integer type = TYPE_WS_V7;
	private boolean hidden;

	@Override
	public Boolean isYourId(Integer key) {
		// False while id is null, so an unsaved site matches no key; a null key never matches
		// either.
		return id != null && id.equals(key);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public boolean isFTP() {
		// Calls equals on the constant, so a null type gives false rather than throwing.
		return TYPE_FTP.equals(type);
	}

	/**
	 * The address as typed when it names its protocol, else prefixed with ftp:// for an FTP site
	 * and https:// otherwise.
	 */
	public String getAddressWithProtocol() {
		if (address.contains("://")) {
			return address;
		}
		return (isFTP() ? "ftp://" : "https://") + address;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLoginAuthor() {
		return loginAuthor;
	}

	public void setLoginAuthor(String loginAuthor) {
		this.loginAuthor = loginAuthor;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Boolean getShouldPurposeMail() {
		return shouldPurposeMail;
	}

	public void setShouldPurposeMail(Boolean shouldPurposeMail) {
		this.shouldPurposeMail = shouldPurposeMail;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
