/*
 * Maps Context models to the context table, keyed by the integer id column.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.models.Context;

public class ContextDao extends AbstractDao<Context, Integer> {

    public ContextDao(SQLiteDatabase pBdd) {
        super("Context", "id", pBdd);
    }

    @Override
    protected ContentValues generateContent(Context context) {
        ContentValues values = new ContentValues();
        values.put("context", context.getContext());
        // id is always written, so inserting an object whose id already exists fails in
        // insertOrThrow.
        values.put("id", context.getId());
        values.put("id_user", context.getId_user());
        return values;
    }

    @Override
    protected Context serialize(Cursor c) {
        Context context = new Context();
        //Cursor index must match rows number in projection
        context.setId(CursorHelper.getInt(c, 0));
        context.setContext(CursorHelper.getString(c, 1));
        context.setId_user(CursorHelper.getInt(c, 2));
        return context;
    }

    @Override
    protected String[] getProjection() {
        // This column order fixes the cursor indexes read in serialize: id is 0, context is 1,
        // id_user is 2.
        return new String[] {"id", "context", "id_user"};
    }
}
