/*
 * Maps User objects to and from rows of the "User" table, keyed by the id column. generateContent
 * turns an entity into column values for writing. getProjection and serialize work as a pair for
 * reading: the projection fixes the column order, and serialize reads each field back by that
 * position. The table name, key column and database handle go to the AbstractDao base constructor.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.models.User;

public class UserDao extends AbstractDao<User, Integer> {

	public static final String TABLENAME = "User";
	public static final String KEY = "id";

	public static final String ID = "id";
	public static final String DISPLAYNAME = "displayName";
	public static final String EMAIL = "email";
	public static final String GROUPE = "groupe";
	public static final String LOGINNAME = "login_name";
	public static final String ROLE = "role";
	

	public UserDao(SQLiteDatabase db) {
		super(TABLENAME, KEY, db);
	}

	@Override
	protected ContentValues generateContent(User entity) {
		ContentValues values = new ContentValues();
		values.put(ID, entity.getId());
		// displayName, email and groupe are stored as "" when null, while loginName and role are
		// put as they are.
		values.put(DISPLAYNAME, entity.getDisplayName() != null ? entity.getDisplayName() : "");
		values.put(EMAIL, entity.getEmail() != null ? entity.getEmail() : "");
		values.put(GROUPE, entity.getGroupe() != null ? entity.getGroupe() : "");
		values.put(LOGINNAME, entity.getLoginName());
		values.put(ROLE, entity.getRole());

		return values;
	}

	@Override
	protected String[] getProjection() {
		String[] projection = { ID, DISPLAYNAME, EMAIL, GROUPE, LOGINNAME, ROLE };
		return projection;
	}

	@Override
	protected User serialize(Cursor cursor) {
		User user = new User();
		
		// Indices 0 to 5 follow the getProjection order, so changing one without the other assigns
		// columns to the wrong fields.
		user.setId(CursorHelper.getInt(cursor, 0));
		user.setDisplayName(CursorHelper.getString(cursor, 1));
		user.setEmail(CursorHelper.getString(cursor, 2));
		user.setGroupe(CursorHelper.getString(cursor, 3));
		user.setLoginName(CursorHelper.getString(cursor, 4));
		user.setRole(CursorHelper.getString(cursor, 5));
		
		return user;
	}
}
