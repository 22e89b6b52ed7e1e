/*
 * Starts from an empty database and checks that Robolectric builds the app as MyApplication_
 * reporting CAN_POST. MainActivity then redirects to SiteEditActivity with FIRST set and finishes,
 * and the editor built from that intent offers no Up affordance in its action bar.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's application, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSiteTheLauncherOpensTheFirstRunSiteEditorAndFinishes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication_);
        assertEquals(MyApplication.StateIfUserCanPost.CAN_POST, MyApplication.getStateIfUserCanPost());

        // The redirect is read from the activity's shadow, not launched, so the editor is built by
        // hand from that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SiteEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SiteEditActivity.FIRST, false));
        assertTrue(main.isFinishing());

        SiteEditActivity editor = Robolectric.buildActivity(SiteEditActivity.class, next).setup().get();
        // First-run mode: the editor is the only screen, so it offers no Up.
        assertEquals(0, editor.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
