/*
 * Maps Worktype objects to and from rows of the "worktype" table keyed by id. It follows the same
 * AbstractDao pattern as the User mapping: generateContent builds column values for writes,
 * getProjection fixes the column order, and serialize rebuilds an entity from a cursor row by
 * position.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.models.Worktype;

public class WorktypeDao extends AbstractDao<Worktype, Integer> {

	public static final String TABLENAME = "worktype";
	public static final String KEY = "id";

	public static final String ID = "id";
	public static final String DUREE = "duree";
	public static final String NAME = "name";
	public static final String SECRETARY = "secretary";
	public static final String TRACAGE = "tracage";
	public static final String TYPE = "type";
	
	public WorktypeDao(SQLiteDatabase db) {
		super(TABLENAME, KEY, db);
	}

	@Override
	protected ContentValues generateContent(Worktype entity) {
		ContentValues values = new ContentValues();
		// Unlike the User mapping, no null defaults are applied here, so every field is put
		// exactly as its getter returns it.
		values.put(ID, entity.getId());
		values.put(DUREE, entity.getDuree());
		values.put(NAME, entity.getName());
		values.put(SECRETARY, entity.getSecretary());
		values.put(TRACAGE, entity.getTracage());
		values.put(TYPE, entity.getType());
		return values;
	}

	@Override
	protected String[] getProjection() {
		String[] projection = { ID, DUREE, NAME, SECRETARY ,TRACAGE, TYPE };
		return projection;
	}

	@Override
	protected Worktype serialize(Cursor cursor) {
		Worktype worktype = new Worktype();
		
		// Positions 0 to 5 must stay aligned with the projection array; duree is read as an int,
		// and the fields after it are read as strings.
		worktype.setId(CursorHelper.getInt(cursor, 0));
		worktype.setDuree(CursorHelper.getInt(cursor, 1));
		worktype.setName(CursorHelper.getString(cursor, 2));
		worktype.setSecretary(CursorHelper.getString(cursor, 3));
		worktype.setTracage(CursorHelper.getString(cursor, 4));
		worktype.setType(CursorHelper.getString(cursor, 5));
		
		return worktype;
	}
}
