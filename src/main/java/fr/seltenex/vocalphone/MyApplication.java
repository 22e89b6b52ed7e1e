/*
 * Holds process-wide state for the app and reads most user settings from the default
 * SharedPreferences. On startup, onCreate stores the application context in a static field and
 * records the internal files directory as the place for WAV files. It then sets the posting state
 * and deletes old sent dictations from the SQLite store. The static getters all go through that
 * stored context, so they work only after onCreate has run. insertCatalogDataIntoSharedPreferences
 * rewrites the preferences from a Catalogue, and several getters then read those values back.
 */
package fr.seltenex.vocalphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.helper.FileHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.services.MainRestService;
import fr.seltenex.vocalphone.services.entity.Catalogue;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyApplication extends MultiDexApplication {

	/**
	 * Posting states; the only value assigned in this class is CAN_POST, and the static field is
	 * null until onCreate runs.
	 */
	public static enum StateIfUserCanPost{
		CAN_POST,
		CANNOT_POST,
		IN_TESTING,
		UNKNOW
	}
	
	/**
	 * Guards stateIfUserCanPost so the writer and readers on different threads see a consistent
	 * value; it is created in the static block so it exists before any instance or static call.
	 */
	private static Lock lock; 
	protected MainRestService mainRestService;
	private static StateIfUserCanPost stateIfUserCanPost;
	private static Context context;
	/**
	 * Cached copy of the "numeroIcare" preference, loaded on the first call to getNumeroIcare.
	 */
	private static String numeroIcare;
	private static String wavFilesPath;
	private static String reasonIfUserCanPost;

	static{
		lock = new ReentrantLock();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first: cleanAllOldDictation reads its preference through getAppContext().
		context = getApplicationContext();
		
		wavFilesPath = context.getFilesDir().getAbsolutePath();
		
		checkIfUserCanPost();
		cleanAllOldDictation();
	}
	

	public static Context getAppContext() { return context; }
	
	public static String getWavFilesPath() { 
		return wavFilesPath; 
	}
	
	/**
	 * Reads the preference only while the cache is null; once a non-null value is loaded it is
	 * returned without reading the preference again, while a null result makes the next call read
	 * it again.
	 */
	public static String getNumeroIcare() {
		if (numeroIcare == null){
			SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences (getAppContext());
			numeroIcare = mainPrefs.getString("numeroIcare", null);
		}
			
		return numeroIcare;
	}
	
	/**
	 * Keeps only the audio format and sample rate (defaulting to speex and 16000) and wipes every
	 * other preference, committing that before adding catalogue values. With a null catalogue or
	 * configuration the wipe still happens and nothing else is written. Each flag is true only for
	 * a case-insensitive "TRUE".
	 */
	public static void insertCatalogDataIntoSharedPreferences(Catalogue catalogue){
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences (getAppContext());
		String valFormat = mainPrefs.getString("format", "speex"); 
		String valFrequence = mainPrefs.getString("samplerate", "16000");
		
		SharedPreferences.Editor edit = mainPrefs.edit();
		
		edit.clear();
		
		edit.putString("format", valFormat);
		edit.putString("samplerate", valFrequence);
		edit.commit();
		
		
		if (catalogue != null && catalogue.getConfiguration() != null){
			edit.putString("numeroIcare", catalogue.getNumeroIcare());
			edit.putBoolean("showSettingsForRecord", (catalogue.getConfiguration().getShowSettingsForRecord() != null && "TRUE".equals(catalogue.getConfiguration().getShowSettingsForRecord().toUpperCase())));
			edit.putBoolean("validateBeforeSend", (catalogue.getConfiguration().getValidateBeforeSend() != null && "TRUE".equals(catalogue.getConfiguration().getValidateBeforeSend().toUpperCase())));
			
			edit.putBoolean("scanner", (catalogue.getConfiguration().getDisplayScanButton() != null && "TRUE".equals(catalogue.getConfiguration().getDisplayScanButton().toUpperCase())));
			if (catalogue.getConfiguration().getFields() != null){
				// The fields list is read as alternating key/value pairs: [a, 1, b, 2] stores a=1
				// and b=2, while a trailing key without a value, as in [a, 1, b], is dropped.
				for(Iterator<String> itKeyVal = catalogue.getConfiguration().getFields().iterator(); itKeyVal.hasNext();){
					String key = itKeyVal.next();
					if (itKeyVal.hasNext()){
						String val = itKeyVal.next();
						edit.putString(key, val);
					}
				}
			}
			
			edit.commit();
		}
	}

	
	/**
	 * Deletes sent dictations older than the "cleanNbDay" preference, removing both the database
	 * row and its files.
	 */
	public void cleanAllOldDictation() {
		// Converts days to milliseconds in long arithmetic: the default 120 gives 120*24*3600*1000
		// = 10,368,000,000, which would overflow an int. A non-numeric preference makes
		// Integer.valueOf throw NumberFormatException.
		long nbMillisecondBeforeClean = Integer.valueOf(getCleaningDuration()) * 24l * 3600l * 1000l;
		
		MySqliteHelper mySqliteHelper = MySqliteHelper.getInstance();
		SQLiteDatabase database = mySqliteHelper.getWritableDatabase();

		DicteeDao dicteeDao = new DicteeDao(database);
		
		List<Dictee> listDictees = dicteeDao.getAll();
		if(listDictees != null && listDictees.size() > 0) {
			for (final Dictee laDictee : listDictees) {
				// Only dictations whose envoi is SENT are removed; the others are kept whatever their
				// age.
				if(laDictee.getEnvoi() != null && laDictee.getEnvoi() == Dictee.SENT ){
					Date now = new Date();
					// Age is measured from getDateHeure in milliseconds since the epoch; a
					// dictation exactly at the limit is kept.
					if((now.getTime() - laDictee.getDateHeure()) > nbMillisecondBeforeClean){
						dicteeDao.delete(laDictee.getId());
						FileHelper.deleteDictationData(laDictee);
					}
				}
			}
		}
		mySqliteHelper.close();
	}


	/**
	 * Always stores CAN_POST; the lock pairs it with getStateIfUserCanPost.
	 */
	public void checkIfUserCanPost() {
		lock.lock();
		
		stateIfUserCanPost = StateIfUserCanPost.CAN_POST;
		lock.unlock();
	}

	/**
	 * Copies the state under the lock; returns null if called before onCreate has run
	 * checkIfUserCanPost.
	 */
	public static StateIfUserCanPost getStateIfUserCanPost() {
		lock.lock();
		StateIfUserCanPost mStateIfUserCanPost = stateIfUserCanPost;
		lock.unlock();
		return mStateIfUserCanPost;
	}


	public static String getReasonIfUserCanPost() {
		return reasonIfUserCanPost;
	}
	
	public static boolean shouldDisplayResumeBeforeSend(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getBoolean("validateBeforeSend", false);
	}
	
	public static String getJobTitle(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getString("jobtitle", "Titre");
	}

	/**
	 * getIdentifiant and getIndentValue read the same "indentvalue" key but differ in default: an
	 * empty string here, "Identifiant" there.
	 */
	public static String getIdentifiant(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getString("indentvalue", "");
	}
	


	public static boolean shouldDisplayScanner() {
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getBoolean("scanner", false);
	}
	
	public static boolean shouldUsePushToTalk(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getBoolean("pushToTalk", false);
	}

	public static boolean shouldDisplayBeforeDictate(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getBoolean("showSettingsForRecord", false);
	}
	
	public static boolean shouldLinkToDictation(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getBoolean("linkDictation", false);
	}
	
	/**
	 * Returned as a string; cleanAllOldDictation parses it as a whole number of days.
	 */
	public static String getCleaningDuration(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getString("cleanNbDay", "120");
	}
	public static String getIndentValue(){
		return PreferenceManager.getDefaultSharedPreferences (getAppContext()).getString("indentvalue", "Identifiant");
	}

}
