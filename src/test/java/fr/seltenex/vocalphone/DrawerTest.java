/*
 * Walks MainActivity's navigation drawer the way a user would. Each item is chosen by opening the
 * drawer, clicking the row that shows its title and driving the close slide frame by frame. The
 * test then checks which fragment fills the content frame and the activity title. A selected site
 * is stored before each test, as MainActivity needs one to stay open. The shared helpers are
 * static so other tests can reuse them.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.models.Site;

/** The navigation drawer of MainActivity: each item shows its screen, Settings opens its activity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** MainActivity stays open only with a site stored. */
    static void addSite() {
        Site site = new Site();
        site.setName("Local");
        site.setAddress("127.0.0.1");
        site.setSelected(true);
        new SiteDao(MySqliteHelper.getInstance().getWritableDatabase()).insert(site);
    }

    /** Opens the drawer and clicks the row that shows the item's title, as a user does. */
    static void choose(MainActivity main, int titleRes) {
        // The drawer is opened without animation, so one idle pass leaves it fully open.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        View row = find(main.findViewById(R.id.nav_view), main.getString(titleRes));
        while (!row.isClickable()) row = (View) row.getParent();
        assertTrue(row.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the drawer after a choice is animated and must be stepped through before it
        // reads as closed.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Robolectric draws no frames, so the drawer's slide (run from computeScroll) is driven here. */
    static void settle(DrawerLayout drawer) {
        // Each step lets 16 ms of looper time pass, about one frame, then advances the slide. The
        // cap of 100 steps stops the loop after 1.6 s of looper time if the drawer never hides.
        for (int i = 0; i < 100 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text has the same
     * characters, or null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        addSite();
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> screen, int title) {
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The failure message names the fragment actually shown. Being an instance is not enough:
        // the fragment must also be resumed.
        assertTrue(shown.getClass().getSimpleName(), screen.isInstance(shown) && shown.isResumed());
        assertEquals(main.getString(title), main.getTitle().toString());
    }

    @Test
    public void eachItemShowsItsScreenAndSettingsOpensItsActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertShown(main, DicteeFragment_.class, R.string.dictees);

        choose(main, R.string.sites);
        assertShown(main, SitesFragment_.class, R.string.sites);
        choose(main, R.string.workflow);
        assertShown(main, WorkflowFragment_.class, R.string.workflow);
        choose(main, R.string.informations);
        assertShown(main, InfosFragment.class, R.string.informations);
        choose(main, R.string.dictees);
        assertShown(main, DicteeFragment_.class, R.string.dictees);

        choose(main, R.string.parametres);
        // Settings starts its own activity.
        assertEquals(ParametresActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The content frame and title still show the dictation list after Settings.
        assertShown(main, DicteeFragment_.class, R.string.dictees);

        // Back closes an open drawer first, then leaves the screen.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
