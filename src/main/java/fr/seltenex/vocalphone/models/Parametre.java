/*
 * Holds one stored set of default dictation settings keyed by an Integer id: author name, context,
 * secretary, worktype, dictation type and priority. Dictee.initWithDefault copies the first stored
 * row into a new dictation.
 */
package fr.seltenex.vocalphone.models;

import java.io.Serializable;

public class Parametre implements IModel<Integer>, Serializable {

	private static final long serialVersionUID = -5138546500046873019L;

	/**
	 * Has no default value, unlike Dictee's id. isYourId therefore throws on a Parametre whose id
	 * was never set.
	 */
	private Integer id;	
	/**
	 * An author name, not a user id; Dictee.setAuteur resolves it to a user id when the defaults
	 * are applied.
	 */
	private String auteur;
	private String contexte;
	private String secretaire;
	private String worktype;
	private String typeDictee;
	private String priorite;
	
	@Override
	public Boolean isYourId(Integer key) {
		return id.equals(key);
	}
	
	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAuteur() {
		return auteur;
	}

	public void setAuteur(String auteur) {
		this.auteur = auteur;
	}

	public String getContexte() {
		return contexte;
	}

	public void setContexte(String contexte) {
		this.contexte = contexte;
	}

	public String getSecretaire() {
		return secretaire;
	}

	public void setSecretaire(String secretaire) {
		this.secretaire = secretaire;
	}

	public String getWorktype() {
		return worktype;
	}

	public void setWorktype(String worktype) {
		this.worktype = worktype;
	}

	public String getTypeDictee() {
		return typeDictee;
	}

	public void setTypeDictee(String typeDictee) {
		this.typeDictee = typeDictee;
	}

	public String getPriorite() {
		return priorite;
	}

	public void setPriorite(String priorite) {
		this.priorite = priorite;
	}

}
