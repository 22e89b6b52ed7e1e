/*
 * Declares the SQLite schema of dictadroid.db as six CREATE and DROP statements and applies them
 * through SQLiteOpenHelper. onCreate creates all six tables on a fresh database. onUpgrade drops
 * each table and calls onCreate again, so a version change discards every stored row instead of
 * migrating it. getInstance gives callers a helper bound to the application context.
 */
package fr.seltenex.vocalphone.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.seltenex.vocalphone.MyApplication;
import fr.seltenex.vocalphone.helper.LogHelper;

public class MySqliteHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dictadroid.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database the next
     * time it is opened, which wipes all tables.
     */
    private static final int DB_VERSION = 21;

    /**
     * Selected, ShouldPurposeMail and hidden are integer flags that SiteDao reads as true only
     * when they equal 1.
     */
    private static final String SITE_TABLE_CREATE = "CREATE TABLE Site (id INTEGER, Login VARCHAR(255), Name VARCHAR(255), Address VARCHAR(255), Domain VARCHAR(255), Email VARCHAR(255), Password VARCHAR(255), LoginAuthor VARCHAR(255), Selected INTEGER, ShouldPurposeMail INTEGER, type INTEGER, hidden INTEGER,CONSTRAINT PK_SITE PRIMARY KEY(id));";
    private static final String SITE_TABLE_DROP = "DROP TABLE Site;";

    private static final String USER_TABLE_CREATE = "CREATE TABLE user (id INTEGER, login_name VARCHAR(80), role VARCHAR(80), groupe VARCHAR(80), email VARCHAR(80), displayName VARCHAR(80), CONSTRAINT PK_USER PRIMARY KEY (id));";
    private static final String USER_TABLE_DROP = "DROP TABLE user;";

    private static final String CONTEXT_TABLE_CREATE = "CREATE TABLE context (id INTEGER, id_user INTEGER, context VARCHAR(80), CONSTRAINT PK_CONTEXT PRIMARY KEY (id), CONSTRAINT FK_USER FOREIGN KEY (id_user) REFERENCES user(id));";
    private static final String CONTEXT_TABLE_DROP = "DROP TABLE context;";

    /**
     * These columns must stay in step with DicteeDao's projection and generateContent; status
     * holds a JobStates ordinal or -1.
     */
    private static final String DICTEE_TABLE_CREATE = "CREATE TABLE dictee (id INTEGER, titre VARCHAR(80), date_heure DOUBLE,duree_dictee INTEGER, duree_Instruction INTEGER, envoi INTEGER, id_user INTEGER ,contexte VARCHAR(80), secretaire VARCHAR(80), idSecretaire INTEGER, worktype VARCHAR(80), propriete VARCHAR(80), typeDictee VARCHAR(80), indentValue VARCHAR(80), idSite INTEGER, isSelected INTEGER,  isEnvoiEnCours INTEGER, uid VARCHAR(36), status INTEGER,CONSTRAINT PK_DICTEE PRIMARY KEY (id),CONSTRAINT FK_USER FOREIGN KEY (id_user) REFERENCES user(id));";
    private static final String DICTEE_TABLE_DROP = "DROP TABLE dictee;";

    private static final String PARAMETRE_TABLE_CREATE = "CREATE TABLE parametre (id INTEGER,ftpHost VARCHAR(80), ftpLogin VARCHAR(80), ftpMdp VARCHAR(80), genInitiales VARCHAR(80), auteur VARCHAR(80), contexte VARCHAR(80), secretaire VARCHAR(80), worktype VARCHAR(80), typeDictee VARCHAR(80), propriete VARCHAR(80), CONSTRAINT PK_PARAMETRE PRIMARY KEY (id));";
    private static final String PARAMETRE_TABLE_DROP = "DROP TABLE parametre";

    private static final String WORKTYPE_TABLE_CREATE = "CREATE TABLE worktype (id INTEGER, name VARCHAR(80), type VARCHAR(80), secretary VARCHAR(80), tracage VARCHAR(80), duree INTEGER,CONSTRAINT PK_CONTEXT PRIMARY KEY (id));";
    private static final String WORKTYPE_TABLE_DROP = "DROP TABLE worktype";

    Context context;

    public MySqliteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * The creation order puts user before context and dictee, the two tables that reference it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(SITE_TABLE_CREATE);
        db.execSQL(USER_TABLE_CREATE);
        db.execSQL(CONTEXT_TABLE_CREATE);
        db.execSQL(DICTEE_TABLE_CREATE);
        db.execSQL(PARAMETRE_TABLE_CREATE);
        db.execSQL(WORKTYPE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            // Each drop has its own try/catch, so a missing table is only logged and the remaining
            // drops and the recreate still run.
            db.execSQL(SITE_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        try {
            db.execSQL(CONTEXT_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        try {
            db.execSQL(DICTEE_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        try {
            // user is dropped after context and dictee, the two tables that declare a foreign key
            // to it.
            db.execSQL(USER_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        try {
            db.execSQL(PARAMETRE_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        try {
            db.execSQL(WORKTYPE_TABLE_DROP);
        }catch (Exception e){
            LogHelper.exception(e);
        }

        // Rebuilds all tables, empty, with the current schema.
        onCreate(db);
	}

	public static MySqliteHelper getInstance() {
        // Each call returns a new helper on the application context rather than a shared one.
        return new MySqliteHelper(MyApplication.getAppContext());
    }

}
