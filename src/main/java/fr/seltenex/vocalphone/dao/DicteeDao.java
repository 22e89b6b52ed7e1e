/*
 * Maps dictation records (Dictee) to the dictee table and adds queries built on the inherited
 * getAll: selecting one dictation, finding the selected one, filtering by the envoi column, and
 * updating the status of a row found by its uid. The selection and filter methods load every row
 * and work in memory, so their cost grows with the table. Status is stored as the JobStates
 * ordinal, with -1 for no status.
 */
package fr.seltenex.vocalphone.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.JobStates;

import java.util.ArrayList;
import java.util.List;

public class DicteeDao extends AbstractDao<Dictee, Integer> {

    public DicteeDao(SQLiteDatabase pBdd) {
        super("Dictee", "id", pBdd);
    }

    @Override
    protected ContentValues generateContent(Dictee dictee) {
        ContentValues values = new ContentValues();
        // A null or zero id is left out of the values, so an insert does not supply the id column.
        // Any other id is written and must not already exist for insertOrThrow to succeed.
        if (dictee.getId() != null){
            if (!dictee.getId().equals(0)){
                values.put("id", dictee.getId());
            }
        }
        values.put("contexte", dictee.getContexte());
        values.put("date_heure", dictee.getDateHeure());
        values.put("duree_dictee", dictee.getDureeDictee());
        values.put("duree_Instruction", dictee.getDureeInstruction());
        values.put("envoi", dictee.getEnvoi());
        values.put("idSite", dictee.getIdSite());
        values.put("id_user", dictee.getIdUser());
        values.put("indentValue", dictee.getIndentValue());
        // The propriete column holds the getPriorite value; serialize reads it back at index 9
        // into setPriorite.
        values.put("propriete", dictee.getPriorite());
        values.put("secretaire", dictee.getSecretaire());
        values.put("idSecretaire", dictee.getIdSecretaire());
        values.put("titre", dictee.getTitre());
        values.put("typeDictee", dictee.getTypeDictee());
        values.put("worktype", dictee.getWorktype());
        // Booleans are stored by SQLite as 1 or 0, which serialize turns back into booleans by
        // comparing with 1.
        values.put("isSelected", dictee.isSelected());
        values.put("isEnvoiEnCours", dictee.isEnvoiEnCours());
        values.put("uid", dictee.getUID());
        // A null status becomes -1 and any other value becomes its ordinal, so reordering or
        // inserting JobStates constants changes the meaning of rows already stored.
        if (dictee.getStatus() == null){
            values.put("status", -1);
        } else {
            values.put("status", dictee.getStatus().ordinal());
        }
        return values;
    }

    @Override
    protected Dictee serialize(Cursor c) {
        Dictee dictee = new Dictee();
        //Cursor index must match rows number in projection
        dictee.setId(CursorHelper.getInt(c, 0));
        dictee.setContexte(CursorHelper.getString(c, 1));
        dictee.setDateHeure(CursorHelper.getDouble(c, 2));
        dictee.setDureeDictee(CursorHelper.getInt(c, 3));
        dictee.setDureeInstruction(CursorHelper.getInt(c, 4));
        dictee.setEnvoi(CursorHelper.getInt(c, 5));
        dictee.setIdSite(CursorHelper.getInt(c, 6));
        dictee.setIdUser(CursorHelper.getInt(c, 7));
        dictee.setIndentValue(CursorHelper.getString(c, 8));
        dictee.setPriorite(CursorHelper.getString(c, 9));
        dictee.setSecretaire(CursorHelper.getString(c, 10));
        dictee.setIdSecretaire(CursorHelper.getInt(c, 11));
        dictee.setTitre(CursorHelper.getString(c, 12));
        dictee.setTypeDictee(CursorHelper.getString(c, 13));
        dictee.setWorktype(CursorHelper.getString(c, 14));
        dictee.setSelected(CursorHelper.getInt(c, 15) == 1);
        dictee.setEnvoiEnCours(CursorHelper.getInt(c, 16) == 1);
        dictee.setUID(CursorHelper.getString(c, 17));
        int statusVal = CursorHelper.getInt(c, 18);
        // Any negative value maps back to null. A non-negative value must be a valid JobStates
        // ordinal, e.g. 2 maps to JobStates.values()[2].
        if (statusVal < 0){
            dictee.setStatus(null);
        } else {
            dictee.setStatus(JobStates.values()[statusVal]);
        }
        return dictee;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{"id", "contexte", "date_heure", "duree_dictee", "duree_Instruction", "envoi", "idSite", "id_user", "indentValue", "propriete", "secretaire", "idSecretaire", "titre", "typeDictee", "worktype", "isSelected", "isEnvoiEnCours", "uid", "status"};
    }

    public void resetEnvoiEnCours() {
    }

    public void selectDictation(Dictee dictationToSelect)   {
        for (Dictee dictee : getAll()) {
            // Toggles the matching dictation, clears every other one and writes each row back. For
            // example, if 1 is selected, selecting 1 leaves none selected, while selecting 2
            // leaves only 2 selected. Each row's id must be non-null.
            if(dictee.getId().equals(dictationToSelect.getId())){
                dictee.setSelected(!dictee.isSelected());
            }else{
                dictee.setSelected(false);
            }
            update(dictee);
        }
    }

    public Dictee getSelectedDictee() {
        // Returns the first selected row in id order, or null when none is selected.
        for (Dictee dictee : getAll()) {
            if (dictee.isSelected()) {
                return dictee;
            }
        }
        return null;
    }

    public List<Dictee> getDicteesBoiteEnvoie() {
        List<Dictee> dictees = new ArrayList<Dictee>() ;
        // Orders rows newest first by id. A null envoi counts as 0, and only DRAFT or TO_SEND rows
        // are kept.
        for (Dictee dictee : getAll("id DESC")) {
            Integer dicteeEnvoi = dictee.getEnvoi();
            if (dicteeEnvoi == null){
                dicteeEnvoi = 0;
            }

            if (dicteeEnvoi.equals(Dictee.DRAFT) || dicteeEnvoi.equals(Dictee.TO_SEND)) {
                dictees.add(dictee);
            }
        }
        return dictees;
    }

    public List<Dictee> getDicteesWithEnvoi(int statut) {
        List<Dictee> dictees = new ArrayList<Dictee>() ;
        for (Dictee dictee : getAll("id DESC")) {
            Integer dicteeEnvoi = dictee.getEnvoi();
            // A null envoi counts as 0, so a call with statut 0 also returns rows whose envoi is
            // null.
            if (dicteeEnvoi == null){
                dicteeEnvoi = 0;
            }

            if (dicteeEnvoi.equals(statut)) {
                dictees.add(dictee);
            }
        }
        return dictees;
    }

    public int updateStatus(String uuid, JobStates status){
        ContentValues dicteeValues = new ContentValues();
        dicteeValues.put("status", status.ordinal());
        String whereClause = "uid=?";
        String[] whereArgs = new String[] {uuid};
        // Matches on the uid column, not id. Returns the number of rows changed, which is 0 when
        // no row has that uid.
        int nbLine = getBdd().update("Dictee", dicteeValues, whereClause, whereArgs);
        Log.v("DicteeDao", "--->updateStatus "+uuid+" nbLine="+nbLine);
        return nbLine;
    }

}
