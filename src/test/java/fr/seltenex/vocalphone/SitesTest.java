/*
 * Robolectric tests that drive the site editor and the sites list through their views, then read
 * the stored rows back through SiteDao. Helpers seed rows directly with SiteDao, start
 * MainActivity and open the sites entry of the drawer, and save by clicking the editor form's last
 * view. Each test then checks toasts, database rows, row views and the next started activity.
 * Every helper takes the MySqliteHelper instance and closes it before returning, so each read sees
 * what the screens wrote. Background.track runs before each test, ahead of the Background.settle
 * calls that follow screen starts.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.models.Site;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sites screens: SiteEditActivity and the sites list (SitesFragment_) in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    @Before
    public void setUp() {
        Background.track();
    }

    /**
     * Replaces the whole text of the EditText with the given id; a view of another class fails the
     * cast with ClassCastException.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the editor's save button (the form's last view). */
    static void save(SiteEditActivity editor) {
        // The form is taken to be the parent of the name field, so this works only while the save
        // button sits in that same container and is its last child.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.nom).getParent());
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Runs whatever the click posted to the main looper, so the toast, the database write and
        // the finishing are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads every site in the order getAll gives; the tests index the result by insertion order,
     * e.g. get(1) for the second site saved.
     */
    static List<Site> sites() {
        MySqliteHelper helper = MySqliteHelper.getInstance();
        List<Site> sites = new SiteDao(helper.getReadableDatabase()).getAll();
        helper.close();
        return sites;
    }

    /**
     * Inserts a site with a fixed login and password and copies the id returned by insert, cast to
     * int, back onto it, so a later update or click reaches the same row.
     */
    static Site store(String name, int type, String address, boolean selected, boolean hidden) {
        Site site = new Site();
        site.setName(name);
        site.setType(type);
        site.setAddress(address);
        site.setLogin("user");
        site.setPassword("secret");
        site.setSelected(selected);
        site.setHidden(hidden);
        MySqliteHelper helper = MySqliteHelper.getInstance();
        site.setId((int) new SiteDao(helper.getWritableDatabase()).insert(site));
        helper.close();
        return site;
    }

    /** Stores the site and makes it the only selected one. */
    static void select(Site site) {
        MySqliteHelper helper = MySqliteHelper.getInstance();
        SiteDao dao = new SiteDao(helper.getWritableDatabase());
        // The site's fields are written first, then selectSite runs on the same handle, which is
        // closed only after both calls.
        dao.update(site);
        dao.selectSite(site);
        helper.close();
    }

    /** Starts MainActivity and opens the sites list from the drawer. */
    static MainActivity openSites() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the drawer item is fired
        // through its menu instead of a tap on the drawer, and settle is called before any row is
        // read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_sites, 0);
        Background.settle();
        return main;
    }

    static View row(Activity main, int position) {
        RecyclerView list = main.findViewById(R.id.list);
        // Gives the row view at the position, or null when the layout manager has not laid that
        // position out, so callers need the list shown and settled first.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String toast() {
        // Keeps returning the previous text when no new toast appears, so each check must follow
        // an action expected to show one.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addSiteChecksEachFieldThenStoresTheFirstAsSelected() throws Exception {
        // In first-run mode, each save with an empty field warns about the first empty one, in the
        // order name, address, user, password, and nothing is stored until all four are filled.
        Intent firstRun = new Intent().putExtra(SiteEditActivity.FIRST, true);
        SiteEditActivity editor = Robolectric.buildActivity(SiteEditActivity.class, firstRun).setup().get();
        save(editor);
        assertEquals(editor.getString(R.string.nom_warn), toast());
        type(editor, R.id.nom, "Cabinet");
        save(editor);
        assertEquals(editor.getString(R.string.adresse_warn), toast());
        type(editor, R.id.adresse, "127.0.0.1:1/");
        save(editor);
        assertEquals(editor.getString(R.string.utilisateur_warn), toast());
        type(editor, R.id.utilisateur, "user");
        save(editor);
        assertEquals(editor.getString(R.string.mdp_warn), toast());
        assertTrue(sites().isEmpty());

        ((Spinner) editor.findViewById(R.id.site_types)).setSelection(0);
        type(editor, R.id.mdp, "secret");
        save(editor);
        // Spinner position 0 is stored as TYPE_FTP, and the only site is stored as selected.
        Site first = sites().get(0);
        assertEquals("127.0.0.1:1", first.getAddress());
        assertEquals(Site.TYPE_FTP, first.getType());
        assertTrue(first.getSelected());
        assertTrue(editor.isFinishing());

        // First-run mode goes back to MainActivity on the sites list.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the editor started is given to a new MainActivity, which opens on
        // SitesFragment_ with the saved name in row 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Background.settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SitesFragment_);
        assertEquals("Cabinet", ((TextView) row(main, 0).findViewById(R.id.content)).getText().toString());

        // The Exchange type shows its own fields; a second site is not selected.
        editor = Robolectric.buildActivity(SiteEditActivity.class).setup().get();
        ((Spinner) editor.findViewById(R.id.site_types)).setSelection(3);
        // Idling lets the spinner's selection callback run before the visibility of the Exchange
        // fields is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.domaine, R.id.email, R.id.login_author}) {
            assertEquals(View.VISIBLE, editor.findViewById(id).getVisibility());
        }
        type(editor, R.id.nom, "Mail");
        type(editor, R.id.adresse, "https://127.0.0.1:1/EWS");
        type(editor, R.id.utilisateur, "user");
        type(editor, R.id.mdp, "secret");
        type(editor, R.id.domaine, "CORP");
        type(editor, R.id.email, "dr@corp.fr");
        type(editor, R.id.login_author, "drmartin");
        save(editor);
        // Index 1 is the second site saved; unlike the first, it is not made the default.
        Site mail = sites().get(1);
        assertEquals(Site.TYPE_EXCHANGE, mail.getType());
        assertEquals("CORP", mail.getDomain());
        assertEquals("dr@corp.fr", mail.getEmail());
        assertEquals("drmartin", mail.getLoginAuthor());
        assertFalse(mail.getSelected());
    }

    @Test
    public void tappingASiteOpensItsEditorAndSavingUpdatesTheSameRow() throws Exception {
        // Row 0 holds the selected site and row 1 a hidden one; a click on the hidden row starts
        // nothing and the row shows its lock.
        Site site = store("Cabinet", Site.TYPE_WS_V8, "http://127.0.0.1:1", true, false);
        store("Locked", Site.TYPE_EXCHANGE, "https://127.0.0.1:1/EWS", false, true);
        MainActivity main = openSites();
        row(main, 1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.lock).getVisibility());

        // A click on the visible row starts the editor filled from that row; TYPE_WS_V8 appears at
        // spinner position 2.
        row(main, 0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        SiteEditActivity editor = Robolectric.buildActivity(SiteEditActivity.class, edit).setup().get();
        assertEquals("Cabinet", ((EditText) editor.findViewById(R.id.nom)).getText().toString());
        assertEquals("http://127.0.0.1:1", ((EditText) editor.findViewById(R.id.adresse)).getText().toString());
        assertEquals(2, ((Spinner) editor.findViewById(R.id.site_types)).getSelectedItemPosition());
        type(editor, R.id.nom, "Clinique");
        save(editor);
        // Saving in edit mode updates rather than inserts: there are still two rows, and the same
        // id keeps its selected flag.
        assertEquals(2, sites().size());
        Site saved = sites().get(0);
        assertEquals(site.getId(), saved.getId());
        assertEquals("Clinique", saved.getName());
        assertTrue(saved.getSelected());   // still the default
    }

    @Test
    public void theCheckboxMakesASiteTheDefaultAndClearsTheOthers() throws Exception {
        // A starts as the default and B does not; ticking B's box moves the flag in the database
        // and re-checks both rows' boxes.
        store("A", Site.TYPE_FTP, "127.0.0.1:1", true, false);
        store("B", Site.TYPE_FTP, "127.0.0.1:1", false, false);
        MainActivity main = openSites();
        row(main, 1).findViewById(R.id.par_defaut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sites().get(0).getSelected());
        assertTrue(sites().get(1).getSelected());
        assertFalse(((CheckBox) row(main, 0).findViewById(R.id.par_defaut)).isChecked());
        assertTrue(((CheckBox) row(main, 1).findViewById(R.id.par_defaut)).isChecked());
    }

    /**
     * Fires the options-menu delete item and confirms with the dialog's positive button; which
     * site is removed is left to the screen.
     */
    private static void deleteConfirmed(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheSelectedSiteAndTheLastOneLeadsToTheFirstRunEditor() throws Exception {
        store("A", Site.TYPE_FTP, "127.0.0.1:1", false, false);
        store("B", Site.TYPE_FTP, "127.0.0.1:1", true, false);
        MainActivity main = openSites();
        // The first delete removes B, the selected site, and leaves A in both the table and the
        // adapter.
        deleteConfirmed(main);
        assertEquals(1, sites().size());
        assertEquals("A", sites().get(0).getName());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount());

        // A is made the default through its box before the second delete; that delete empties the
        // table, and MainActivity then starts the first-run editor and finishes.
        row(main, 0).findViewById(R.id.par_defaut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deleteConfirmed(main);
        assertTrue(sites().isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SiteEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SiteEditActivity.FIRST, false));
        assertTrue(main.isFinishing());
    }
}
