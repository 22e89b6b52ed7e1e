/*
 * One <LoginUserInfo> element of the catalogue, read by simple-xml; strict=false skips elements
 * not mapped here, and any mapped element may be missing, which leaves its field null.
 */
package fr.seltenex.vocalphone.services.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of one user of the catalogue. groupe and context hold ";"-separated lists.
 */
@Root(name="LoginUserInfo", strict=false)
public class LoginUserInfo {

	@Element(name="Role", required=false)
	private String role;

	@Element(name="LoginName", required=false)
	private String loginName;

	@Element(name="Email", required=false)
	private String email;

	/**
	 * For example <Groupe>grpA;grpB</Groupe> holds two group names and
	 * <Context>cardio;echo</Context> two contexts; they are kept here as one string each.
	 */
	@Element(name="Groupe", required=false)
	private String groupe;

	@Element(name="Context", required=false)
	private String context;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGroupe() {
		return groupe;
	}

	public void setGroupe(String groupe) {
		this.groupe = groupe;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
