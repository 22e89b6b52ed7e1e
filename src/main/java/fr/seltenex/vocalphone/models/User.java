/*
 * One user row of the catalogue, looked up by id; role holds values such as Auteur or Secretaire,
 * which is what the import test reads back.
 */
package fr.seltenex.vocalphone.models;

import java.io.Serializable;

/**
 * A user of the imported catalogue: an author who dictates, or a secretary.
 */
public class User implements IModel<Integer>, Serializable {

	private static final long serialVersionUID = 4113283409622478215L;

	private Integer id;
	private String displayName;
	private String email;
	private String groupe;
	private String loginName;
	private String role;

	@Override
	public Boolean isYourId(Integer key) {
		// False while id is null, so an unsaved user matches no key, and a null key matches
		// nothing.
		return id != null && id.equals(key);
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
