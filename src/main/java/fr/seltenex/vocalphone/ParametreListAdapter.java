/*
 * Shows the dictation workflow settings as a list of label/value rows and lets the user edit them
 * through choice dialogs. init resets the rows, loads the first stored Parametre from SQLite and
 * overlays any non-null fields of the given Dictee. It then copies the result into the rows and
 * resolves the chosen author into a User. Each dialog choice writes the same value to both the row
 * and the Parametre, then redraws the list, so the two stay in step; save then inserts or updates
 * that Parametre. Rows are addressed by the fixed IDX constants, and the context field must be set
 * before init or clear run.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fr.seltenex.vocalphone.dao.ContextDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.ParametreDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.helper.UiHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Parametre;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ParametreListAdapter extends BaseAdapter 
{
	/**
	 * Item click handler, attached by init only when the adapter is not locked; it dispatches on
	 * the clicked row's label.
	 */
	public class ListWorkflowItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returns the DicteeParam supplied by this adapter's getItem.
			DicteeParam param = (DicteeParam) parent.getItemAtPosition(position);
			if(param != null){
				listWorkflowItemClicked(param, view.getContext());
			}
		}
		
		/**
		 * Labels are compared with localized strings, so each branch matches one row; a label with
		 * no branch does nothing.
		 */
		public void listWorkflowItemClicked(final DicteeParam param, final Context context){
			MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
			//Database
	        SQLiteDatabase database = mySqliteHelper.getReadableDatabase();
	        
            //L'utilisateur peu choisir son auteur
			if (param.label.equals(context.getString(R.string.author))){
				UserDao userDao = new UserDao(database);
				List<User> lesUsers = userDao.getAll();
				
				final List<String> listNameUserDictant = new ArrayList<String>();
				for(User u : lesUsers){
					// Only users whose role matches the dictating role string are offered as
					// authors.
					if (u.getRole().equals(context.getString(R.string.roleDictant))){
						listNameUserDictant.add(u.getLoginName());
					}
				}
				if (listNameUserDictant.size() > 0){
					UiHelper.displayListChoice(context.getString(R.string.author), listNameUserDictant, mActivity, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id)                 {
							param.value = listNameUserDictant.get(id); 
							// The chosen author is kept as a User, because the dictation type and
							// context rows look up contexts by this user's id.
							user = getUserForName(param.value);
							parametre.setAuteur(user.getLoginName());
							notifyDataSetChanged();
						}
					});
				}
				else{
					Toast.makeText(context, context.getString(R.string.noUserExistInConfigurationMessage), Toast.LENGTH_SHORT).show();
				}
				
				
			}
			//L'utilisateur peut choisir son secrétaire
			else if (param.label.equals(context.getString(R.string.secretary))){
				UserDao userDao = new UserDao(database);
				List<User> lesUsers = userDao.getAll();
				
				final List<String> listNameUserSecretaire = new ArrayList<String>();
				for(User u : lesUsers){
					if (u.getRole().equals(context.getString(R.string.roleSecretary))){
						listNameUserSecretaire.add(u.getLoginName());
					}
				}
				// The trailing empty entry lets the user pick no secretary.
				listNameUserSecretaire.add("");
				if (listNameUserSecretaire.size() > 0){
					UiHelper.displayListChoice(context.getString(R.string.secretary), listNameUserSecretaire, mActivity, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id)                 {
							param.value = listNameUserSecretaire.get(id);
							parametre.setSecretaire(param.value);
							notifyDataSetChanged();
						}
					});
				}
				else{
					Toast.makeText(context, context.getString(R.string.noSecretaryInConfigurationMessage), Toast.LENGTH_SHORT).show();
				}
			}
			//L'utilisateur peut choisir son choix de dictée: numerique ou recovocal
			else if (param.label.equals(context.getString(R.string.typeDictation))){
				// Type and context choices depend on the author, so both ask for one first.
				if(user == null || user.getLoginName() == null){
					Toast.makeText(context, context.getString(R.string.selectAUserMessage), Toast.LENGTH_SHORT).show();
				}
				else{
					final List<String> listeTypeDictee = new ArrayList<String>();
					//Parcours des datas pour récupérer les contexte associé à l'utilisateur
					final List<String> listeContexteUtilisateur = getContextForUser(user);
					//Est-ce que le système connait un contexte vocal de cet utilisateur, si oui alors il peut user du vocal
					if (listeContexteUtilisateur.size() > 0)
						listeTypeDictee.add(context.getString(R.string.parametreDicteeTypeRecovocal));

					// Digital is always offered, after recovocal when present: a user with two
					// contexts sees [recovocal, digital], one with none sees only [digital].
					listeTypeDictee.add(context.getString(R.string.parametreDicteeTypeDigital));
					UiHelper.displayListChoice(context.getString(R.string.typeDictation), listeTypeDictee, mActivity, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id)                 {
							param.value = listeTypeDictee.get(id); 
							if(param.value.equals(context.getString(R.string.parametreDicteeTypeDigital))){
								// A digital dictation carries no context, so its displayed value and the stored
								// one are cleared.
								getParametres().get(IDX_CTX).value = null;	
								parametre.setContexte(null);
							}
							parametre.setTypeDictee(param.value);
							notifyDataSetChanged();
						}
					});
				}
			}
			//On peut choisir le contexte de dictée associé à un user pour cela il faut que ce dernier ait un contexte associé
			else if (param.label.equals(context.getString(R.string.context))){
				if(user == null || user.getLoginName() == null){
					Toast.makeText(context, context.getString(R.string.selectAUserMessage), Toast.LENGTH_SHORT).show();
				}
				else{
					// The type row's value is never null, because initAdapter sets
					// "" and initFromData only writes non-null values.
					if (getParametres().get(IDX_TYPE_DICTEE).value.equals(context.getString(R.string.parametreDicteeTypeRecovocal))){
						// Only the contexts owned by the current author are listed.
						final List<String> listeContexteUtilisateur = getContextForUser(user);
						UiHelper.displayListChoice(context.getString(R.string.context), listeContexteUtilisateur, mActivity, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int id)                 {
								param.value = listeContexteUtilisateur.get(id);
								parametre.setContexte(param.value);
								notifyDataSetChanged();
							}
						});
					}
					else {
						Toast.makeText(context, context.getString(R.string.noContextMessage), Toast.LENGTH_SHORT).show();
					}
				}
			}
			//On peut choisir le type de travail
			else if (param.label.equals(context.getString(R.string.workType))){
				WorktypeDao worktypeDao = new WorktypeDao(database);
				List<Worktype> lesWorkTypes = worktypeDao.getAll();
				
				final List<String> listWorkType = new ArrayList<String>();
				// Each entry shows the name, a type suffix (/EI, /W or /type) and /secretary when
				// set; a worktype "Letter" of internal editor type with secretary "S1" shows as
				// "Letter/EI/S1".
				for(Worktype wt : lesWorkTypes){
					String stringRep = wt.getName();
					if (wt.getType() != null && wt.getType().length() != 0){
						if (wt.getType().equals(context.getString(R.string.editeurInterne))){
							stringRep += "/EI";
						}
						else if (wt.getType().equals(context.getString(R.string.word))){
							stringRep += "/W";
						}
						else{
							stringRep += "/"+wt.getType();
						}
					}
					if (wt.getSecretary() != null && wt.getSecretary().length() != 0){
						stringRep += "/"+wt.getSecretary();
					}
					listWorkType.add(stringRep);
				}
				if (listWorkType.size() > 0){
					UiHelper.displayListChoice(context.getString(R.string.workType), listWorkType, mActivity, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id)                 {
							// Only the text before the first slash is stored, so "Letter/EI/S1"
							// saves "Letter"; a name that itself contains a slash is cut there.
							StringTokenizer tokenizer = new StringTokenizer(listWorkType.get(id), "/");
							param.value = tokenizer.nextToken();
							parametre.setWorktype(param.value);
							notifyDataSetChanged();
						}
					});
				}
				else{
					Toast.makeText(context, context.getString(R.string.noWorkTypeInConfigurationMessage), Toast.LENGTH_SHORT).show();
				}
				
				
			}
			else if (param.label.equals(context.getString(R.string.priority))){
				// This row exists only when initFromData added it, that is outside
				// DicteeParamActivity.
				final List<String> listPriorite = new ArrayList<String>();
				listPriorite.add(context.getString(R.string.midPriority));
				listPriorite.add(context.getString(R.string.highPriority));
				UiHelper.displayListChoice(context.getString(R.string.priority), listPriorite, mActivity, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id)                 {
						param.value = listPriorite.get(id); 
						parametre.setPriorite(param.value);
						notifyDataSetChanged();
					}
				});
			}
			mySqliteHelper.close();
		}

		/**
		 * Loads every context and keeps those whose user id equals the given user's, in store
		 * order; returns an empty list when none match.
		 */
		List<String> getContextForUser(User user){
			MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
	        SQLiteDatabase database = mySqliteHelper.getReadableDatabase();
	        
			ContextDao contextDao = new ContextDao(database);
			List<fr.seltenex.vocalphone.models.Context> lesContexts = contextDao.getAll();
			List<String> listeContexteUtilisateur = new ArrayList<String>();
			for(fr.seltenex.vocalphone.models.Context c : lesContexts){
				if (c.getId_user() == user.getId()){
					listeContexteUtilisateur.add(c.getContext());
				}
			}
			mySqliteHelper.close();
			
			return listeContexteUtilisateur;
		}
	}

	
	
	/**
	 * Filled by the subclass before use; initAdapter and the click handler read labels through it.
	 */
	Context context; 
	/**
	 * Row positions that must match the order used in initAdapter; the priority row, when present,
	 * follows at index 5.
	 */
	private static final int IDX_AUTEUR=0;
	private static final int IDX_TYPE_DICTEE=1;
	private static final int IDX_CTX=2;
	private static final int IDX_SECRETAIRE=3;
	private static final int IDX_WORKTYPE=4;
	
	List<DicteeParam> parametres = new ArrayList<DicteeParam>();
    
    /**
     * Appends the five fixed rows, each with an empty value; clear empties the list first so the
     * indexes hold.
     */
    void initAdapter(){
    	DicteeParam param = new DicteeParam();
    	param.label = context.getString(R.string.author);
    	param.value = "";
		parametres.add(param);

		param = new DicteeParam();
		param.label = context.getString(R.string.typeDictation);
		param.value = "";
		parametres.add(param);
		
		param = new DicteeParam();
		param.label = context.getString(R.string.context);
		param.value = "";
		parametres.add(param);
		
		param = new DicteeParam();
		param.label = context.getString(R.string.secretary);
		param.value = "";
		parametres.add(param);
		
		param = new DicteeParam();
		param.label = context.getString(R.string.workType);
		param.value = "";
		parametres.add(param);
    }

    private Activity mActivity;
    private Parametre parametre;
    private User user;
    
    /**
     * True when no Parametre was stored, so the next save inserts instead of updating.
     */
    private boolean parametreHaveToBeInsert = true;
    
    /**
     * When true, rows are drawn greyed and no click listener is attached, so the list is
     * read-only.
     */
    private boolean mLock = false;
    
    /**
     * Returns true when the shown Parametre is new and save will insert it. mActivity is set
     * before initFromData, which checks its type to decide on the priority row.
     */
    public boolean init(Activity pActivity, ListView listView, final Dictee dictee, boolean pLock){
    	clear();
    	listView.setAdapter(this);

    	mActivity = pActivity;
    	mLock = pLock;
    	MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
    	
	    //Ouverture de la base afin de récupérer les paramètres du workflow de dicté
	    SQLiteDatabase database = mySqliteHelper.getReadableDatabase();
		ParametreDao parametreDao = new ParametreDao(database);
		List<Parametre> lesParametres = parametreDao.getAll();
		mySqliteHelper.close();
		
		if (!lesParametres.isEmpty()){
			parametreHaveToBeInsert = false;
			// Only the first stored Parametre is used, even when several exist.
			parametre = lesParametres.get(0);				
		}
		else{
			parametre = new Parametre();
			parametreHaveToBeInsert = true;
		}
		
		// Non-null fields of the dictation override the stored ones; the author is taken only when
		// the dictation has a user id.
		if (dictee != null){
			if (dictee.getIdUser() != null){
				parametre.setAuteur(dictee.getAuteur());
			}
			if (dictee.getTypeDictee() != null){
				parametre.setTypeDictee(dictee.getTypeDictee());
			}
			if (dictee.getContexte() != null){
				parametre.setContexte(dictee.getContexte());
			}
			if (dictee.getSecretaire() != null){
				parametre.setSecretaire(dictee.getSecretaire());
			}
			if (dictee.getWorktype() != null){
				parametre.setWorktype(dictee.getWorktype());
			}
			if (dictee.getPriorite() != null){
				parametre.setPriorite(dictee.getPriorite());
			}
		}
		// A null priority is passed as "", so initFromData still adds the priority row.
		initFromData(parametre.getAuteur(), parametre.getTypeDictee(), parametre.getContexte(), parametre.getSecretaire(), parametre.getWorktype(), parametre.getPriorite() == null ? "" : parametre.getPriorite());
		
		// user stays null when no user has this login name, and the type and context rows then ask
		// for an author.
		if (parametre.getAuteur() != null)
			user = getUserForName(parametre.getAuteur());
		else
			user = null;
		//creer le listener du click sur la liste seulement s'il on peut travailler sinon c'est que l'on ne peut que voir mais pas travailler
		if (!pLock)
			listView.setOnItemClickListener(new ListWorkflowItemClickListener());
		
		notifyDataSetChanged();
		
		return parametreHaveToBeInsert;
    }
    
    /**
     * Null arguments leave the empty value set by initAdapter; a non-null priority appends a sixth
     * row unless the activity is a DicteeParamActivity.
     */
    public void initFromData(String pAuteur, String pTypeDictee, String pContexte, String pSecretaire, String pWorktype, String pPriorite){
    	if (pAuteur != null)
			getParametres().get(IDX_AUTEUR).value = pAuteur;
		if (pTypeDictee != null)
			getParametres().get(IDX_TYPE_DICTEE).value = pTypeDictee;
		if (pContexte != null)
			getParametres().get(IDX_CTX).value = pContexte;
		if (pSecretaire != null)
			getParametres().get(IDX_SECRETAIRE).value = pSecretaire;
		if (pWorktype != null)
			getParametres().get(IDX_WORKTYPE).value = pWorktype;
		if (pPriorite != null){
			if (!(mActivity instanceof DicteeParamActivity)){
				//display it only if we don't modify/view previous dictation
				DicteeParam param = new DicteeParam();
				param.label = context.getString(R.string.priority);
				param.value = pPriorite;
				getParametres().add(param);
			}
		}
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
            WorkflowItemView view;
            if(convertView == null){
            	// A new row view is built only when there is none to recycle.
            	view = WorkflowItemView_.build(context);
            }
            else{
            	view = (WorkflowItemView) convertView;
            }
            view.bind(getItem(position));
            
            // In locked mode only the first child gets the grey background.
            if(mLock){
            	view.getChildAt(0).setBackgroundResource(R.color.darkGrey);
            }
            
            return view;
    }

	@Override
	public int getCount() {
		return parametres.size();
	}

	@Override
	public DicteeParam getItem(int position) {
		return parametres.get(position);
	}
	
    public List<DicteeParam> getParametres(){
    	return parametres;
    }
    
    /**
     * Replaces the backing list; the IDX lookups assume it keeps the five-row order.
     */
    public void setParametres(List<DicteeParam> p){
    	parametres = p;
    }

	public void clear() {
		parametres.clear();
		
		initAdapter();
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	public Parametre getParametre() {
		return parametre;
	}
	
	public User getUser() {
		return user;
	}

	/**
	 * Opens its own database connection, scans all users and returns the last one whose login name
	 * equals loginName, or null if none does.
	 */
	public static User getUserForName(String loginName){
		User result=null;
		MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
        SQLiteDatabase database = mySqliteHelper.getReadableDatabase();
        
        List<User> users;
        UserDao userDao = new UserDao(database);
    	users = userDao.getAll();
    	
    	for(User user : users){
			if (user.getLoginName().equals(loginName)){
				result = user;
			}
		}
    	
    	mySqliteHelper.close();
    	
    	return result;
	}
    /**
     * The first save after init on a new Parametre inserts it and flips the flag, so later saves
     * update the same row. Needs init first, since the toast uses mActivity.
     */
    public void save() {
    	MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
    	
	    //Ouverture de la base afin d'enregistrer les paramètres du workflow de dicté
	    SQLiteDatabase database = mySqliteHelper.getWritableDatabase();
	    ParametreDao parametreDao = new ParametreDao(database);
	    
	    if (parametreHaveToBeInsert){
			parametreDao.insert(parametre);
			parametreHaveToBeInsert = false;
		}
		else{
			parametreDao.update(parametre);
		}

	    mySqliteHelper.close();
		
	    Toast.makeText(mActivity, R.string.workflowSavedMessage, Toast.LENGTH_SHORT).show();
	}
}
