/*
 * Screen where the user sets a dictation's title, identifier and workflow parameters before
 * recording it or handing it back. init fills the fields from the passed dictation or a new
 * default one, lets ParametreListAdapter build the workflow list, and configures the input button
 * from the inputMethod preference. continuer copies the selected user and parameter into the
 * dictation and then either starts RecordActivity_ for a new dictation or returns it as the
 * result. When scanning is enabled, the barcode result is written into the identifier field
 * through onActivityResult. Two helpers read contexts and users from the SQLite database.
 */
package fr.seltenex.vocalphone;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureActivity;

import fr.seltenex.vocalphone.dao.ContextDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.models.Context;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Parametre;
import fr.seltenex.vocalphone.models.User;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_dictee_param)
public class DicteeParamActivity extends MyAppCompatActivity {
    public static final String SHOULD_LAUNCH = "should_launch";
    public static final String SEND_AFTER = "send_after";
    public static final String LOCK = "mLock";
    /**
     * Request code that onActivityResult matches to recognise the scanner's answer.
     */
    private static final int SCAN_REQUEST_CODE = 48;

    @ViewById
    ListView listWorkflow;

    @ViewById
    EditText dicteeParamTitre;

    @ViewById
    EditText dicteeParamIdentifiant;

    @ViewById
    Button btnSaisie;

    @ViewById
    View dicteeParamInfo;

    @Extra("dictee")
    Dictee dictee;

    @Bean
    ParametreListAdapter adapter;

    /**
     * Boxed so that a missing extra leaves it null; continuer treats null the same as false.
     */
    @Extra(SHOULD_LAUNCH)
    Boolean isNew;

    @Extra(SEND_AFTER)
    boolean sendAfter = false;

    @Extra(LOCK)
    boolean lock = false;

    boolean parametreHaveToBeInsert = true;

    @AfterViews
    protected void init() {

        setupActionBar();
        setTitle(R.string.parametres_de_la_dictee);
        // Si une dictée est passée en paramètre
        if (dictee != null){
            dicteeParamTitre.setText(dictee.getTitre());
            dicteeParamIdentifiant.setText(dictee.getIndentValue());
            // lock is passed to the adapter and also disables the title and identifier fields
            // below.
            parametreHaveToBeInsert = adapter.init(this, listWorkflow, dictee, lock);
            if(lock){
                dicteeParamTitre.setEnabled(false);
                dicteeParamIdentifiant.setEnabled(false);
            }
            // The info view is hidden only when an existing dictation is edited; a new one keeps
            // the layout's setting.
            dicteeParamInfo.setVisibility(View.INVISIBLE);
        }
        // Si aucune dictée n'est passée en paramètre
        else{
            dictee = new Dictee();
            dictee.initWithDefault();
            dicteeParamTitre.setText(dictee.getTitre());
            dicteeParamIdentifiant.setText(dictee.getIndentValue());
            parametreHaveToBeInsert = adapter.init(this, listWorkflow, null, lock);
        }
        // An unset preference falls back to an empty string. methode_saisie_values must hold at
        // least three entries, because indices 1 and 2 are read.
        String defaultPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("inputMethod", "");
        String[] methode_saisie_values = getResources().getStringArray(R.array.methode_saisie_values);
        // Entry 1 makes the button launch the scanner, and entry 2 only relabels it without
        // attaching a click handler. Any other value, or lock, hides the button.
        if (defaultPref.equals(methode_saisie_values[1]) && !lock) {
            //scan
            btnSaisie.setText("scan");
            btnSaisie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent scanLaunch = new Intent(DicteeParamActivity.this, CaptureActivity.class);
                    scanLaunch.putExtra("SCAN_MODE", "PRODUCT_MODE");
                    // The scanner's answer comes back to onActivityResult under SCAN_REQUEST_CODE.
                    startActivityForResult(scanLaunch, SCAN_REQUEST_CODE);
                }
            });
        } else if (defaultPref.equals(methode_saisie_values[2]) && !lock) {
            btnSaisie.setText("worklist");
        } else {
            btnSaisie.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard closed when the screen opens, even though it holds text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void continuer(View v) {
        User user = adapter.getUser();
        Parametre p = adapter.getParametre();
        // A user is required; without one a toast is shown and the screen stays open.
        if(user==null){
            Toast.makeText(DicteeParamActivity.this, getString(R.string.selectAUserMessage), Toast.LENGTH_LONG).show();
            return;
        }

        dictee.setIdUser(user.getId());
        dictee.setAuteur(p.getAuteur());
        dictee.setTypeDictee(p.getTypeDictee());
        dictee.setContexte(p.getContexte());
        dictee.setSecretaire(p.getSecretaire());
        dictee.setWorktype(p.getWorktype());

        dictee.setTitre(dicteeParamTitre.getText().toString());
        dictee.setIndentValue(dicteeParamIdentifiant.getText().toString());

        // The parameter's priority is only a fallback; a non-empty priority already on the
        // dictation is kept.
        if(dictee.getPriorite() == null || dictee.getPriorite().isEmpty()) {
            dictee.setPriorite(p.getPriorite());
        }

        // A new dictation goes straight to recording with the dictation, user and sendAfter flag.
        // Otherwise these are returned to the caller as RESULT_OK. The screen finishes in both
        // cases.
        if (isNew != null && isNew) {
            Intent rec = new Intent(this, RecordActivity_.class);
            rec.putExtra("dictee", dictee);
            rec.putExtra("user", user);
            rec.putExtra(SEND_AFTER, sendAfter);
            this.startActivity(rec);
        } else {
            Log.d("Param", "--->setResult ...");
            Intent myIntent = new Intent();
            // When locked, the dictation is left out of the result, while user and sendAfter are
            // returned either way.
            if(!lock) {
                myIntent.putExtra("dictee", dictee);
            }
            myIntent.putExtra("user", user);
            myIntent.putExtra(SEND_AFTER, sendAfter);
            setResult(Activity.RESULT_OK, myIntent);
        }
        this.finish();
    }

    // recuperation des contextes correspondant à un user
    List<String> getContextForUser(User user) {
        // Loads every context and keeps the text of those whose id_user equals the user's id, so
        // the result is an empty list when none match.
        MySqliteHelper helper = MySqliteHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        ContextDao dao = new ContextDao(db);
        List<Context> contexts = dao.getAll();

        List<String> result = new ArrayList<String>();

        for (Context c : contexts) {
            if (c.getId_user() == user.getId())
                result.add(c.getContext());
        }
        helper.close();
        return result;
    }

    /**
     * Gère le choix des utilisateurs
     */
    public static User getUserForName(String userName) {
        // Scans every user and keeps the last one whose login name equals userName, so with
        // duplicate logins the later entry wins; returns null when none matches.
        MySqliteHelper helper = MySqliteHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        UserDao userDao = new UserDao(db);
        List<User> listeUsers = userDao.getAll();
        User user = null;
        for (User candidate : listeUsers) {
            if (candidate.getLoginName().equals(userName)) {
                user = candidate;
            }
        }

        helper.close();

        return user;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the scan request is handled. A cancelled scan or an empty result leaves the
        // identifier unchanged.
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String result = intent.getStringExtra("SCAN_RESULT");
                // Handle successful scan
                if(result != null && result.length() > 0) {
                    dicteeParamIdentifiant.setText(result);
                }
            }
        }
    }
}
