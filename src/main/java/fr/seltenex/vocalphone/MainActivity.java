/*
 * Hosts the navigation drawer and swaps fragments in content_frame: the dictations list by
 * default, then sites, workflow or info, while settings opens another activity. It keeps its own
 * readable database for the site check in onPostResume, which sends a user with no site to
 * SiteEditActivity in first-run mode and finishes this activity. That database is closed in
 * onDestroy. The activity also receives taps from the dictation and site lists and starts the
 * recording or parameter screens. It records the permission result and saves a dictation returned
 * under REQUEST_PARAM.
 */
package fr.seltenex.vocalphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.utils.Utils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SitesFragment.OnSitesFragmentInteractionListener,
        DicteeFragment.OnDicteeFragmentInteractionListener {

    private DrawerLayout mDrawerLayout;
    private SQLiteDatabase db;

    private Menu mMenu;

    /**
     * Starts true when Utils says no runtime permission request is needed, and otherwise stays
     * false until a grant arrives in onRequestPermissionsResult.
     */
    private boolean writeAccepted = !Utils.shouldAskPermission();

    /**
     * Intent extra key. When it is present at creation, the sites list opens first and receives
     * all the extras as its arguments.
     */
    public static final String EXTRA_SELECT_SITE = "site";

    /**
     * The request code that DicteeViewAdapter passes to startActivityForResult.
     */
    public static final int REQUEST_PARAM = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to drawer movement so its toolbar icon follows opening and closing,
        // and syncState aligns it with the current state.
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The dictation list is shown first; the site extra below can replace it within the same
        // onCreate.
        setBoiteEnvoi();

        // This connection lasts for the whole activity and is closed in onDestroy.
        db = new MySqliteHelper(getApplicationContext()).getReadableDatabase();

        Bundle extras = getIntent().getExtras();

        //si on a un extra
        if(extras != null && extras.containsKey(EXTRA_SELECT_SITE)){
            FragmentManager fm = getFragmentManager();
            Fragment fragm = new SitesFragment_();

            fragm.setArguments(extras);
            //on remplace le layout principal pour y afficher la liste
            fm.beginTransaction().replace(R.id.content_frame, fragm).commit();
            //remplace le titre de l'activity
            setTitle(R.string.sites);
        }

    }

    @Override
    protected void onPostResume(){
        super.onPostResume();

        SiteDao dao = new SiteDao(db);
        // Runs on every resume, so coming back here with no site saved always leads to site
        // creation and ends this activity.
        if (dao.getAll().isEmpty()) {
            Intent i = new Intent(this, SiteEditActivity.class);
            i.putExtra("FIRST", true);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;

        onOptionsItemSelected(menu.findItem(R.id.nav_dictees));

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentManager fm = getFragmentManager();

        if (id == R.id.nav_dictees) {
            setBoiteEnvoi();

        } else if (id == R.id.nav_sites) {
            SitesFragment_ fragm = new SitesFragment_();
            fm.beginTransaction().replace(R.id.content_frame, fragm).commit();
            setTitle(R.string.sites);

        } else if (id == R.id.nav_workflow) {
            setWorkflow();

        } else if (id == R.id.nav_parametres) {
            Intent myIntent = new Intent(this, ParametresActivity.class);
            startActivity(myIntent);

        } else if (id == R.id.nav_infos) {
            fm.beginTransaction().replace(R.id.content_frame, new InfosFragment()).commit();
            setTitle(R.string.informations);
        }
        // Every drawer choice, settings included, closes the drawer before returning true to mark
        // the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setWorkflow() {
        FragmentManager fm = getFragmentManager();
        WorkflowFragment_ fragm = new WorkflowFragment_();
        fm.beginTransaction().replace(R.id.content_frame, fragm).commit();
        setTitle(R.string.workflow);
    }

    /**Appelé par le clique sur un élement de site*/
    @Override
    public void onSitesFragmentInteraction(Site item) {
        // Hidden sites are not opened for editing.
        if (item.isHidden())
            return;
        Intent intent = new Intent(this, SiteEditActivity.class);
        intent.putExtra("ITEM", item);
        startActivity(intent);
    }

    /**
     * @param item
     *  Appellé au click sur un fragment de dictee
     */
    @Override
    public void onDicteeFragmentInteraction(Dictee item) {
        //start activity dictee taking param
        Intent myIntent;
        // if parameter to display before, dict
        if (!MyApplication.shouldDisplayBeforeDictate()) {
            // When no parameter screen is wanted first, the tapped dictation goes straight to
            // recording. Either way, should_launch is set.
            myIntent = new Intent(this, RecordActivity_.class);
        } else {
            myIntent = new Intent(this, DicteeParamActivity_.class);
        }

        myIntent.putExtra("dictee", item);
        myIntent.putExtra("should_launch", true);
        startActivity(myIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, and a grant starts a dictation at once.
        if (requestCode == Utils.REQUEST_PERMISSIONS) {
            boolean accepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            writeAccepted = accepted;
            if (accepted) {
                startDictee();
            }
        }
    }

    /**
     * Called after the permission is granted, to start a new dictation.
     */
    protected void startDictee() {
        //start activity dictee taking param
        Intent myIntent;

        // Unlike a tapped dictation, a new one is created with default values only on the
        // direct-to-recording path. The parameter screen receives no dictation extra.
        if (!MyApplication.shouldDisplayBeforeDictate()) {
            Dictee dictee = new Dictee();
            dictee.initWithDefault();
            myIntent = new Intent(this, RecordActivity_.class);
            myIntent.putExtra("dictee", dictee);
        } else {
            myIntent = new Intent(this, DicteeParamActivity_.class);
        }

        myIntent.putExtra("should_launch", true);
        startActivity(myIntent);
    }

    /**
     * Each call builds a new dictation fragment, so the list is created afresh rather than
     * restored.
     */
    private void setBoiteEnvoi() {
        FragmentManager fm = getFragmentManager();
        DicteeFragment_ fragm = new DicteeFragment_();
        fm.beginTransaction().replace(R.id.content_frame, fragm).commit();
        setTitle(R.string.dictees);
    }



    /**
     * @return the mMenu
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Returns the latest permission result, or the initial check if no result has arrived yet.
     */
    public boolean isWriteAccepted() {
        return writeAccepted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for REQUEST_PARAM that carries a dictation is saved. The base
        // class is still called in every case.
        if (requestCode == REQUEST_PARAM && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra != null && extra.containsKey("dictee")) {
                Dictee dictee = (Dictee) extra.getSerializable("dictee");
                // Saving goes through the shared helper rather than the activity's own db field,
                // and that helper is closed after the update.
                MySqliteHelper helper = MySqliteHelper.getInstance();
                SQLiteDatabase db = helper.getReadableDatabase();
                DicteeDao dao = new DicteeDao(db);
                dao.update(dictee);
                helper.close();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
