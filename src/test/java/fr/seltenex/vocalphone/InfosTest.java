/*
 * Checks the information screen under Robolectric. It adds a site, opens the main activity and
 * picks the information entry from the drawer. Then, for the first view and after each tab click,
 * it checks three things: the WebView's last URL is the tab's asset page, that asset really
 * contains the expected h1 heading, and only the shown tab wears the selected background.
 */
package fr.seltenex.vocalphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The information screen: each tab loads its page shipped in assets/ and is the one highlighted. */
@RunWith(RobolectricTestRunner.class)
public class InfosTest {

    @Test
    public void eachTabLoadsItsAssetPageAndIsTheOneHighlighted() throws Exception {
        DrawerTest.addSite();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerTest.choose(main, R.string.informations);

        int[] tabs = {R.id.tab_a_propos, R.id.tab_cluf, R.id.tab_aide};
        String[] pages = {"about.html", "cluf.html", "help.html"};
        String[] headings = {"VocalPhone", "Contrat de licence", "Aide"};
        WebView web = (WebView) main.findViewById(R.id.infos_webview);
        // The about tab is shown first, then each tab as it is clicked.
        for (int chosen = -1; chosen < tabs.length; chosen++) {
            if (chosen >= 0) {
                main.findViewById(tabs[chosen]).performClick();
                // Runs the work the click posted to the main looper before the WebView is
                // inspected.
                shadowOf(Looper.getMainLooper()).idle();
            }
            int shown = Math.max(chosen, 0);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + pages[shown], url);
            // Strips the asset prefix to get the asset path, for example "about.html", so the page
            // that was loaded is read back.
            try (InputStream page = main.getAssets().open(url.substring("file:///android_asset/".length()))) {
                // The \A delimiter makes the whole stream a single token, so next() returns the
                // full page.
                String html = new Scanner(page, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                assertTrue(html, html.contains("<h1>" + headings[shown]));
            }
            for (int t = 0; t < tabs.length; t++) {
                Button tab = (Button) main.findViewById(tabs[t]);
                // getCreatedFromResId tells which drawable resource built each tab's background,
                // so selected and plain tabs can be told apart.
                assertEquals(t == shown ? R.drawable.tab_selected : R.drawable.tab,
                        shadowOf(tab.getBackground()).getCreatedFromResId());
            }
        }
    }
}
