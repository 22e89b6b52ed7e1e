/*
 * Maps Parametre models to the parametre table, reading and writing the id, auteur, contexte,
 * propriete, secretaire, typeDictee and worktype columns. The table's other columns are left
 * untouched.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.seltenex.vocalphone.models.Parametre;

public class ParametreDao extends AbstractDao<Parametre, Integer> {

    public ParametreDao(SQLiteDatabase pBdd) {
        super("Parametre", "id", pBdd);
    }

    @Override
    protected ContentValues generateContent(Parametre parametre) {
        ContentValues values = new ContentValues();
        // id is always written, so inserting an existing id fails in insertOrThrow, while update
        // rewrites it with the same value.
        values.put("id", parametre.getId());
        values.put("auteur", parametre.getAuteur());
        values.put("contexte", parametre.getContexte());
        // The propriete column holds the getPriorite value, which serialize reads back at index 3.
        values.put("propriete", parametre.getPriorite());
        values.put("secretaire", parametre.getSecretaire());
        values.put("typeDictee", parametre.getTypeDictee());
        values.put("worktype", parametre.getWorktype());
        return values;
    }

    @Override
    protected Parametre serialize(Cursor c) {
        Parametre parametre = new Parametre();
        //Cursor index must match rows number in projection
        parametre.setId(c.getInt(0));
        parametre.setAuteur(CursorHelper.getString(c,1));
        parametre.setContexte(CursorHelper.getString(c, 2));
        parametre.setPriorite(CursorHelper.getString(c, 3));
        parametre.setSecretaire(CursorHelper.getString(c, 4));
        parametre.setTypeDictee(CursorHelper.getString(c, 5));
        parametre.setWorktype(CursorHelper.getString(c, 6));
         return parametre;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{"id", "auteur", "contexte", "propriete", "secretaire", "typeDictee", "worktype"};
    }

}
