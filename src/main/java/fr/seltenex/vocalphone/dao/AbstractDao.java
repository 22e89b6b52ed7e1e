/*
 * Implements shared CRUD operations on one SQLite table, given its table name, primary key column
 * and an open database. Subclasses supply the column list, the row-to-model mapping and the
 * model-to-ContentValues mapping. Every read queries the getProjection columns and passes each
 * cursor row to serialize, so the two must agree on column order. Every insert and update writes
 * what generateContent returns.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.models.IModel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDao<T extends IModel<TKey>, TKey> implements IDao<T, TKey> {

    private SQLiteDatabase bdd;

    private String tableName;
    private String primaryKeyName;

    protected abstract String[] getProjection();

    protected abstract T serialize(Cursor c);

    protected abstract ContentValues generateContent(T object);

    public SQLiteDatabase getBdd() {
        return bdd;
    }

    public AbstractDao(String pTableName, String pPrimaryKeyName, SQLiteDatabase pBdd) {
        tableName = pTableName;
        primaryKeyName = pPrimaryKeyName;
        bdd = pBdd;
    }

    @Override
    public List<T> getAll() {
        return getAll(primaryKeyName);
    }

    public List<T> getAll(String orderBy) {
        List<T> listT = new ArrayList<T>();
        // orderBy is used unchanged as the ORDER BY clause, e.g. "id DESC". getAll() passes the
        // primary key, which gives ascending key order.
        Cursor c = bdd.query(tableName, getProjection(), null, null, null, null, orderBy);

        if (c.moveToFirst()) {
            listT.add(serialize(c));
            while (c.moveToNext()) {
                listT.add(serialize(c));
            }
        }
        c.close();
        return listT;
    }

    @Override
    public T update(T o) {
        // Returns the object it was given whatever the number of rows matched; the key is written
        // directly into the where clause.
        bdd.update(tableName, generateContent(o), primaryKeyName + "=" + o.getId(), null);
        return o;
    }

    @Override
    public long insert(T object) {
        // insertOrThrow raises SQLException on failure, such as a duplicate key, and otherwise
        // returns the new row ID.
        return bdd.insertOrThrow(tableName, null, generateContent(object));
    }

    @Override
    public T findById(TKey id) {
        // The key is bound as its toString value. Only the first matching row is mapped, and null
        // is returned when none matches.
        Cursor c = bdd.query(tableName, getProjection(), primaryKeyName + "=?", new String[]{id.toString()}, null, null, null);

        if (c.moveToFirst()) {
            T object = serialize(c);
            c.close();
            return object;
        } else {
            c.close();
            return null;
        }
    }

    @Override
    public void delete(TKey id) {
        bdd.delete(tableName, primaryKeyName + "=" + id, null);
    }

    @Override
    public void deleteAll() {
        bdd.delete(tableName, null, null);
    }

    @Override
    public int getHighestID() {
        String selectQuery = String.format("SELECT MAX(%s) FROM %s", primaryKeyName, tableName);
        Cursor cursor = bdd.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int maxID = cursor.getInt(0);
        cursor.close();
        return maxID;
    }
}
