/*
 * A dictation record holding its title, timing, sending state, routing fields (context, secretary,
 * worktype, priority, type) and the ids of its author, site and secretary. Some methods read the
 * SQLite store through MySqliteHelper. getAuteur and getUser look up the author User by idUser.
 * initWithDefault numbers the title after the highest stored dictation id and copies the first
 * stored Parametre row. Each of these closes the helper after its queries. getUID creates a random
 * UUID on first use, and reset clears the identity so the same object can be stored again as a new
 * record.
 */
package fr.seltenex.vocalphone.models;

import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.DicteeParamActivity;
import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.ParametreDao;
import fr.seltenex.vocalphone.dao.UserDao;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Dictee implements IModel<Integer>,Serializable {

	private static final long serialVersionUID = -8660232632970183587L;

	public static int DRAFT = -1;
	public static int TO_SEND = 0;
	public static int SENT = 1;
	
	/**
	 * Starts at 0 and reset puts it back to 0. isYourId calls equals on it, so it must not be set
	 * to null before that call.
	 */
	private Integer id = 0;
	private String titre;
	private Double dateHeure;
	private Integer dureeDictee;
	private Integer dureeInstruction;
	/**
	 * Starts at 0, the same value as TO_SEND. reset replaces it with the value the caller passes.
	 */
	private Integer envoi = 0;
	private String uid;
    /**
     * Stays null until setStatus is called.
     */
    private JobStates status = null;
	
	private String contexte;
	private String secretaire;
	private String worktype;
	private String priorite;
	private String typeDictee;
	private String indentValue;
	
	private Integer idUser;
	private Integer idSite;
	private Integer idSecretaire;
	
	private boolean isSelected;
	// Indicate if dicatation is in progress to be send.
	private boolean envoiEnCours = false;

	@Override
	public Boolean isYourId(Integer key) {
		// Integer.equals gives false for a null key or a different number, e.g. id 5 against key
		// 6.
		return id.equals(key);
	}
	
	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public Double getDateHeure() {
		return dateHeure;
	}

	public void setDateHeure(Double dateHeure) {
		this.dateHeure = dateHeure;
	}

	public Integer getDureeDictee() {
		return dureeDictee;
	}

	public void setDureeDictee(Integer dureeDictee) {
		this.dureeDictee = dureeDictee;
	}

	public Integer getDureeInstruction() {
		return dureeInstruction;
	}

	public void setDureeInstruction(Integer dureeInstruction) {
		this.dureeInstruction = dureeInstruction;
	}

	public Integer getEnvoi() {
		return envoi;
	}

	public void setEnvoi(Integer envoi) {
		this.envoi = envoi;
	}

	public Integer getIdUser() {
		return idUser;
	}

	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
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

	public String getPriorite() {
		return priorite;
	}

	public void setPriorite(String priorite) {
		this.priorite = priorite;
	}

	public String getTypeDictee() {
		return typeDictee;
	}

	public void setTypeDictee(String typeDictee) {
		this.typeDictee = typeDictee;
	}
	
	public String getIndentValue() {
		return indentValue;
	}

	public void setIndentValue(String indentValue) {
		this.indentValue = indentValue;
	}
	
	public Integer getIdSite() {
		return idSite;
	}

	public void setIdSite(Integer idSite) {
		this.idSite = idSite;
	}

	public Integer getIdSecretaire() {
		return idSecretaire;
	}

	public void setIdSecretaire(Integer idSecretaire) {
		this.idSecretaire = idSecretaire;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isEnvoiEnCours() {
		return envoiEnCours;
	}

	public void setEnvoiEnCours(boolean envoiEnCours) {
		this.envoiEnCours = envoiEnCours;
	}

	/**
	 * Return the model : worktype, if worktype doesn't exist or
	 * is empty return an empty string
	 * 
	 * @return the model
	 */
	public String getModel() {
		if(worktype != null && !worktype.isEmpty()) {
			return worktype;
		}
		return "";
	}
	
	/**
	 * Resolves the author name to a user through DicteeParamActivity. When no user matches, or the
	 * match has no id, idUser keeps its previous value rather than being cleared.
	 */
	public void setAuteur(String auteur) {
		User user = DicteeParamActivity.getUserForName(auteur);
		if(user!= null && user.getId()!=null ) {
			this.setIdUser(user.getId());
		}
	}
	
	/**
	 * Gives the login name of the user whose id is idUser. Gives null when idUser is unset or no
	 * such user is stored.
	 */
	public String getAuteur() {
		if(this.idUser == null) {
			return null;
		}
		String auteur = null;
		MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
		SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
		UserDao userDao = new UserDao(db);
		User user = userDao.findById(this.idUser);
		if(user != null) {
			auteur = user.getLoginName();
		}
		mySqliteHelper.close();

		return auteur;
	}
	
	/**
	 * Initialize fields with default values
	 */
	public void initWithDefault(){
		MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
		SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
		
		// initWithDefault titre 
		DicteeDao dicteeDao = new DicteeDao(db);
    	// The title number is one past the highest stored id because of the pre-increment. E.g. a
    	// highest id of 41 gives the job title followed by " 42".
    	int idHighest = dicteeDao.getHighestID();
    	this.titre = MyApplication.getJobTitle() + " " + (++idHighest);
    	this.indentValue = MyApplication.getIndentValue();
    	
		ParametreDao parametreDao = new ParametreDao(db);
		
		List<Parametre> listParam = parametreDao.getAll();
		// Only the first stored parameter row is used. With no rows, the routing fields and idUser
		// keep their current values.
		if(listParam != null && !listParam.isEmpty()) {
			Parametre param = listParam.get(0);
			// Goes through setAuteur, so an author name with no matching user leaves idUser
			// unchanged.
			setAuteur(param.getAuteur());
			typeDictee = param.getTypeDictee();
			contexte = param.getContexte();
			secretaire = param.getSecretaire();
			worktype = param.getWorktype();
			priorite = param.getPriorite();
		}
		mySqliteHelper.close();
	}
	
	/**
	 * With no idUser this returns a blank new User rather than null. Otherwise the findById result
	 * is returned unchecked.
	 */
	public User getUser() {
		User user;

		if(idUser!= null) {
			MySqliteHelper dbHelper = MySqliteHelper.getInstance();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			UserDao userDao  = new UserDao(db);
			user = userDao.findById(idUser);
			dbHelper.close();
		}
		else {
			user = new User();
		}
		return user;
	}
	
	public String getUID() {
		// A null or empty uid is replaced by a random UUID and stored. Later calls therefore
		// return the same value until setUID or reset changes it.
		if (uid == null || uid.isEmpty()) {
			uid = UUID.randomUUID().toString();
		}
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

    public JobStates getStatus() {
        return status;
    }

    public void setStatus(JobStates status) {
        this.status = status;
    }

	/**
	 * Only id, uid, selection and envoi change; all other fields are kept. Clearing uid makes the
	 * next getUID produce a fresh UUID.
	 */
	public void reset(Integer send){
		this.id = 0;
		this.uid = null;
		this.isSelected = false;
		this.envoi = send;
	}
	
}
